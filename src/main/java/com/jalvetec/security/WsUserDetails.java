package com.jalvetec.security;

import com.jalvetec.sql.WsStorageObjectAdapter;

import java.io.Serializable;
import java.text.SimpleDateFormat;

/**
 * A user account.
 */
public class WsUserDetails extends WsStorageObjectAdapter implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The date format of the database; also a valid Oracle date format. */
	public static final SimpleDateFormat DATABASE_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");

	private String key;
	private String parentKey = "";

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getParentKey() {
		return parentKey;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}
}
