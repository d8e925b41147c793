/*
 * Runs DAOModule's generic calls on mem:dao, with an extra entity Named whose table is made and
 * class registered before start. The main case is one flow: saves and commit, ordered finds, load
 * and update, named queries, a rolled-back save, then deletes. Each step builds on the rows the
 * one before left. The other cases check that a failed commit still closes the session, and that
 * load refuses empty ids and unknown classes with their error codes.
 */
package bof.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import bof.BOFException;
import bof.Repositories;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

public class DAOModuleTest {
	/** An entity of another module, with the alias and name that findAllOrderByName sorts by. */
	@Entity
	@Table(name = "t_named")
	public static class Named {
		@Id
		String id;
		String alias;
		String name;
	}

	private static DAOModule dao = DAOModule.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		try (Connection conn = Repositories.connect("mem:dao")) {
			conn.createStatement().execute("create table t_named (id varchar(9) primary key, alias varchar(9), name varchar(9))");
		}
		dao.addPOJOClass(Named.class);
		Repositories.start("mem:dao");
	}

	private static Named named(String id, String alias, String name) {
		Named named = new Named();
		named.id = id;
		named.alias = alias;
		named.name = name;
		return named;
	}

	@SuppressWarnings("rawtypes")
	private static List<String> ids(List list) {
		List<String> ids = new ArrayList<String>();
		for (Object named : list)
			ids.add(((Named) named).id + ((Named) named).name);
		return ids;
	}

	@Test
	public void genericCallsInOneFlow() {
		String namedClass = Named.class.getName();
		String configClass = SystemConfig.class.getName();
		dao.save(named("1", "b", "x"));
		dao.save(named("2", "a", "y"));
		dao.save(named("3", "a", "x"));
		SystemConfig config = new SystemConfig();
		config.setKey("K");
		config.setValue("v");
		// save returns the identifier, which for SystemConfig is its key.
		assertEquals("K", dao.save(config));
		dao.doCommit();

		// Sorted by alias then name: 3 (a,x), 2 (a,y), 1 (b,x).
		assertEquals(Arrays.asList("3x", "2y", "1x"), ids(dao.findAllOrderByName(namedClass)));
		SystemConfig loaded = (SystemConfig) dao.load(configClass, "K");
		assertEquals("v", loaded.getValue());
		assertEquals("K", dao.getIdentifier(loaded));
		// A missing id gives null, not an exception.
		assertNull(dao.load(configClass, "none"));
		loaded.setValue("w");
		dao.update(loaded);
		List<?> all = dao.findAll(namedClass);
		for (Object named : all)
			((Named) named).name += "z";
		dao.updateAll(all);
		// flush writes the pending update so the query below already sees w before the commit.
		dao.flush();
		assertEquals("w", dao.createQuery("select value from SystemConfig where key = 'K'").uniqueResult());
		dao.doCommit();
		assertEquals(Arrays.asList("3xz", "2yz", "1xz"), ids(dao.findAllOrderByName(namedClass)));

		OperationLogModule.getInstance().addOperationLog("u", "U", "t", "first", "s");
		OperationLogModule.getInstance().addOperationLog("u", "U", "t", "second", "s");
		dao.doCommit();
		// Type t matches the two new entries; the limit of 1 cuts that to one.
		assertEquals(2, dao.findByNamedQuery("OperationLog.getAllByType", "t").size());
		assertEquals(1, dao.findByNamedQueryLimit("OperationLog.getAllByType", 1, "t").size());
		assertEquals("服务器启动", ((OperationLog) dao.findByNamedQueryUnique("OperationLog.getAllByType", "服务器启动")).getDetail());
		// Deleting before a minute from now removes the two new entries and the start entry: 3
		// rows.
		assertEquals(3, dao.executeNamedQuery("OperationLog.deleteBefore", new Date(System.currentTimeMillis() + 60000)));
		dao.doCommit();

		dao.beginTransaction();
		dao.save(named("4", "c", "r"));
		dao.flush();
		// The rollback discards the flushed insert, so load finds nothing.
		dao.doRollback();
		assertNull(dao.load(namedClass, "4"));

		dao.deleteById(namedClass, "1");
		// A missing id is accepted without an exception.
		dao.deleteById(namedClass, "missing");
		dao.delete(dao.load(configClass, "K"));
		dao.doCommit();
		assertEquals(Arrays.asList("3xz", "2yz"), ids(dao.findAllOrderByName(namedClass)));
		// null is accepted without an exception.
		dao.deleteAll(null);
		dao.deleteAll(dao.findAll(namedClass));
		dao.doCommit();
		assertEquals(0, dao.findAll(namedClass).size());
		assertNull(dao.load(configClass, "K"));
	}

	@Test
	public void aFailedCommitStillClosesTheSession() {
		SystemConfig twin = new SystemConfig();
		twin.setKey("QUERY_DEFAULT_ROWS");
		// A second SystemConfig with a key that exists already; the clash shows only at commit.
		dao.save(twin);
		// Taken before the commit so the same session can be checked afterwards.
		Session session = HibernateUtil.currentSession();
		try {
			dao.doCommit();
			fail("committed a second row with the same key");
		} catch (BOFException e) {
			assertEquals(DAOErrorCode.HIBERNATE_EXCEPTION, e.getCode());
		}
		boolean leftOpen = session.isOpen();
		if (leftOpen)
			session.close(); // its transaction would hold the table's lock for the other cases
		assertFalse(leftOpen);
	}

	@Test
	public void loadRefusesEmptyIdsAndUnknownClasses() {
		// An empty or null id gives DAO_ID_IS_NULL, an unknown class name POJO_CLASS_ERROR.
		for (Object[] call : new Object[][] { { SystemConfig.class.getName(), "", DAOErrorCode.DAO_ID_IS_NULL },
				{ SystemConfig.class.getName(), null, DAOErrorCode.DAO_ID_IS_NULL },
				{ "bof.repository.Nothing", "K", DAOErrorCode.POJO_CLASS_ERROR } }) {
			try {
				dao.load((String) call[0], (String) call[1]);
				fail("loaded");
			} catch (BOFException e) {
				assertEquals(call[2], e.getCode());
			}
		}
	}
}
