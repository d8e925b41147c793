/*
 * Rebuilds database tables from a backup, one table at a time, on a single JDBC connection.
 * beginTable drops and recreates a table from comma-separated column names, type names and primary
 * keys, removes it from the shared set of tables still waiting to be restored, and prepares one
 * insert statement. insertRow binds each value by its declared type and runs that statement, and
 * endTable closes it. After the last table, dropAllTable drops every table left in the set except
 * those in the deny list, and createIndexNeed rebuilds the t_restree index. The calls must come in
 * that order, because insertRow uses the statement and types left by the latest beginTable.
 */
package bof.repository;

import bof.util.DBType;
import bof.util.StringUtil;
import bof.util.ValueType;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class RestoreHelper
{

    private static final Logger log = Logger.getLogger(RestoreHelper.class);

    /**
     * Every statement this helper creates runs on this connection; the caller supplies it and
     * nothing here closes it.
     */
    private Connection conn;

    private DBType type;

    /**
     * Names of tables not yet restored. beginTable removes each table it rebuilds and dropAllTable
     * drops what remains, and the caller sees these removals because it holds the same set.
     */
    private Set<String> tables;

    public RestoreHelper(DBType type, Connection conn, Set<String> tables)
    {
        this.conn = conn;
        this.type = type;
        this.tables = tables;
    }

    /**
     * Text patterns that insertRow expects for DATE, TIME and DATETIME values. Each is parsed in
     * the default time zone of the JVM.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * State of the table currently being restored: set by beginTable and read by insertRow,
     * endTable and callReorg.
     */
    String tableName;

    /**
     * Column types in the same order as the column names, so entry i matches placeholder i + 1 in
     * prep and value i in each row.
     */
    List<ValueType> types;

    PreparedStatement prep;

    /**
     * Set only in beginTable and never cleared, so after the first ASCII column on DB2 V9 every
     * later callReorg issues a reorg.
     */
    private boolean needReorg = false;
    /**
     * Maps each type name to a ValueType with the enum valueOf, which throws
     * IllegalArgumentException for an unknown name. It then drops and recreates the table and
     * prepares its insert. The names and types lists must line up by position.
     */
    public void beginTable(String tableName, String columnsName, String columnsType, String primaryKeys)
    {
        this.tableName = tableName;
        List<String> names = StringUtil.split(columnsName, ",");
        List<String> typeNames = StringUtil.split(columnsType, ",");
        List<String> primaryKeyList = null;
        // A missing primaryKeys attribute becomes an empty list, so every column stays nullable
        // and the table is created with no key columns.
        if (primaryKeys == null)
        {
            primaryKeyList = new ArrayList<String>();
        }
        else
        {
            primaryKeyList = StringUtil.split(primaryKeys, ",");
        }

        types = new ArrayList<ValueType>(typeNames.size());
        for (String typeName : typeNames)
        {
            types.add(ValueType.valueOf(typeName));
        }
        // Only on DB2 V9 does an ASCII column turn on the reorg calls; the scan stops at the first
        // one it finds.
        if(DBType.DB2_V9.equals(type)){
        	for (ValueType vt : types) {
        		if(ValueType.ASCII.equals(vt)){
        			needReorg = true;
        			break;
        		}
			}
        }
        try
        {
            Statement stat = conn.createStatement();
            // A column is non-nullable only when its name exactly matches a primary key entry
            // (case-sensitive). For example, columns id,name with keys id give false,true.
            boolean[] nullable = new boolean[names.size()];
            Arrays.fill(nullable, true);
            for (int i = 0; i < names.size(); i ++)
            {
                String colName = names.get(i);
                for (int j = 0; j < primaryKeyList.size(); j ++)
                {
                    if (colName.equals(primaryKeyList.get(j)))
                    {
                        nullable[i] = false;
                        break;
                    }
                }
            }

            // The names, types, nullable flags and key arrays are all aligned by index. The
            // resulting statement runs after the drop below.
            String createSQL = UpgradeHelper.getCreateSQL(type, tableName, names.toArray(new String[names.size()]), 
                    types.toArray(new ValueType[types.size()]), nullable, primaryKeyList.toArray(new String[primaryKeyList.size()]));

            String dropSQL = "drop table " + tableName;
            // A failed drop, such as one on a table that does not exist yet, is only logged, so
            // the create still runs.
            try
            {
                log.debug(dropSQL);
                stat.execute(dropSQL);
            }
            catch (SQLException e)
            {
                log.error(dropSQL + " fail.", e);
            }
            //这里要将此表从没有恢复的表里删除
            tables.remove(tableName);

            log.debug(createSQL);
            stat.executeUpdate(createSQL);
            // Runs after the create, so the column change applies to the freshly created table.
            specialTreatment(stat);
            stat.close();

            // With null, callReorg falls back to the current table name.
            callReorg(null);
        
            // Builds "insert into T( a,b) values( ?,?)". Each column name and each placeholder is
            // followed by a comma, and setCharAt turns the last comma into the closing
            // parenthesis.
            StringBuilder buff = new StringBuilder();
            buff.append("insert into ").append(tableName).append("( ");
            for (String col : names)
            {
                buff.append(col).append(',');
            }
            buff.setCharAt(buff.length() - 1, ')');
            buff.append(" values( ");
            for (int i = 0; i < names.size(); i ++)
            {
                buff.append("?,");
            }
            buff.setCharAt(buff.length() - 1, ')');
            String sql = buff.toString();
            log.trace(sql);
            // This statement stays open across every insertRow for the table until endTable closes
            // it.
            prep = conn.prepareStatement(sql);
        }
        catch (SQLException e)
        {
            // SQL failures from the create, the column change or the prepare surface as
            // IllegalArgumentException carrying the driver's message.
            log.error("Delete " + tableName + " fail.", e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Only t_operationlog gets an extra statement: UpgradeHelper.alertColumnLength builds it for
     * column c_detail with length 2048, and it runs on the caller's Statement before that
     * statement is closed.
     */
    private void specialTreatment(Statement stat) throws SQLException {
		if("t_operationlog".equals(tableName)){
	    	String sql = UpgradeHelper.alertColumnLength(type, "t_operationlog", "c_detail", 2048);
	    	log.debug(sql);
			stat.executeUpdate(sql);
		}
	}

	/**
	 * Binds colData.get(i) to placeholder i + 1 according to types.get(i), then inserts one row.
	 * colData needs at least as many entries as there are types. Number, date and SQL failures are
	 * logged and rethrown as IllegalArgumentException.
	 */
	public void insertRow(List<String> colData)
    {
        String value;
        ValueType type;
        try
        {
            for (int i = 0; i < types.size(); i ++)
            {
                type = types.get(i);
                value = colData.get(i);
                switch (type)
                {
                    // STRING passes a null value straight to setString instead of calling setNull.
                    case STRING:
                        prep.setString(i + 1, value);
                        break;
                    case INTEGER:
                        if (value == null)
                        {
                            prep.setNull(i + 1, java.sql.Types.INTEGER);
                        }
                        else
                        {
                            // Integers are bound as long, so "3000000000" is accepted, while "1.5"
                            // or "" throws NumberFormatException.
                            prep.setLong(i + 1, Long.parseLong(value));
                        }
                        break;
                    case DOUBLE:
                        if (value == null)
                        {
                            prep.setNull(i + 1, java.sql.Types.DOUBLE);
                        }
                        else
                        {
                            prep.setDouble(i + 1, Double.parseDouble(value));
                        }
                        break;
                    case DATE:
                        if (value == null)
                        {
                            prep.setNull(i + 1, java.sql.Types.DATE);
                        }
                        else
                        {
                            // The millisecond value from the parse becomes the java.sql.Date. Text
                            // that does not match yyyy-MM-dd throws ParseException.
                            prep.setDate(i + 1, new Date(dateFormat.parse(value).getTime()));
                        }
                        break;
                    case TIME:
                        if (value == null)
                        {
                            prep.setNull(i + 1, java.sql.Types.TIME);
                        }
                        else
                        {
                            prep.setTime(i + 1, new Time(timeFormat.parse(value).getTime()));
                        }
                        break;
                    case DATETIME:
                        if (value == null)
                        {
                            prep.setNull(i + 1, java.sql.Types.TIMESTAMP);
                        }
                        else
                        {
                            prep.setTimestamp(i + 1, new Timestamp(datetimeFormat.parse(value).getTime()));
                        }
                        break;
                    case ASCII:
                        if (value == null)
                        {
                            prep.setNull(i + 1, java.sql.Types.CLOB);
                        }
                        else
                        {
                        	// The CLOB path depends on the repository's configured database type,
                        	// not on the type given to the constructor.
                        	DBType dbType = DAOModule.getInstance().getRepository().getDatabaseType();
                        	boolean isOracle = dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI;
                        	if(!isOracle){
	                            // Outside Oracle, the text is streamed as value.length()
	                            // characters.
	                            StringReader reader = new StringReader(value);
	                            prep.setCharacterStream(i + 1, reader, value.length());
                        	}else if(value != null){
                                // Oracle path. It clears t_emptyclob, inserts one empty_clob()
                                // row, and selects it for update to get a writable locator. It
                                // then writes the text into that locator and binds the Clob. The
                                // delete comes first so the select sees only the row just
                                // inserted.
                                Statement stat = prep.getConnection().createStatement();
		            			stat.executeUpdate("delete from t_emptyclob");//NEED delete t_emptyclob first
                                stat.close();
	            				//create a empty clob
			            		stat = prep.getConnection().createStatement();
			            		stat.executeUpdate("insert into t_emptyclob values(empty_clob())");
                                stat.close();
                                //lock the clob
			            		stat = prep.getConnection().createStatement();
			            		ResultSet rs = stat.executeQuery("select c_clob from t_emptyclob for update");
			            		rs.next();
                		        Clob c = rs.getClob(1);
	                        	try{
	                        		// getCharacterOutputStream is not part of java.sql.Clob, so it
	                        		// is looked up by reflection on the driver's Clob class. A
	                        		// class without it raises NoSuchMethodException.
	                        		Method method = c.getClass().getMethod("getCharacterOutputStream");
		            				Writer writer = (Writer) method.invoke(c);
		            				writer.write(value);
		            				writer.flush();
		            				writer.close();
	                        	}catch(SecurityException e){
	                        		throw new SQLException(e);
	                        	}catch(NoSuchMethodException e){
	                        		throw new SQLException(e);
	                        	}catch(IllegalArgumentException e){
	                        		throw new SQLException(e);
	                        	}catch(IllegalAccessException e){
	                        		throw new SQLException(e);
	                        	}catch(InvocationTargetException e){
	                        		throw new SQLException(e);
	                        	}catch(IOException e){
	                        		throw new SQLException(e);
	                        	}
	                        	// The result set and its statement are closed only after the Clob
	                        	// is bound to the insert.
	                        	prep.setClob(i + 1, c);
			        			rs.close();
			        			stat.close();
                        	}
                        }
                        break;
                }
            }
            // Runs one executeUpdate per row with no batching; the connection's commit mode
            // decides when rows are committed.
            prep.executeUpdate();
        }
        catch (NumberFormatException e)
        {
        	log.error("NumberFormatException", e);
            throw new IllegalArgumentException(e.getMessage());
        }
        catch (SQLException e)
        {
            log.error("insert row in " + tableName + " fail.", e);
            throw new IllegalArgumentException(e.getMessage());
        }
        catch (ParseException e)
        {
        	log.error("ParseException", e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Closes the current table's insert statement and reorgs the table when needed; it must follow
     * the beginTable that opened the statement.
     */
    public void endTable()
    {
        try
        {
            prep.close();
            callReorg(null);
        }
        catch (SQLException e)
        {
            log.error("Close statement in " + tableName + " fail.", e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Drops each table still in the set, meaning the collected tables that the backup did not
     * rebuild. denyTables is matched as plain text: a table is kept when its trimmed, lower-cased
     * name appears in single quotes, so t_log is kept for 't_user','t_log'. A null list drops them
     * all, and the first failed drop stops the loop.
     */
    public void dropAllTable(String denyTables)
    {
        try
        {
            Statement stat = conn.createStatement();
            for (String tableName : tables)
            {
                if (denyTables != null && denyTables.indexOf("'" + tableName.trim().toLowerCase() + "'") != -1)
                {
                    continue;
                }
                //恢复之前的reorg
                
                callReorg(tableName);

                String sql = "drop table " + tableName;
                stat.executeUpdate(sql);
                log.debug(sql);
            }
            stat.close();
        }
        catch (SQLException e)
        {
            log.error("drop table " + tableName + " fail.", e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }
    
    /**
     * Recreates index c_restree_pid on t_restree(c_pid). MySQL and SQL Server need the table named
     * in DROP INDEX, while other databases take only the index name. A failing drop, such as when
     * no index exists yet, is ignored so the create still runs.
     */
    public void createIndexNeed(){
        try
        {
            Statement stat = conn.createStatement();
            // t_restree is not in the backup, so the restore does not recreate it: an earlier
            // restore's index still stands there
            try
            {
                stat.executeUpdate(type == DBType.MYSQL || type == DBType.MSSQL ? "DROP INDEX c_restree_pid ON t_restree" : "DROP INDEX c_restree_pid");
            }
            catch (SQLException e)
            {
            }
            String sql = "CREATE INDEX c_restree_pid ON t_restree(c_pid)"; //创建索引
            stat.executeUpdate(sql);
            stat.close();
        }
        catch (SQLException e)
        {
            log.error("create index fail.", e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }
    
    /**
     * Issues a DB2 ADMIN_CMD reorg for the given table, or for the current table when the argument
     * is null. It does nothing unless needReorg is set. A failure becomes
     * IllegalArgumentException, and the statement is closed either way.
     */
    private void callReorg(String tableName){
    	if(!needReorg) return;
    	if(tableName == null) tableName = this.tableName;
        Statement stat = null;
        try{
            String updateSql = "CALL SYSPROC.ADMIN_CMD('reorg table " + tableName + "')";
            stat = conn.createStatement();
            stat.execute(updateSql);
            log.debug(updateSql);
        }catch(SQLException e){
            log.error("reorg table fail.", e);
            throw new IllegalArgumentException(e.getMessage());
        }finally{
            if(stat !=null)
				try {
					stat.close();
				} catch (SQLException e) {
					// do nothing
				}
        }
    }
}
