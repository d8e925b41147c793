/*
 * SAX handler that drives RestoreHelper through a state machine over element depth: the backup
 * root, then table elements, their row elements, and column elements whose text is the value. A
 * start tag moves step one level deeper and an end tag moves it back, calling beginTable,
 * insertRow, endTable, and finally dropAllTable and createIndexNeed. Below the root, element names
 * are not checked: a table element's qName becomes the table name, and any name serves for rows
 * and columns. The root's attributes may reject the backup by version before any table is touched.
 */
package bof.repository;

import bof.util.DBType;
import bof.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RestoreXmlHandler extends DefaultHandler
{
    /**
     * Character data is appended here and taken as the column value at a column's end tag, then
     * cleared.
     */
    private StringBuilder data = new StringBuilder();

    /**
     * Values of the current row in column order, cleared at each row start and handed to insertRow
     * at the row end.
     */
    private List<String> columns = new ArrayList<String>();

    /**
     * True when the current column element carries a non-empty null attribute; its value is then
     * stored as null whatever text it holds.
     */
    private boolean nullData = false;

    /**
     * Quoted, lower-case table names from the root's denyTables attribute that dropAllTable must
     * keep, or null when the attribute is absent.
     */
    private String denyTables = null;

    /**
     * Nesting levels: each step names the element kind the next start tag is expected to open.
     */
    private static final int STEP_EXPECT_BACKUP = 0;

    private static final int STEP_EXPECT_TABLE = 1;
    
    private static final int STEP_EXPECT_ROW = 2;

    private static final int STEP_EXPECT_COL = 3;

    private static final int STEP_DATA = 4;

    private int step = STEP_EXPECT_BACKUP;

    private RestoreHelper helper;

    public RestoreXmlHandler(DBType type, Connection conn, Set<String> tables)
    {
        helper = new RestoreHelper(type, conn, tables);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        data.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Each end tag steps back one level. Closing a column stores its value, closing a row
        // inserts it, closing a table ends it, and closing the root drops leftover tables and
        // rebuilds the index.
        switch (step)
        {
            case STEP_DATA:
            {
                step = STEP_EXPECT_COL;
                if (nullData)
                {
                    columns.add(null);
                }
                else
                {
                    columns.add(data.toString());
                }
                data.setLength(0);
                break;
            }
            case STEP_EXPECT_ROW:
            {
                step = STEP_EXPECT_TABLE;
                helper.endTable();
                break;
            }
            case STEP_EXPECT_COL:
            {
                step = STEP_EXPECT_ROW;
                helper.insertRow(columns);
                break;
            }
            case STEP_EXPECT_TABLE:
            {
                step = STEP_EXPECT_BACKUP;
                helper.dropAllTable(denyTables);
                helper.createIndexNeed();
                break;
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {

        switch (step)
        {
        case STEP_EXPECT_BACKUP:
        {
            step = STEP_EXPECT_TABLE;
            // Any root element other than backup is refused before any table is touched.
            if ("backup".equals(qName))
            {
			// Backups marked version 1.0 are refused.
			if ("1.0".equals(attributes.getValue("version")))
			{
				throw new IllegalArgumentException("备份文件的版本过低");
			}

			String warVersion = attributes.getValue("warVersion");
			denyTables = attributes.getValue("denyTables");

			// The backup's warVersion is compared with the first 100 bytes at most of version.txt,
			// both parsed as yyyy-MM-dd HH:mm:ss. A missing file, a read error or text that does
			// not parse skips the check, and a backup newer than the server is refused.
			if (warVersion != null && warVersion.length() > 0 && !warVersion.equals("unknown"))
			{
				InputStream is = DAOModule.getInstance().getFramework().getFrameworkConfiguraion().getConfigFile("../vision/version.txt");
			            
				String currentVersion = null;
				if (is != null)
				{
				    byte[] bs = new byte[100];
				    try
				    {
					int len = is.read(bs);
					is.close();
					// read returns -1 for an empty file, so Math.max gives an empty string instead
					// of a negative length.
					currentVersion = new String(bs, 0, Math.max(len, 0));
				    }
				    catch (IOException e)
				    {}
				}
			            
				if (currentVersion != null)
				{
				    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    try
				    {
					    long war = format.parse(warVersion).getTime();
					    long current = format.parse(currentVersion).getTime();
  					    if (war > current)
					    {
						throw new IllegalArgumentException("备份文件的版本比当前服务器高");
					    }
					}
					catch (ParseException e)
					{}
				}
			}
            }
            else
            {
                throw new IllegalArgumentException("不是一个合法的备份文件");
            }
            break;
        }
        case STEP_EXPECT_TABLE:
        {
            step = STEP_EXPECT_ROW;
            // The table element's own name is the table to rebuild; its attributes carry the
            // column layout.
            helper.beginTable(qName, attributes.getValue("columnsName"), 
                    attributes.getValue("columnsType"), attributes.getValue("primaryKeys"));
            break;
        }
        case STEP_EXPECT_ROW:
        {
            step = STEP_EXPECT_COL;
            columns.clear();
            break;
        }
        case STEP_EXPECT_COL:
        {
            step = STEP_DATA;
            String nullAttr = attributes.getValue("null");
            // Any non-empty null attribute, even null="false", marks the value as null.
            nullData = !StringUtil.isNullOrEmpty(nullAttr);
            break;
        }
        }
    }
}
