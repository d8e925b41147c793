package bof.connectionpool;

import bof.util.DBType;

/**
 * What a pooled connection is opened with.
 */
public interface IConnectionInfo {
	/**
	 * The alias is the key of the pool in ConnectionPool.
	 */
	String getAlias();

	String getDriver();

	String getUrl();

	String getUser();

	String getPassword();

	String getValidationQuery();

	int getMaxConnection();

	DBType getDriverType();

	String getId();

	String getName();
}
