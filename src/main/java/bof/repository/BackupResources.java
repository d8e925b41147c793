/*
 * Exports repository data. backup writes a zip with one backup.xml entry, streaming each
 * Hibernate-mapped table as an XML element whose attributes describe its columns and whose R and C
 * children hold rows and values. exportManualIndex and exportDbFunctions each query one fixed
 * table and write the rows, after a header row, as an HSSF workbook. Each method takes a
 * connection from ConnectionPool using the repository connection info from DAOModule and closes it
 * before returning. backupTable relies on buildTableSelectSQL for its column list and on
 * closeDBObject for cleanup.
 */
package bof.repository;

import bof.connectionpool.ConnectionPool;
import bof.connectionpool.IConnectionInfo;
import bof.util.ValueType;
import bof.util.XmlUtility;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.ManyToOne;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.Value;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Title:备份模块
 * 
 * Description:备份、导出模块
 */
public class BackupResources
{
	private static final Logger log = Logger.getLogger(BackupResources.class);

	/**
	 * Closes the result set, then the statement; either may be null, and each SQLException is
	 * swallowed so a failure on one still lets the other close.
	 */
	protected void closeDBObject(ResultSet rs, Statement stat)
	{
		try
		{
			if (rs != null)
				rs.close();
		}
		catch (SQLException e)
		{
		}
		try
		{
			if (stat != null)
				stat.close();
		}
		catch (SQLException e)
		{
		}
	}

