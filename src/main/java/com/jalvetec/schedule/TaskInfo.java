package com.jalvetec.schedule;

import java.io.Serializable;
import java.util.Properties;

/**
 * Describes the information about the tasks that can be managed by the system
 * Encapsulates information about the task so that the user can add a new task
 * and manage the tasks.
 *
 */

public class TaskInfo 
 implements Serializable
{

    /**
     * Bit flags combined in allowedOperations. Example: ALLOW_REMOVE | ALLOW_ABORT = 0x11 allows
     * remove and abort only.
     */
    public static final byte ALLOW_REMOVE = 0x01;
    public static final byte ALLOW_MODIFY = 0x02;
    public static final byte ALLOW_ADD = 0x04;
    public static final byte ALLOW_RETRY = 0x08;
    public static final byte ALLOW_ABORT = 0x10;

	/** User friendly name to identify the task definitions */
    private String name;
	/** Key of the task definition */
    private String key;
	private String classname;
	/** User friendly description of this task definition */
    private String description;
    /** can be empty */
    private Object[] defaultKeys = new Object[0];
    /** wizard pages of the task definition */
	private String[] wizardPages = new String[0];
	/** whether the task is a bulk task */
	private boolean isBulk;
	/** whether the task repeats */
	private boolean repeats;
	/**what index from wizardPages to use in edit operation. */
	private int editGoToPageIndex; 
	/** additional properties */
	private Properties customProperties;
	/** class name of the targets filter */
	private String targetsFilterClassname;
	
	/**
	 * Zero means no operation is allowed until flags are set.
	 */
	private byte allowedOperations=0;
	
	public Object[] getDefaultKeys() {
		return defaultKeys;
	}
	public void setDefaultKeys(Object[] defaultKeys) {
		this.defaultKeys = defaultKeys;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getClassname() {
		return classname;
	}
	public void setClassname(String classname) {
		this.classname = classname;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	
	@Override
	public String toString() {
		// Returns the key, which is null until setKey() is called.
		return key;
	}
	public void setBulk(boolean isBulk) {
		this.isBulk = isBulk;
	}

	public boolean isBulk() {
		return isBulk;
	}
	public void setEditGoToPageIndex(int editGoToPageIndex) {
		this.editGoToPageIndex = editGoToPageIndex;
	}

	public int getEditGoToPageIndex() {
		return editGoToPageIndex;
	}

	public void setWizardPages(String[] wizardPages) {
		this.wizardPages = wizardPages;
	}

	public String[] getWizardPages() {
		return wizardPages;
	}

	public void setCustomProperties(Properties customProperties) {
		this.customProperties = customProperties;
	}

	/**
	 * additional properties
	 * @return the custom properties
	 */
	public Properties getCustomProperties() {
		return customProperties;
	}

	public void setTargetsFilterClassname(String targetsFilterClassname) {
		this.targetsFilterClassname = targetsFilterClassname;
	}

	public String getTargetsFilterClassname() {
		return targetsFilterClassname;
	}
	
	public byte getAllowedOperations() {
		return allowedOperations;
	}
	
	public void setAllowedOperations(byte allowedOperations) {
		this.allowedOperations = allowedOperations;
	}
	
	public boolean allowRemove(){
		if ( (allowedOperations & ALLOW_REMOVE) == ALLOW_REMOVE)
			return true;
		return false;
		
	}
	
	public boolean allowModify(){
		if ( (allowedOperations & ALLOW_MODIFY) == ALLOW_MODIFY)
			return true;
		return false;
	}
	
	/**
	 * Tests the ALLOW_RETRY flag.
	 */
	public boolean allowRerty(){
		if ( (allowedOperations & ALLOW_RETRY) == ALLOW_RETRY)
			return true;
		return false;
	}
	
	public boolean allowAbort(){
		if ( (allowedOperations & ALLOW_ABORT) == ALLOW_ABORT)
			return true;
		return false;
	}
	
	public boolean allowAdd(){
		if ( (allowedOperations & ALLOW_ADD) == ALLOW_ADD)
			return true;
		return false;
	}
	
	public void setRepeats(boolean repeats) {
		this.repeats = repeats;
	}
	public boolean isRepeats() {
		return repeats;
	}
	
	/**
	 * Searches for properties in customProperties
	 * @param key
	 * @return the property value
	 */
	public String getCustomProperty(String key){
		// customProperties starts null, so this throws NullPointerException until
		// setCustomProperties() is called.
		return getCustomProperties().getProperty(key);
	}
}
