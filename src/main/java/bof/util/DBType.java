package bof.util;

/**
 * The database types a repository can be on.
 */
public enum DBType {
	/**
	 * ORACLE and ORACLE_OCI get the same DDL in UpgradeHelper.
	 */
	DB2_400, DB2_V9, DB2, INFORMIX, MYSQL, MSSQL, ORACLE_OCI, ORACLE, SYBASE, HSQL
}
