/*
 * Checks OperationLogModule and OperationLogDAO queries on mem:oplog against four fixed entries
 * written before each case into a cleared table. Module methods take times as strings in the
 * yyyy-MM-dd HH:mm form, and DAO methods take Dates parsed with the same format. Results come
 * newest first. The cases pin which bounds are inclusive and what unparsable times return.
 */
package bof.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bof.Repositories;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class OperationLogTest {
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static OperationLogDAO dao = OperationLogDAO.getInstance();
	private static OperationLogModule module = OperationLogModule.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		Repositories.start("mem:oplog");
	}

	/** Four entries: login by ann at 10:00 and 12:00, login by bob at 11:00, logout by ann at 11:30. */
	@Before
	public void entries() throws Exception {
		// Commits what an earlier case left, so the clear and the four inserts start from a known
		// table.
		DAOModule.getInstance().doCommit();
		dao.clear();
		add("1", "login", "ann", "2026-01-01 10:00");
		add("2", "login", "bob", "2026-01-01 11:00");
		add("3", "logout", "ann", "2026-01-01 11:30");
		add("4", "login", "ann", "2026-01-01 12:00");
		DAOModule.getInstance().doCommit();
	}

	private void add(String id, String type, String userName, String time) throws Exception {
		OperationLog log = new OperationLog();
		log.setId(id);
		log.setType(type);
		log.setUserName(userName);
		log.setUserAlias(userName);
		log.setDetail(type);
		log.setTime(FORMAT.parse(time));
		dao.save(log);
	}

	private static List<String> ids(List<OperationLog> logs) {
		List<String> ids = new ArrayList<String>();
		for (OperationLog log : logs)
			ids.add(log.getId());
		return ids;
	}

	@Test
	public void addOperationLogStoresBlanksAsASpace() throws Exception {
		// Blank name and alias and a null detail are all stored as a single space; a null session
		// id stays null.
		module.addOperationLog("", "", "export", null, "s1");
		module.addOperationLog("cid", "Carl", "export", "done", null);
		DAOModule.getInstance().doCommit();
		assertEquals(Arrays.asList(" | | |s1", "cid|Carl|done|null"), Repositories.rows("mem:oplog",
				"select c_username, c_useralias, c_detail, c_sessionid from t_operationlog where c_type = 'export' order by c_username"));
	}

	@Test
	public void moduleQueriesByTypeAndPeriod() throws Exception {
		// Both ends are inclusive: 11:00 and 12:00 give 4 then 2, newest first.
		assertEquals(Arrays.asList("4", "2"), ids(module.getByType("login", "2026-01-01 11:00", "2026-01-01 12:00")));
		// A start time without hour and minute does not parse, and the module returns null instead
		// of throwing.
		assertNull(module.getByType("login", "2026-01-01", "2026-01-01 12:00"));
		assertEquals(Arrays.asList("4", "2", "1"), ids(module.getAllLogByType("login")));
		// An unparsable end time gives -1.
		assertEquals(-1, module.delete("2026-01-01 10:00", "noon"));
		// 10:30 to 11:30 inclusive removes 2 and 3, leaving 4 and 1.
		assertEquals(2, module.delete("2026-01-01 10:30", "2026-01-01 11:30"));
		assertEquals(Arrays.asList("4", "1"), ids(dao.getByPeriod(FORMAT.parse("2026-01-01 00:00"), FORMAT.parse("2026-01-02 00:00"))));
	}

	@Test
	public void daoQueriesKeepTheirBounds() throws Exception {
		// 10:01 to 11:59 leaves out 1 at 10:00 and 4 at 12:00.
		assertEquals(Arrays.asList("3", "2"), ids(dao.getByPeriod(FORMAT.parse("2026-01-01 10:01"), FORMAT.parse("2026-01-01 11:59"))));
		// Ann between 11:00 and 12:00 inclusive: 4 at 12:00 and 3 at 11:30.
		assertEquals(Arrays.asList("4", "3"), ids(dao.getByUserName("ann", FORMAT.parse("2026-01-01 11:00"), FORMAT.parse("2026-01-01 12:00"))));
		assertEquals(Arrays.asList("1"), ids(dao.getByUserNameType("ann", "login", FORMAT.parse("2026-01-01 10:00"), FORMAT.parse("2026-01-01 11:59"))));
		// Strictly before 11:30 removes 1 and 2; 3, exactly at 11:30, stays.
		assertEquals(2, dao.deleteBefore(FORMAT.parse("2026-01-01 11:30")));
		assertEquals(Arrays.asList("4", "3"), ids(dao.getByPeriod(FORMAT.parse("2026-01-01 00:00"), FORMAT.parse("2026-01-02 00:00"))));
		// clear returns how many rows it removed.
		assertEquals(2, dao.clear());
		assertEquals(Arrays.asList(), dao.getByPeriod(FORMAT.parse("2026-01-01 00:00"), FORMAT.parse("2026-01-02 00:00")));
	}
}
