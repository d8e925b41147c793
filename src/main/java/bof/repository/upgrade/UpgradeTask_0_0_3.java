/*
 * Sets the length of the c_detail column of t_operationlog to 2048, using the DBType-specific SQL
 * from UpgradeHelper.alertColumnLength. Unlike the earlier tasks there is no existence probe, so
 * the statement runs every time the task runs. Any SQLException is logged and returns false, and
 * the target version is "0.0.4".
 */
package bof.repository.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_3 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_1.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
    	try {
	    	String sql = null;
	    	Statement stmt = null;

    		stmt=conn.createStatement();
        	sql=UpgradeHelper.alertColumnLength(type,"t_operationlog","c_detail",2048);
        	log.debug(sql);
        	stmt.executeUpdate(sql);
        	stmt.close();
	    	
	    	return true;
    	} catch(SQLException ex) {
    		log.error("Upgrade module0.0.3 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
    		return false;
    	}
    	
    }

    @Override
    public String getNewVersion() {
        return "0.0.4";
    }
}
