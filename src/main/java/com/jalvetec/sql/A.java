/*
 * Stored object keyed by its name field with no parent key; setParentKey ignores its argument, and
 * only description carries the SaveToDatabase marker.
 */
package com.jalvetec.sql;

abstract class A extends WsStorageObjectAdapter {

	String	name;
	
	@SaveToDatabase
	String description;
	
	@Override
	public String getKey() {
		return name;
	}

	@Override
	public String getParentKey() {
		return null;
	}

	@Override
	public void setKey(String key) {
		this.name = key;

	}

	@Override
	public void setParentKey(String key) {

	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
