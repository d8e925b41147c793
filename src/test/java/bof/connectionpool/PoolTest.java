/*
 * Starts one framework on mem:pool with an encrypted password and encryptType 1 in its
 * configuration, then checks the connection provider and testConnection. sessionId asks HSQL which
 * session a connection belongs to. That lets the pool case tell a reused connection from a new
 * one. The last case points JNDI at JndiTest's factory and compares test connections against the
 * running repository's own info.
 */
package bof.connectionpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import bof.Repositories;
import bof.config.SystemConfigService;
import bof.repository.DAOModule;
import bof.framework.Framework;
import bof.framework.FrameworkConfiguration;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.naming.Context;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts with an encrypted password, then watches the pool that Hibernate takes its connections from.
 */
public class PoolTest {
	@BeforeClass
	public static void start() throws Exception {
		// Connecting first creates mem:pool with SA's password set to secret, so the start below
		// has to succeed against that password.
		DriverManager.getConnection("jdbc:hsqldb:mem:pool", "SA", "secret").close();
		File conf = Repositories.conf("HSQL", "mem:pool", "jBEXuHLZgSM=");
		// Puts an encryptType element in front of pass in the written configuration, so the pass
		// value is treated as encrypted.
		Repositories.edit(conf, "<pass>", "<encryptType>1</encryptType><pass>");
		new Framework(new FrameworkConfiguration(conf)).start();
	}

	private static String sessionId(Connection conn) throws Exception {
		// session_id() is an HSQL function giving the session id of this connection; two handles
		// with the same id share one physical session.
		try (ResultSet rs = conn.createStatement().executeQuery("call session_id()")) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	public void encryptedPasswordStartsTheRepository() {
		assertEquals("10", SystemConfigService.getInstance().getValue("QUERY_DEFAULT_ROWS"));
	}

	@Test
	public void givenBackConnectionIsHandedOutAgainUntilThePoolCloses() throws Exception {
		RepositoryConnectionProvider provider = new RepositoryConnectionProvider();
		Connection first = provider.getConnection();
		String id = sessionId(first);
		// closeConnection gives the connection back to the pool, so the next getConnection hands
		// out the same session.
		provider.closeConnection(first);
		Connection second = provider.getConnection();
		assertEquals(id, sessionId(second));
		// With second still handed out, the pool has to open another session, so third's id
		// differs from the first.
		Connection third = provider.getConnection();
		String thirdId = sessionId(third);
		assertNotEquals(id, thirdId);
		second.close();
		third.close();

		// Closing the provider ends its pool; the next getConnection starts afresh, so fresh
		// matches neither earlier session and the framework can still read its configuration.
		provider.close();
		Connection fresh = provider.getConnection();
		assertFalse(Arrays.asList(id, thirdId).contains(sessionId(fresh)));
		fresh.close();
		assertEquals("10", SystemConfigService.getInstance().getValue("QUERY_DEFAULT_ROWS"));
	}

	/** testConnection opens its own connection: the pool of the same alias does not answer for it. */
	@Test
	public void testConnectionOpensExactlyTheGivenInfo() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JndiTest.Factory.class.getName());
		DefaultConnectionInfo info = new DefaultConnectionInfo();
		info.setUrl("JNDI:jdbc/repo");
		// A JNDI URL is tested through a lookup with the factory set above.
		assertTrue(DAOModule.getInstance().testConnection(info));
		info = (DefaultConnectionInfo) DAOModule.getInstance().getRepository().getConnectionInfo();
		// The repository's own info passes; a wrong password and then a wrong driver each fail,
		// though the pool of the same alias still holds working connections.
		assertTrue(DAOModule.getInstance().testConnection(info));
		info.setPassword("wrong");
		assertFalse(DAOModule.getInstance().testConnection(info));
		// The password goes back to secret before the driver changes, so the next failure comes
		// from the driver alone.
		info.setPassword("secret");
		info.setDriver("com.ibm.db2.jcc.DB2Driver");
		assertFalse(DAOModule.getInstance().testConnection(info));
		info.setDriver("org.hsqldb.jdbcDriver");
	}
}
