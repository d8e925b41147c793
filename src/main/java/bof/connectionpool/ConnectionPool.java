package bof.connectionpool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * One commons-dbcp pool per connection alias. Closing a handed-out connection gives it back.
 */
public class ConnectionPool {
	private static ConnectionPool connectionPool = new ConnectionPool();
	private Map<String, BasicDataSource> pools = new HashMap<String, BasicDataSource>();

	public static ConnectionPool getInstance() {
		return connectionPool;
	}

	/**
	 * The pool is made on the first request for its alias, with at most maxConnection
	 * connections, each checked with the validation query where one is set.
	 */
	public synchronized Connection getConnection(IConnectionInfo info) throws SQLException {
		// A pool is keyed by alias alone. A later call with the same alias but other settings gets
		// the first pool unchanged.
		BasicDataSource pool = pools.get(info.getAlias());
		if (pool == null) {
			pool = new BasicDataSource();
			pool.setDriverClassName(info.getDriver());
			pool.setUrl(info.getUrl());
			pool.setUsername(info.getUser());
			pool.setPassword(info.getPassword());
			pool.setMaxActive(info.getMaxConnection());
			// With no validation query, borrowed connections are not tested.
			if (info.getValidationQuery() != null) {
				pool.setValidationQuery(info.getValidationQuery());
				pool.setTestOnBorrow(true);
			}
			pools.put(info.getAlias(), pool);
		}
		return pool.getConnection();
	}

	/**
	 * Closes the pool of that alias; null closes them all.
	 */
	public synchronized void closePool(String alias) throws SQLException {
		// Entries are removed through the iterator so the loop over the map can remove safely. An
		// entry is dropped before its pool is closed, so a close that fails still leaves the alias
		// free for a new pool.
		Iterator<Map.Entry<String, BasicDataSource>> it = pools.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, BasicDataSource> entry = it.next();
			if (alias == null || alias.equals(entry.getKey())) {
				it.remove();
				entry.getValue().close();
			}
		}
	}
}
