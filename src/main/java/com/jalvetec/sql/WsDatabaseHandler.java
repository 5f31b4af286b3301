package com.jalvetec.sql;

import com.jalvetec.util.WsProgressListener;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class encapsulates a very simplistic database API, which allows one to create database
 * tables and save object instances to them.
 * <p>
 * There are requirements for the objects that may be saved into database tables:
 * <li>The POJO must implements WsStorageObject</li>
 * <li>The POJO must have a default constructor</li>
 * <li>The POJO must mark all persistable fields with the @SaveToDatabase annotation.</li>
 * 
 */
public abstract class WsDatabaseHandler {

	/**
	 * A format for pre-pending date's to names
	 */
	public static SimpleDateFormat timestamp = new SimpleDateFormat("yyyyMMdd");

	protected String driver;

	protected String username;

	protected String password;

	protected String hostname;

	protected int port;
    protected String database;

	protected DatabaseVendor dbType;

	protected WsDatabaseManager	databaseManager;
    
    protected Logger logger = null;

    protected Vector<WsProgressListener> listeners = new Vector<WsProgressListener>();

	protected String workingDirectory;
    
    /**
	 * Create the base implementation for a database handler. Use the specialised methods to connect
	 * to different database vendors.
	 * 
     * @param dbType
     * @param hostname
     * @param port
     * @param driver
     * @param database
     * @param username
     * @param password
     * @throws SQLException
	 */
	protected WsDatabaseHandler(DatabaseVendor dbType, String hostname, int port, String driver, String database, String username, String password) throws SQLException {
		// All fields are assigned before createUrl runs, because subclass implementations build
		// the URL from them.
		this.dbType = dbType;
		this.hostname = hostname;
		this.port = port;
		this.driver = driver;
		this.database = database;
		this.username = username;
		this.password = password;
		// Managers are shared per URL, username and password, so handlers with equal settings use
		// one connection pool.
		this.databaseManager = WsDatabaseManager.createManager(driver, createUrl(), username, password);
    }

	/**
	 * Called from the constructor after the fields above are set. A subclass's own fields are not
	 * yet initialised at that point.
	 */
	protected abstract String createUrl();

	/**
	 * Helper method to close any connections.
	 * 
	 * @param c the connection to close
	 */
	protected void closeConnection(Connection c) {
		// Null is ignored and a failing close is swallowed, so this never throws.
		if (c != null)
			try {
				c.close();
			} catch (SQLException e) {
			}
	}

    public void setLogger(Logger logger) {
        this.logger = logger;
    }
    
    /**
     * Without a logger the message goes to standard output. In that case t must be non-null,
     * because its message is read.
     */
    protected void log(Level level, String message, Throwable t) {
    	if (logger != null)
    		logger.log(level, message, t);
    	else
    		System.out.println(level+" "+message+" "+t.getMessage());
    }


    public void removeProgressListener(WsProgressListener listener) {
        listeners.remove(listener);
    }

    public void addProgressListener(WsProgressListener listener) {
        listeners.add(listener);
    }

    /**
     * Takes two progress/maximum pairs, first for the current step, then for the whole run.
     */
    protected void fireProgressUpdate(String message, long progressOfCurrent, long maxOfCurrent, long progressOfOverral, long maxOfOverall) {
        Iterator<WsProgressListener> iter = listeners.iterator();
        while(iter.hasNext()) {
            iter.next().progressUpdate(message, progressOfCurrent, maxOfCurrent, progressOfOverral, maxOfOverall);
        }
    }
    
    protected void fireStart(String message, int total) {
        Iterator<WsProgressListener> iter = listeners.iterator();
        while(iter.hasNext()) {
            iter.next().start(message, total);
        }
    }
    
    protected void fireEnd(String message, boolean success) {
        Iterator<WsProgressListener> iter = listeners.iterator();
        while(iter.hasNext()) {
            iter.next().end(message, success);
        }
    }

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}
}
