/*
 * Holds one static Hibernate annotation configuration, one session factory and one session per
 * thread. currentSession opens sessions lazily from the factory and returns null until
 * buildSessionFactory has run. buildSessionFactory fills the configuration from DAOModule's
 * repository: cache settings, extra properties, the connection provider and a dialect chosen from
 * the database type. It then builds the factory only if none exists. closeSession ends the
 * transaction and clears the thread slot, and destroy drops the factory so that a later build can
 * create a new one.
 */
package bof.repository;

import bof.BOFException;
import bof.connectionpool.RepositoryConnectionProvider;
import bof.util.DBType;

import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AnnotationConfiguration;

public class HibernateUtil {
	private static final Logger log = Logger.getLogger(HibernateUtil.class);
    /**
     * Registered classes accumulate here across rebuilds. Properties set on a later build
     * overwrite earlier values with the same key.
     */
    private static AnnotationConfiguration cfg = new AnnotationConfiguration();

    private HibernateUtil() {
    }

    /**
     * Each thread has its own session; closeSession clears this slot.
     */
    private static ThreadLocal<Session> sessionLocal = new ThreadLocal<Session>();
    private static SessionFactory sessionFactory ;


    public static Session currentSession() throws HibernateException {
    	Session session = sessionLocal.get();
        if (session == null || !session.isOpen()) {
            // A missing or closed session is replaced. Before the factory exists, null is stored
            // and returned.
            session = null != sessionFactory ? sessionFactory.openSession() : null;
            sessionLocal.set(session);
        }
        return session;
    }
    
	/**
	 * Get the session and make sure the transaction is begin.
	 */
    public static Session currentSessionWithTransaction() throws HibernateException {
    	Session session = currentSession();
    	if (session != null) {
    		Transaction tran = session.getTransaction();
    		// A transaction is begun only when none is active, so repeated calls on one thread
    		// join the same transaction.
    		if (!tran.isActive()) {
    			try{
      			tran.begin();
    			}catch (HibernateException e) {
					throw new BOFException(
							DAOErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
				}
    		}
    	}
    	
    	return session;
    }
    
    public static void destroy() throws HibernateException {
        if (null != sessionFactory) {
            sessionFactory.close();
            // Nulling the field lets buildSessionFactory build a new factory afterwards.
            sessionFactory = null;
        }
    }
    
    public static void closeSession() throws HibernateException {
    	// The no-argument form commits.
    	closeSession(true);
    }
    
    public static void rollbackSession() {
    	closeSession(false);
    }
    
    /**
     * An active transaction is committed when commit is true and rolled back otherwise. The thread
     * slot is cleared and the session closed in finally even if commit throws, so its connection
     * is released and the next call opens a fresh session.
     */
    protected static void closeSession(boolean commit) throws HibernateException {
    	Session session = sessionLocal.get();
    	if (session != null && session.isOpen()) {
    		try {
				Transaction tran = session.getTransaction();
				if (tran.isActive()) {
					try {
						if (commit) {
							tran.commit();
						} else {
							tran.rollback();
						}
					} catch (HibernateException e) {
						throw new BOFException(
								DAOErrorCode.HIBERNATE_EXCEPTION, e);
					}
				}
			} finally {
				sessionLocal.set(null);
				if (session.isOpen()) {
					session.close();
				}
			}
    	}
    }

	public static AnnotationConfiguration getCfg() {
		return cfg;
	}

	public static SessionFactory getSessionFactory() {
		return sessionFactory;
	}
	
	static void buildSessionFactory() {
		cfg.setProperty("hibernate.cache.provider_class",
				"org.hibernate.cache.EhCacheProvider");

		if (null != DAOModule.getInstance().getCacheProviderConfigUrl()) {
			cfg.setProperty(
					"hibernate.cache.provider_configuration_file_resource_path",
					DAOModule.getInstance().getCacheProviderConfigUrl()
							.toString());
		}

		/**
		 * 额外的配置自己加到配置表中，初始没有为空
		 */
		if (null != DAOModule.getInstance().getRepository().getHibernate()) {
			Map<String, String> props = DAOModule.getInstance().getRepository()
					.getHibernate();
			for (Map.Entry<String, String> entry : props.entrySet()) {
				// Repository properties are applied before the fixed ones below, so any connection
				// provider, query-cache or dialect setting given here is overwritten.
				cfg.setProperty(entry.getKey(), entry.getValue());
			}			
		}

		// use our connection provider instead of hibernate's default
		cfg.setProperty("hibernate.connection.provider_class", RepositoryConnectionProvider.class.getName());
		
		// force to set cache query
		cfg.setProperty("hibernate.cache.use_query_cache", "true");
		
		// set right hibernate dialect according to db type.
		DBType type = DAOModule.getInstance().getRepository().getDatabaseType();
		// For example, DB2 and DB2_V9 both map to DB2Dialect, and ORACLE and ORACLE_OCI both map
		// to OracleDialect. Any other type throws, with the type name as detail.
		switch (type) {
		case DB2_400:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.DB2400Dialect");
			break;
			
		case DB2_V9:
		case DB2:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.DB2Dialect");
			break;
		case INFORMIX:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.InformixDialect");
			break;
		case MYSQL:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQLInnoDBDialect");
			break;
		case MSSQL:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.SQLServerDialect");
			break;	
		case ORACLE_OCI:
		case ORACLE:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.OracleDialect");
			break;
		case SYBASE:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.SybaseDialect");
			break;			
		case HSQL:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.HSQLDialect");
			break;
		default:
			throw new BOFException(DAOErrorCode.REPOSITORY_UNSUPPORT_TYPE).setDetail(type.name());
		}
		
	    // An existing factory is kept, so the properties set above take effect only after destroy.
	    if ((sessionFactory == null)) {
            try {
                sessionFactory = cfg.buildSessionFactory();
				} catch (BOFException e) {
					// A BOFException passes through unchanged; any other failure is wrapped as
					// CONNECTION_POOL_NOT_INITIAL.
					throw e;
				} catch (Exception e) {
					throw new BOFException(
							DAOErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
				}
        }
		

	}
	

	@SuppressWarnings({ "unchecked", "deprecation" })
	public static void addPOJOClass(Class clz) {
		// Only classes added before the factory is built are mapped in it.
		cfg.addAnnotatedClass(clz);
	}

}
