/*
 * Builds Repository objects with padded server name, user and password and checks the six values
 * getRepositoryInfo returns. They are the driver, URL, user, password, validation query and pool
 * size. Each database type has its own driver and URL form, with a default port added when the
 * server name has none. A JNDI server name keeps only the URL, and every other slot is null.
 */
package bof.repository;

import static org.junit.Assert.assertArrayEquals;

import bof.util.DBType;

import org.junit.Test;

/** The driver and URL rules of getRepositoryInfo, for each database type; no server is reached. */
public class RepositoryInfoTest {
	private static String[] info(DBType type, String serverName, String databaseName, int maxCount, String validationQuery) {
		Repository repository = new Repository();
		repository.setDatabaseType(type);
		// Server, user and password are padded so the trimmed values expected show that they are
		// trimmed.
		repository.setServerName(" " + serverName + " ");
		repository.setDatabaseName(databaseName);
		repository.setUsername(" sa ");
		repository.setPass(" pw ");
		repository.setMaxCount(maxCount);
		repository.setValidationQuery(validationQuery);
		return repository.getRepositoryInfo(repository);
	}

	private static void assertInfo(String driver, String url, DBType type, String serverName, String databaseName) {
		assertArrayEquals(new String[] { driver, url, "sa", "pw", "select 1", "20" },
				info(type, serverName, databaseName, 20, "select 1"));
	}

	@Test
	public void driverAndUrlOfEachType() {
		assertInfo("COM.ibm.db2.jdbc.net.DB2Driver", "jdbc:db2://h/d", DBType.DB2, "h", "d");
		// Port 50000 is added only when the server name has none; the next line keeps :1.
		assertInfo("com.ibm.db2.jcc.DB2Driver", "jdbc:db2://h:50000/d:deferPrepares=false;", DBType.DB2_V9, "h", "d");
		assertInfo("com.ibm.db2.jcc.DB2Driver", "jdbc:db2://h:1/d:deferPrepares=false;", DBType.DB2_V9, "h:1", "d");
		assertInfo("net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver://h:1433;databaseName=d", DBType.MSSQL, "h", "d");
		assertInfo("net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver://h:1;databaseName=d", DBType.MSSQL, "h:1", "d");
		assertInfo("oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@h:1521:d", DBType.ORACLE, "h", "d");
		assertInfo("oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@h:1:d", DBType.ORACLE, "h:1", "d");
		// A server name in parentheses is used whole as the Oracle descriptor and the database
		// name is dropped.
		assertInfo("oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@(DESCRIPTION=(HOST=h:1))", DBType.ORACLE, "(DESCRIPTION=(HOST=h:1))", "d");
		assertInfo("oracle.jdbc.driver.OracleDriver", "jdbc:oracle:oci:@h", DBType.ORACLE_OCI, "h", "d");
		// For Informix and Sybase the server name is the whole URL.
		assertInfo("com.informix.jdbc.IfxDriver", "jdbc:informix-sqli://h", DBType.INFORMIX, "jdbc:informix-sqli://h", "d");
		assertInfo("com.sybase.jdbc2.jdbc.SybDriver", "jdbc:sybase:Tds:h", DBType.SYBASE, "jdbc:sybase:Tds:h", "d");
		assertInfo("com.mysql.jdbc.Driver", "jdbc:mysql://h/d?useUnicode=true&characterEncoding=GBK", DBType.MYSQL, "h", "d");
		// A MySQL database name carrying its own query string replaces the default encoding
		// parameters.
		assertInfo("com.mysql.jdbc.Driver", "jdbc:mysql://h/d?x=1", DBType.MYSQL, "h", "d?x=1");
		// HSQL ignores the server name and prefixes the database name.
		assertInfo("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:d", DBType.HSQL, "h", "mem:d");
	}

	@Test
	public void poolSizeValidationQueryAndJndi() {
		// A pool size of 0 becomes 100 and a blank validation query becomes null.
		assertArrayEquals(new String[] { "org.hsqldb.jdbcDriver", "jdbc:hsqldb:d", "sa", "pw", null, "100" },
				info(DBType.HSQL, "h", "d", 0, " "));
		// A JNDI server name keeps only the URL; the pool size 5 and the query are dropped.
		assertArrayEquals(new String[] { null, "JNDI:jdbc/repo", null, null, null, null },
				info(DBType.HSQL, "JNDI:jdbc/repo", "d", 5, "select 1"));
	}
}
