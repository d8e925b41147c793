/*
 * Acts as the single data-access entry point: on activate it fills a Repository from the
 * framework's "dao" configuration element, and postActivate then upgrades module schemas, builds
 * the Hibernate session factory and writes an operation-log entry. The framework must be set
 * before activate, and activate must run before postActivate, because building the factory reads
 * the repository loaded here. The CRUD and query methods all work on HibernateUtil's per-thread
 * session. Write methods go through currentSessionWithTransaction, so they begin or join that
 * thread's transaction, and nothing is final until doCommit or doRollback ends it.
 */
package bof.repository;

import bof.BOFException;
import bof.connectionpool.IConnectionInfo;
import bof.connectionpool.RepositoryConnectionProvider;
import bof.framework.IFramework;
import bof.framework.IFrameworkAware;
import bof.framework.IModule;
import bof.framework.IPostActivator;
import bof.util.XmlUtility;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.w3c.dom.Element;

public class DAOModule implements IDAOModule, IPostActivator, IFrameworkAware {
	private static final Logger log = Logger.getLogger(DAOModule.class);
	/**
	 * Eager singleton; the constructor is protected, so callers normally share this one instance.
	 */
	private static DAOModule daoModule = new DAOModule();
	private Repository repository;
	private IFramework framework;
	/**
	 * Null means every module registered with the framework, both here and in getModulesToUpgrade.
	 */
	private List<IModule> modulesToUpgrade;

	@SuppressWarnings({ "unchecked", "deprecation" })
	public void addPOJOClass(Class clz) {
		// Classes go into the shared Hibernate configuration. A factory that is already built does
		// not see them until reactivate destroys and rebuilds it.
		HibernateUtil.addPOJOClass(clz);
	}

	public static DAOModule getInstance() {
		return daoModule;
	}

	/**
	 * Protected constructor
	 */
	protected DAOModule() {

	}

	public void activate() {
		// Runs only while no repository is loaded, so repeated calls do not reload the
		// configuration. Needs setFramework to have run first.
		if (null == repository) {
			
			repository = new Repository();
			Element daoElement = XmlUtility.getChildElementByTagName(
					framework.getFrameworkConfiguraion().getDocument().getDocumentElement(),
					"dao");
			XmlUtility.loadObject(daoElement, repository);
			log.info("Repository Info: " + repository.getConnectionInfo().toString());
		}
	}

