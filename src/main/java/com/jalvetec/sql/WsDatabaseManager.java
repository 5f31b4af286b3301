package com.jalvetec.sql;

import com.jalvetec.security.WsUserDetails;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

/**
 * Handles DB connections through a synchronized connection pool.<br>
 * 
 */
public class WsDatabaseManager implements ActionListener {
	public static String ORACLE_JDBC_NAME = "oracle";
	public static String MYSQL_JDBC_NAME = "mysql";
	/**
	 * Holds one manager per createManager key. Entries are never removed, so each manager lives as
	 * long as the class.
	 */
	private static Map<String, WsDatabaseManager> instantiatedManagers = new HashMap<String, WsDatabaseManager>();
	/**
	 * Free connections whose use count exceeds this are closed and dropped when the pool is
	 * searched.
	 */
	private static final int MAX_CONNECTION_USE_COUNT = 1000;

	/*
	 * The initial number of connections to establish when the database
	 * connection pool is initialised.
	 */
	private static final int CONNECTION_POOL_INITIAL_SIZE = 1;
	/**
	 * Minimum pool size: getPooledConnection tops the pool up to this before searching it.
	 */
	private int poolSize = CONNECTION_POOL_INITIAL_SIZE;
	private List<Connection> connectionPool = new ArrayList<Connection>();

	private String driver;

	private String url;
	private String username = null;
	private String password = null;

	private String databaseName = null;

	/**
	 * When switched off, openConnection returns null once every pooled connection is in use.
	 */
	private boolean addConnectionsAutomatically = true;

	/**
	 * Fires actionPerformed every 60,000 ms (one minute) on the Swing event thread to expire
	 * connections.
	 */
	private Timer connectionExpirationTimer = new Timer(60000, this);

	public void setAddConnectionsAutomatically(boolean addConnectionsAutomatically) {
		this.addConnectionsAutomatically = addConnectionsAutomatically;
	}

	public boolean isAddConnectionsAutomatically() {
		return addConnectionsAutomatically;
	}

	/**
	 * Private constructor; instances are obtained through createManager.
	 * 
	 * @param driver
	 *            the JDBC driver to use
	 * @param url
	 *            the URL to connect to the database with
	 * @param username
	 *            the login username
	 * @param password
	 *            the password to connect with
	 * @param poolSize
	 *            the number of connections to initially create
	 * @throws SQLException
	 * @throws IllegalArgumentException
	 *             if the driver is null or empty or if the URL is null or empty
	 */
	private WsDatabaseManager(String driver, String url, String username,
			String password, int poolSize) throws SQLException {
		this.username = username;
		this.password = password;
		if (driver == null || driver.length() == 0) {
			throw new IllegalArgumentException("driver can not be null or empty");
		} else {
			this.driver = driver;
		}

		if (url == null || url.length() == 0) {
			throw new IllegalArgumentException("url can not be null or empty");
		} else {
			this.url = url;
			// Strips everything through the last slash and from the first '?', so
			// ".../shop?useSSL=false" gives "shop".
			this.databaseName = url.replaceAll("^.*/|\\?.*$", "");
			// The driver class is loaded before the first connection is made. A missing class is
			// only printed.
			loadDriver();
			initPool(poolSize);
			// Started only after the pool is built, so a failing connect throws before any timer
			// runs.
			connectionExpirationTimer.start();
		}
	}

	private WsDatabaseManager(String driver, String url, int poolSize)
			throws SQLException {
		this(driver, url, null, null, poolSize);
	}

