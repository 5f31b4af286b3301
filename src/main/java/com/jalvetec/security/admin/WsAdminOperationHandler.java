package com.jalvetec.security.admin;

/**
 * <p>Title: WsAdminOperationHandler </p>
 *
 * <p>Description: Abstract class to handle all Admin operations types: 
 * <ul>
 * <li>Adding one
 * <li>Adding all
 * <li>Removing
 * <li>Updating
 * <li>Getting one
 * <li>Getting all
 * </ul>
 * </p>
 */
public abstract class WsAdminOperationHandler
{
    /**
     * These are the only codes handle acts on; each selects exactly one abstract method.
     */
    public static final int TYPE_ADD     = 1;
    public static final int TYPE_ADD_ALL = 2;
    public static final int TYPE_REMOVE  = 3;
    public static final int TYPE_UPDATE  = 4;
    public static final int TYPE_GET     = 5;
    public static final int TYPE_GET_ALL = 6;
    
    /**
     * Passes data unchanged to the method chosen by type and returns that method's result.
     */
    public Object handle(Object data, int type)
    {
        Object result = null;
        
        // There is no default branch. An unknown type calls nothing and returns null, which cannot
        // be told apart from a handler that itself returned null.
        switch (type)
        {
            case TYPE_ADD     : result = add(data);    break;
            case TYPE_ADD_ALL :  result = addAll(data);  break;
            case TYPE_REMOVE  :  result = remove(data);  break;
            case TYPE_UPDATE  :  result = update(data);  break;
            case TYPE_GET     :  result = get(data);     break;
            case TYPE_GET_ALL :  result = getAll(data);  break;
        }
        
        return result;
    }
    
    /**
     * The method that performs the single adding operation
     */
    protected abstract Object add(Object data);
    
    /**
     * The method that performs the add-all operation
     */
    protected abstract Object addAll(Object data);
    
    /**
     * The method that performs the single get operation
     */
    protected abstract Object get(Object data);
    
    /**
     * The method that performs the get-all operation
     */
    protected abstract Object getAll(Object data);
    
    /**
     * The method that perform the update operation 
     */
    protected abstract Object update(Object data);
    
    /**
     * The method that perform the removal operation 
     */
    protected abstract Object remove(Object data);
}
