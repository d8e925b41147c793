/*
 * Holds the repository database settings and turns them into connection details for the pool.
 * getRepositoryInfo builds a six-slot array: driver class, JDBC URL, user, password, validation
 * query and max connections. Which driver and URL it picks depends on the database type and the
 * shape of the server name. getConnectionInfo copies that array into a DefaultConnectionInfo and
 * caches it. getPass hands back the stored password either as it is or DES-decrypted, depending on
 * encryptType.
 */
package bof.repository;

import bof.connectionpool.DefaultConnectionInfo;
import bof.connectionpool.IConnectionInfo;
import bof.util.DBType;
import bof.util.EncryptUtil;

import java.util.Map;

/**
 * <li>Description	：Repository配置信息实现类（在此类做密码解密校验）
 * 
 *
 */
public class Repository implements IRepository {
	private DBType databaseType;
	private String serverName;
	private String databaseName;
	private String username;
	private String pass;
	/**
	 * Only 0 returns the password as stored; any other value makes getPass decrypt it.
	 */
	private int encryptType = 0;//密码加密方式，0为明文密码，其他为DES加密
	private int maxCount;
	private String validationQuery;
	
	private Map<String, String> hibernate;
	
	private IConnectionInfo connectionInfo;
	
	public DBType getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(DBType databaseType) {
		this.databaseType = databaseType;
	}
	
