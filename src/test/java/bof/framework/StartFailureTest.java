/*
 * Checks that start fails with UPGRADE_FAIL when the repository cannot be reached: a MySQL server
 * named bof that is not there, or an HSQL database given the wrong password. It also checks that a
 * failing upgrade task leaves no version row behind.
 */
package bof.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import bof.BOFException;
import bof.Repositories;
import bof.config.SystemConfigService;
import bof.repository.DAOErrorCode;
import bof.repository.DAOModule;
import bof.repository.Repository;
import bof.repository.RepositoryUpgradeHelper;
import bof.util.DBType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StartFailureTest {
	private void assertStartFails(String type, String databaseName, String pass) throws Exception {
		// Clears the repository the singleton may hold from an earlier start in this JVM.
		DAOModule.getInstance().setRepository(null);
		try {
			new Framework(new FrameworkConfiguration(Repositories.conf(type, databaseName, pass))).start();
			fail("started");
		} catch (BOFException e) {
			assertEquals(DAOErrorCode.UPGRADE_FAIL, e.getCode());
		}
	}

	@Test
	public void unreachableRepositoryStopsTheStart() throws Exception {
		assertStartFails("MYSQL", "bof", "");
		// Opening mem:guarded first creates the database, so the later start meets an existing
		// database that refuses the password wrong.
		Repositories.connect("mem:guarded").close();
		assertStartFails("HSQL", "mem:guarded", "wrong");
	}

	/** UpgradeTask_New fails where t_test stands: its step is rolled back and no version is written. */
	@Test
	public void failedTaskLeavesTheVersionAsItWas() throws Exception {
		// t_systemconfig is made by hand so a version row could be written, and the existing
		// t_test makes the task's step fail.
		try (Connection conn = Repositories.connect("mem:failing")) {
			conn.createStatement().execute("create table t_test (c_id varchar(255))");
			conn.createStatement().execute("create table t_systemconfig (c_key varchar(255), c_value varchar(255))");
		}
		Repository repository = new Repository();
		repository.setDatabaseType(DBType.HSQL);
		repository.setServerName("localhost");
		repository.setDatabaseName("mem:failing");
		repository.setUsername("SA");
		repository.setPass("");
		DAOModule.getInstance().setRepository(repository);
		// Only SystemConfigService is upgraded, through the helper directly and without a
		// framework start.
		RepositoryUpgradeHelper.getInstance().upgradeRepository(
				new ArrayList<IModule>(Collections.singletonList(SystemConfigService.getInstance())));
		// An empty t_systemconfig shows no version row was recorded for the failed chain.
		assertEquals(Collections.emptyList(), Repositories.rows("mem:failing", "select * from t_systemconfig"));
	}
}
