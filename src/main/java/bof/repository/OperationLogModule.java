/*
 * Builds and saves operation-log entries stamped with a generated id and the current time, and
 * turns "yyyy-MM-dd HH:mm" strings into dates before delegating to OperationLogDAO. activate
 * registers the OperationLog class with DAOModule, which must happen before the session factory is
 * built, otherwise saves and queries fail.
 */
package bof.repository;

import bof.util.StringUtil;
import bof.util.UUIDGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * OperationLogModule features including operation log of user operation.
 */
public class OperationLogModule implements IOperationLogModule {
	private static final Logger log = Logger.getLogger(RepositoryUpgradeHelper.class);
	private static OperationLogModule operationLogModule = new OperationLogModule(); 
	
	public static OperationLogModule getInstance() {
		return operationLogModule;
	}
	
	protected OperationLogModule() {
		
	}

	public void addOperationLog(String userName, String userAlias,String type, String detail, String sessionId) {
		OperationLog operation = new OperationLog();
		// A null or empty detail is stored as a single space. User name and alias become a space
		// only when exactly empty; for example, the empty strings from DAOModule.postActivate are
		// saved as " ".
		if(StringUtil.isNullOrEmpty(detail))
		{
			detail = " ";
		}
		if(userName.equals(""))
		{
			userName = " ";
		}
		if(userAlias.equals(""))
		{
			userAlias = " ";
		}
		operation.setId(UUIDGenerator.generate());
		operation.setUserName(userName);
		operation.setUserAlias(userAlias);
		operation.setType(type);
		operation.setDetail(detail);
		operation.setSessionId(sessionId);
		operation.setTime(new Date());
		// Saving begins or joins the thread's transaction; the entry is committed only when that
		// transaction is.
		OperationLogDAO.getInstance().save(operation);


	}



	public int delete(String start,String end){
		try {
			// A new formatter is created per call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date startDate = formatter.parse(start);
				Date endDate = formatter.parse(end);
				return OperationLogDAO.getInstance().delete(startDate,endDate);

		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		// Returns -1 when either string fails to parse, which differs from 0 rows deleted.
		return -1;

	}
	
	public List<OperationLog> getAllLogByType(String type) {
		return OperationLogDAO.getInstance().getAllByType(type);
	}
	
	public List<OperationLog> getByType(String type, String start, String end) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date startDate = formatter.parse(start);
			Date endDate = formatter.parse(end);
			
			return OperationLogDAO.getInstance().getByType(type, startDate, endDate);
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		
		// Returns null, not an empty list, when either date fails to parse.
		return null;
	}
	
	public void activate() {
		DAOModule.getInstance().addPOJOClass(OperationLog.class);
	}


}
