/*
 * Serves the administration requests on the users table: add, get, list, update, remove, password
 * change and forced logout, all on the inherited connection. Failures come back as ErrorMessage
 * replies instead of exceptions; execute returns null on success so callers can tell the two
 * apart. Each add, update and remove that succeeds ends in pushed, which clears the password on
 * the WsUserDetails, queues it as a message from the security manager's application to the admin
 * clients, and returns that same object as the reply. Reads go through select, which never reads
 * the Password column.
 */
package com.jalvetec.security.admin.sql;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.security.WsSecurityManager;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.security.WsUserDetails;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.security.admin.WsSecurityAdminClient;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * The users table (ID, Username, Password, Profile). Adds, updates and
 * removals are pushed to the WsSecurityAdminClients.
 */
public class WsUsersTableHandler extends WsAdminTableHandler
{
	@Override
	protected Object add(Object data)
	{
		// Null data gets the inherited NULL_DATA reply and any other non-WsUserDetails gets
		// WRONG_DETAILS_OBJECT; the same check opens update and remove.
		if(!(data instanceof WsUserDetails))
		{
			return data == null ? NULL_DATA : WRONG_DETAILS_OBJECT;
		}
		WsUserDetails user = (WsUserDetails) data;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try
		{
			// Usernames are kept unique here, before any row is written; a match returns at once
			// and the finally block closes both resources.
			statement = connection.prepareStatement("SELECT ID FROM users WHERE Username=?");
			statement.setString(1, user.getUsername());
			resultSet = statement.executeQuery();
			if(resultSet.next())
			{
				return new ErrorMessage("User already exists");
			}
			resultSet.close();
			statement.close();

			statement = connection.prepareStatement("SELECT MAX(ID) FROM users");
			resultSet = statement.executeQuery();
			// MAX on an empty table still yields one row holding SQL NULL, which getInt reads as
			// 0, so the first user gets ID 1; with a highest ID of 7 the new user gets 8.
			int id = resultSet.next() ? resultSet.getInt(1) + 1 : 1;
			statement.close();

			statement = connection.prepareStatement("INSERT INTO users VALUES(?,?,?,?)");
			statement.setInt(1, id);
			statement.setString(2, user.getUsername());
			statement.setString(3, user.getPassword());
			// The profile is stored as the text of its ID, or as SQL NULL when the user has none.
			statement.setString(4, user.getProfileID() == null ? null : user.getProfileID().toString());
			statement.executeUpdate();
			// The new ID is set on the caller's object so the reply and the pushed message both
			// carry it.
			user.setUserID(new ID(id));
		}
		catch (SQLException ex)
		{
			return new ErrorMessage(ex.getMessage());
		}
		finally
		{
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}
		return pushed(WsAdminOpcodes.OPCODE_ADD_USER, user);
	}

	@Override
	protected Object addAll(Object data)
	{
		return "";
	}

	/* the user of a WsUserDetails (by username), else all users */
	@Override
	protected Object get(Object data)
	{
		// Any data that is not a WsUserDetails, null included, lists every user.
		if(!(data instanceof WsUserDetails))
		{
			return getAll(data);
		}
		Vector<WsUserDetails> users = select("SELECT * FROM users WHERE Username=?", ((WsUserDetails) data).getUsername());
		if(users == null)
		{
			return new ErrorMessage("Failed to read the users");
		}
		// Only the first matching row is returned.
		return users.isEmpty() ? new ErrorMessage("No such user") : users.get(0);
	}

	@Override
	protected Object getAll(Object data)
	{
		Vector<WsUserDetails> users = select("SELECT * FROM users ORDER BY ID", null);
		return users == null ? new ErrorMessage("Failed to read the users") : users;
	}

	/**
	 * Binds username as the only parameter when it is not null. It returns null on an
	 * SQLException, unlike the empty Vector of a query that matched nothing, so callers can tell
	 * the two cases apart.
	 */
	private Vector<WsUserDetails> select(String sql, String username)
	{
		Vector<WsUserDetails> users = new Vector<WsUserDetails>();
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try
		{
			statement = connection.prepareStatement(sql);
			if(username != null)
			{
				statement.setString(1, username);
			}
			resultSet = statement.executeQuery();
			while(resultSet.next())
			{
				WsUserDetails user = new WsUserDetails(new ID(resultSet.getInt("ID")), resultSet.getString("Username"));
				// getObject is checked first because getInt reads SQL NULL as 0, which would give
				// the user a profile ID of 0.
				user.setProfileID(resultSet.getObject("Profile") == null ? null : new ID(resultSet.getInt("Profile")));
				users.add(user);
			}
			return users;
		}
		catch (SQLException ex)
		{
			logger.warning(ex.getMessage());
			return null;
		}
		finally
		{
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}
	}

