/*
 * A settable bean of the values ConnectionPool reads when it builds a pool: driver, URL,
 * credentials, connection limit and validation query, keyed by alias.
 */
package bof.connectionpool;

import bof.util.DBType;

public class DefaultConnectionInfo implements IConnectionInfo {
	/**
	 * The key of the pool in ConnectionPool; only the first info seen for an alias shapes its
	 * pool, and a later info with the same alias gets that pool whatever its other values.
	 */
	private String alias;
	private String driver;
	private String url;
	private String user;
	private String password;
	/**
	 * Left null, the pool runs no test when a connection is borrowed.
	 */
	private String validationQuery;
	/**
	 * Passed to the pool's setMaxActive; it stays 0 when never set.
	 */
	private int maxConnection;
	/**
	 * ConnectionPool reads neither the driver type, the id nor the name.
	 */
	private DBType driverType;
	private String id;
	private String name;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public DBType getDriverType() {
		return driverType;
	}

	public void setDriverType(DBType driverType) {
		this.driverType = driverType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Everything but the password.
	 */
	@Override
	public String toString() {
		return "alias=" + alias + ", driver=" + driver + ", url=" + url + ", user=" + user
				+ ", validationQuery=" + validationQuery + ", maxConnection=" + maxConnection
				+ ", driverType=" + driverType + ", id=" + id + ", name=" + name;
	}
}