	/**
	 * 
	 *<li>Function：如果配置文件中还是用DBType(通过string转换)时使用。
	 *<li>@param databaseType
	 */
	public void setDatabaseType_1_4(String databaseType) {
		// DBType.valueOf throws IllegalArgumentException for a name that is not an exact constant
		// name, and NullPointerException for null.
		setDatabaseType(DBType.valueOf(databaseType));
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Callers always get usable plain text here. getRepositoryInfo depends on this when it fills
	 * slot 3.
	 */
	public String getPass() {
		if(encryptType == 0) return pass; 
		return EncryptUtil.decryptDES(pass);
	}

	public void setPass(String password) {
		this.pass = password;
	}
	
	public int getEncryptType() {
		return encryptType;
	}

	public void setEncryptType(int encryptType) {
		this.encryptType = encryptType;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}
	
	public IConnectionInfo getConnectionInfo() {
		return getConnectionInfo(null);
	}
	
	/**
	 * The cached info is reused only when no repository is passed in. Passing one always rebuilds
	 * the info and replaces the cache, so later no-argument calls return that repository's
	 * settings. When repo is null, the fields come from DAOModule's repository, not from this
	 * object.
	 */
	public IConnectionInfo getConnectionInfo(IRepository repo) {
		if(connectionInfo == null || repo != null) {
			String[] repositoryInfo = getRepositoryInfo(repo);
			DefaultConnectionInfo info = new DefaultConnectionInfo();
			info.setAlias("Repository");
			info.setDriver(repositoryInfo[0]);
			info.setUrl(repositoryInfo[1]);
			// A JNDI URL array has only slot 1 filled, so the user, pool and type setters are
			// skipped. This also keeps Integer.parseInt away from a null slot 5.
			if(!info.getUrl().startsWith("JNDI:")) {
				info.setUser(repositoryInfo[2]);
				info.setPassword(repositoryInfo[3]);
				info.setValidationQuery(repositoryInfo[4]);
				info.setMaxConnection(Integer.parseInt(repositoryInfo[5]));
				info.setDriverType(this.getDatabaseType());
				info.setId("res");
				info.setName("Repository");
			}
			this.connectionInfo = info;
		}
		return connectionInfo;
	}
	public String[] getRepositoryInfo() {
		return getRepositoryInfo(null);
	}
	
	/**
	 * Slot order: 0 driver, 1 URL, 2 user, 3 password, 4 validation query, 5 max connections as
	 * text. A null server name or database name throws NullPointerException at trim.
	 */
	public String[] getRepositoryInfo(IRepository repo) {
		String[] repositoryInfo =  new String[6];
		IRepository conf = repo;
		if(conf == null) conf = DAOModule.getInstance().getRepository();
		DBType repositoryType = conf.getDatabaseType();
		String serverName = conf.getServerName().trim();
		String DBName = conf.getDatabaseName().trim(); 
		// A "JNDI:" server name is returned with only slot 1 set, and every other slot stays null.
		if(serverName.startsWith("JNDI:")) {
			repositoryInfo[1] = serverName;
			return repositoryInfo;
		}
		switch(repositoryType) {
			case DB2_400:
			case DB2:
				repositoryInfo[0] = "COM.ibm.db2.jdbc.net.DB2Driver"; 
		        repositoryInfo[1] = "jdbc:db2://" + serverName + "/" + DBName;
		        break;
			case DB2_V9:
				//DB2 v9.0 使用新的驱动
				repositoryInfo[0] = "com.ibm.db2.jcc.DB2Driver"; 
		        if(serverName.indexOf(":") == -1) {
		        	repositoryInfo[1] = "jdbc:db2://" + serverName + ":50000/" + DBName + ":deferPrepares=false;" ;
		        } else {
		        	repositoryInfo[1] = "jdbc:db2://" + serverName + "/" + DBName + ":deferPrepares=false;";
		        }
		        break;
		    case MSSQL:
		    	repositoryInfo[0] = "net.sourceforge.jtds.jdbc.Driver";
		        if(serverName.indexOf(":") == -1) {
		        	repositoryInfo[1] = "jdbc:jtds:sqlserver://" + serverName + ":1433;databaseName=" + DBName; 
		        } else {
		        	repositoryInfo[1] = "jdbc:jtds:sqlserver://" + serverName + ";databaseName=" + DBName;
		        }
		        break;
		    case ORACLE:
		        repositoryInfo[0] = "oracle.jdbc.driver.OracleDriver"; 
		        // A server name containing "(" is used as a complete connect descriptor, and the
		        // database name is ignored.
		        if(serverName.indexOf("(") != -1) {
		            repositoryInfo[1] = "jdbc:oracle:thin:@" + serverName;
		        }
		        else {
		        	// Here the database name is used as the SID. For example, "host" with "ORCL"
		        	// gives "jdbc:oracle:thin:@host:1521:ORCL".
		        	if(serverName.indexOf(":") == -1) {
		                repositoryInfo[1] = "jdbc:oracle:thin:@" + serverName + ":1521:" + DBName;
		        	}
		        	else {
		        		repositoryInfo[1] = "jdbc:oracle:thin:@" + serverName + ":" + DBName;
		        	}
		        }
		        break;
		    case ORACLE_OCI:
		        repositoryInfo[0] = "oracle.jdbc.driver.OracleDriver";
		        repositoryInfo[1] = "jdbc:oracle:oci:@" + serverName;
		        break;
		    case INFORMIX:
		        repositoryInfo[0] = "com.informix.jdbc.IfxDriver";
		        // For Informix and Sybase the server name must already be the full JDBC URL.
		        repositoryInfo[1] = serverName;
		        break;
		    case SYBASE:
		        repositoryInfo[0] = "com.sybase.jdbc2.jdbc.SybDriver";
		        repositoryInfo[1] = serverName;
		        break;
		    case MYSQL :
		        repositoryInfo[0] = "com.mysql.jdbc.Driver";
		        repositoryInfo[1] = "jdbc:mysql://" + serverName + "/" + DBName;
		        // The check is made on the database name. If that name carries its own "?"
		        // parameters, the encoding parameters are not appended.
		        if(DBName.indexOf("?") == -1) {
		        	repositoryInfo[1] = repositoryInfo[1] + "?useUnicode=true&characterEncoding=GBK";
		        }
		        break;
		    case HSQL:
		        repositoryInfo[0] = "org.hsqldb.jdbcDriver";
		        repositoryInfo[1] = "jdbc:hsqldb:" + DBName;
		        break;
		    // Types with no case here leave the driver and URL null, but the credentials and pool
		    // slots are still filled.
		    default:
		    	break;
		}
		repositoryInfo[2] = conf.getUsername().trim();
		repositoryInfo[3] = conf.getPass().trim();
		int maxConCount = conf.getMaxCount();
		// A missing or non-positive count falls back to 100. For example, 0 becomes "100" and 20
		// stays "20".
		repositoryInfo[5] = maxConCount <= 0 ? "100" : Integer.toString(maxConCount);
		repositoryInfo[4] = conf.getValidationQuery();
		// A blank validation query is normalised to null, so the pool gets either a real query or
		// nothing.
		if(repositoryInfo[4] != null && "".equals(repositoryInfo[4].trim())) repositoryInfo[4] = null;
		return repositoryInfo;
	}

	public Map<String, String> getHibernate() {
		return hibernate;
	}

	public void setHibernate(Map<String, String> hibernate) {
		this.hibernate = hibernate;
	}
}