	public void reactivate() {
		// Clearing the field is what makes activate read the configuration again.
		repository = null;
		activate();
		// The array is used as driver class, URL, user and password, in that order.
		String[] info = getRepository().getRepositoryInfo();
		try{
			Class.forName(info[0]);
			// Opens one direct connection with the new settings. If this fails, the exception is
			// thrown before the current session factory is touched.
			Connection conn = DriverManager.getConnection(info[1], info[2], info[3]);
			// sync the block
			synchronized (HibernateUtil.class) {
				// closeSession commits and closes this thread's session. destroy nulls the
				// factory, and buildSessionFactory only builds when it is null, so the
				// postActivate call below builds a fresh one.
				HibernateUtil.closeSession();
				HibernateUtil.destroy();
				conn.close();
				postActivate();
			}
		}catch(Exception e){
			log.warn(e.getMessage());
			// Any failure here, including one from postActivate, reaches the caller as
			// CONNECTION_POOL_NOT_INITIAL.
			throw new BOFException(DAOErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
		}
	}

	public void postActivate() {
		List<IModule> modules = null;
		
		if (null == this.modulesToUpgrade) {
			modules = new ArrayList<IModule>(framework.getModules().values());
		} else {
			modules = this.modulesToUpgrade;
		}
	
		// The schema upgrade runs before the factory is built, so mappings are validated against
		// the upgraded tables.
		RepositoryUpgradeHelper.getInstance().upgradeRepository(modules);

		HibernateUtil.buildSessionFactory();
		// Placed after the factory is built, because saving the log entry needs a session.
		OperationLogModule.getInstance().addOperationLog("", "",
				"服务器启动", "服务器启动", "");
	}



	public IFramework getFramework() {
		return framework;
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}


	public Serializable save(Object object) {
		// Begins the thread's transaction if none is active; the row is committed only by
		// doCommit.
		return HibernateUtil.currentSessionWithTransaction().save(object);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List findAll(String className) {
		Class klass;
		try {
			// An unknown class name is logged and rethrown as a plain RuntimeException, whereas
			// load and findAllOrderByName use BOFException.
			klass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
		return HibernateUtil.currentSession().createCriteria(klass).list();
	}
	
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object load(String className, Serializable id) {
		Class klass;
		try {
			klass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new BOFException(DAOErrorCode.POJO_CLASS_ERROR , e);
		}
		// Both null and an empty-string id throw DAO_ID_IS_NULL. A valid id with no row returns
		// null from get.
		if (id != null && !"".equals(id)) {
			return HibernateUtil.currentSession().get(klass, id);
		}else{
			throw new BOFException(DAOErrorCode.DAO_ID_IS_NULL);
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void deleteById(String className, Serializable id) {
		// load returns null for a missing row, so deleting an absent id does nothing; an invalid
		// id still throws from load.
		Object obj = load(className, id);
		if(obj != null)
			HibernateUtil.currentSessionWithTransaction().delete(obj);
	}	
	
	public void delete(Object obj){
		HibernateUtil.currentSessionWithTransaction().delete(obj);
	}
	
	/**
	 * Opens one connection with exactly the given info, not from the pool, and closes it again.
	 */
	public boolean testConnection(IConnectionInfo connectionInfo) {
		try {
			Connection conn;
			// URLs starting with "JNDI:" are resolved through the repository connection provider;
			// all others load the driver and connect directly. Any exception is logged and yields
			// false.
			if (connectionInfo.getUrl().startsWith("JNDI:")) {
				conn = new RepositoryConnectionProvider().getConnection(connectionInfo);
			} else {
				Class.forName(connectionInfo.getDriver());
				conn = DriverManager.getConnection(connectionInfo.getUrl(), connectionInfo.getUser(),
						connectionInfo.getPassword());
			}
			conn.close();
			return true;
		} catch (Exception e) {
			log.warn(e.getMessage());
			return false;
		}
	}

	public void doCommit() {
		// The thread's session is closed afterwards, so the next DAO call opens a new one.
		HibernateUtil.closeSession(true);
	}

	public void doRollback() {
		HibernateUtil.closeSession(false);
	}

	public Object findByNamedQueryUnique(String queryName, Object... values) {
		// Values bind to positional parameters 0, 1, 2 and so on, in the order passed.
		// uniqueResult returns null for no row and throws if more than one row matches.
		Query query = HibernateUtil.currentSession().getNamedQuery(queryName).setCacheable(true);
		for (int i = 0; i < values.length; i++)
			query.setParameter(i, values[i]);
		
		return query.uniqueResult();
	}

	public void update(Object object) {
		HibernateUtil.currentSessionWithTransaction().update(object);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void updateAll(Collection objList) {
		// Every object is updated in the same session and transaction, so one commit covers them
		// all.
		Session session = HibernateUtil.currentSessionWithTransaction();
		
		for (Object obj : objList)
		{
			session.update(obj);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List findByNamedQuery(String queryName, Object... values) {
		Query query = HibernateUtil.currentSession().getNamedQuery(queryName).setCacheable(true);
		for (int i = 0; i < values.length; i++)
			query.setParameter(i, values[i]);
		
		return query.list();
	}
	
	@SuppressWarnings("rawtypes")
	public List findByNamedQueryLimit(String queryName, int max, Object... values) {
		Query query = HibernateUtil.currentSession().getNamedQuery(queryName).setCacheable(true);
		
		// Caps the number of rows returned; OperationLogDAO passes 1000.
		query.setMaxResults(max);
		for (int i = 0; i < values.length; i++)
			query.setParameter(i, values[i]);		
		return query.list();
	}
		
	public int executeNamedQuery(String queryName, Object... values) {
		// Not marked cacheable, and it uses currentSession rather than the transaction variant, so
		// it runs in whatever transaction the thread already holds. Returns the number of affected
		// rows.
		Query query = HibernateUtil.currentSession().getNamedQuery(queryName);
		for (int i = 0; i < values.length; i++)
			query.setParameter(i, values[i]);
		return query.executeUpdate();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List findAllOrderByName(String className) {
		Class klass;
		try {
			klass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new BOFException(DAOErrorCode.POJO_CLASS_ERROR, e);
		}
		// Sorts by alias, then by name. The mapped class must have both properties for the
		// criteria to run.
		return HibernateUtil.currentSession().createCriteria(klass)
				.addOrder(Order.asc("alias"))
				.addOrder(Order.asc("name"))
				.list();
	}
	
	public Query createQuery(String queryName){
		// Despite the parameter name, the argument is an HQL string, not a named query.
		return HibernateUtil.currentSession().createQuery(queryName);
	}

	public Repository getRepository() {
		return repository;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	public List<IModule> getModulesToUpgrade() {
		if (this.modulesToUpgrade == null) {
			return new ArrayList<IModule>(framework.getModules().values());
		} else {
			return this.modulesToUpgrade;
		}
	}

	public void setModulesToUpgrade(List<IModule> modulesToUpgrade) {
		this.modulesToUpgrade = modulesToUpgrade;
	}

	public URL getCacheProviderConfigUrl() {
		// Returns null when there is no framework; buildSessionFactory then skips setting the
		// cache configuration path.
		if (null == this.getFramework()) {
			return null;
		}
		
		return this.getFramework().getFrameworkConfiguraion().getConfigFileURL("ehcache.xml");
	}

	public void flush() {
		HibernateUtil.currentSession().flush();
	}
	
	public void beginTransaction() {
		// Called only for its side effect of beginning a transaction.
		HibernateUtil.currentSessionWithTransaction();
	}
	
	public Serializable getIdentifier(Object obj) {
		return HibernateUtil.currentSession().getIdentifier(obj);
	}

	public void backupRepository(OutputStream os, String denyTables) throws Exception {
		 new BackupResources().backup(os, denyTables);
	}
	
	public void restoreRepository(InputStream is) throws Exception {
		 new RestoreResources().restore(is);
	}

	public void deleteAll( List objList ){
		// A null list is ignored. Each delete joins the same transaction, which is begun on the
		// first one.
		if(objList == null){
			return;
		}
		
		for (Object obj : objList) {
			delete(obj);
		}
	}
	
	public Map<String, String> getDBVersion() {
		// Only rows whose key matches a version key of one of these modules are returned.
		List<IModule> modules = getModulesToUpgrade();
		Set<String> validKeys = new HashSet<String>();
		for (IModule module : modules) {
			validKeys.add(RepositoryUpgradeHelper.getDBVersionKey(module));
		}
		
		Connection conn;
		Map<String, String> map = new HashMap<String, String>();
		try {
			// Reads through a raw connection from the provider, outside any Hibernate session.
			conn = new RepositoryConnectionProvider().getConnection();
			PreparedStatement prep = null;
			ResultSet rs = null;
			try {
				prep = conn.prepareStatement("select c_key, c_value from t_systemconfig");
				rs = prep.executeQuery();
				
				while (rs.next()) {
					String key = rs.getString(1);
					String value = rs.getString(2);
					// A key that occurs twice keeps the value from the last row read.
					if (validKeys.contains(key)) {
						map.put(key, value);
					}
				}
			} catch (SQLException e) {
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException e) {
				}
				try {
					if (prep != null) {
						prep.close();
					}
				} catch (SQLException e) {
				}
			}
			// Any exception from getting the connection or from the query is swallowed, so the
			// caller receives whatever was read, possibly an empty map.
			conn.close();
		} catch (Exception e) {
		}
		
		return map;
	}
	
	public void exportManualIndex(OutputStream os) throws Exception{
		new BackupResources().exportManualIndex(os);
	}
	
	public void exportDbFunctions(OutputStream os) throws Exception{
		new BackupResources().exportDbFunctions(os);
	}
}
