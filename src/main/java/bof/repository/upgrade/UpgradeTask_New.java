/*
 * Builds the initial schema: a one-column t_test table holding a single 'test' row, and the
 * t_systemconfig key/value table that later tasks read and alter. Both CREATE statements come from
 * UpgradeHelper for the DBType and run in order on one Statement. Any SQLException is logged and
 * returns false; getNewVersion reports "0.0.1".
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

public class UpgradeTask_New extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_New.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        try {
            Statement stat = conn.createStatement();

            String sql = UpgradeHelper.getCreateSQL(type, "t_test",
                    new String[]{"c_id"},
                    new ValueType[]{ValueType.STRING},
                    new boolean[]{false},
                    new String[]{"c_id"});
            log.debug(sql);
            stat.executeUpdate(sql);
            // The insert lists no columns, so it relies on t_test having exactly the single c_id
            // column created just above.
            stat.executeUpdate("insert into t_test values('test')");

            // c_value and c_long get a true flag while the key column c_key gets false. c_long
            // uses the ASCII value type, and the 0.0.5 task later turns it into a CLOB on DB2.
            sql = UpgradeHelper.getCreateSQL(type, "t_systemconfig",
                    new String[]{"c_key", "c_value", "c_long"},
                    new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.ASCII},
                    new boolean[]{false, true, true},
                    new String[]{"c_key"});
            log.debug(sql);
            stat.executeUpdate(sql);
            stat.close();
            return true;
        } catch (SQLException ex) {
            log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
    }

    @Override
    public String getNewVersion() {
        return "0.0.1";
    }
}
