/*
 * For ORACLE and ORACLE_OCI, creates a global temporary table t_emptyclob with a single CLOB
 * column. Other database types return true without touching the schema. A failure of the create is
 * logged and returns false; the target version is "0.0.7".
 */
package bof.repository.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_6 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_6.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        boolean isOracle = (type == DBType.ORACLE || type == DBType.ORACLE_OCI);
        if (isOracle) {
            try {
                Statement stat = conn.createStatement();
                // Dropping first lets the create succeed when the table already exists; the error
                // raised when it does not exist yet is ignored.
                try {
                    stat.executeUpdate("drop table t_emptyclob");
                } catch (SQLException ex) {
                }
                stat.executeUpdate("create global temporary table t_emptyclob(c_clob CLOB)");
                stat.close();
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    @Override
    public String getNewVersion() {
        return "0.0.7";
    }
}
