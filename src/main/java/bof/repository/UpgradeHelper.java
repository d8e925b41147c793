/*
 * Builds DDL strings for each DBType: create table, add column and widen column. All column text
 * comes from getColumnDefinition, which joins the name, a type chosen by getColumnType from the
 * value type and database, and an optional not null.
 */
package bof.repository;

import bof.util.DBType;
import bof.util.ValueType;

/**
 * The DDL text of the repository upgrades and the restore, for each database type.
 */
public class UpgradeHelper {
	/**
	 * nullable[i] false makes column i NOT NULL; primaryKeys may be empty.
	 */
	public static String getCreateSQL(DBType type, String table, String[] columnNames,
			ValueType[] valueTypes, boolean[] nullable, String[] primaryKeys) {
		StringBuilder sql = new StringBuilder("create table ").append(table).append(" (");
		// valueTypes and nullable are indexed alongside columnNames, so each must be at least as
		// long as it or the loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < columnNames.length; i++) {
			sql.append(getColumnDefinition(type, columnNames[i], valueTypes[i], nullable[i])).append(", ");
		}
		if (primaryKeys.length > 0) {
			sql.append("primary key (").append(String.join(", ", primaryKeys)).append(')');
		} else {
			// Drops the trailing ", ": on HSQL, columns a and b as STRING with nullable true,
			// false and no keys give "create table t (a varchar(255), b varchar(255) not null)";
			// with key a the tail is instead ", primary key (a))".
			sql.setLength(sql.length() - 2);
		}
		return sql.append(')').toString();
	}

	public static String getAddColumnSQL(DBType type, String table, String column,
			ValueType valueType, boolean nullable) {
		String definition = getColumnDefinition(type, column, valueType, nullable);
		// DB2 and HSQL need "add column", Informix and Oracle wrap the definition in parentheses,
		// and every other type uses a bare add.
		switch (type) {
		case DB2_400:
		case DB2_V9:
		case DB2:
		case HSQL:
			return "alter table " + table + " add column " + definition;
		case INFORMIX:
		case ORACLE:
		case ORACLE_OCI:
			return "alter table " + table + " add (" + definition + ")";
		default:
			return "alter table " + table + " add " + definition;
		}
	}

	/**
	 * Widens a string column to the given length.
	 */
	public static String alertColumnLength(DBType type, String table, String column, int length) {
		// E.g. ORACLE, table t, column c, 512 gives "alter table t modify (c varchar2(512))";
		// Informix uses lvarchar instead.
		switch (type) {
		case DB2_400:
		case DB2_V9:
		case DB2:
		case HSQL:
			return "alter table " + table + " alter column " + column + " set data type varchar(" + length + ")";
		case MSSQL:
			return "alter table " + table + " alter column " + column + " varchar(" + length + ")";
		case ORACLE:
		case ORACLE_OCI:
			return "alter table " + table + " modify (" + column + " varchar2(" + length + "))";
		case INFORMIX:
			return "alter table " + table + " modify (" + column + " lvarchar(" + length + "))";
		default:
			return "alter table " + table + " modify " + column + " varchar(" + length + ")";
		}
	}

	private static String getColumnDefinition(DBType type, String column, ValueType valueType, boolean nullable) {
		return column + " " + getColumnType(type, valueType) + (nullable ? "" : " not null");
	}

	private static String getColumnType(DBType type, ValueType valueType) {
		boolean oracle = type == DBType.ORACLE || type == DBType.ORACLE_OCI;
		switch (valueType) {
		case INTEGER:
			return oracle ? "integer" : "bigint";
		case STRING:
			return oracle ? "varchar2(255)" : "varchar(255)";
		case DOUBLE:
			// Oracle uses number; MSSQL, Sybase and Informix use float; the rest use double.
			return oracle ? "number" : type == DBType.MSSQL || type == DBType.SYBASE || type == DBType.INFORMIX ? "float" : "double";
		case DATE:
			return "date";
		case TIME:
			return oracle ? "date" : type == DBType.INFORMIX ? "datetime hour to second" : "time";
		case DATETIME:
			switch (type) {
			case MYSQL:
			case MSSQL:
			case SYBASE:
				return "datetime";
			case INFORMIX:
				return "datetime year to second";
			default:
				return oracle ? "date" : "timestamp";
			}
		// Only ASCII, the long text type, reaches here.
		default:
			switch (type) {
			case MYSQL:
				return "longtext";
			case MSSQL:
			case SYBASE:
			case INFORMIX:
				return "text";
			default:
				// Oracle and HSQL get a plain clob; the remaining types, such as DB2 and DB2_V9,
				// get clob(1M).
				return oracle || type == DBType.HSQL ? "clob" : "clob(1M)";
			}
		}
	}
}
