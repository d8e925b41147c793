/*
 * Creates the t_operationlog table only when it is missing, so running the task on a database that
 * already has it changes nothing. doUpgrade probes for the table with a select and records whether
 * the probe failed. It closes the probe statement, then issues the CREATE statement that
 * UpgradeHelper builds for the given DBType. Any SQLException outside the probe is logged and
 * becomes a false result; getNewVersion reports "0.0.2".
 */
package bof.repository.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_1 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_1.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
    	try {
	    	String sql = null;
	    	Statement stmt = null;
	    	// Starts true so that only a failed probe query leads to the create.
	    	boolean isTableExist=true;
	    	// A failing query means the table is not there yet
	    	try {
	    		stmt=conn.createStatement();
		    	sql="select * from t_operationlog";
		    	stmt.executeQuery(sql);
	    	} catch(SQLException ex) {
	    		isTableExist=false;
	    	} finally {
	    		// The close is wrapped separately so that a close failure can neither flip
	    		// isTableExist nor abort the upgrade.
	    		try {
					if(stmt!=null) {
						stmt.close();
					}
				} catch (SQLException e) {
					//Do nothing.
				}
	    	}
	    	if(!isTableExist){
	    		stmt=conn.createStatement();
	        	// The three arrays are matched by index: names, value types and one flag per
	        	// column, with c_time the only DATETIME column and c_id the sole key column.
	        	sql=UpgradeHelper.getCreateSQL(type,"t_operationlog",
	        			new String[]{"c_id","c_type","c_time","c_username","c_useralias","c_detail"},
	        			new ValueType[]{ValueType.STRING,ValueType.STRING,ValueType.DATETIME,ValueType.STRING,ValueType.STRING,ValueType.STRING},
	        			new boolean[]{false,false,false,false,false,false},
	        			new String[]{"c_id"});
	        	log.debug(sql);
	        	stmt.executeUpdate(sql);
	        	stmt.close();
	    	}
	    	return true;
    	} catch(SQLException ex) {
    		log.error("Upgrade module0.0.1 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
    		return false;
    	}
    	
    }

    @Override
    public String getNewVersion() {
        return "0.0.2";
    }
}
