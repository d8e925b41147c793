/*
 * Adds a STRING column c_sessionid to t_operationlog using the ADD COLUMN SQL that UpgradeHelper
 * builds for the DBType. There is no existence probe like the one in the 0.0.2 task, so the
 * statement runs every time the task runs. An SQLException is logged and returns false, and the
 * target version is "0.0.8".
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

public class UpgradeTask_0_0_7 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_7.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
    	try {
	    	Statement stmt = conn.createStatement();
	    	String sql = UpgradeHelper.getAddColumnSQL(type, "t_operationlog", "c_sessionid", ValueType.STRING, true);
        	log.debug(sql);
        	stmt.executeUpdate(sql);
        	stmt.close();
	    	return true;
    	} catch(SQLException ex) {
    		log.error("Upgrade module0.0.7 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
    		return false;
    	}
    	
    }

    @Override
    public String getNewVersion() {
        return "0.0.8";
    }
}
