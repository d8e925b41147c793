/*
 * Checks that a repository whose server is set to JNDI:jdbc/repo takes its connections from a
 * DataSource found by a JNDI lookup, not from the database name in its configuration. The nested
 * factory is named in the initial-context-factory system property and hands out a proxy Context.
 * The test then starts the framework and reads the in-memory database behind that DataSource
 * directly. It checks both rows written at start-up and a row written afterwards through the
 * service.
 */
package bof.connectionpool;

import static org.junit.Assert.assertEquals;

import bof.Repositories;
import bof.config.SystemConfigService;
import bof.framework.Framework;
import bof.framework.FrameworkConfiguration;
import bof.repository.DAOModule;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Test;

public class JndiTest {
	/** A naming context that knows one name, jdbc/repo: an HSQL DataSource on mem:jndi. */
	public static class Factory implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> environment) {
			// Each call builds a new DataSource, but every one points at the same in-memory
			// database, so rows written through one are seen through the others in this JVM.
			JDBCDataSource dataSource = new JDBCDataSource();
			dataSource.setUrl("jdbc:hsqldb:mem:jndi");
			dataSource.setUser("SA");
			dataSource.setPassword("");
			// The proxy answers only a lookup of jdbc/repo; any other name and every other Context
			// method return null.
			return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
					(proxy, method, args) -> method.getName().equals("lookup") && "jdbc/repo".equals(args[0]) ? dataSource : null);
		}
	}

	@Test
	public void startTakesItsConnectionsFromTheDataSource() throws Exception {
		// The property is set for the whole JVM and never cleared, so later InitialContext users
		// in the same run get this factory too.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Factory.class.getName());
		File conf = Repositories.conf("HSQL", "unused", "");
		Repositories.edit(conf, "localhost", "JNDI:jdbc/repo");
		new Framework(new FrameworkConfiguration(conf)).start();
		// The configured database name is not mem:jndi, so finding the start-up row there shows
		// the upgrade wrote through the looked-up DataSource.
		assertEquals(Arrays.asList("10"), Repositories.rows("mem:jndi",
				"select c_value from t_systemconfig where c_key = 'QUERY_DEFAULT_ROWS'"));
		SystemConfigService.getInstance().createSystemConfig("VIA", "jndi", null);
		// Committed before the check so the row is in the database and not only in the session.
		DAOModule.getInstance().doCommit();
		assertEquals(Arrays.asList("jndi"), Repositories.rows("mem:jndi", "select c_value from t_systemconfig where c_key = 'VIA'"));
	}
}
