/*
 * A JPA entity keyed by the setting key: the value sits in a plain column and the long value in a
 * separately mapped column, read through ISystemConfig.
 */
package bof.repository;

import bof.config.ISystemConfig;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A system setting, stored in t_systemconfig; the long value goes through StringClobType.
 */
@Entity
@Table(name = "t_systemconfig")
public class SystemConfig implements ISystemConfig {
	/**
	 * The primary key, set by the caller; saving a second setting under an existing key addresses
	 * that same row.
	 */
	@Id
	@Column(name = "c_key")
	private String key;

	@Column(name = "c_value")
	private String value;

	/**
	 * The service test stores several thousand characters of non-ASCII text here and reads them
	 * back unchanged.
	 */
	@Type(type = "bof.repository.StringClobType")
	@Column(name = "c_long")
	private String longValue;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLongValue() {
		return longValue;
	}

	public void setLongValue(String longValue) {
		this.longValue = longValue;
	}
}
