/*
 * Reads and maintains security profiles in the profiles table and their opcode links in
 * profilestoopcodes, joined to opcodes for names, using the connection set on the base class. add
 * assigns the next ID after MAX(ID), update rewrites a profile's links, and remove refuses while
 * any user still has the profile; these three announce the change through WsMessagesManagerImpl
 * once the database work succeeds. get loads one profile by ID or name into the object passed in,
 * and getAll lists every profile by calling get per row. Input errors come back as plain strings,
 * database errors as ErrorMessage.
 */
package com.jalvetec.security.admin.sql;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.security.WsProfile;
import com.jalvetec.security.WsSecurityManager;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.security.admin.WsSecurityAdminClient;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class WsProfilesTableHandler extends WsAdminTableHandler
{

	@Override
	protected Object add(Object data) 
	{
		// Starting at 1 matters only if MAX(ID) yields no row; an empty table gives SQL NULL, read
		// as 0, so the first profile gets ID 1.
		int id = 1;
		
		if(data != null)
		{
			if(data instanceof WsProfile)
			{
				WsProfile profile = (WsProfile)data;
				
				try
		        {
					String sql = "SELECT Name FROM profiles WHERE Name=?";
					PreparedStatement nameStatement = connection.prepareStatement(sql);
					// String.valueOf turns a null name into the text "null", so a nameless profile
					// is checked and stored under that text.
					nameStatement.setString(1, String.valueOf(profile.getName()));
			        ResultSet resultSet = nameStatement.executeQuery();
			        // Any row means the name is taken; the insert is not attempted.
			        if(resultSet.next())
			        {
			        	return new ErrorMessage("Profile already exists");
			        }
			        
			        nameStatement.close();
			        
			        Statement statement = connection.createStatement();
			        resultSet = statement.executeQuery("SELECT MAX(ID) FROM profiles");
			        if(resultSet.next())
			        {
			        	// The aggregate is read by its expression label; with MAX(ID) = 7 the
			        	// insert below uses ID 8.
			        	id = resultSet.getInt("MAX(ID)");
			        }
			        
			        statement.close();
			        
			        sql = "INSERT INTO profiles VALUES(?,?)";
			        PreparedStatement st = connection.prepareStatement(sql);
			        st.setInt(1, ++id);
			        st.setString(2, String.valueOf(profile.getName()));
			        st.executeUpdate();
			        
			        // One link row per opcode, keyed by the new ID and the opcode's string form;
			        // an empty opcode set leaves the profile with no links.
			        sql = "INSERT INTO profilestoopcodes VALUES(?,?)";
			        PreparedStatement pStatement = connection.prepareStatement(sql);
			        Iterator<?> iter = profile.getOpcodes().iterator();
			        while(iter.hasNext())
			        {
			        	OpCode opcode = (OpCode) iter.next();
			        	
			        	pStatement.setInt(1, id);
			        	pStatement.setString(2, opcode.getOpcode().toString());
			        	pStatement.executeUpdate();
			        }
			        pStatement.close();
			        // The caller's object gets the assigned ID, and that same object is returned
			        // and broadcast.
			        profile.setProfileID(new ID(new Integer(id)));

		        }
		        catch (SQLException ex)
		        {
		        	return new ErrorMessage(ex.getMessage());
		        }
		        
		        WsMessagesManagerImpl.getInstance().addMessage(	WsSecurityAdminClient.APP_ID,
																WsSecurityManager.appID,
																WsAdminOpcodes.OPCODE_ADD_PROFILE,
																profile);
		        
		        return profile;
			}
			else
			{
				return WRONG_DETAILS_OBJECT;
			}
		}
		else
		{
			return NULL_DATA;
		}
	}

	@Override
	protected Object addAll(Object data)
	{
		return "";
	}

	@Override
	protected Object get(Object data) 
	{
		 
		// A WsProfile argument is looked up; null or any other type lists every profile instead.
		if(data != null)
        {
        	if(data instanceof WsProfile)
        	{
        		WsProfile profile = (WsProfile) data;
				String sql = "SELECT * FROM profiles WHERE ";
				
				// ID takes precedence over name when both are set.
				if(profile.getProfileID() != null)
				{
					sql += "ID=?";
				}
				else if(profile.getName() != null)
				{
					sql += "Name=?";
				}
				else
				{
					return new ErrorMessage("Missing name or id");
				}
		        
		        
		        try
		        {
		        	PreparedStatement profileStatement = connection.prepareStatement(sql);
		        	if(profile.getProfileID() == null)
		        	{
		        		profileStatement.setString(1, profile.getName());
		        	}
		        	else
		        	{
		        		// The ID is bound as its string form, leaving the database to compare it
		        		// with the ID column.
		        		profileStatement.setString(1, profile.getProfileID().toString());
		        	}
		            ResultSet resultSet = profileStatement.executeQuery();
		            
		            // When no row matches, the profile keeps its fields as given and is still
		            // returned.
		            if(resultSet.next())
		            {
		            	profile.setProfileID(new ID(new Integer(resultSet.getInt("ID"))));
		            	profile.setProfileName(resultSet.getString("Name"));
		            }
		            resultSet.close();
		            profileStatement.close();
		            
		            sql = 	"SELECT * FROM profilestoopcodes,opcodes " +
	            			"WHERE ProfileID=? " +
	            			"AND profilestoopcodes.OpCode=opcodes.ID";

		            PreparedStatement statement = connection.prepareStatement(sql);
		            // If the lookup was by name and found nothing, the ID is still null; ProfileID
		            // = NULL matches no rows, so no opcodes are added.
		            statement.setString(1, profile.getProfileID() == null ? null : profile.getProfileID().toString());
	            	resultSet = statement.executeQuery();
	            	
	            	while(resultSet.next())
	            	{
	            		OpCode opcode = new OpCode();
	            		
	            		// The opcode's code and description are read from the ID and Name columns
	            		// of the joined row.
	            		opcode.setOpcode(resultSet.getString("ID"));
	            		opcode.setDescription(resultSet.getString("Name"));
	            		profile.addOpCode(opcode);
	            	}
	            	resultSet.close();
	            	statement.close();
		            
	            	return profile;
		        }
		        catch (SQLException ex)
		        {
		        	return new ErrorMessage(ex.getMessage());
		        }
		    }
			else
			{
				return getAll(data);
			}
        }
		else
		{
			return getAll(data);
		}

	}

	@Override
	protected Object getAll(Object data)
	{
		try
        {
        	Collection<Object> profiles = new Vector<Object>();
        	
        	String sql = "SELECT * FROM profiles ORDER BY ID";
        	
        	Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(sql);
            
            
            while(resultSet.next())
            {
            	WsProfile profile = new WsProfile();
            	profile.setProfileID(new ID(new Integer(resultSet.getInt("ID"))));
            	profile.setProfileName(resultSet.getString("Name"));
            	// get runs two more queries per profile to fill its opcodes; a profile whose get
            	// returns an ErrorMessage is left out of the list instead of failing it.
            	Object o = get(profile);
            	if(o instanceof WsProfile)
            	{
            		profiles.add(o);
            	}
            }
            
            resultSet.close();
            statement.close();
            
            return profiles;
		}
        catch (SQLException ex)
        {
        	return new ErrorMessage(ex.getMessage());
        }
	}

	@Override
	protected Object update(Object data) 
	{
		 if(data != null)
	        {
			if(data instanceof WsProfile)
			{
				WsProfile profile = (WsProfile)data;
				
				try
		        {
					// Links are replaced wholesale: every existing row for the profile is deleted,
					// then the current opcode set is inserted. Only the links change; the
					// profile's name row is not touched.
					String sql = "DELETE FROM profilestoopcodes WHERE ProfileID=?";
					
					PreparedStatement statement = connection.prepareStatement(sql);
					statement.setString(1, profile.getProfileID() == null ? null : profile.getProfileID().toString());
					statement.executeUpdate();
					
					sql = "INSERT INTO profilestoopcodes VALUES(?,?)";
					PreparedStatement pStatement = connection.prepareStatement(sql);
					
					Iterator<?> iter = profile.getOpcodes().iterator();
			        while(iter.hasNext())
			        {
			        	OpCode opcode = (OpCode) iter.next();
			        	
			        	// Needs the profile ID set and its value to be an Integer.
			        	pStatement.setInt(1, (Integer)(profile.getProfileID().getId()));
			        	pStatement.setString(2, opcode.getOpcode().toString());
			        	// A failed insert for one opcode is printed and skipped so the rest are
			        	// still written, and the update is still reported as successful.
			        	try
			        	{
			        		pStatement.executeUpdate();
			        	}
			        	catch(SQLException ex)
			        	{
			        		System.out.println(ex.getMessage());
			        	}
			        }
			        pStatement.close();
				}
				catch(SQLException ex)
				{
					return new ErrorMessage(ex.getMessage());
				}
				
				WsMessagesManagerImpl.getInstance().addMessage(	WsSecurityAdminClient.APP_ID,
																WsSecurityManager.appID,
																WsAdminOpcodes.OPCODE_UPDATE_PROFILE,
																profile);
				
				return profile;
			}
			else
			{
				return WRONG_DETAILS_OBJECT;
			}
	    }
		else
		{
			return NULL_DATA;
		}
	}

	@Override
	protected Object remove(Object data)
	{
		 if(data != null)
	        {
			if(data instanceof WsProfile)
			{
				WsProfile profile = (WsProfile)data;
				
				try
		        {
					ID id = profile.getProfileID();
					
					// A profile still assigned to any user is not deleted; that path closes the
					// connection and returns an ErrorMessage.
					PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM users WHERE Profile=?");
					statement.setString(1, id.toString());
					
					ResultSet resultSet = statement.executeQuery();
					
					if(resultSet.next())
			    	{
						if(resultSet.getInt(1) > 0)
						{
							resultSet.close();
				        	statement.close();
				        	connection.close();
				        	
				        	return new ErrorMessage("There are still users with this profile. Profile won't be deleted");
						}
			    	}
					
					statement = connection.prepareStatement("DELETE FROM profiles WHERE ID=?");
					statement.setString(1, id.toString());
				    statement.executeUpdate();
					statement.close();
					
				    statement = connection.prepareStatement("DELETE FROM profilestoopcodes WHERE ProfileID=?");
				    statement.setString(1, id.toString());
					statement.executeUpdate();
					statement.close();
					
					// The shared connection is closed here, so the later close in doAdminOperation
					// has nothing left to release.
					connection.close();
					
					// The security manager's removeSession is called with the removed profile once
					// its rows are deleted.
					WsSecurityManagerImpl.getInstance().removeSession(profile);
		        }
		        catch (SQLException ex)
		        {
		        	return new ErrorMessage(ex.getMessage());
		        }						
				
				WsMessagesManagerImpl.getInstance().addMessage(	WsSecurityAdminClient.APP_ID,
																WsSecurityManager.appID,
																WsAdminOpcodes.OPCODE_REMOVE_PROFILE,
																profile);
		        return profile;
			}
			else
			{
				return WRONG_DETAILS_OBJECT;
			}
	    }
		else
		{
			return NULL_DATA;
		}

	}

}
