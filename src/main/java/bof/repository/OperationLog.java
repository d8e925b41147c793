/*
 * A JPA entity, one row per recorded operation, with named queries that select entries by period,
 * type, user name or user name and type, newest first, and that delete all entries, those before a
 * time, or those in a period.
 */
package bof.repository;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An operation log entry, stored in t_operationlog.
 */
@Entity
@Table(name = "t_operationlog")
@NamedQueries({
		// Bounds are inclusive at both ends and the positional values follow the order of the
		// where clause, e.g. getByUserNameType takes user name, type, start, end; deleteBefore
		// alone uses a strict less-than.
		@NamedQuery(name = "OperationLog.getByPeriod", query = "from OperationLog where time >= ? and time <= ? order by time desc"),
		@NamedQuery(name = "OperationLog.getByType", query = "from OperationLog where type = ? and time >= ? and time <= ? order by time desc"),
		@NamedQuery(name = "OperationLog.getByUserName", query = "from OperationLog where userName = ? and time >= ? and time <= ? order by time desc"),
		@NamedQuery(name = "OperationLog.getByUserNameType", query = "from OperationLog where userName = ? and type = ? and time >= ? and time <= ? order by time desc"),
		@NamedQuery(name = "OperationLog.getAllByType", query = "from OperationLog where type = ? order by time desc"),
		@NamedQuery(name = "OperationLog.clear", query = "delete from OperationLog"),
		@NamedQuery(name = "OperationLog.deleteBefore", query = "delete from OperationLog where time < ?"),
		@NamedQuery(name = "OperationLog.delete", query = "delete from OperationLog where time >= ? and time <= ?") })
public class OperationLog {
	// No generator is declared, so the id must be set before the entity is saved.
	@Id
	@Column(name = "c_id")
	private String id;

	@Column(name = "c_type")
	private String type;

	// Mapped as a timestamp, so the time of day is kept, not only the date.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "c_time")
	private Date time;

	@Column(name = "c_username")
	private String userName;

	@Column(name = "c_useralias")
	private String userAlias;

	// The column is declared 2048 characters long.
	@Column(name = "c_detail", length = 2048)
	private String detail;

	@Column(name = "c_sessionid")
	private String sessionId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserAlias() {
		return userAlias;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
