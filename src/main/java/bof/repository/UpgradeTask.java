package bof.repository;

import bof.util.DBType;

import java.sql.Connection;

/**
 * One step of a module's repository upgrade; the new version names the next task.
 */
public abstract class UpgradeTask {
	/**
	 * Returns false when the step failed, so that it is rolled back.
	 */
	public abstract boolean doUpgrade(Connection conn, DBType type);

	public abstract String getNewVersion();
}
