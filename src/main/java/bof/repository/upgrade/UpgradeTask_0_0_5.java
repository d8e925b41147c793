/*
 * On DB2, DB2_V9 and DB2_400 databases, changes the c_long column of t_systemconfig to
 * CLOB(1000000000). Every other DBType returns true without running any SQL. Errors print a stack
 * trace and return false; the target version is "0.0.6".
 */
package bof.repository.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class UpgradeTask_0_0_5 extends UpgradeTask {
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        try {
            if (type == DBType.DB2 || type == DBType.DB2_V9 || type == DBType.DB2_400) {
                changeClobLength(conn, "t_systemconfig", "c_long");
            }
            return true;
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Each varargs column name gets its own ALTER statement on the one shared Statement.
     */
    private void changeClobLength(Connection conn, String tableName, String... columns) throws SQLException {
        Statement stat = conn.createStatement();
        for (String column : columns) {
            stat.executeUpdate("alter table " + tableName + " alter column " + column + " set data type CLOB(1000000000)");
        }
        stat.close();
    }

    @Override
    public String getNewVersion() {
        return "0.0.6";
    }
}
