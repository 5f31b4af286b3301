/*
 * A sample storable object with a key, a parent key and a text. Only text carries @SaveToDatabase;
 * key and parentKey are plain properties with getters and setters, and parentKey starts empty
 * rather than null.
 */
package com.jalvetec.net.http.example;

import com.jalvetec.sql.SaveToDatabase;
import com.jalvetec.sql.WsStorageObjectAdapter;

import java.io.Serializable;

/**
 * The object the example stores remotely: a key and a text.
 */
public class Note extends WsStorageObjectAdapter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String parentKey = "";
	@SaveToDatabase
	private String text;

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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
