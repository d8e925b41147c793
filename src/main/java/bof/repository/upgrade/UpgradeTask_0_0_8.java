package bof.repository.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Creates t_metadata, t_dbfunction and t_restree where they are absent, moving the schema to
 * 0.0.9: the exports read the first two, and every restore indexes t_restree.
 */
public class UpgradeTask_0_0_8 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_8.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
    	try {
	    	// Every column is a varchar(255) string, and only c_id is a key.
	    	createTableIfAbsent(conn, type, "t_metadata", new String[]{"c_id","c_name","c_alias","c_desc","c_type",
	    			"c_path","c_content","c_refid","c_affid","c_flag"}, new String[]{"c_id"});
	    	createTableIfAbsent(conn, type, "t_dbfunction", new String[]{"c_dbtype","c_funckind","c_funcname",
	    			"c_funcform","c_funcdesc"}, new String[0]);
	    	// t_restree has one column and no primary key.
	    	createTableIfAbsent(conn, type, "t_restree", new String[]{"c_pid"}, new String[0]);
	    	return true;
    	} catch(SQLException ex) {
    		log.error("Upgrade module0.0.8 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
    		// False reports failure so that the caller rolls the step back. Tables created before
    		// the failure are left to that rollback.
    		return false;
    	}
    }

    /**
     * String columns, the primary keys not null and the others nullable.
     */
    private void createTableIfAbsent(Connection conn, DBType type, String table, String[] columns,
    		String[] primaryKeys) throws SQLException {
    	Statement stmt = conn.createStatement();
    	// A failing query means the table is not there yet
    	try {
    		stmt.executeQuery("select * from " + table).close();
    		return;
    	} catch(SQLException ex) {
    		// absent: create it below
    	} finally {
    		stmt.close();
    	}
    	// Every column gets the same string type.
    	ValueType[] types = new ValueType[columns.length];
    	Arrays.fill(types, ValueType.STRING);
    	boolean[] nullable = new boolean[columns.length];
    	for (int i = 0; i < columns.length; i++) {
    		// For example, in t_metadata only c_id is not null, and the nine other columns are
    		// nullable.
    		nullable[i] = !Arrays.asList(primaryKeys).contains(columns[i]);
    	}
    	String sql = UpgradeHelper.getCreateSQL(type, table, columns, types, nullable, primaryKeys);
    	log.debug(sql);
    	stmt = conn.createStatement();
    	stmt.executeUpdate(sql);
    	stmt.close();
    }

    @Override
    public String getNewVersion() {
        // This is the schema version once the step succeeds.
        return "0.0.9";
    }
}
