package com.jalvetec.security.admin;

import java.io.Serializable;

/**
 * "AuditFilter" is an auxiliary class containing filtering information for 
 * browsing the audit logs.
 *
 */
public class AuditFilter implements Serializable
{
    /**
     * Sentinel for string criteria meaning accept any value; userName, userAddress and
     * operationName all start with it.
     */
    public static final String ACCEPT_ALL_STRING = "xxx Accept All xxx";
    /**
     * Integer counterpart of the sentinel. Status does not use it by default.
     */
    public static final int    ACCEPT_ALL_INT    = -1;

    public static final int STATUS_ALLOWED       = 1;
    public static final int STATUS_DENIED        = 0;
    
    public static final int CONTAINS_SEARCH_HINT = 1;
    public static final int EXACT_SEARCH_HINT    = 2;
    
    /**
     * Both time bounds start at -1, the same number as ACCEPT_ALL_INT, held here as a long.
     */
    private long   operationStartTime = -1;
    private long   operationEndTime   = -1;
    private String userName           = ACCEPT_ALL_STRING;
    /**
     * Unlike the other criteria, status starts as STATUS_ALLOWED (1) rather than accept-all, so a
     * new filter is already restricted on status.
     */
    private int    status             = STATUS_ALLOWED;
    private String userAddress        = ACCEPT_ALL_STRING;
    private String operationName      = ACCEPT_ALL_STRING;
    
    /**
     * Both hints default to CONTAINS_SEARCH_HINT (1); EXACT_SEARCH_HINT is 2.
     */
    private int  nameSearchHint    = CONTAINS_SEARCH_HINT;
    private int  addressSearchHint = CONTAINS_SEARCH_HINT;
    
    /**
     * Kept apart from the criteria: neither constructor nor any other setter changes it, so it
     * stays true until setFilterEmpty is called.
     */
    private boolean isFilterEmpty = true;
    
    public AuditFilter()
    {
        
    }
    
    /**
     * Stores every argument as given, with no checks. A null string stays null rather than
     * becoming ACCEPT_ALL_STRING, and isFilterEmpty keeps its true default.
     */
    public AuditFilter(long startTime,    long   endTime,   String userName,    int operationStatus, 
                       String userAddress, int  addressSearchHint,
                       String operationName, int nameSearchHint)
    {
        this.operationStartTime = startTime;
        this.operationEndTime   = endTime;
        this.userName           = userName;
        this.status             = operationStatus;
        this.userAddress        = userAddress;
        this.addressSearchHint  = addressSearchHint;
        this.operationName      = operationName;
        this.nameSearchHint     = nameSearchHint;
    }
    
    /**
     * @return Returns the operationEndTime.
     */
    public long getOperationEndTime()
    {
        return operationEndTime;
    }
    /**
     * @param operationEndTime The operationEndTime to set.
     */
    public void setOperationEndTime(long operationEndTime)
    {
        this.operationEndTime = operationEndTime;
    }
    /**
     * @return Returns the operationName.
     */
    public String getOperationName()
    {
        return operationName;
    }
    /**
     * @param operationName The operationName to set.
     */
    public void setOperationName(String operationName)
    {
        this.operationName = operationName;
    }
    /**
     * @return Returns the operationStartTime.
     */
    public long getOperationStartTime()
    {
        return operationStartTime;
    }
    /**
     * @param operationStartTime The operationStartTime to set.
     */
    public void setOperationStartTime(long operationStartTime)
    {
        this.operationStartTime = operationStartTime;
    }
    /**
     * @return Returns the status.
     */
    public int getStatus()
    {
        return status;
    }
    /**
     * @param status The status to set.
     */
    public void setStatus(int status)
    {
        this.status = status;
    }
    /**
     * @return Returns the userName.
     */
    public String getUserName()
    {
        return userName;
    }
    /**
     * @param userName The userName to set.
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    /**
     * @return Returns the userAddress.
     */
    public String getUserAddress()
    {
        return userAddress;
    }
    /**
     * @param userAddress The userAddress to set.
     */
    public void setUserAddress(String userAddress)
    {
        this.userAddress = userAddress;
    }
    /**
     * @return Returns the nameSearchHint.
     */
    public int getNameSearchHint()
    {
        return nameSearchHint;
    }
    /**
     * @param nameSearchHint The nameSearchHint to set.
     */
    public void setNameSearchHint(int nameSearchHint)
    {
        this.nameSearchHint = nameSearchHint;
    }
    /**
     * @return Returns the addressSearchHint.
     */
    public int getAddressSearchHint()
    {
        return addressSearchHint;
    }
    /**
     * @param addressSearchHint The addressSearchHint to set.
     */
    public void setAddressSearchHint(int addressSearchHint)
    {
        this.addressSearchHint = addressSearchHint;
    }
    /**
     * @return Returns the isFilterEmpty.
     */
    public boolean isFilterEmpty()
    {
        return isFilterEmpty;
    }
    /**
     * @param isFilterEmpty The isFilterEmpty to set.
     */
    public void setFilterEmpty(boolean isFilterEmpty)
    {
        this.isFilterEmpty = isFilterEmpty;
    }
}
