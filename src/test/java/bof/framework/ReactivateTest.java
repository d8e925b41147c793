/*
 * Starts on mem:first, writes a configuration for mem:second into the directory framework.xml is
 * read from, and calls reactivate. It then checks that the repository name, the upgrade's version
 * row, the start entry in the operation log and a later write all land in mem:second. mem:first
 * must not get the later row.
 */
package bof.framework;

import static org.junit.Assert.assertEquals;

import bof.Repositories;
import bof.config.SystemConfigService;
import bof.repository.DAOModule;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class ReactivateTest {
	@Test
	public void reactivateMovesToTheNewRepository() throws Exception {
		Framework framework = Repositories.start("mem:first");
		// The configuration directory is found from the URL of framework.xml, so writeConf writes
		// where the framework reads.
		File conf = new File(framework.getFrameworkConfiguraion().getConfigFileURL("framework.xml").toURI()).getParentFile();
		Repositories.writeConf(conf, "HSQL", "mem:second", "");
		DAOModule.getInstance().reactivate();
		DAOModule.getInstance().doCommit();

		assertEquals("mem:second", DAOModule.getInstance().getRepository().getDatabaseName());
		assertEquals(Arrays.asList("0.0.9"), Repositories.rows("mem:second",
				"select c_value from t_systemconfig where c_key = 'bof.repository'"));
		// mem:second starts empty, so its single log row is the start entry that reactivation
		// wrote.
		assertEquals(Arrays.asList("1"), Repositories.rows("mem:second", "select count(*) from t_operationlog"));
		SystemConfigService.getInstance().createSystemConfig("SECOND", "2", null);
		DAOModule.getInstance().doCommit();
		assertEquals(Arrays.asList("2"), Repositories.rows("mem:second",
				"select c_value from t_systemconfig where c_key = 'SECOND'"));
		assertEquals(Arrays.asList(), Repositories.rows("mem:first",
				"select c_value from t_systemconfig where c_key = 'SECOND'"));
	}
}