	/* sets the password and the profile of the user */
	@Override
	protected Object update(Object data)
	{
		if(!(data instanceof WsUserDetails))
		{
			return data == null ? NULL_DATA : WRONG_DETAILS_OBJECT;
		}
		WsUserDetails user = (WsUserDetails) data;
		// COALESCE keeps the stored password when the given one is null, while Profile is always
		// overwritten, so a user without a profile ID loses its stored profile.
		Object result = execute("UPDATE users SET Password=COALESCE(?, Password), Profile=? WHERE Username=?", user.getPassword(),
				user.getProfileID() == null ? null : user.getProfileID().toString(), user.getUsername());
		return result != null ? result : pushed(WsAdminOpcodes.OPCODE_UPDATE_USER, user);
	}

	/* deletes the user and ends its sessions */
	@Override
	protected Object remove(Object data)
	{
		if(!(data instanceof WsUserDetails))
		{
			return data == null ? NULL_DATA : WRONG_DETAILS_OBJECT;
		}
		WsUserDetails user = (WsUserDetails) data;
		Object result = execute("DELETE FROM users WHERE Username=?", user.getUsername());
		if(result != null)
		{
			return result;
		}
		// Sessions are ended only after the delete touched a row.
		forceLogout(user);
		return pushed(WsAdminOpcodes.OPCODE_REMOVE_USER, user);
	}

	public Object isUserLoggedIn(WsUserDetails user)
	{
		return Boolean.valueOf(WsSecurityManagerImpl.getInstance().isUserLoggedIn(user.getUsername()));
	}

	/* data: {username, oldPassword, newPassword, userdetails}; the old password must be the user's */
	public Object changePassword(Object data)
	{
		Map<?,?> map = (Map<?,?>) data;
		WsUserDetails user = (WsUserDetails) map.get("userdetails");
		if(user == null)
		{
			return new ErrorMessage("No such user");
		}
		try
		{
			// The old password must match the stored one before the new one is written.
			if(!isPassword(connection, user.getUsername(), map.get("oldPassword")))
			{
				return new ErrorMessage("Wrong password");
			}
		}
		catch (SQLException ex)
		{
			logger.warning(ex.getMessage());
			// A database failure during the check is answered as a wrong password.
			return new ErrorMessage("Wrong password");
		}
		Object result = execute("UPDATE users SET Password=? WHERE Username=?", (String) map.get("newPassword"), user.getUsername());
		// A successful change returns OPERATION_SUCCESS and pushes nothing.
		return result != null ? result : WsSecurityManager.OPERATION_SUCCESS;
	}

	/* the password is the user's in the table; a user without one there has no password that matches */
	public static boolean isPassword(Connection connection, String username, Object password) throws SQLException
	{
		try(PreparedStatement statement = connection.prepareStatement("SELECT Password FROM users WHERE Username=?"))
		{
			statement.setString(1, username);
			ResultSet resultSet = statement.executeQuery();
			// A match needs a row, a non-null stored password and equals; a password that is not a
			// String never matches.
			return resultSet.next() && resultSet.getString(1) != null && resultSet.getString(1).equals(password);
		}
	}

	public Object forceLogout(WsUserDetails user)
	{
		return forceLogout(user.getUsername());
	}

	/* ends every session of the user */
	public Object forceLogout(String username)
	{
		WsSecurityManagerImpl.getInstance().forceLogout(username);
		return WsSecurityManager.OPERATION_SUCCESS;
	}

	/* runs the statement; null when it succeeded, else the ErrorMessage */
	private Object execute(String sql, String... values)
	{
		PreparedStatement statement = null;
		try
		{
			statement = connection.prepareStatement(sql);
			for(int i = 0; i < values.length; i++)
			{
				statement.setString(i + 1, values[i]);
			}
			// Zero rows affected is reported as "No such user"; update, remove and changePassword
			// all rely on this.
			return statement.executeUpdate() > 0 ? null : new ErrorMessage("No such user");
		}
		catch (SQLException ex)
		{
			return new ErrorMessage(ex.getMessage());
		}
		finally
		{
			WsDatabaseUtils.closeStatement(statement);
		}
	}

	private Object pushed(OpCode opcode, WsUserDetails user)
	{
		// Clearing the password before the push keeps it out of both the message and the reply,
		// and it changes the caller's object as well.
		user.setPassword(null);
		WsMessagesManagerImpl.getInstance().addMessage(WsSecurityAdminClient.APP_ID, WsSecurityManager.appID, opcode, user);
		return user;
	}
}
