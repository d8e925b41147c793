/*
 * Starts one in-memory repository for the whole class, then creates, reads, lists and updates
 * settings through the service, checking one write by direct SQL. The service is a singleton, so
 * state carries from one step to the next.
 */
package bof.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bof.Repositories;
import bof.repository.DAOModule;
import bof.repository.SystemConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SystemConfigServiceTest {
	private static SystemConfigService service = SystemConfigService.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		// Runs once; the module singletons keep the started framework for every test in the class.
		Repositories.start("mem:config");
	}

	private static SystemConfig config(String key, String value, String longValue) {
		SystemConfig config = new SystemConfig();
		config.setKey(key);
		config.setValue(value);
		config.setLongValue(longValue);
		return config;
	}

	@Test
	public void settingsAreStoredAndReadBack() throws Exception {
		StringBuilder longText = new StringBuilder();
		// A long, non-ASCII text exercises the long-value column.
		for (int i = 0; i < 1000; i++)
			longText.append("长文本 ").append(i);
		service.createSystemConfig("LAYOUT", "a", longText.toString());
		service.createSystemConfig("PORTAL_COMMON_LAYOUT", "p", null);
		// Commits first, because rows opens its own JDBC connection and reads committed data.
		DAOModule.getInstance().doCommit();
		assertEquals(Arrays.asList("a"), Repositories.rows("mem:config",
				"select c_value from t_systemconfig where c_key = 'LAYOUT'"));

		// The test never creates this key, so it expects the framework's start to have put it
		// there with value 10.
		assertEquals("10", service.getValue("QUERY_DEFAULT_ROWS"));
		assertEquals(longText.toString(), service.getLongValue("LAYOUT"));
		assertNull(service.getValue("NONE"));
		assertNull(service.getLongValue("NONE"));
		assertNull(service.getSystemConfig("NONE"));
		List<String> keys = new ArrayList<String>();
		for (ISystemConfig config : service.getSystemConfigs())
			keys.add(config.getKey());
		Collections.sort(keys);
		// Exactly three keys are expected: PORTAL_COMMON_LAYOUT, created above, must not appear in
		// the list.
		assertEquals(Arrays.asList("LAYOUT", "QUERY_DEFAULT_ROWS", "bof.repository"), keys);
		DAOModule.getInstance().doCommit();

		// One call both changes an existing key and adds a new one.
		service.updateSystemConfigs(Arrays.<ISystemConfig>asList(config("LAYOUT", "b", "short"),
				config("NEW", "n", "new long")));
		// A null long value is passed; only the plain value is checked afterwards.
		service.updateSystemConfig("QUERY_DEFAULT_ROWS", "20", null);
		DAOModule.getInstance().doCommit();
		assertEquals("b", service.getValue("LAYOUT"));
		assertEquals("short", service.getLongValue("LAYOUT"));
		assertEquals("new long", service.getLongValue("NEW"));
		assertEquals("20", service.getValue("QUERY_DEFAULT_ROWS"));
	}
}
