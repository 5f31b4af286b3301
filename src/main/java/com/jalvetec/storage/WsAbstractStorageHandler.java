/*
 * Wraps a storage manager with one JDBC connection per call. Each add, update or delete opens a
 * connection from the database manager, passes it to the storage manager, logs the outcome and
 * closes the connection in a finally block. Storage listeners are told of the change only when the
 * call succeeds, and only after the connection is closed. A false result and an exception both
 * come back as false, so callers never see the exception. Subclasses share the storage manager,
 * database manager, listener list and logger through protected fields.
 */
package com.jalvetec.storage;

import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsDatabaseStorageManager;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.util.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WsAbstractStorageHandler {

	protected WsDatabaseStorageManager storageManager;
	protected WsDatabaseManager databaseManager;

	protected List<StorageListener> listeners;

	protected Logger logger;

	public WsAbstractStorageHandler(final String jdbcDriverName, final String connectionURL, final String username,
			final String password) throws SQLException {
		this.storageManager = new WsDatabaseStorageManager();
		this.listeners = new ArrayList<StorageListener>();
		this.logger = Logger.getLogger("com.jalvetec.sql");
		this.databaseManager = WsDatabaseManager.createManager(jdbcDriverName, connectionURL, username, password);
		// Auto-commit is turned on only when the database manager reports an Oracle database, so
		// this must run after the manager is created.
		this.storageManager.setAutoCommit(this.databaseManager.isOracle());
	}

	/* <T extends WsStorageObject> boolean addObject (T obj) inserts a new DB
	 * object <obj> to the Database. add the object and fire an add event. */
	public <T extends WsStorageObject> boolean addObject(final T obj) {
		// Stays false unless the storage manager reports success, so both a failed result and an
		// exception skip the event below.
		boolean success = false;
		Connection c = null;
		try {
			c = this.databaseManager.openConnection();
			success = this.storageManager.addObject(c, obj);
			if (success) {
				this.logger.fine("Object " + objectLabel(obj) + " was added successfully");
			} else {
				this.logger.warning("Failed to add object " + objectLabel(obj));
			}
		} catch (Exception e) {
			// Exceptions from opening the connection or from the storage manager land here and are
			// logged, not rethrown.
			if (this.logger.isLoggable(Level.WARNING)) {
				this.logger.warning("Failed to add object " + objectLabel(obj));
				this.logger.log(Level.WARNING, e.getMessage(), e);
			}
		} finally {
			// Reached even when openConnection failed, in which case c is still null here.
			WsDatabaseUtils.closeConnection(c);
		}
		// The event is fired outside the try, so an exception thrown by a listener is not logged
		// as a failed add; it reaches the caller.
		if (success) {
			this.fireStorageEvent(EventType.Add, obj);
		}
		return success;
	}

	/* <T extends WsStorageObject> boolean updateObject (T obj) updates an
	 * existing DB object <obj> in the Database. When an object is updated fire
	 * an Update event. */
	public <T extends WsStorageObject> boolean updateObject(final T obj) {
		// Follows the same connection, log and event flow as addObject, with an Update event.
		boolean success = false;
		Connection c = null;
		try {
			c = this.databaseManager.openConnection();
			success = this.storageManager.updateObject(c, obj);
			if (success) {
				if (this.logger.isLoggable(Level.INFO)) {
					this.logger.fine("Object " + objectLabel(obj) + " was updated successfully");
				}
			} else if (this.logger.isLoggable(Level.WARNING)) {
				this.logger.warning("Failed to update object " + objectLabel(obj));
			}
		} catch (Exception e) {
			if (this.logger.isLoggable(Level.WARNING)) {
				this.logger.warning("Failed to update object " + objectLabel(obj));
				this.logger.log(Level.WARNING, e.getMessage(), e);
			}
		} finally {
			WsDatabaseUtils.closeConnection(c);
		}
		if (success) {
			this.fireStorageEvent(EventType.Update, obj);
		}
		return success;
	} // end of updateObject

	/* <T extends WsStorageObject> boolean deleteObject (T obj) delete an
	 * existing DB object <obj> from the Database. When an object is deleted
	 * fire a Delete event. */
	public <T extends WsStorageObject> boolean deleteObject(final T obj) {
		// Follows the same connection, log and event flow as addObject, with a Delete event.
		boolean success = false;
		Connection c = null;
		try {
			c = this.databaseManager.openConnection();
			success = this.storageManager.deleteObject(c, obj);
			if (success) {
				if (this.logger.isLoggable(Level.INFO)) {
					this.logger.fine("object " + objectLabel(obj) + " was deleted successfully");
				}
			} else if (this.logger.isLoggable(Level.WARNING)) {
				this.logger.warning("Failed to delete object " + objectLabel(obj));
			}
		} catch (Exception e) {
			if (this.logger.isLoggable(Level.WARNING)) {
				this.logger.warning("Failed to delete object " + objectLabel(obj));
				this.logger.log(Level.WARNING, e.getMessage(), e);
			}
		} finally {
			WsDatabaseUtils.closeConnection(c);
		}
		if (success) {
			this.fireStorageEvent(EventType.Delete, obj);
		}
		return success;
	}

	public void addStorageListener(final StorageListener l) {
		// Duplicates are not filtered, so a listener added twice is notified twice for each event.
		this.listeners.add(l);
	}

	public void removeStorageListener(final StorageListener l) {
		// Removes only the first matching entry.
		this.listeners.remove(l);
	}

	public <T extends WsStorageObject> void fireStorageEvent(final EventType evt, final T obj) {
		// Listeners are called in the order they were added, on the caller's thread.
		for (StorageListener l : this.listeners) {
			l.storageNotification(evt, obj);
		}
	}

	protected <T extends WsStorageObject> String objectLabel(final T obj) {
		// A key of 42 on class Foo in package p gives "class p.Foo:42".
		return obj.getClass() + ":" + obj.getKey();
	}
}
