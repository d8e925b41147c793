/*
 * Adds the c_useralias column to t_operationlog only when a probe shows it is absent. The probe
 * selects just that column, so a missing column makes the query fail and sets isColumnExist to
 * false. The probe statement is closed before the ADD COLUMN SQL is built by UpgradeHelper for the
 * DBType. Failures outside the probe are logged and return false; the target version is "0.0.3".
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

public class UpgradeTask_0_0_2 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_2.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
    	try {
	    	String sql = null;
	    	Statement stmt = null;

	    	boolean isColumnExist=true;
	    	// A failing query means the column is not there yet
	    	try {
	    		stmt=conn.createStatement();
		    	sql="select c_useralias from t_operationlog";
		    	stmt.executeQuery(sql);
	    	} catch(SQLException ex) {
	    		isColumnExist=false;
	    	} finally {
	    		// Close errors are swallowed so they cannot be mistaken for a missing column.
	    		try {
					if(stmt!=null) {
						stmt.close();
					}
				} catch (SQLException e) {
				}
	    	}
	    	if(!isColumnExist){
	    		stmt=conn.createStatement();
	        	sql=UpgradeHelper.getAddColumnSQL(type,"t_operationlog","c_useralias",ValueType.STRING,true);
	        	log.debug(sql);
	        	stmt.executeUpdate(sql);
	        	stmt.close();
	    	}
	    	return true;
    	} catch(SQLException ex) {
    		log.error("Upgrade module0.0.2 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
    		return false;
    	}
    	
    }

    @Override
    public String getNewVersion() {
        return "0.0.3";
    }
}
