/*
 * Executes security admin requests against the database: each doAdminOperation call opens a
 * connection, picks a branch by opcode, hands the connection to the matching table handler for
 * users, profiles or opcode groups, and closes it after the branch returns; an unmatched opcode
 * returns null. Forced logout, the logged-in check and password changes given as a map call
 * WsUsersTableHandler methods directly instead of handle. The audit trail is read here with a
 * paged, optionally filtered query built by buildAuditQuary. The three handlers are created once
 * per operator and reused, so their connection field is overwritten on each call.
 */
package com.jalvetec.security.admin.sql;

import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.security.WsUserDetails;
import com.jalvetec.security.admin.AuditFilter;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.security.admin.WsAdminOperationHandler;
import com.jalvetec.security.admin.WsAdminOperator;
import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.WsUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class WsDatabaseAdminOperator implements WsAdminOperator
{
	private WsAdminTableHandler usersTable;
	private WsAdminTableHandler profilesTable;
	private WsAdminTableHandler opcodesTable;

	private WsDatabaseManager databaseManager;
	
	public WsDatabaseAdminOperator(WsDatabaseManager databaseManager)
	{
		this.databaseManager = databaseManager;
		
		usersTable = new WsUsersTableHandler();
		profilesTable = new WsProfilesTableHandler();
		opcodesTable = new WsOpCodesTableHandler();
	}

	
	
	@Override
	public Object doAdminOperation(OpCode opcode, Object data) throws Exception
	{
		Object returnValue = null;
		// This connection is shared by every handler used in the call; a handler that closes it
		// itself, as profile removal does, leaves the final close in this method acting on an
		// already-closed connection, which JDBC treats as a no-op.
		Connection connection = databaseManager.openConnection();
		
		if(opcode.equals(WsAdminOpcodes.OPCODE_GET_USER)) 
		{
			usersTable.setConnection(connection);
			returnValue = usersTable.handle(data, WsAdminOperationHandler.TYPE_GET);
		}
		if(opcode.equals(WsAdminOpcodes.OPCODE_ADD_USER))
		{
			usersTable.setConnection(connection);
			returnValue = usersTable.handle(data, WsAdminOperationHandler.TYPE_ADD);
		}
		if(opcode.equals(WsAdminOpcodes.OPCODE_GET_USER_LOGGED))
		{
		    // No connection is handed to the users handler on this branch before the call.
		    returnValue = ((WsUsersTableHandler)usersTable).isUserLoggedIn((WsUserDetails)data);
		}
		else if(opcode.equals(WsAdminOpcodes.OPCODE_REMOVE_USER))
		{
			usersTable.setConnection(connection);
			returnValue = usersTable.handle(data, WsAdminOperationHandler.TYPE_REMOVE);
		}
		else if(opcode.equals(WsAdminOpcodes.OPCODE_UPDATE_USER))
		{
			usersTable.setConnection(connection);
			returnValue = usersTable.handle(data, WsAdminOperationHandler.TYPE_UPDATE);
		}
		else if(opcode.equals(WsAdminOpcodes.OPCODE_GET_PROFILE))
		{
			profilesTable.setConnection(connection);
			returnValue = profilesTable.handle(data, WsAdminOperationHandler.TYPE_GET);
		}
		else if(opcode.equals(WsAdminOpcodes.OPCODE_ADD_PROFILE))
		{
			profilesTable.setConnection(connection);
			returnValue = profilesTable.handle(data, WsAdminOperationHandler.TYPE_ADD);
		}
		else if(opcode.equals(WsAdminOpcodes.OPCODE_REMOVE_PROFILE))
		{
			profilesTable.setConnection(connection);
			returnValue = profilesTable.handle(data, WsAdminOperationHandler.TYPE_REMOVE);
		}
		else if(opcode.equals(WsAdminOpcodes.OPCODE_UPDATE_PROFILE))
		{
			profilesTable.setConnection(connection);
			returnValue = profilesTable.handle(data, WsAdminOperationHandler.TYPE_UPDATE);
		}
		else if(opcode.equals(WsAdminOpcodes.OPCODE_GET_OPCODES))
		{
			opcodesTable.setConnection(connection);
			returnValue = opcodesTable.handle(data, WsAdminOperationHandler.TYPE_GET);
		}
		else if (opcode.equals(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD))
		{
		    // A String payload is a version check: the result is Boolean true only when it equals
		    // the security manager's version.
		    if(data != null && data instanceof String)
		    {
		        String version = (String) data;
		        Boolean boolRet = version.equals(WsSecurityManagerImpl.getInstance().getVersion());
		        returnValue = boolRet;
		    }
		    else if (data != null && data instanceof Vector)
		    {
		        // A Vector payload carries the client version at index 0; the reply is a
		        // two-element Vector of the match flag and the server version, so client "a"
		        // against server "b" gives [false, "b"].
		        String version = (String) ((Vector<Object>)data).get(0);
                Boolean boolRet = version.equals(WsSecurityManagerImpl.getInstance().getVersion());
                Vector<Object> res = new Vector<Object>();
                res.add(boolRet);
                res.add(WsSecurityManagerImpl.getInstance().getVersion());
		        returnValue = res;
		    }
		    else
	        {
		        // Any other payload is cast to a HashMap whose "username" entry names the account;
		        // a non-map payload fails here with a ClassCastException that leaves this method.
		        usersTable.setConnection(connection);
		        String username = (((HashMap<Object,Object>)data).get("username").toString());
		        returnValue = usersTable.handle(username, WsAdminOperationHandler.TYPE_GET);
		        // The probe carries only the username, so indexOf finds the stored record through
		        // WsUserDetails.equals; when found, the full record is written into the caller's
		        // map under "userdetails" before changePassword reads it.
		        WsUserDetails userDetails = new WsUserDetails(null,username);
		        if(returnValue != null && returnValue instanceof Vector)
		        {
		            List<Object> vec = WsUtils.generifyList((Vector) returnValue, Object.class);
		            int index = vec.indexOf(userDetails);
		            if(index > -1)
		            {		                
		                WsUtils.generifyMap((Map) data, Object.class, Object.class).put("userdetails",vec.get(index));
		            }
		        }
		        returnValue = ((WsUsersTableHandler)usersTable).changePassword(data);
	        }
		}
		else if (opcode.equals(WsAdminOpcodes.OPCODE_FORCE_LOGOUT))
		{
		    usersTable.setConnection(connection);
		    // Logout accepts either a details object or a bare username; any other type returns
		    // the inherited error string instead of throwing.
		    if(data instanceof WsUserDetails)
		    {
		        returnValue = ((WsUsersTableHandler)usersTable).forceLogout((WsUserDetails)data);
		    }
		    else if (data instanceof String)
		    {
		        returnValue = ((WsUsersTableHandler)usersTable).forceLogout((String)data);
		    }
		    else
		    {
		        returnValue = WsUsersTableHandler.WRONG_DETAILS_OBJECT;
		    }
		}
		else if(opcode.equals(WsAdminOpcodes.OPCODE_GET_AUDIT_TRAIL))
		{
		    returnValue = getAuditTrail(connection,data);
		}
		connection.close();
		return returnValue;
	}



    /**
     * Reads one page of audit rows. data must be a Vector holding the start offset and page size
     * as Integers, optionally followed by an AuditFilter; each result row is a Vector of ID, time
     * in epoch milliseconds, text columns three to five, and "Allowed" or "Denied" from column
     * six. An SQLException is printed and the rows read so far are returned, so a failure can look
     * like an empty or short page.
     */
    private Vector<?> getAuditTrail(Connection connection, Object data)
    {
        Vector<Object> result = new Vector<Object>();
        PreparedStatement  s = null;
        ResultSet r = null;
        try
        {
        	List<Object> params = WsUtils.generifyList((Vector) data, Object.class);
        	int startIdx =  (Integer)params.get(0);
        	int pageSize =  (Integer)params.get(1);
        	Object o = null;
        	AuditFilter filter  = null;
        	if(params.size() >= 3)
        	{
        		o = params.get(2);
        	}
			// A third element that is null or not an AuditFilter leaves filter null, which selects
			// the unfiltered query.
			if (o != null && o instanceof AuditFilter) 
			{
				filter = (AuditFilter) o;
			}
                        
            List<Object> queryParams = new Vector<Object>();
            s = connection.prepareStatement(buildAuditQuary(startIdx, pageSize, filter, queryParams));
            // JDBC parameter indexes start at 1, so queryParams element 0 binds to the first
            // placeholder buildAuditQuary wrote.
            for(int i = 0; i < queryParams.size(); i++)
            {
                s.setObject(i + 1, queryParams.get(i));
            }
            r = s.executeQuery();
            while(r.next())
            {
                Vector<Object> row = new Vector<Object>();
                row.add(new Integer(r.getInt(1)));
                row.add(new Long(r.getTimestamp(2).getTime()));
                row.add(r.getString(3));
                row.add(r.getString(4));
                row.add(r.getString(5));
                row.add(r.getBoolean(6) ? "Allowed" : "Denied");
                result.add(row);
            }
            return result;
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            WsDatabaseUtils.closeResultSet(r);
            WsDatabaseUtils.closeStatement(s);
        }
        return result;
    }



    // Filter values are bound through queryParams, in placeholder order
    private String buildAuditQuary(int startIdx, int pageSize, AuditFilter filter, List<Object> queryParams)
    {
         // LIMIT takes offset then count, so startIdx 20 and pageSize 10 return the 21st to 30th
         // newest rows by ID.
         if(filter == null)
         {
             return "SELECT * FROM audittrail ORDER BY ID DESC LIMIT " + startIdx + ", " + pageSize;
         }
         StringBuffer sb = new StringBuffer();
         sb.append("SELECT * FROM audittrail WHERE ");
         long startTime = filter.getOperationStartTime();
         long endTime = filter.getOperationEndTime();
         String action = filter.getOperationName();
         String userName = filter.getUserName();
         String  userAddress = filter.getUserAddress();
         int status = filter.getStatus();
         // The time range applies only when neither bound is -1; both instants are formatted as
         // 14-digit yyyyMMddHHmmss numbers in the JVM default time zone and written into the SQL
         // text rather than bound.
         if(startTime != -1 && endTime != -1)
         {
             SimpleDateFormat dfr = new SimpleDateFormat("yyyyMMddHHmmss");
             String start = dfr.format(new Date(startTime));
             String end = dfr.format(new Date(endTime));    
             sb.append(" date >= ");
             sb.append(start);
             sb.append(" AND date <= ");
             sb.append(end + " AND ");
         }
         // Each active condition is appended with a trailing AND; an ACCEPT_ALL value switches its
         // condition off.
         if(!userName.equals(AuditFilter.ACCEPT_ALL_STRING))
         {
             sb.append(" UserId = ? AND ");
             queryParams.add(userName);
         }
         if(!action.equals(AuditFilter.ACCEPT_ALL_STRING))
         {
               sb.append(" action ");
               // The contains hint wraps the value in % wildcards for LIKE; any other hint value
               // falls back to an exact match.
               if(filter.getNameSearchHint() == AuditFilter.CONTAINS_SEARCH_HINT)
               {
                   sb.append(" like ? AND ");
                   queryParams.add("%" + action + "%");
               }
               else //exact match
               {
                    sb.append(" = ? AND ");
                    queryParams.add(action);
               }
         }
         if(!userAddress.equals(AuditFilter.ACCEPT_ALL_STRING))
         {
               sb.append(" userAddress ");
               if(filter.getAddressSearchHint() == AuditFilter.CONTAINS_SEARCH_HINT)
               {
                     sb.append(" like ? AND ");
                     queryParams.add("%" + userAddress + "%");
               }
               else //exact match
               {
                    sb.append(" = ? AND ");
                    queryParams.add(userAddress);
               }
         }
         // Status is an int, so it is inlined directly instead of bound.
         if(status != AuditFilter.ACCEPT_ALL_INT)
         {
             sb.append(" allowed = ");
             sb.append(status);
             sb.append(" AND ");
         }
         String str = sb.toString();
         // Trims the dangling "AND " (4 chars) left by the last condition; if no condition was
         // added the text still ends with "WHERE " (6 chars), which is removed too. For status 1
         // alone, "... WHERE  allowed = 1 AND " becomes "... WHERE  allowed = 1 ".
         if(str.endsWith("AND "))
         {
             str = str.substring(0, str.length() - 4);
         }
         if(str.endsWith("WHERE "))
         {
             str = str.substring(0, str.length() - 6);
         }
         sb = new StringBuffer(str);
         sb.append(" ORDER BY ID DESC LIMIT " +  startIdx + ", " + pageSize);
         // The final SQL is printed to standard output on every filtered call.
         System.out.println("-*-*-*-*-*-*--*" + sb.toString());
         return sb.toString();
    }

}
