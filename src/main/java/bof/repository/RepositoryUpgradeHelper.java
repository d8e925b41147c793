/*
 * Brings the repository tables up to the current version for every registered module. It opens one
 * connection from the DAOModule repository settings, through JNDI or DriverManager, with
 * auto-commit off. Old FreeQuery repositories first get starting version rows. Then each module is
 * upgraded in turn: doUpgrade loads UpgradeTask classes named after the module's package and
 * stored version, one after another. Versions are read from and written to t_systemconfig through
 * getDBVersion and setDBVersion. Each successful step commits.
 */
package bof.repository;

import bof.BOFException;
import bof.connectionpool.IConnectionInfo;
import bof.framework.IModule;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class RepositoryUpgradeHelper {
	private static final Logger log = Logger.getLogger(RepositoryUpgradeHelper.class);
	private static RepositoryUpgradeHelper repositoryUpgradeHelper = 
		new RepositoryUpgradeHelper();
	
	private RepositoryUpgradeHelper() {
	}
	
	public static RepositoryUpgradeHelper getInstance() {
		return repositoryUpgradeHelper;
	}
	/**
	 * The DATABASE_VERSION key marks an old FreeQuery repository. For these, the three listed
	 * modules are seeded at "0.0.1" only when they have no version row yet. These inserts are
	 * committed by the first later commit on this connection.
	 */
	private void upgradeFromFreeQueryRepository(Connection conn) {
		String freequeryDBVersion = getDBVersion(conn, "DATABASE_VERSION");
		if(freequeryDBVersion != null) {
			//为委托重构的模块设置初始版本号
			if(getDBVersion(conn, "bof.catalogtree") == null) 
				setDBVersion(conn, "0.0.1", "bof.catalogtree");
			if(getDBVersion(conn, "bof.repository") == null) 
				setDBVersion(conn, "0.0.1", "bof.repository");
			if(getDBVersion(conn, "bof.usermanager") == null) 
				setDBVersion(conn, "0.0.1", "bof.usermanager");
		}
	}
	//利用现有的module注册表自动升级.
    public void upgradeRepository(List<IModule> list) {
		//DAOModule放在最前面
		boolean found = false;
		for(Iterator<IModule> it=list.iterator(); it.hasNext();) {
			IModule m = it.next();
			if(m == DAOModule.getInstance()) {
				found = true;
				it.remove();
				list.add(0, m);
				break;
			}
		}
		if(!found) list.add(0, DAOModule.getInstance());

        Repository repository = DAOModule.getInstance().getRepository();
        String validationQuery = repository.getValidationQuery();
        Connection conn = null;
        try {
        	IConnectionInfo info = repository.getConnectionInfo();
        	if(info.getUrl().startsWith("JNDI:")) {
        		InitialContext cxt = new InitialContext();
        		try {
        			// The text after the "JNDI:" prefix is the lookup name. The context is closed
        			// once the DataSource has handed out a connection.
        			DataSource ds = (DataSource) cxt.lookup( info.getUrl().substring("JNDI:".length()));
        			conn = ds.getConnection();
        		} finally {
        			cxt.close();
        		}
        	} else {
	            try {
					Class.forName(info.getDriver());
				} catch (ClassNotFoundException e) {
					throw new BOFException(DAOErrorCode.UPGRADE_FAIL, e);
				}
				conn = DriverManager.getConnection(info.getUrl(), info.getUser(), info.getPassword());
        	}
            // With auto-commit off, every task step is committed or rolled back explicitly in
            // doUpgrade.
            conn.setAutoCommit(false);
			DBType type = repository.getDatabaseType();
			
			//为旧版FreeQuery资源库补设模块版本号
			upgradeFromFreeQueryRepository(conn);
			for(IModule module : list) {
		        // The module's package name is used both as its version key and as the package
		        // prefix for its upgrade task classes.
		        String packageName = getDBVersionKey(module);
		        String version = getDBVersion(conn,  packageName);
		        doUpgrade(conn, version, type, packageName);
			}
            conn.commit();
        }catch (SQLException e) {
			throw new BOFException(DAOErrorCode.UPGRADE_FAIL, e);
		} catch (NamingException e) {
			throw new BOFException(DAOErrorCode.UPGRADE_FAIL, e);
		} finally {
        	// The validation query read before the upgrade is put back and the connection closed,
        	// whatever happens.
        	repository.setValidationQuery(validationQuery);
        	try {
        		if(conn != null) conn.close();
        	} catch(SQLException e) {}
        }
	}
	
	/**
	 * Walks a chain of tasks until no class exists for the current version. A null version loads
	 * UpgradeTask_New. Version "0.0.1" loads UpgradeTask_0_0_1, and after success the loop moves
	 * on to that task's getNewVersion. A task that returns false rolls back and stops this module
	 * without throwing.
	 */
	private void doUpgrade(Connection conn, String version, DBType type, String module) {
    	try {
	    	while(true) {
	            UpgradeTask task = null;
	            if(version == null) {
	                task = (UpgradeTask) Class.forName(module + ".upgrade.UpgradeTask_New").newInstance();
	            } else {
	                task = (UpgradeTask) Class.forName(module + ".upgrade.UpgradeTask_" + version.replace('.','_')).newInstance();
	            }
	            boolean ok = task.doUpgrade(conn, type);
	            if(ok) {
	                log.info("Upgraded module '" + module + "' version from " + version + " to " + task.getNewVersion());
	                version = task.getNewVersion();
	                // The new version row is written before the commit, so the task's changes and
	                // its version row are committed together.
	                setDBVersion(conn, version, module);
	                conn.commit();
	            } else {
	            	conn.rollback();
	            	log.fatal("Upgraded module '" + module + "' fail from " + version + " to " + task.getNewVersion());
	            	break;
	            }
	        }
        } catch(ClassNotFoundException ex) {
        	//没有后续升级任务，模块已是最新版本
        } catch(Exception e) {
            log.error("Error", e);
            throw new BOFException(DAOErrorCode.UPGRADE_FAIL, e);
        }
    }
	/**
	 * Returns null both when no row exists and when the query fails. A null result therefore makes
	 * doUpgrade start from UpgradeTask_New.
	 */
	private String getDBVersion(Connection conn, String module) {
		ResultSet rs = null; PreparedStatement prep = null;
		try {
			prep = conn.prepareStatement("select c_value from t_systemconfig where c_key = ?");
			prep.setString(1, module);
			rs = prep.executeQuery();
			if(rs.next()) {
				return rs.getString(1);
			}
		} catch (SQLException e) {
			return null;
		} finally {
			//关闭sql对象
			closeDBObject(rs, prep);
		}
		return null;
	}
	private void setDBVersion(Connection conn, String version, String module) {
		PreparedStatement prep = null;
		try {
			prep = conn.prepareStatement("update t_systemconfig set c_value = ? where c_key = ?");
			prep.setString(1, version);
			prep.setString(2, module);
			// Update first, then insert only when no row matched, so each key keeps at most one
			// row written here.
			int result = prep.executeUpdate();
			if(result == 0) {
				prep.close();
				prep = conn.prepareStatement("insert into t_systemconfig(c_key, c_value) values(?, ?)");
				prep.setString(1, module);
				prep.setString(2, version);
				prep.executeUpdate();
			}
		} catch (SQLException e) {
			throw new BOFException(DAOErrorCode.UPGRADE_FAIL, e);
		} finally {
			closeDBObject(null, prep);
		}
	}
	
    /**
     * 
     *<li>Function：关闭数据库相关对象
     *<li>@param rs
     *<li>@param stat
     */
    protected void closeDBObject(ResultSet rs, Statement stat) {
        try {
        	if(rs != null) rs.close();
        } catch(SQLException e) {}
        try {
        	if(stat != null) stat.close();
        } catch(SQLException e) {}
    }

    /**
     * Example: a module class in package a.b gives key "a.b", and its tasks are looked up as
     * a.b.upgrade.UpgradeTask_….
     */
    public static String getDBVersionKey(Object module) {
    	return module.getClass().getPackage().getName();
    }
}