	/**
	 * 备份数据
	 * 
	 * @param os
	 *            保存的输出流,备份时使用
	 * @param denyTables
	 *            例如：'t_ab','t_cd'
	 * @throws Exception
	 */
	public void backup(OutputStream os, String denyTables) throws Exception
	{
		// The zip stream wraps the caller's stream, so closing it in finally also closes os.
		ZipOutputStream zos = new ZipOutputStream(os);
		ZipEntry entry = new ZipEntry("backup.xml");
		zos.putNextEntry(entry);
		// The XML handler writes straight into the open backup.xml entry.
		TransformerHandler handle = XmlUtility.newTransformerHandler(zos);
		IConnectionInfo connectionInfo = DAOModule.getInstance().getRepository().getConnectionInfo();
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getInstance().getConnection(connectionInfo);
			handle.startDocument();
			AttributesImpl attrs = new AttributesImpl();
			attrs.addAttribute("", "", "version", "", "3.0");
			// 添加war包版本号
			InputStream is = DAOModule.getInstance().getFramework().getFrameworkConfiguraion().getConfigFile("../vision/version.txt");
			if (is != null)
			{
				// Reads at most 100 bytes in a single read, decoded with the platform charset;
				// Math.max turns the -1 of an empty file into an empty version string.
				byte[] bs = new byte[100];
				int len = is.read(bs);
				is.close();
				attrs.addAttribute("", "", "warVersion", "", new String(bs, 0, Math.max(len, 0)));
			}
			else
			{
				attrs.addAttribute("", "", "warVersion", "", "unknown");
			}
			// end 添加war包版本号
			// a null attribute value cannot be written: no denyTables attribute reads back as null
			if (denyTables != null)
				attrs.addAttribute("", "", "denyTables", "", denyTables);
			handle.startElement("", "", "backup", attrs);
			List<String> tableNames = new ArrayList<String>();
			// Every table the database reports, lowercased; mapped tables are removed below, so
			// whatever is left ends up as the unmapped remainder.
			ResultSet r = conn.getMetaData().getTables(conn.getCatalog(), "%", "%", new String[] { "TABLE" });
			while (r.next())
			{
				tableNames.add(r.getString("TABLE_NAME").toLowerCase());
			}
			r.close();
			// Each mapped table is removed from the remainder even when it is denied. A table is
			// denied when its lowercased name in single quotes occurs in denyTables, e.g.
			// "'t_user'" inside "'t_ab','t_user'"; the denyTables string itself is not lowercased.
			Iterator it = HibernateUtil.getCfg().getClassMappings();
			while (it.hasNext())
			{
				RootClass clz = (RootClass) it.next();
				tableNames.remove(clz.getTable().getName().toLowerCase());
				if (denyTables != null && denyTables.indexOf("'" + clz.getTable().getName().toLowerCase() + "'") != -1)
					continue;
				backupTable(handle, conn, clz.getTable());
			}
			// Collections whose element is many-to-one carry their own table, which is not reached
			// through the class mappings above.
			Iterator<Collection> iter = HibernateUtil.getCfg().getCollectionMappings();
			while (iter.hasNext())
			{
				Collection col = iter.next();
				Value value = col.getElement();
				if (value instanceof ManyToOne)
				{
					ManyToOne manyToOne = (ManyToOne) col.getElement();
					Table t = manyToOne.getTable();
					// Join tables of many-to-one collections are exported only while still in the
					// list, so each is written once, and only when not denied.
					if (tableNames.remove(t.getName().toLowerCase())
							&& (denyTables == null || denyTables.indexOf("'" + t.getName().toLowerCase() + "'") == -1))
						backupTable(handle, conn, t);
				}
			}
			// 不需要导入、导出的表
			{
				// These two tables are never reported as extra.
				tableNames.remove("t_test");
				tableNames.remove("t_emptyclob");
			}
			if (tableNames.size() > 0)
			{
				Iterator<String> it1 = tableNames.iterator();
				while (it1.hasNext())
				{
					String tableName = it1.next();
					// Names not starting with "t" are dropped, so "t_old" is logged as an extra
					// table but "sys_x" is not.
					if (!tableName.startsWith("t"))
					{
						it1.remove();
					}
				}
				if (tableNames.size() > 0)
					log.info("ExtraTable:" + tableNames.toString());
			}
			handle.endElement("", "", "backup");
			handle.endDocument();
		}
		finally
		{
			// Runs on success and failure: the connection is closed, then the zip entry and the
			// zip stream.
			if (conn != null)
				conn.close();
			zos.closeEntry();
			zos.close();

		}

	}

	/**
	 * Builds "select c1,c2 from table" from the Hibernate mapping columns, then compares them with
	 * the database's columns and only logs differences: database columns absent from the mapping
	 * as ExtraColumn, mapped columns absent from the database as MissColumn. The SQL always uses
	 * the mapping's columns.
	 */
	private String buildTableSelectSQL(Connection conn, Table table) throws SQLException
	{
		List<String> colNameList = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		Iterator<Column> colIt = table.getColumnIterator();
		while (colIt.hasNext())
		{
			Column col = colIt.next();
			colNameList.add(col.getName());
			sql.append(col.getName()).append(',');
		}
		// Drops the trailing comma left by the loop.
		sql.setLength(sql.length() - 1);

		// 检查列名
		String tableName = table.getName();
		// The metadata lookup uses the upper-case table name, with a null schema pattern so the
		// schema is not used to narrow the search.
		tableName = tableName.toUpperCase();

		ResultSet r = conn.getMetaData().getColumns(conn.getCatalog(), null, tableName, "%");
		while (r.next())
		{
			String colName = r.getString("COLUMN_NAME").toLowerCase();
			// Database names are lowercased before matching, so a mapping column name containing
			// capitals is never removed and is logged as missing, while its database counterpart
			// is logged as extra.
			if (!colNameList.remove(colName))
				log.info("ExtraColumn:" + table.getName() + ":" + colName);
		}
		r.close();
		if (colNameList.size() > 0)
			log.info("MissColumn:" + table.getName() + ":" + colNameList);
		// 结束检查列名

		sql.append(" from ").append(table.getName());
		return sql.toString();
	}

	/**
	 * Writes one element named after the table, with columnsName, columnsType and, when a primary
	 * key exists, primaryKeys attributes, then one R element per row holding one C element per
	 * column in select order.
	 */
	@SuppressWarnings("cast")
	protected void backupTable(TransformerHandler handle, Connection conn, Table table) throws SQLException, SAXException
	{
		Statement stat = null;
		ResultSet rs = null;
		try
		{
			stat = conn.createStatement();
			String sql = buildTableSelectSQL(conn, table);
			log.trace(sql);
			rs = stat.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData();
			StringBuilder columnsName = new StringBuilder();
			StringBuilder columnsType = new StringBuilder();
			// columnsName and columnsType are comma lists kept in column order. A type outside the
			// switch is carried as a string, so the two lists stay the same length.
			for (int i = 1; i <= meta.getColumnCount(); i++)
			{
				columnsName.append(meta.getColumnName(i).toLowerCase()).append(',');
				// Type names recorded for the header: integer SQL types give INTEGER, decimal and
				// floating types DOUBLE, CLOB and LONGVARCHAR ASCII, dates DATE, TIME or DATETIME,
				// and anything else STRING.
				switch (meta.getColumnType(i))
				{
				case java.sql.Types.BIGINT:
				case java.sql.Types.INTEGER:
				case java.sql.Types.SMALLINT:
				case java.sql.Types.TINYINT:
					columnsType.append(ValueType.INTEGER.name()).append(',');
					break;
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
					columnsType.append(ValueType.STRING.name()).append(',');
					break;
				case java.sql.Types.DECIMAL:
				case java.sql.Types.NUMERIC:
				case java.sql.Types.FLOAT:
				case java.sql.Types.DOUBLE:
				case java.sql.Types.REAL:
					columnsType.append(ValueType.DOUBLE.name()).append(',');
					break;
				case java.sql.Types.DATE:
					columnsType.append(ValueType.DATE.name()).append(',');
					break;
				case java.sql.Types.TIME:
					columnsType.append(ValueType.TIME.name()).append(',');
					break;
				case java.sql.Types.TIMESTAMP:
					columnsType.append(ValueType.DATETIME.name()).append(',');
					break;
				case java.sql.Types.CLOB:
				case java.sql.Types.LONGVARCHAR:
					columnsType.append(ValueType.ASCII.name()).append(',');
					break;
				default:
					columnsType.append(ValueType.STRING.name()).append(',');
					break;
				}
			}
			columnsName.setLength(columnsName.length() - 1);
			columnsType.setLength(columnsType.length() - 1);
			AttributesImpl attrs = new AttributesImpl();
			attrs.addAttribute("", "", "columnsName", "", columnsName.toString());
			attrs.addAttribute("", "", "columnsType", "", columnsType.toString());
			// primaryKeys joins the mapping's key column names with commas, e.g. "c_id" or
			// "c_a,c_b".
			PrimaryKey key = table.getPrimaryKey();
			if (key != null)
			{
				StringBuilder buff = new StringBuilder();
				Iterator<Column> it = key.getColumnIterator();
				while (it.hasNext())
				{
					Column col = it.next();
					buff.append(col.getName()).append(",");
				}
				buff.setLength(buff.length() - 1);
				attrs.addAttribute("", "", "primaryKeys", "", buff.toString());
			}
			handle.startElement("", "", table.getName(), attrs);
			// Formatters are created per call and use the JVM's default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			while (rs.next())
			{
				handle.startElement("", "", "R", new AttributesImpl());
				for (int i = 1; i <= meta.getColumnCount(); i++)
				{
					String value = null;
					switch (meta.getColumnType(i))
					{
					case java.sql.Types.BIGINT:
					case java.sql.Types.INTEGER:
					case java.sql.Types.SMALLINT:
					case java.sql.Types.TINYINT:
						// read as long, so BIGINT values keep their range; a SQL NULL stays null
						value = Long.toString(rs.getLong(i));
						if (rs.wasNull())
							value = null;
						break;
					case java.sql.Types.CHAR:
					case java.sql.Types.VARCHAR:
					// LONGVARCHAR is read with getString here although the header above records it
					// as ASCII.
					case java.sql.Types.LONGVARCHAR:
						value = rs.getString(i);
						break;
					case java.sql.Types.DECIMAL:
					case java.sql.Types.NUMERIC:
					case java.sql.Types.FLOAT:
					case java.sql.Types.DOUBLE:
					case java.sql.Types.REAL:
						// Decimals pass through double, so 12.5 gives "12.5", 1 gives "1.0", and
						// digits beyond double precision are lost.
						value = Double.toString(rs.getDouble(i));
						if (rs.wasNull())
							value = null;
						break;
					case java.sql.Types.DATE:
						java.sql.Date d = rs.getDate(i);
						if (d != null)
							value = dateFormat.format(d);
						break;
					case java.sql.Types.TIME:
						java.sql.Time t = rs.getTime(i);
						if (t != null)
							value = timeFormat.format(t);
						break;
					case java.sql.Types.TIMESTAMP:
						java.sql.Timestamp ts = rs.getTimestamp(i);
						if (ts != null)
							value = datetimeFormat.format(ts);
						break;
					case java.sql.Types.CLOB:
						Clob clob = rs.getClob(i);
						if (clob != null)
						{
							// Reads the whole CLOB as one string; JDBC substring positions start
							// at 1.
							value = clob.getSubString(1, (int)clob.length());
						}
						break;
					default:
						value = rs.getString(i);
						break;
					}
					attrs = new AttributesImpl();
					// A SQL NULL becomes an empty C element with null="true", which keeps it apart
					// from an empty string, which gets no attribute.
					if (value == null)
						attrs.addAttribute("", "", "null", "", "true");
					handle.startElement("", "", "C", attrs);
					if (value != null)
					{
						char[] buff = value.toCharArray();
						// The cut-off is inclusive: a 100-character value is written as plain
						// text, a 101-character value inside CDATA.
						if (buff.length <= 100) // 超过
						// 100个字符就使用CDATA包含字符串，否则直接写到字符流里
						{
							handle.characters(buff, 0, buff.length);
						}
						else
						{
							handle.startCDATA();
							handle.characters(buff, 0, buff.length);
							handle.endCDATA();
						}
					}
					handle.endElement("", "", "C");
				}
				handle.endElement("", "", "R");
			}
			handle.endElement("", "", table.getName());
		}
		finally
		{
			// Only the result set and statement are closed here; the connection belongs to backup.
			closeDBObject(rs, stat);
		}

	}

	/**
	 * 导出手工录入索引
	 **/
	public void exportManualIndex(OutputStream os) throws Exception
	{
		// Produces a sheet whose first row is the nine column headers, followed by one row per
		// t_metadata record with c_flag "1", values in header order. All rows are held in memory
		// and the connection is closed before the workbook is built.
		Connection respConn = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		List<List<String>> datas = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		{
			row.add("资源ID");
			row.add("资源名称");
			row.add("资源别名");
			row.add("资源描述");
			row.add("资源类型");
			row.add("资源路径");
			row.add("资源手工输入的内容");
			row.add("引用的资源ID(分号分隔)");
			row.add("影响的资源ID(分号分隔)");
			datas.add(row);
		}
		try
		{
			IConnectionInfo connInfo = DAOModule.getInstance().getRepository().getConnectionInfo();
			respConn = ConnectionPool.getInstance().getConnection(connInfo);
			stat = respConn.prepareStatement("select * from t_metadata where c_flag = ?");
			stat.setString(1, "1");
			rs = stat.executeQuery();
			while (rs.next())
			{
				row = new ArrayList<String>();
				{
					row.add(rs.getString("c_id"));
					row.add(rs.getString("c_name"));
					row.add(rs.getString("c_alias"));
					row.add(rs.getString("c_desc"));
					row.add(rs.getString("c_type"));
					row.add(rs.getString("c_path"));
					row.add(rs.getString("c_content"));
					row.add(rs.getString("c_refid"));
					row.add(rs.getString("c_affid"));
					datas.add(row);
				}
			}
		}
		catch (Exception e)
		{
			log.error("exportManualIndex Error", e);
			throw e;
		}
		finally
		{
			this.closeDBObject(rs, stat);
			// respConn stays null if getting the connection failed
			if (respConn != null)
				respConn.close();
		}
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		HSSFCellStyle stringCellStyle = wb.createCellStyle();
		stringCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		try
		{
			// Sets a fixed font name and 12-point size on up to 100 fonts; the loop stops at the
			// first index rejected with ArrayIndexOutOfBoundsException, which is caught and
			// ignored.
			for (short i = 0; i < 100; i++)
			{
				HSSFFont font = wb.getFontAt(i);
				font.setFontName("宋体");
				font.setFontHeightInPoints((short) 12);
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
		}
		// Row i of the sheet is datas entry i, so row 0 is the header; every cell is written as a
		// string.
		for (int i = 0; i < datas.size(); i++)
		{
			HSSFRow dataRow = sheet.createRow(i);
			List<String> data = datas.get(i);
			for (short j = 0; j < data.size(); j++)
			{
				HSSFCell dataCell = dataRow.createCell(j);
				dataCell.setCellStyle(stringCellStyle);
				dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
				dataCell.setCellValue(new HSSFRichTextString(data.get(j)));
			}
		}
		// The workbook is written to os, which this method leaves open.
		wb.write(os);
	}
	
	/**
	 * 导出数据库函数功能
	 **/
	public void exportDbFunctions(OutputStream os) throws Exception
	{
		// Same export as exportManualIndex, but the header has five columns and every row of
		// t_dbfunction is included, with no filter.
		Connection respConn = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		List<List<String>> datas = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		{
			row.add("数据库类型");
			row.add("函数类别名称");
			row.add("函数名称");
			row.add("函数格式");
			row.add("函数描述");
			datas.add(row);
		}
		try
		{
			IConnectionInfo connInfo = DAOModule.getInstance().getRepository().getConnectionInfo();
			respConn = ConnectionPool.getInstance().getConnection(connInfo);
			stat = respConn.prepareStatement("select * from t_dbfunction");
			rs = stat.executeQuery();
			while (rs.next())
			{
				row = new ArrayList<String>();
				{
					row.add(rs.getString("c_dbtype"));
					row.add(rs.getString("c_funckind"));
					row.add(rs.getString("c_funcname"));
					row.add(rs.getString("c_funcform"));
					row.add(rs.getString("c_funcdesc"));
					datas.add(row);
				}
			}
		}
		catch (Exception e)
		{
			log.error("exportManualIndex Error", e);
			throw e;
		}
		finally
		{
			this.closeDBObject(rs, stat);
			if (respConn != null)
				respConn.close();
		}
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		HSSFCellStyle stringCellStyle = wb.createCellStyle();
		stringCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		try
		{
			// Same font setup as in exportManualIndex: at most 100 fonts, stopping silently at the
			// first rejected index.
			for (short i = 0; i < 100; i++)
			{
				HSSFFont font = wb.getFontAt(i);
				font.setFontName("宋体");
				font.setFontHeightInPoints((short) 12);
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
		}
		for (int i = 0; i < datas.size(); i++)
		{
			HSSFRow dataRow = sheet.createRow(i);
			List<String> data = datas.get(i);
			for (short j = 0; j < data.size(); j++)
			{
				HSSFCell dataCell = dataRow.createCell(j);
				dataCell.setCellStyle(stringCellStyle);
				dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
				dataCell.setCellValue(new HSSFRichTextString(data.get(j)));
			}
		}
		// The workbook is written to the caller's stream, which is not closed here.
		wb.write(os);
	}
}