	private void loadDriver() {
		// load the driver
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Get a database connection for work. The connection is returned from the
	 * connection pool if possible. If no connections are available in the pool
	 * and the automatic addition of connections is switched on then a new
	 * connection is made and added to the pool and returned. If automatic
	 * connection addition is switched off and no connection is free, null is
	 * returned.
	 * 
	 * @return a connection to the database
	 */
	public synchronized Connection openConnection() throws SQLException {
		// Ensures at least one connection exists, even after the timer has emptied the pool.
		if (connectionPool.isEmpty()) {
			initPool(1);
		}
		Connection connection = getPooledConnection();

		// if there is no available connection
		if (connection == null && addConnectionsAutomatically) {
			// create a new connection and return that
			connection = createConnection();
		}

		// The time stamp starts the 30-minute clock after which the timer marks this connection
		// free again.
		if (connection != null) {
			((WsConnection) connection).setInUse(true);

			// update the last request time
			((WsConnection) connection)
					.setLastUseTime(System.currentTimeMillis());
		}
		return connection;
	}

	/**
	 * Establish the connection pool.
	 * 
	 * @param poolSize
	 * @throws SQLException
	 */
	private void initPool(int poolSize) throws SQLException {
		for (int i = 0; i < poolSize; i++) {
			createConnection();
		}
	}

	/**
	 * Create a new database connection with the driver, url and username and
	 * password that have already been passed in. Sets it's Oracle
	 * DATE_FORMATTER if there is a connection to Oracle. Adds the connection to
	 * the connection pool.
	 * 
	 * @return the newly created connection added to the connection pool
	 * @throws SQLException
	 */
	private Connection createConnection() throws SQLException {
		Connection connection = null;
		// Credentials are sent only when both username and password are set.
		if (username != null && password != null) {
			connection = new WsConnection(DriverManager.getConnection(url,
					username, password));
		} else {
			connection = new WsConnection(DriverManager.getConnection(url));
		}

		// set the session date format for Oracle connections
		if (isOracle()) {
			try {
				connection
						.createStatement()
						.execute(
								"ALTER SESSION SET NLS_DATE_FORMAT='"
										+ WsUserDetails.DATABASE_DATE_FORMATTER
												.toPattern() + "'");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Every new connection enters the pool, including ones created directly for
		// openConnection.
		synchronized (connectionPool) {
			connectionPool.add(connection);
		}
		return connection;
	}

	/**
	 * Retrieves a free connection from the pool.
	 * 
	 * @return the first available connection.
	 * @throws SQLException
	 */
	private Connection getPooledConnection() throws SQLException {
		// if there aren't enough connections then add one:
		for (int i = connectionPool.size(); i < poolSize; i++) {
			// Tops the pool up to poolSize. The new connections are free and can be picked below.
			createConnection();
		}
		synchronized (connectionPool) {
			Iterator<Connection> iter = connectionPool.iterator();
			while (iter.hasNext()) {
				WsConnection connection = (WsConnection) iter.next();
				if (!connection.isInUse()) {
					// Only free connections are examined. Closed ones are dropped, over-used ones
					// are closed and dropped, and the search continues.
					if (connection.isClosed()) {
						iter.remove();
					} else if (connection.getUseCount() > MAX_CONNECTION_USE_COUNT) {
						// recycle connections that have been used too many times
						connection.forceClose();
						iter.remove();
					} else {
						return connection;
					}
				}
			}
		}

		// there are no available connections
		return null;
	}

	/**
	 * Closes all open connections.
	 * 
	 * @throws SQLException
	 */
	public void closeAllConnections() throws SQLException {
		// Connections stay in the list after being closed here.
		Iterator<Connection> iter = connectionPool.iterator();
		while (iter.hasNext()) {
			WsConnection connection = (WsConnection) iter.next();
			connection.forceClose();
		}
	}

	protected void finalize() throws Throwable {
		// close all connections
		closeAllConnections();
	}

	public int getPoolSize() {
		return connectionPool.size();
	}

	/**
	 * Shrinking closes free connections only, so while some are busy the pool may stay larger than
	 * size. Growing adds the difference at once.
	 */
	public void setPoolSize(int size) throws SQLException {
		poolSize = size;
		if (size < connectionPool.size()) {
			synchronized (connectionPool) {
				int count = connectionPool.size() - size;
				int index = 0;
				while (count > 0 && index < connectionPool.size()) {
					WsConnection connection = (WsConnection) connectionPool
							.get(index);
					if (!connection.isInUse()) {
						synchronized (connection) {
							connection.forceClose();
							// Removal shifts the list, so index stays put. It advances only past
							// busy connections.
							connectionPool.remove(connection);
							count--;
						}
					} else {
						index++;
					}
				}
			}
		} else if (size > connectionPool.size()) {
			// if there aren't enough connections then add one:
			int count = size - connectionPool.size();
			for (int i = 0; i < count; i++) {
				createConnection();
			}
		}
	}

	/**
	 * Bypasses the pool. A missing driver class is ignored, and DriverManager uses whichever
	 * registered driver accepts the URL.
	 */
	public static Connection openConnection(String driver, String url)
			throws SQLException {
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
		}
		return DriverManager.getConnection(url);
	}

	public static Connection openConnection(String driver, String url,
			String username, String password) throws SQLException {
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
		}
		return DriverManager.getConnection(url, username, password);
	}

	public static WsDatabaseManager createManager(String driver, String url,
			String username, String password) throws SQLException {
		// Joins URL, username and password with underscores. A later call with the same three
		// returns the existing manager and ignores driver.
		String key = url + "_" + username + "_" + password;
		WsDatabaseManager databaseManager = null;
		if (!instantiatedManagers.containsKey(key)) {
			databaseManager = new WsDatabaseManager(driver, url, username,
					password, CONNECTION_POOL_INITIAL_SIZE);
			instantiatedManagers.put(key, databaseManager);
		} else {
			databaseManager = instantiatedManagers
					.get(key);
		}
		return databaseManager;
	}

	public static WsDatabaseManager createManager(String driver, String url)
			throws SQLException {
		// Keyed by the URL alone; driver is ignored when a manager already exists.
		String key = url;
		WsDatabaseManager databaseManager = null;
		if (!instantiatedManagers.containsKey(key)) {
			databaseManager = new WsDatabaseManager(driver, url, CONNECTION_POOL_INITIAL_SIZE);
			instantiatedManagers.put(key, databaseManager);
		} else {
			databaseManager = instantiatedManagers
					.get(key);
		}
		return databaseManager;
	}

	/**
	 * Action event to automatically time out connections that have been in use
	 * for more than 30 minutes and close those that have been open for over an
	 * hour.
	 */
	public synchronized void actionPerformed(ActionEvent e) {
		synchronized (connectionPool) {
			Iterator<Connection> iter = connectionPool.iterator();
			while (iter.hasNext()) {
				WsConnection connection = (WsConnection) iter.next();
				if (!connection.isInUse()) {
					// Free connections older than one hour (3,600,000 ms since creation) are
					// closed and removed, however recently they were used.
					if ((System.currentTimeMillis() - connection.getCreationTime()) > (1000 * 60 * 60)) {
						try {
							connection.forceClose();
						} catch (SQLException e1) {
						}
						iter.remove();
					} else {
						continue; // just keep on going
					}
				} else {
					// Busy connections unused for 30 minutes (1,800,000 ms) are marked free again
					// without being closed.
					if (System.currentTimeMillis() - (1000 * 60 * 30) > connection
							.getLastUseTime()) {
						connection.setInUse(false);
					} else {
						continue; // just keep on going
					}
				}
			}
		}
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getDatabaseVendor() {
		if (url != null) {
			// Returns the text between the first two colons, so "jdbc:oracle:thin:..." gives
			// "oracle".
			String substring = url.substring(url.indexOf(':') + 1);
			substring = substring.substring(0, substring.indexOf(':'));
			return substring;
		} else {
			return null;
		}
	}

	public boolean isOracle() {
		// Compares the vendor text exactly, case included, with "oracle".
		if (url != null && getDatabaseVendor().equals(ORACLE_JDBC_NAME)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isMySql() {
		if (url != null && getDatabaseVendor().equals(MYSQL_JDBC_NAME)) {
			return true;
		} else {
			return false;
		}
	}
	
}
