/*
 * Exercises DAOModule's backup, restore and Excel exports on mem:backup. Before start, t_counter
 * is created and Counter registered, so backups also cover another module's entity. Before each
 * case version.txt holds a fixed date; backups write it as warVersion and restores compare against
 * it. backup returns the first zip entry's text, restore commits after restoring, and contents
 * lists config rows and every log row except start entries. Two states can therefore be compared
 * row by row.
 */
package bof.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bof.Repositories;
import bof.config.SystemConfigService;
import bof.framework.Framework;
import bof.framework.FrameworkConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BackupRestoreTest {
	/** An entity of another module, with columns of the types its backup must carry. */
	@Entity
	@Table(name = "t_counter")
	public static class Counter {
		@Id
		String id;
		Boolean flag;
		Long big;
		Integer small;
		Double ratio;
		String name;
	}

	private static final String DB = "mem:backup";
	private static DAOModule dao = DAOModule.getInstance();
	/**
	 * The file whose text goes into each backup as warVersion; one case deletes it.
	 */
	private static File version;

	@BeforeClass
	public static void start() throws Exception {
		File conf = Repositories.conf("HSQL", DB, "");
		version = new File(conf.getParentFile(), "vision/version.txt");
		// vision/version.txt sits beside the configuration; its directory is created since it may
		// not exist yet.
		version.getParentFile().mkdir();
		try (Connection conn = Repositories.connect(DB)) {
			// Column names match Counter's field names, and the table exists before start so the
			// registered class finds it.
			conn.createStatement().execute("create table t_counter (id varchar(9) primary key, flag boolean,"
					+ " big bigint, small integer, ratio double, name varchar(9))");
		}
		dao.addPOJOClass(Counter.class);
		new Framework(new FrameworkConfiguration(conf)).start();
	}

	@Before
	public void writeVersion() throws Exception {
		// Rewritten before each case because restoreBringsBackTheBackup deletes it at its end.
		Files.write(version.toPath(), "2026-01-01 00:00:00".getBytes(StandardCharsets.UTF_8));
	}

	/** backup.xml out of the zip that backupRepository writes. */
	private static String backup(String denyTables) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// null backs up every table; a quoted name such as 't_operationlog' leaves that table out,
		// as checked below.
		dao.backupRepository(zip, denyTables);
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		assertEquals("backup.xml", in.getNextEntry().getName());
		// readAllBytes on a ZipInputStream reads only to the end of the current entry.
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void restore(String xml) throws Exception {
		dao.restoreRepository(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// Committed so the restored rows are in the database before the next check or restore.
		dao.doCommit();
	}

	private static List<String> contents() throws Exception {
		// c_long carries the long value; start entries are left out and counted on their own.
		List<String> rows = Repositories.rows(DB, "select c_key, c_value, c_long from t_systemconfig order by c_key");
		rows.addAll(Repositories.rows(DB, "select c_id, c_type, to_char(c_time, 'YYYY-MM-DD HH24:MI:SS'), c_username,"
				+ " c_useralias, c_detail, c_sessionid from t_operationlog where c_type <> '服务器启动' order by c_id"));
		return rows;
	}

	@Test
	public void restoreBringsBackTheBackup() throws Exception {
		// The text begins with XML special characters and runs well past 150 characters, so the
		// value gets the first 150 and the long value the whole text, which the backup must hold
		// in CDATA.
		StringBuilder longText = new StringBuilder("<&>");
		for (int i = 0; i < 100; i++)
			longText.append(" 长文本").append(i);
		SystemConfigService.getInstance().createSystemConfig("LONG", longText.substring(0, 150), longText.toString());
		// Both values null, so the round trip must keep the nulls.
		SystemConfigService.getInstance().createSystemConfig("NULLS", null, null);
		OperationLogModule.getInstance().addOperationLog("ann", "Ann", "login", "in", null);
		// A log with a fixed id and time, so its whole row can be matched after the restore.
		OperationLog log = new OperationLog();
		log.setId("fixed");
		log.setType("logout");
		log.setUserName("bob");
		log.setUserAlias("Bob");
		log.setDetail("out");
		log.setSessionId("s1");
		log.setTime(Timestamp.valueOf("2026-03-04 05:06:07"));
		OperationLogDAO.getInstance().save(log);
		dao.doCommit();
		List<String> before = contents();
		assertTrue(before.contains("fixed|logout|2026-03-04 05:06:07|bob|Bob|out|s1"));

		String xml = backup(null);
		assertTrue(xml, xml.contains("<backup version=\"3.0\" warVersion=\"2026-01-01 00:00:00\""));
		assertTrue(xml.contains("<t_operationlog ") && xml.contains("<t_systemconfig "));
		assertTrue(xml.contains("<![CDATA[" + longText));
		assertFalse(backup("'t_operationlog'").contains("<t_operationlog "));

		// Changes made after the backup (an update, a new key, a new log) that the restore must
		// undo, giving contents equal to before.
		SystemConfigService.getInstance().updateSystemConfig("LONG", "changed", "changed");
		SystemConfigService.getInstance().createSystemConfig("ADDED", "a", null);
		OperationLogModule.getInstance().addOperationLog("carl", "Carl", "login", "in", "s2");
		dao.doCommit();
		restore(xml);
		assertEquals(before, contents());
		// Start entries are not part of contents; after the first restore there are two.
		assertEquals(Arrays.asList("2"), Repositories.rows(DB, "select count(*) from t_operationlog where c_type = '服务器启动'"));
		assertEquals(longText.toString(), SystemConfigService.getInstance().getLongValue("LONG"));
		// Restoring the same backup again gives the same contents, so a repeat restore does not
		// add rows.
		restore(xml);
		assertEquals(before, contents());

		version.delete();
		// Without version.txt the backup reports its warVersion as unknown.
		assertTrue(backup(null).contains("warVersion=\"unknown\""));
	}

	@Test
	public void restoreKeepsEachColumnAndItsNulls() throws Exception {
		try (Connection conn = Repositories.connect(DB)) {
			String insert = "insert into t_counter (id, flag, big, small, ratio, name) values ";
			// 5000000000 lies outside the int range, so big must go through as a bigint; each row
			// leaves other columns null.
			conn.createStatement().execute(insert + "('a', true, 5000000000, null, null, 'after')");
			conn.createStatement().execute(insert + "('b', null, null, 7, 0.5, null)");
		}
		// Backs up and restores straight away; each loaded field must keep its value or its null.
		restore(backup(null));
		Counter a = (Counter) dao.load(Counter.class.getName(), "a");
		assertEquals(Arrays.asList(true, 5000000000L, null, null, "after"), Arrays.asList(a.flag, a.big, a.small, a.ratio, a.name));
		Counter b = (Counter) dao.load(Counter.class.getName(), "b");
		assertEquals(Arrays.asList(null, null, 7, 0.5, null), Arrays.asList(b.flag, b.big, b.small, b.ratio, b.name));
		dao.doCommit();
	}

	@Test
	public void unfitBackupsAreRefused() throws Exception {
		// The cases are a version below the accepted one, a root that is not backup, and a
		// warVersion later than the current 2026-01-01. Each must throw IllegalArgumentException
		// with its message.
		for (String[] refused : new String[][] { { "<backup version=\"1.0\"/>", "备份文件的版本过低" },
				{ "<tables/>", "不是一个合法的备份文件" },
				{ "<backup version=\"3.0\" warVersion=\"2099-01-01 00:00:00\"/>", "备份文件的版本比当前服务器高" } }) {
			try {
				restore(refused[0]);
				fail(refused[0]);
			} catch (IllegalArgumentException e) {
				assertEquals(refused[1], e.getMessage());
			}
		}
		// Config is still readable after the refusals, so a refused file left the data in place.
		assertEquals("10", SystemConfigService.getInstance().getValue("QUERY_DEFAULT_ROWS"));
	}

	private static List<String> sheet(ByteArrayOutputStream xls) throws Exception {
		// Reads the first sheet and joins each row's cells with |; every cell is read as a string.
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls.toByteArray())).getSheetAt(0);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i <= sheet.getLastRowNum(); i++) {
			StringBuilder row = new StringBuilder();
			for (int j = 0; j < sheet.getRow(i).getLastCellNum(); j++)
				row.append(j > 0 ? "|" : "").append(sheet.getRow(i).getCell(j).getStringCellValue());
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void exportsWriteTheirRowsToExcel() throws Exception {
		try (Connection conn = Repositories.connect(DB)) {
			// Rows m1 and m2 differ only in the last column, 1 against 0; the export lists only
			// m1, without that column.
			conn.createStatement().execute("insert into t_metadata values ('m1', 'n', 'a', 'd', 't', 'p', 'c', 'r', 'f', '1')");
			conn.createStatement().execute("insert into t_metadata values ('m2', 'n', 'a', 'd', 't', 'p', 'c', 'r', 'f', '0')");
			conn.createStatement().execute("insert into t_dbfunction values ('HSQL', 'k', 'f', 'f(x)', 'd')");
		}
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		dao.exportManualIndex(xls);
		assertEquals(Arrays.asList("资源ID|资源名称|资源别名|资源描述|资源类型|资源路径|资源手工输入的内容|引用的资源ID(分号分隔)|影响的资源ID(分号分隔)",
				"m1|n|a|d|t|p|c|r|f"), sheet(xls));
		// reset empties the stream so the next export starts at byte zero.
		xls.reset();
		dao.exportDbFunctions(xls);
		assertEquals(Arrays.asList("数据库类型|函数类别名称|函数名称|函数格式|函数描述", "HSQL|k|f|f(x)|d"), sheet(xls));

		for (String table : new String[] { "t_metadata", "t_dbfunction" }) {
			try (Connection conn = Repositories.connect(DB)) {
				// With the table renamed away the export must fail with SQLException; finally
				// renames it back so later cases still find it.
				conn.createStatement().execute("alter table " + table + " rename to t_away");
			}
			try {
				if (table.equals("t_metadata"))
					dao.exportManualIndex(xls);
				else
					dao.exportDbFunctions(xls);
				fail("exported " + table + " without the table");
			} catch (SQLException e) {
			} finally {
				try (Connection conn = Repositories.connect(DB)) {
					conn.createStatement().execute("alter table t_away rename to " + table);
				}
			}
		}
	}
}
