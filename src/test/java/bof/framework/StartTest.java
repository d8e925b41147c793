/*
 * Starts one framework on mem:start for the class and checks what a fresh repository holds. That
 * is two config rows sorted by key, the t_test row an upgrade task inserts, and one start entry in
 * the operation log. The version map DAOModule reports must also match.
 */
package bof.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.Repositories;
import bof.repository.DAOModule;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Repositories.start("mem:start");
	}

	@Test
	public void freshRepositoryIsUpgradedAndLogsTheStart() throws Exception {
		assertEquals(Arrays.asList("QUERY_DEFAULT_ROWS|10", "bof.repository|0.0.9"),
				Repositories.rows("mem:start", "select c_key, c_value from t_systemconfig order by c_key"));
		assertEquals(Arrays.asList("test"), Repositories.rows("mem:start", "select * from t_test"));
		// User name and alias are stored as a single space, not null, and the detail repeats the
		// type.
		assertEquals(Arrays.asList("服务器启动| | |服务器启动"), Repositories.rows("mem:start",
				"select c_type, c_username, c_useralias, c_detail from t_operationlog"));
	}

	/** The chain of bof.repository stops at its last task; bof.config has no tasks and no version. */
	@Test
	public void dbVersionHoldsEachUpgradedModule() {
		assertEquals(Collections.singletonMap("bof.repository", "0.0.9"), DAOModule.getInstance().getDBVersion());
	}
}
