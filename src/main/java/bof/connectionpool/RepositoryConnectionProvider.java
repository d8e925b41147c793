/*
 * Supplies Hibernate with JDBC connections for the repository. Without explicit connection info it
 * uses the repository's own from DAOModule. A URL starting with "JNDI:" is resolved as a
 * DataSource in the naming context; any other URL is served by ConnectionPool. Any failure while
 * obtaining a connection is rethrown as a BOFException carrying the pool-not-initialized code.
 * Connections are released by closing them, and close shuts the pool down through closePool(null).
 */
package bof.connectionpool;

import bof.BOFException;
import bof.repository.DAOErrorCode;
import bof.repository.DAOModule;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;

public class RepositoryConnectionProvider implements ConnectionProvider
{
    /**
     * The Hibernate properties are ignored; all connection settings come from IConnectionInfo.
     */
    public void configure(Properties properties) throws HibernateException
    {

    }

    public Connection getConnection() throws HibernateException
    {
        return getConnection(null);
    }

    public Connection getConnection(IConnectionInfo connInfo) throws HibernateException
    {
        try
        {
            Connection conn = null;

            IConnectionInfo connectionInfo = connInfo;

            if (connectionInfo == null)
                connectionInfo = DAOModule.getInstance().getRepository().getConnectionInfo();

            if (connectionInfo.getUrl().startsWith("JNDI:"))
            {
                InitialContext cxt = new InitialContext();
                try
                {
                    // substring(5) strips the five-character "JNDI:" prefix, so
                    // "JNDI:java:comp/env/jdbc/x" looks up "java:comp/env/jdbc/x".
                    DataSource ds = (DataSource) cxt.lookup(connectionInfo.getUrl().substring(5));
                    conn = ds.getConnection();
                }
                finally
                {
                    // The context is closed in finally, so it is released even when the lookup or
                    // getConnection throws.
                    cxt.close();
                }
            }
            else
            {
                conn = ConnectionPool.getInstance().getConnection(connectionInfo);
            }
            return conn;
        }
        catch (Exception e)
        {
            // Naming, SQL and runtime exceptions alike end up here and are wrapped with their
            // cause.
            throw new BOFException(DAOErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
        }

    }

    public void closeConnection(Connection connection) throws HibernateException
    {
        try
        {
            connection.close();
        }
        catch (SQLException e)
        {
            throw new HibernateException(e);
        }
    }

    public void close() throws HibernateException
    {
        try
        {
            ConnectionPool.getInstance().closePool(null);
        }
        catch (SQLException e)
        {
            throw new HibernateException(e);
        }

    }

    public boolean supportsAggressiveRelease()
    {
        return false;
    }

}
