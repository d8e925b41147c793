/*
 * Repository connection settings: database type, server, database name, credentials, connection
 * limit and validation query.
 */
package bof.repository;

import bof.util.DBType;

/**
 * The repository settings.
 */
public interface IRepository {
	DBType getDatabaseType();

	String getServerName();

	String getDatabaseName();

	String getUsername();

	String getPass();

	int getMaxCount();

	String getValidationQuery();
}
