/*
 * Seeds t_systemconfig with a QUERY_DEFAULT_ROWS entry of '10' only when no row with that key
 * exists, so rerunning it never adds a duplicate. One Statement serves both the lookup and the
 * insert. Any SQLException is logged and yields false, and the target version is "0.0.5".
 */
package bof.repository.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_4 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_4.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        try {
	        Statement stat=conn.createStatement();
	        String selectSql="select * from t_systemconfig where t_systemconfig.c_key = 'QUERY_DEFAULT_ROWS'";
	        String insertSql="insert into t_systemconfig(c_key, c_value) values('QUERY_DEFAULT_ROWS', '10')";
	        log.debug(selectSql);
	        log.debug(insertSql);
	        ResultSet resultSet=stat.executeQuery(selectSql);
	        // A single matching row is enough to skip the insert, and the existing value is left
	        // as it is.
	        if(resultSet.next()){
	            resultSet.close();
	            stat.close();
	        	return true;
	        } else {
	            stat.executeUpdate(insertSql);
	            resultSet.close();
	            stat.close();
	            return true;
	        }
        } catch(SQLException e){
            log.error("Error", e);
            return false;
        }
    }

    @Override
    public String getNewVersion() {
        return "0.0.5";
    }
}
