/*
 * Provides singleton access to OperationLog entities through AbstractDAO, backed by DAOModule.
 * Each finder calls a named query and passes its arguments positionally, in the order the query's
 * parameters expect. The period searches return at most 1000 rows. The delete methods return the
 * count reported by executeNamedQuery.
 */
package bof.repository;

import java.util.Date;
import java.util.List;

public class OperationLogDAO extends AbstractDAO<OperationLog, String> {

	private static OperationLogDAO operationLogDAO = new OperationLogDAO();

	OperationLogDAO() {
		super(DAOModule.getInstance());
	}

	public static OperationLogDAO getInstance() {
		return operationLogDAO;
	}
	
	public List<OperationLog> getByPeriod(Date start, Date end) {
		// start and end bind to parameters 0 and 1; rows past the first 1000 are dropped.
		return findByNamedQueryLimit("OperationLog.getByPeriod", 1000, start, end);

	}

	public List<OperationLog> getByType(String type, Date start, Date end) {
		return findByNamedQueryLimit("OperationLog.getByType", 1000, type, start, end);
	}
	
	public List<OperationLog> getByUserName(String userName, Date start, Date end) {
		return findByNamedQueryLimit("OperationLog.getByUserName", 1000, userName, start, end);
	}
	
	public List<OperationLog> getByUserNameType(String userName, String type, Date start, Date end) {
		return findByNamedQueryLimit("OperationLog.getByUserNameType", 1000, userName, type, start, end);
	}
	
	public List<OperationLog> getAllByType(String type) {
		// Unlike the period searches, this one has no row cap.
		return findByNamedQuery("OperationLog.getAllByType", type);
	}
	
	public int clear() {
		return executeNamedQuery("OperationLog.clear");
	}
	
	public int deleteBefore(Date date) {
		// Passes date as the query's only parameter and returns the affected-row count.
		return executeNamedQuery("OperationLog.deleteBefore", date);
	}
	
	public int delete(Date start,Date end){
		return executeNamedQuery("OperationLog.delete", start,end);
	}

}
