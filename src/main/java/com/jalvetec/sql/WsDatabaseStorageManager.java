package com.jalvetec.sql;

import com.jalvetec.util.AppConfig;
import com.jalvetec.util.ID;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WsDatabaseStorageManager {

	private Logger logger;

	public static final String KEY_STRING = "OBJECTKEY";
	public static final String PARENT_KEY_STRING = "PARENTKEY";
	
	public static final String ERRONEOUS_QUERY = "Erroneous query: %1$s";
	public static final String EXECUTING_QUERY = "Executing query: %1$s";

	/**
	 * Prepended to a column name to find its field, and stripped from field names when columns are
	 * collected. Both sides must use the same value.
	 */
	private String propertyPrefix = "";

	/**
	 * Width of the key columns when tables use string keys.
	 */
	private static final int KEY_LENGTH = 100;

	/**
	 * Dates sent as text use this pattern, which is the text form of a DATETIME value.
	 */
	private SimpleDateFormat toSQLFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** The last form of the query that was sent to the server (values as ? parameters). */
	private String lastQuerySql = "";
	
	/**
	 * When true, each write method commits on success and rolls back on failure on the connection
	 * it was given. When false, the caller ends the transaction.
	 */
	private boolean autoCommit = false;

	public WsDatabaseStorageManager() {
		// Taken from "storagemanager.autocommit", defaulting to false.
		autoCommit = AppConfig.getInstance().getBoolean("storagemanager.autocommit", false);
		logger = Logger.getLogger(this.getClass().getPackage().getName());
	}

	public WsDatabaseStorageManager(boolean autoCommit) {
		this.logger = Logger.getLogger(this.getClass().getPackage().getName());
		// The explicit flag is used and the configuration is not read.
		setAutoCommit(autoCommit);
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Adds a list of objects to the database.
	 * 
	 * @param c
	 *            - connection to database
	 * @param objects
	 *            - the objects to add
	 * @return true if successful
	 */
	public <T extends WsStorageObject> boolean addObjects(Connection c, List<T> objects) throws Exception {

		// The table comes from the first element's runtime class, and every element is written
		// there. Null or empty input returns false.
		if (objects != null && !objects.isEmpty()) {
			String table = getObjectTableName(objects.get(0));
			return addObjects(c, objects, table);
		}

		return false;
	}

	/**
	 * Adds a collection of objects to the database.
	 * 
	 * @param c
	 *            - connection to database
	 * @param collection
	 *            - the objects to add
	 * @return true if successful
	 */
	public <T extends WsStorageObject> boolean addObjects(Connection c, Collection<T> collection) throws Exception {

		if (collection != null && !collection.isEmpty()) {
			Iterator<T> iterator = collection.iterator();
			if (iterator.hasNext()) {
				T firstElement = iterator.next();
				String table = getObjectTableName(firstElement);
				return addObjects(c, collection, table);
			}
		}

		return false;
	}

	/**
	 * Used by the add/replace/update methods for object in order to bind data from
	 * vector values to query builder insert and update methods.
	 * 
	 * @param builder
	 * @param object
	 * @param c
	 * @param columns
	 * @param values
	 * @param isUpdate
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws SQLException
	 */
	private void setPreparedStatement(WsAbstractQueryBuilder builder, WsStorageObject object, Connection c,
			Map<String, Class<?>> columns, Vector<Object> values, boolean isUpdate) throws SecurityException,
			NoSuchFieldException, SQLException {
		// Values bind to parameters 1..n in the key order of columns, so values must come from
		// getValuesOfObject over this same map. A nested WsStorageObject gets the owner's key as
		// its parent key and is inserted or updated before the owner's parameter is bound.
		for (int i = 0; i < values.size(); i++) {
			Object value = values.elementAt(i);
			if (value instanceof WsStorageObject) {
				((WsStorageObject) value).setParentKey(object.getKey());
				if (isUpdate) {
					updateObject(c, (WsStorageObject) value);
				} else {
					addObject(c, (WsStorageObject) value);
				}
			}
			builder.setObject(i + 1, value);
		}
	}

	/**
	 * Adds a list of objects to the database under given table name.
	 * 
	 * @param c
	 *            - connection to database
	 * @param objects
	 *            - the objects to add
	 * @return true if successful
	 */
	public <T extends WsStorageObject> boolean addObjects(Connection c, List<T> objects, String table) throws Exception {
		T o = null;
		// Return false if there are no objects to add.
		if (objects.size() > 0) {
			o = objects.get(0);
		} else {
			return false;
		}

		boolean result = true;

		// Columns come from the first element's class, and one builder is reused for every row.
		// Later elements must therefore expose the same getters, and each row rebinds all
		// parameters.
		Map<String, Class<?>> columns = getColumnsOfClass(o.getClass());

		WsQueryInsertOrReplace builder = new WsQueryInsertOrReplace(table, columns, c, WsAbstractQueryBuilder.Operators.AND,
				false);

		try {
			for (T object : objects) {
				Vector<Object> values = getValuesOfObject(columns, object);
				setPreparedStatement(builder, object, c, columns, values, false);

				// A failure while executing one row only clears result, and the loop goes on with
				// the next object. An SQLException while binding parameters leaves the loop
				// through the outer catch.
				try {
					builder.update();
					object.addExtendedData(c, this);

				} catch (Exception e) {
					logger.warning(String.format(ERRONEOUS_QUERY, builder.getQuery()));
					logger.log(Level.INFO, e.getMessage(), e);
					result = false;
				}
			}
		} catch (SQLException ex) {
			logger.log(Level.WARNING, objects.get(0).getClass() + " " + ex.getMessage(), ex);
			result = false;
		} finally {
			builder.close();
		}

		// One failed row makes the whole call return false and, with autoCommit, roll back. Nested
		// objects stored through addObject commit on their own when autoCommit is set, and that
		// commit also covers the rows already written on this connection, so a later rollback does
		// not undo those.
		if (isAutoCommit()) {
			if (result) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return result;
	}

	/**
	 * Adds a collection of objects to the database under given table name.
	 * 
	 * @param c
	 *            - connection to database
	 * @param collection
	 *            - the objects to add
	 * @return true if successful
	 */
	public <T extends WsStorageObject> boolean addObjects(Connection c, Collection<T> collection, String table)
			throws Exception {

		// A do/while so that the element already taken from the iterator is processed first.
		T object = null;

		Iterator<T> iterator = collection.iterator();
		if (iterator.hasNext()) {
			object = iterator.next();
		} else {
			return false;
		}

		boolean result = true;

		Map<String, Class<?>> columns = getColumnsOfClass(object.getClass());

		WsQueryInsertOrReplace builder = new WsQueryInsertOrReplace(table, columns, c, WsAbstractQueryBuilder.Operators.AND,
				false);

		try {
			boolean hasNext = false;
			do {
				Vector<Object> values = getValuesOfObject(columns, object);
				setPreparedStatement(builder, object, c, columns, values, false);

				try {
					builder.update();
					object.addExtendedData(c, this);

				} catch (Exception e) {
					logger.log(Level.INFO, e.getMessage(), e);
					result = false;
				}

				if (iterator.hasNext()) {
					object = iterator.next();
					hasNext = true;
				} else {
					hasNext = false;
				}
			} while (hasNext);

		} catch (SQLException ex) {
			logger.log(Level.WARNING, object.getClass() + " " + ex.getMessage(), ex);
			result = false;
		} finally {
			builder.close();
		}

		if (isAutoCommit()) {
			if (result) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return result;
	}

	/**
	 * The replace flag chooses REPLACE rather than INSERT in the builder.
	 */
	private boolean addOrReplaceObject(Connection c, WsStorageObject object, String table, boolean replace) {
		Map<String, Class<?>> columns = getColumnsOfClass(object.getClass());
		Vector<Object> values = getValuesOfObject(columns, object);
		boolean result = true;

		WsQueryInsertOrReplace builder = new WsQueryInsertOrReplace(table, columns, c, WsAbstractQueryBuilder.Operators.AND,
				replace);

		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) instanceof WsStorageObject) {
				((WsStorageObject) values.get(i)).setParentKey(object.getKey());
				addObject(c, (WsStorageObject) values.get(i));
			}

			// A binding failure clears result, but the update is still attempted.
			try {
				builder.setObject(i + 1, values.get(i));
			} catch (SQLException ex) {
				logger.log(Level.WARNING, "Table name: " + table + " exception - " + ex.getMessage(), ex);
				result = false;
			}
		}

		try {
			builder.update();

			// A failure while saving extended data is only logged and does not change the result.
			try {
				object.addExtendedData(c, this);

			} catch (Exception e) {
				logger.log(
						Level.WARNING,
						"Exception while saving extended data from " + object.getClass().getName() + ": "
								+ e.getMessage(), e);
			}

		} catch (SQLException ex) {

			// Duplicate keys are recognised only by the driver's message text, and in that case
			// the query itself is not logged.
			if (ex.getMessage().indexOf("Duplicate entry") != -1) {
				logger.log(Level.WARNING, ex.getMessage());
				result = false;

			} else {
				logger.warning(String.format(ERRONEOUS_QUERY, builder.getQuery()));
				logger.log(Level.WARNING, "Table name: " + table + " exception - " + ex.getMessage(), ex);
				result = false;
			}

		} finally {
			builder.close();
		}

		if (isAutoCommit()) {
			if (result) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return result;
	}

	public <T extends WsStorageObject> boolean replaceObjects(Connection c, Class<T> cl, Vector<T> objects) {
		return addOrReplaceObjects(c, cl, objects, getClassTableName(cl), true);
	}

	/**
	 * Builds one multi-row INSERT or REPLACE with every value bound as a string. An empty vector
	 * returns true without touching the database. Columns come from cl, not from each object's
	 * class. This method never commits or rolls back itself.
	 */
	@Deprecated
	public <T extends WsStorageObject> boolean addOrReplaceObjects(Connection c, Class<T> cl, Vector<T> objects,
			String table, boolean replace) {
		if (objects.isEmpty()) {
			return true;
		}
		Map<String, Class<?>> columns = this.getColumnsOfClass(cl);

		// Collect all values.
		Vector<Vector<?>> vecOfVecVals = new Vector<Vector<?>>();
		Iterator<T> iter = objects.iterator();
		while (iter.hasNext()) {
			T curr = iter.next();
			Vector<Object> currValues = this.getValuesOfObject(columns, curr);
			vecOfVecVals.add(currValues);
		} // while - iter

		// Start generating SQL code.
		StringBuffer sql = null;
		if (replace) {
			sql = new StringBuffer("REPLACE INTO " + table + "(");
		} else {
			sql = new StringBuffer("INSERT INTO " + table + "(");
		}

		// Generate column names.
		Iterator<String> iter1 = columns.keySet().iterator();
		while (iter1.hasNext()) {
			String fieldName = iter1.next();
			sql.append(fieldName);
			sql.append(',');
		} // while - iter

		// Turns the trailing comma into ")". With two objects the result reads like "INSERT INTO
		// T(OBJECTKEY,PARENTKEY,name) VALUES(?,?,?),(?,NULL,?)", with columns in map key order.
		sql.replace(sql.length() - 1, sql.length(), ")"); // remove last ','
		sql.append(" VALUES");
		List<String> params = new Vector<String>();

		// Iterate the values of all objects.
		Iterator<T> objsIter = objects.iterator();
		Iterator<Vector<?>> objectsValsIter = vecOfVecVals.iterator();
		while (objectsValsIter.hasNext()) {
			sql.append("(");
			Vector<?> values = objectsValsIter.next();
			T currObj = objsIter.next();

			// A null value is written as the literal NULL and takes no parameter. Dates are
			// formatted with toSQLFormat, Booleans become "1" or "0", and a nested object is
			// stored first, then its key is bound.
			for (int i = 0; i < values.size(); i++) {
				if (values.get(i) != null) {
					sql.append("?");

					if (values.get(i) instanceof Date) {
						params.add(toSQLFormat.format((Date) values.get(i)));

					} else if (values.get(i) instanceof java.sql.Date) {
						params.add(toSQLFormat.format((java.sql.Date) values.get(i)));

					} else if (values.get(i) instanceof WsStorageObject) {
						((WsStorageObject) values.get(i)).setParentKey(currObj.getKey());
						this.addObject(c, (WsStorageObject) values.get(i));
						params.add(((WsStorageObject) values.get(i)).getKey());

					} else if (values.get(i) instanceof Boolean) {
						Boolean b = (Boolean) values.get(i);
						params.add(b ? "1" : "0");
					} else {
						params.add(String.valueOf(values.get(i)));
					}

					sql.append(',');
				} else {
					sql.append("NULL,");
				}
			}

			// Closes the current row tuple. The comma left after the last tuple is removed below.
			sql.replace(sql.length() - 1, sql.length(), "),");
		}

		sql.replace(sql.length() - 1, sql.length(), "");

		// Try to execute the query.
		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}

			// Set before executing, so it also holds the statement that failed.
			this.lastQuerySql = sql.toString();

			PreparedStatement s = prepareStatement(c, sql.toString(), params);
			s.executeUpdate();
			s.close();

			return true;

		} catch (SQLException ex) {
			logger.log(Level.WARNING, ex.getMessage(), ex);
			logger.warning(String.format(ERRONEOUS_QUERY, sql));
			return false;
		} // try

	}

	/**
	 * Adds an object to the database.
	 * 
	 * @param c
	 *            - connection to database
	 * @param object
	 *            - the object to add
	 * @return true if successful
	 */
	public boolean addObject(Connection c, WsStorageObject object, String table) {
		return addOrReplaceObject(c, object, table, false);
	}

	public boolean replaceObject(Connection c, WsStorageObject object, String table) {
		return addOrReplaceObject(c, object, table, true);

	}

	/**
	 * Uses the class name without its package, e.g. "com.a.Foo" gives "Foo". It is lowercased when
	 * "storagemanager.lowercase" is set.
	 */
	public String getClassTableName(Class<?> cl) {

		if (AppConfig.getInstance().getBoolean("storagemanager.lowercase", false)) {
			return extractClassName(cl.getName(), cl.getPackage().getName()).toLowerCase();

		} else {
			return extractClassName(cl.getName(), cl.getPackage().getName());
		}
	}

	/**
	 * Returns the name of the table associated with given object.
	 * 
	 * @param obj
	 * @return - the table name.
	 */
	public String getObjectTableName(Object obj) {
		return getClassTableName(obj.getClass());
	}

	/**
	 * Returns the properties table of the given class.
	 * 
	 * @param cl
	 *            - the class
	 * @return - the table
	 */
	public String getClassPropsTableName(Class<?> cl) {
		// For a class table "Foo" this gives "Fooprops".
		return getClassTableName(cl) + "props";
	}

	/**
	 * Adds an object to the database.
	 * 
	 * @param c
	 *            - connection to database
	 * @param object
	 *            - the object to add
	 * @return true if successful
	 */
	public boolean addObject(Connection c, WsStorageObject object) {
		String table = getObjectTableName(object);
		return this.addObject(c, object, table);
	}

	public boolean replaceObject(Connection c, WsStorageObject object) {
		String table = getObjectTableName(object);
		return this.replaceObject(c, object, table);
	}

	/**
	 * Returns a list of all values of an object, according to its columns list.
	 * 
	 * @param columns
	 *            - the list
	 * @param object
	 *            - the object
	 * @return a Vector with all values.
	 */
	private Vector<Object> getValuesOfObject(Map<String, Class<?>> columns, WsStorageObject object) {
		// Position i of the result belongs to the i-th key of columns. A getter that fails adds
		// null, so later values keep their positions. Getters are looked up as "get" plus the
		// capitalised column name, so an "is" getter is not found.
		Vector<Object> v = new Vector<Object>();
		Iterator<?> iter = columns.keySet().iterator();
		Class<?> objectClass = object.getClass();

		while (iter.hasNext()) {
			String fieldName = (String) iter.next();

			if (!fieldName.equals("OBJECTKEY") && !fieldName.equals("PARENTKEY")) {
				try {
					Method method = objectClass.getMethod("get" + uppercaseFirstLetter(fieldName));
					Object value = method.invoke(object);
					v.add(value);
				} catch (Exception ex) {
					logger.log(Level.WARNING, ex.getMessage(), ex);
					v.add(null); // keeps the later values at their columns
				}
			} else {
				if (fieldName.equals("OBJECTKEY")) {
					v.add(object.getKey());
				} else if (fieldName.equals("PARENTKEY")) {
					v.add(object.getParentKey());
				}
			}
		}

		return v;
	}

	/**
	 * Returns a list of objects by a given parameters list
	 * 
	 * @param c
	 *            -connection to database
	 * @param objClass
	 *            - the database scheme of the objects
	 * @param props
	 *            - the parameters list
	 * @return the objects
	 */
	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props) {
		// An index of -1 means no LIMIT clause.
		return getObjects(c, objClass, props, -1, 0);
	}

	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props,
			int index, int rowCount) {

		return getObjects(c, objClass, props, index, rowCount, KEY_STRING, PARENT_KEY_STRING);
	}

	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props,
			int index, int rowCount, String... orderBy) {

		String table = getClassTableName(objClass);
		return getObjects(c, objClass, props, table, index, rowCount, orderBy);
	}

	/**
	 * Converts key/value pairs to a WHERE clause. A value may hold several
	 * conditions separated by "AND" before an operator (!, <, >, ~); every
	 * condition is joined with AND. The values go to params, in the order of
	 * their parameters.
	 * 
	 * @param props
	 * @param params
	 * @return
	 */
	private String generateWhereClause(Properties props, List<String> params) {
		// Each property key is used as a column name, and its value picks the operator by prefix:
		// "!" gives !=, then "<=", "<", ">=", ">", "~START~" gives LIKE '%rest', "~" gives LIKE
		// '%rest%', the IN expression followed by a space gives an IN list, and anything else
		// gives equality. Parameters are added in the same loop that writes the placeholders, so
		// their order always matches. Empty props return an empty string.
		String where = "";
		StringBuffer sb = new StringBuffer();
		Iterator<?> iter = props.keySet().iterator();
		String key, value;

		// Every condition ends in " AND". The last three characters are cut after the loop, which
		// leaves a trailing space.
		if (!props.isEmpty()) {
			while (iter.hasNext()) {
				key = (String) iter.next();
				value = props.getProperty(key);
				// Splits only on "AND" directly followed by an operator character, so
				// age=">5AND<10" becomes " age>? AND age<? " with params "5" and "10", while a
				// plain value such as "SANDY" stays whole.
				String[] split = value.split("AND(?=[!<>~])");

				for (int i = 0; i < split.length; i++) {
					sb.append(' ');
					sb.append(key);

					value = split[i];

					// Longer prefixes must be tested before their shorter forms ("<=" before "<",
					// ">=" before ">", "~START~" before "~"). Otherwise "<=5" would take the "<"
					// branch and bind "=5".
					if (value.startsWith("!")) {
						sb.append("!=? AND");
						// replaceAll removes every occurrence of the operator, not only the
						// leading one, so "!a!b" is compared against "ab".
						params.add(value.replaceAll("\\!", ""));

					} else if (value.startsWith("<=")) {
						sb.append("<=? AND");
						params.add(value.replaceAll("<=", ""));

					} else if (value.startsWith("<")) {
						sb.append("<? AND");
						params.add(value.replaceAll("<", ""));
					} else if (value.startsWith(">=")) {
						sb.append(">=? AND");
						params.add(value.replaceAll(">=", ""));

					} else if (value.startsWith(">")) {
						sb.append(">? AND");
						params.add(value.replaceAll(">", ""));
					}

					// Ends with string
					else if (value.startsWith("~START~")) {
						sb.append(" like ? AND");
						params.add("%" + value.replaceAll("~START~", ""));
					} else if (value.startsWith("~")) {
						sb.append(" like ? AND");
						params.add("%" + value.replaceAll("~", "") + "%");

					} else if (value.startsWith(SqlExpression.IN.getExpression() + " ")) {
						// The text after the IN expression and its space is split on "','". For
						// example, "a','b','c" gives three params and "(?,?,?)". Any quote before
						// the first item or after the last one stays in that value.
						String[] list = value.replaceAll(SqlExpression.IN.getExpression() + " ", "").split("','");
						sb.append(SqlExpression.IN.getExpression() + " (?" + ",?".repeat(list.length - 1) + ") AND");
						params.addAll(Arrays.asList(list));

					} else {
						sb.append("=? AND");
						params.add(value);
					}
				}
			}

			where = sb.toString();
			where = where.substring(0, where.length() - 3);
			return where;
		}

		return where;
	}

	/**
	 * Gets all objects of a given class according to their parent key
	 * 
	 * @param c
	 *            - the connection to database
	 * @param objClass
	 *            - the class
	 * @param parentKey
	 *            - the parent key
	 * @return - a List containing the objects
	 */
	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, String parentKey) {
		Properties matchProps = new Properties();
		matchProps.setProperty(PARENT_KEY_STRING, parentKey);
		return getObjects(c, objClass, matchProps);
	}

	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props,
			String table) {
		return getObjects(c, objClass, props, table, -1, 0, KEY_STRING, PARENT_KEY_STRING);
	}

	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props,
			String table, String... orderBy) {
		return getObjects(c, objClass, props, table, -1, 0, orderBy);
	}

	/**
	 * Returns a list of objects by a given parameters list and given table name.
	 * 
	 * @param c
	 *            - connection to database
	 * @param objClass
	 *            - the database scheme of the objects
	 * @param props
	 *            - the parameters list
	 * @param table
	 *            - string representing the table from which to fetch the objects.
	 * @return
	 */

	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props,
			String table, int index, int rowCount) {
		return getObjects(c, objClass, props, table, index, rowCount, KEY_STRING, PARENT_KEY_STRING);
	}

	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props,
			String table, int index, int rowCount, String... orderBy) {
		Vector<T> result = new Vector<T>();
		List<String> params = new Vector<String>();
		String sql = "SELECT * FROM " + table + (props.isEmpty() ? "" : (" WHERE " + generateWhereClause(props, params)));

		// The order-by names are joined with ", ". With none given, no ORDER BY clause is added.
		if (orderBy.length > 0) {
			sql += " ORDER BY ";
			for (int i = 0; i < orderBy.length; i++) {
				sql += orderBy[i] + ", ";
			}

			sql = sql.substring(0, sql.length() - 2);
		}

		// LIMIT uses the offset,count form. For example, index 20 and rowCount 10 give rows 21 to
		// 30, and index -1 means no limit.
		if (index != -1 && rowCount >= 0) {
			sql += " LIMIT " + index + "," + rowCount;
		}

		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {

			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}

			statement = prepareStatement(c, sql, params);
			statement.setFetchSize(1000);
			resultSet = statement.executeQuery();

			lastQuerySql = sql;

			while (resultSet.next()) {
				T obj = handleSelectResult(c, resultSet, objClass);
				result.add(obj);

				try {
					obj.loadExtendedData(c, this);

				} catch (Exception e) {
					logger.log(
							Level.WARNING,
							"Exception while reading extended data from " + obj.getClass().getName() + ": "
									+ e.getMessage(), e);
					logger.warning(String.format(ERRONEOUS_QUERY, sql));
				}
			}

			// On an error the method still returns the rows collected so far. An object whose
			// extended data failed to load is still in the list.
			return result;

		} catch (Exception ex) {
			logger.warning(String.format(ERRONEOUS_QUERY, sql));
			logger.log(Level.WARNING, ex.getMessage(), ex);
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}

		return result;
	}

	/**
	 * Gets all objects of given class.
	 * 
	 * @param c
	 * @param resultSet
	 * @param objClass
	 * @return
	 * @throws Exception
	 */
	public <T extends WsStorageObject> Vector<T> getObjects(Connection c, ResultSet resultSet, Class<T> objClass)
			throws Exception {
		Vector<T> ret = new Vector<T>();

		while (resultSet.next()) {
			T obj = handleSelectResult(c, resultSet, objClass);

			try {
				obj.loadExtendedData(c, this);

			} catch (Exception e) {
				logger.log(
						Level.WARNING,
						"Exception while reading extended data from " + obj.getClass() + ": " + e.getMessage(), e);
				logger.log(Level.WARNING, e.getMessage(), e);
			}

			ret.add(obj);
		}

		return ret;
	}

	/**
	 * Returns the highest used counter value +1 (MAX+1).
	 * 
	 * @param c
	 * @param objClass
	 * @return
	 */
	public int getMaxCounterRow(Connection c, Class<? extends WsStorageObject> objClass, String table) {
		int maxCounter = -1;

		// The key is cast to DECIMAL so that numeric text keys compare by value. An empty table
		// gives NULL, which getInt reads as 0, so the result is 1. For example, a maximum of 41
		// gives 42. On an error the result is 0.
		String sql = "SELECT MAX(CAST(" + KEY_STRING + " AS DECIMAL))" + " FROM " + table;
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}

			lastQuerySql = sql;

			statement = c.createStatement();
			resultSet = statement.executeQuery(sql);

			if (resultSet.next()) {
				maxCounter = resultSet.getInt(1);
			}

		} catch (Exception ex) {
			logger.warning(String.format(ERRONEOUS_QUERY, sql));
			logger.log(Level.WARNING, ex.getMessage(), ex);
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}

		return maxCounter + 1;
	}

	public int getRowCount(Connection c, Class<? extends WsStorageObject> objClass, Properties props) {
		String table = getClassTableName(objClass);
		return getRowCount(c, objClass, props, table);
	}

	@SuppressWarnings("unchecked")
	public <T extends WsStorageObject> T handleSelectResult(Connection c, ResultSet resultSet, Class<T> objClass)
			throws Exception {

		// Requires a public no-arg constructor and a public setter for every column.
		T objInstance = null;
		// The key is read before the column loop because nested objects are loaded with this row's
		// key as their parent key, and the columns map may return OBJECTKEY after such a column.
		String key = resultSet.getString(KEY_STRING);
		objInstance = objClass.newInstance();
		// For each column, the field is looked up on the class recorded in the map, which gives
		// the setter's exact parameter type. Key columns are always treated as String.
		Map<String, Class<?>> columns = getColumnsOfClass(objClass);
		Iterator<?> iter = columns.keySet().iterator();

		while (iter.hasNext()) {
			String fieldName = (String) iter.next();
			Class<?> fieldClass = columns.get(fieldName);
			Class<?> type = null;

			if (!fieldName.equals(KEY_STRING) && !fieldName.equals(PARENT_KEY_STRING)) {
				Field field = fieldClass.getDeclaredField(propertyPrefix + fieldName);
				type = field.getType();
			} else {
				type = String.class;
			}

			Object value = null;
			String setMethodName = "set" + uppercaseFirstLetter(fieldName);

			// JDBC getters return 0 or false for SQL NULL, so primitive fields never see null.
			if (type.isPrimitive()) {
				if (type.getName().equals("byte")) {
					// Stored as SMALLINT, so the value is read as a short and narrowed to a byte.
					value = new Byte(new Short(resultSet.getShort(fieldName.toUpperCase())).byteValue());
				} else if (type.getName().equals("char")) {
					String s = resultSet.getString(fieldName.toUpperCase());

					// Only the first character is used. NULL or an empty string leaves the setter
					// uncalled.
					if (s != null && s.length() > 0) {
						value = new Character(s.toCharArray()[0]);
					} else {
						value = null;
					}
				} else if (type.getName().equals("short")) {
					value = new Short(resultSet.getShort(fieldName.toUpperCase()));
				} else if (type.getName().equals("int")) {
					value = new Integer(resultSet.getInt(fieldName.toUpperCase()));
				} else if (type.getName().equals("long")) {
					value = new Long(resultSet.getLong(fieldName.toUpperCase()));
				} else if (type.getName().equals("float")) {
					value = new Float(resultSet.getFloat(fieldName.toUpperCase()));
				} else if (type.getName().equals("double")) {
					value = new Double(resultSet.getDouble(fieldName.toUpperCase()));
				} else if (type.getName().equals("boolean")) {
					value = new Boolean(resultSet.getBoolean(fieldName.toUpperCase()));
				}
			} else {
				if (fieldName.equals(KEY_STRING)) {
					setMethodName = "setKey";
					value = resultSet.getString(KEY_STRING.toUpperCase());
					key = (String) value;
				} else if (fieldName.equals(PARENT_KEY_STRING)) {
					setMethodName = "setParentKey";
					value = resultSet.getString(PARENT_KEY_STRING.toUpperCase());

				} else if (type.getName().equals("java.lang.String")) {
					value = resultSet.getString(fieldName.toUpperCase());

				} else if (type.getName().equals("java.util.Date") || type.getName().equals("java.sql.Date")) {
					// Date columns are read as timestamps. A read failure is ignored and the field
					// keeps its default.
					try {
						value = resultSet.getTimestamp(fieldName.toUpperCase());
					} catch (Exception e) {
					}
				} else if (type.getName().equals("com.jalvetec.util.ID")) {
					value = new ID(new Long(resultSet.getInt(fieldName.toUpperCase())));

				} else if (Enum.class.isAssignableFrom(type)) {
					// An unknown name makes Enum.valueOf throw, and the exception propagates to
					// the caller.
					String s = resultSet.getString(fieldName.toUpperCase());

					if (s != null && s.length() > 0) {
						value = Enum.valueOf((Class<? extends Enum>) type, s);
					}

				} else if (byte[].class.isAssignableFrom(type)) {
					// If we have byte array then let's get the BLOB itself and
					// create byte array instance from it.
					Blob blob = resultSet.getBlob(fieldName.toUpperCase());

					if (blob != null) {
						// The whole blob is read. Its length is cast to int.
						value = blob.getBytes(1, (int) blob.length());
					}

				} else if (StringBuilder.class.isAssignableFrom(type) || StringBuffer.class.isAssignableFrom(type)) {
					// In case this is a string builder or buffer then let's
					// create new instance and append the value to it.
					Object sb = type.newInstance();
					((Appendable) sb).append(resultSet.getString(fieldName.toUpperCase()));
					value = sb;
				} else if (WsStorageObject.class.isAssignableFrom(type)) {
					// A nested object is loaded with the column value as its key and this row's
					// key as its parent key.
					value = getObject(c, type.asSubclass(WsStorageObject.class), resultSet.getString(fieldName.toUpperCase()), key);
				} else if (Integer.class.isAssignableFrom(type)) {
					value = new Integer(resultSet.getInt(fieldName.toUpperCase()));
				} else if (Long.class.isAssignableFrom(type)) {
					value = new Long(resultSet.getLong(fieldName.toUpperCase()));
				} else if (Float.class.isAssignableFrom(type)) {
					value = new Float(resultSet.getFloat(fieldName.toUpperCase()));
				} else if (Double.class.isAssignableFrom(type)) {
					value = new Double(resultSet.getDouble(fieldName.toUpperCase()));
				} else if (Boolean.class.isAssignableFrom(type)) {
					value = new Boolean(resultSet.getBoolean(fieldName.toUpperCase()));
				}
			}

			// Null values are never passed to setters, so such fields keep the values set by the
			// no-arg constructor. Types matched by no branch also stay unset.
			if (value != null) {
				Method method = objClass.getMethod(setMethodName, type);
				method.invoke(objInstance, value);
			}
		}

		return objInstance;
	}

	/**
	 * Returns true if the class has objects that match the matchProps.
	 * 
	 * @param <T>
	 *            the objects class
	 * @param c
	 *            the SQL conenction
	 * @param objClass
	 *            the objects class
	 * @param matchProps
	 *            the properties to match
	 * @return true if data exists, false otherwise
	 */
	public <T extends WsStorageObject> boolean isObjectExists(Connection c, Class<T> objClass, Properties matchProps) {
		String table = getClassTableName(objClass);
		return isObjectExists(c, objClass, matchProps, table);
	}

	public <T extends WsStorageObject> boolean isObjectExists(Connection c, Class<T> objClass, Properties matchProps,
			String table) {
		// Loads the matching objects, including their extended data, just to test whether any
		// exist.
		return !getObjects(c, objClass, matchProps, table).isEmpty();
	}

	/**
	 * Checks if an object exists.
	 * 
	 * 
	 * @param c
	 *            - connection to database
	 * @param objClass
	 *            - the database scheme of the object
	 * @param key
	 *            - the object key
	 * @param parentKey
	 *            - the object parent key
	 * @return true if the object exists, false otherwise
	 */
	public <T extends WsStorageObject> boolean isObjectExists(Connection c, Class<T> objClass, String key,
			String parentKey) {
		String table = getClassTableName(objClass);
		return isObjectExists(c, objClass, key, parentKey, table);
	}

	/**
	 * Checks if an object exists in a given table.
	 * 
	 * 
	 * @param c
	 *            - connection to database
	 * @param objClass
	 *            - the database scheme of the object
	 * @param key
	 *            - the object key
	 * @param parentKey
	 *            - the object parent key
	 * @param table
	 *            - name of the table to check for.
	 * @return true if the object exists, false otherwise
	 */
	public <T extends WsStorageObject> boolean isObjectExists(Connection c, Class<T> objClass, String key,
			String parentKey, String table) {
		// With a null parent key, only the key is matched.
		boolean exists = false;

		List<String> params = new Vector<String>();
		params.add(key);
		String query = "SELECT " + KEY_STRING + " FROM " + table + " WHERE " + KEY_STRING + "=?";
		if (parentKey != null) {
			query = query.concat(" AND " + PARENT_KEY_STRING + "=?");
			params.add(parentKey);
		}

		PreparedStatement s = null;
		ResultSet r = null;

		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, query));
			}

			lastQuerySql = query;

			s = prepareStatement(c, query, params);
			r = s.executeQuery();
			exists = r.next();

		} catch (SQLException ex) {
			logger.log(Level.WARNING, ex.getMessage(), ex);
			logger.warning(String.format(ERRONEOUS_QUERY, query));
		} finally {
			WsDatabaseUtils.closeResultSet(r);
			WsDatabaseUtils.closeStatement(s);
		}

		return exists;
	}

	/**
	 * Gets an object from the database
	 * 
	 * @param c
	 *            - connection to database
	 * @param objClass
	 *            - the database scheme of the object
	 * @param key
	 *            - the key of the object
	 * @param parentKey
	 *            - the parent key of the object
	 * @return - the object, or null if it was not found
	 */
	public <T extends WsStorageObject> T getObject(Connection c, Class<T> objClass, String key, String parentKey,
			String table) throws Exception {
		// Returns the first matching row. Returns null when no row matches or on an error; errors
		// are logged, not thrown.
		T objInstance = null;

		String sql;
		List<String> params = new Vector<String>();
		params.add(key);
		sql = "SELECT * FROM " + table + " WHERE " + KEY_STRING + "=? ";
		if (parentKey != null) {
			sql += "AND " + PARENT_KEY_STRING + "=?";
			params.add(parentKey);
		}

		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}

			lastQuerySql = sql;
			statement = prepareStatement(c, sql, params);
			resultSet = statement.executeQuery();

			if (resultSet.next()) {
				objInstance = handleSelectResult(c, resultSet, objClass);
				try {
					objInstance.loadExtendedData(c, this);
				} catch (Exception e) {
					logger.log(
							Level.WARNING,
							"Exception while reading extended data from " + objInstance.getClass() + ": "
									+ e.getMessage(), e);
					logger.warning(String.format(ERRONEOUS_QUERY, sql));
				}
			}

			statement.close();
			resultSet.close();

		} catch (Exception ex) {
			logger.warning(String.format(ERRONEOUS_QUERY, sql));
			logger.log(Level.WARNING, ex.getMessage(), ex);
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}

		return objInstance;
	}

	public <T extends WsStorageObject> T getObject(Connection c, Class<T> objClass, String key, String parentKey)
			throws Exception {
		String table = getClassTableName(objClass);
		return getObject(c, objClass, key, parentKey, table);
	}

	/**
	 * Deletes objects that are listed in the query result based on matchProps
	 * 
	 * @param c
	 *            - connection to database
	 * @param objClass
	 *            - the database scheme of the objects
	 * @param matchProps
	 *            - the parameters list
	 * @return true if successful
	 */
	public <T extends WsStorageObject> boolean deleteObjects(Connection c, Class<T> objClass, Properties matchProps) {
		String table = getClassTableName(objClass);
		return deleteObjects(c, objClass, matchProps, table);
	}

	/**
	 * Deletes objects that are listed in the query result based on matchProps from
	 * given table name.
	 * 
	 * @param c
	 *            - connection to database
	 * @param objClass
	 *            - the database scheme of the objects
	 * @param matchProps
	 *            - the parameters list
	 * @return true if successful
	 */
	public <T extends WsStorageObject> boolean deleteObjects(Connection c, Class<T> objClass, Properties matchProps,
			String table) {
		// The matching objects are loaded first so each one can delete its own extended data. Only
		// an SQLException marks failure; a false result from deleteObject is not counted. With
		// autoCommit, each deleteObject has already committed its own row, so the rollback here
		// cannot undo earlier deletions.
		boolean success = true;

		List<T> v = getObjects(c, objClass, matchProps, table);
		Iterator<T> iter = v.iterator();

		while (iter.hasNext()) {
			T obj = iter.next();
			try {
				deleteObject(c, obj, table);
			} catch (SQLException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
				success = false;
			}
		}
		
		if (isAutoCommit()) {
			if (success) {
				commit(c);
			} else {
				rollback(c);
			}
		}


		return success;
	}

	/**
	 * 
	 * @param c
	 *            - connection to database
	 * @param objClass
	 *            - the database scheme of the objects
	 * @param parentKey
	 *            - the objects parent key
	 * @return true if successful
	 */
	public <T extends WsStorageObject> boolean dirtyDeleteObjects(Connection c, Class<T> objClass, String parentKey) {
		Properties matchProps = new Properties();
		matchProps.setProperty(PARENT_KEY_STRING, parentKey);

		return dirtyDeleteObjects(c, objClass, matchProps);
	}

	/**
	 * Deletes objects without deleting their extended data (sublinked objects)
	 * 
	 * @param c
	 *            - connection to database
	 * @param objClass
	 *            - the database scheme of the objects
	 * @param matchProps
	 *            - the parameters list
	 * @return true if successful
	 */
	public <T extends WsStorageObject> boolean dirtyDeleteObjects(Connection c, Class<T> objClass, Properties matchProps) {
		String table = getClassTableName(objClass);
		return dirtyDeleteObjects(c, matchProps, table);
	}

	/**
	 * Same as dirtyDeleteObjects, but on the class's props table.
	 */
	public <T extends WsStorageObject> boolean dirtyDeleteProperties(Connection c, Class<T> objClass, Properties matchProps) {
		String table = getClassPropsTableName(objClass);
		return dirtyDeleteObjects(c, matchProps, table);
	}

	/**
	 * Deletes objects without deleting their extended data (sublinked objects)
	 * using given table name.
	 * 
	 * @param c
	 *            - connection to database
	 * @param matchProps
	 *            - the parameters list
	 * @param table
	 *            - the table from which the objects should be deleted.
	 * @return true if successful
	 */
	private boolean dirtyDeleteObjects(Connection c, Properties matchProps, String table) {
		List<String> params = new Vector<String>();
		// One DELETE on the where clause; extended data of the rows is left in place.
		String sql = "DELETE FROM " + table + " WHERE " + generateWhereClause(matchProps, params);
		boolean success = true;

		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}

			PreparedStatement s = prepareStatement(c, sql, params);
			s.executeUpdate();
			s.close();
		} catch (SQLException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			logger.warning(String.format(ERRONEOUS_QUERY, sql));
			success = false;
		}
		
		if (isAutoCommit()) {
			if (success) {
				commit(c);
			} else {
				rollback(c);
			}
		}


		return success;
	}

	/**
	 * Deletes a single object from database.
	 * 
	 * @param c
	 *            - connection to database
	 * @param object
	 *            - the object to delete
	 * @return true if successful
	 */
	public boolean deleteObject(Connection c, WsStorageObject object) throws SQLException {
		String table = getObjectTableName(object);
		return deleteObject(c, object, table);
	}

	/**
	 * Deletes a single object from given table.
	 * 
	 * @param c
	 *            - connection to database
	 * @param object
	 *            - the object to delete
	 * @return true if successful
	 */
	public <T extends WsStorageObject> boolean deleteObject(Connection c, T object, String tableName)
			throws SQLException {
		boolean success = false;

		String sql;
		List<String> params = new Vector<String>();
		params.add(object.getKey());
		sql = "delete from " + tableName + " where " + KEY_STRING + " = ? ";
		if (object.getParentKey() != null) {
			sql += " AND " + PARENT_KEY_STRING + "=?";
			params.add(object.getParentKey());
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine(String.format(EXECUTING_QUERY, sql));
		}

		// Extended data is deleted before the row. A failure there is only logged, and the row is
		// still deleted.
		try {
			object.deleteExtendedData(c, this);

		} catch (Exception e) {
			logger.log(
					Level.WARNING,
					"Exception while reading extended data from " + object.getClass().getName() + ": " + e.getMessage(),
					e);

			logger.fine(String.format(ERRONEOUS_QUERY, sql));
		}

		lastQuerySql = sql;

		PreparedStatement s = prepareStatement(c, sql, params);
		int deletedRows = s.executeUpdate();
		s.close();

		// Success requires exactly one deleted row. Zero rows (no match) or several rows (a null
		// parent key matching the same key under several parents) give false. With autoCommit,
		// false then rolls back, which also undoes the extended data deletion. An SQLException
		// from the delete propagates with no commit or rollback.
		if (deletedRows == 1) {
			success = true;
		}
		
		if (isAutoCommit()) {
			if (success) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return success;
	}

	// -------------- Methods for updating data --------------//

	/**
	 * Updates several objects in database.
	 * 
	 * @param c
	 * @param cls
	 * @param objects
	 * @return
	 */
	public <T extends WsStorageObject> boolean updateObjects(Connection c, Class<T> cls, List<T> objects) {
		String table = getClassTableName(cls);
		return updateObjects(c, cls, objects, table);
	}

	/**
	 * Updates several objects in database.
	 * 
	 * @param c
	 * @param cls
	 * @param objects
	 * @param table
	 * @return
	 */
	public <T extends WsStorageObject> boolean updateObjects(Connection c, Class<T> cls, List<T> objects, String table) {
		// Return false by default, if there are no objects to update.
		if (objects == null || objects.isEmpty()) {
			return false;
		}
		boolean result = true;

		Map<String, Class<?>> columns = getColumnsOfClass(cls);
		WsQueryUpdater builder = new WsQueryUpdater(table, columns, c, WsAbstractQueryBuilder.Operators.AND);

		try {
			for (int i = 0; i < objects.size(); i++) {
				WsStorageObject object = objects.get(i);
				Vector<Object> values = getValuesOfObject(columns, object);

				try {
					builder.setObject(values.size() + 1, object.getKey());
					builder.setObject(values.size() + 2, object.getParentKey());
					setPreparedStatement(builder, object, c, columns, values, true);
					builder.update();
					object.updateExtendedData(c, this);
				} catch (SecurityException e) {
					// A reflection failure is logged and the object is skipped. An SQLException
					// stops the whole loop.
					logger.log(Level.INFO, e.getMessage(), e);
				} catch (NoSuchFieldException e) {
					logger.log(Level.INFO, e.getMessage(), e);
				}
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, cls + " " + e.getMessage(), e);
			logger.warning(String.format(ERRONEOUS_QUERY, builder.getQuery()));
			result = false;
		} finally {
			builder.close();
		}
		
		if (isAutoCommit()) {
			if (result) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return result;
	}

	/**
	 * Produces, for example, "UPDATE Foo SET OBJECTKEY=?,PARENTKEY=?,name=? WHERE OBJECTKEY=? AND
	 * PARENTKEY=?", with SET columns in map key order.
	 */
	public <T extends WsStorageObject> String generateUpdatePreparedStatement(Class<T> cls, String table) {
		StringBuilder sb = new StringBuilder("UPDATE " + table);
		sb.append(" SET ");

		Map<String, Class<?>> m = this.getColumnsOfClass(cls);
		Iterator<String> iter = m.keySet().iterator();

		while (iter.hasNext()) {
			String fieldName = iter.next();
			sb.append(fieldName);
			sb.append("=?,");
		}

		sb = sb.delete(sb.length() - 1, sb.length());
		sb.append(" WHERE OBJECTKEY=? AND PARENTKEY=?");
		return sb.toString();
	}

	public boolean updateObject(Connection c, WsStorageObject object, String table) {
		Map<String, Class<?>> columns = getColumnsOfClass(object.getClass());
		Vector<Object> values = getValuesOfObject(columns, object);
		boolean result = true;

		WsQueryUpdater builder = new WsQueryUpdater(table, columns, c, WsAbstractQueryBuilder.Operators.AND);

		try {
			// A null parent key is bound as NULL, and in SQL "PARENTKEY=NULL" matches no row.
			builder.setObject(values.size() + 1, object.getKey());
			builder.setObject(values.size() + 2, object.getParentKey());
			setPreparedStatement(builder, object, c, columns, values, true);
			builder.update();

			try {
				object.updateExtendedData(c, this);

			} catch (Exception e) {
				logger.log(
						Level.WARNING,
						"Exception while reading extended data from " + object.getClass().getName() + ": "
								+ e.getMessage(), e);
			}

		} catch (Exception ex) {
			logger.log(Level.WARNING, ex.getMessage(), ex);
			logger.warning(String.format(ERRONEOUS_QUERY, builder.getQuery()));
			result = false;
		} finally {
			builder.close();
		}
		
		if (isAutoCommit()) {
			if (result) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return result;
	}

	public boolean updateObject(Connection c, WsStorageObject object, Properties matchProps) {
		String table = getObjectTableName(object);
		return updateObject(c, object, matchProps, table);
	}

	/**
	 * Updates a single object according to a match property list in a given table.
	 * 
	 * @param c
	 *            - connection to database
	 * @param object
	 *            - the object to update
	 * @param matchProps
	 *            - the properties to match
	 * @param table
	 *            - the table to update the object in
	 * @return
	 */
	private boolean updateObject(Connection c, WsStorageObject object, Properties matchProps, String table) {
		// Values are written as strings through WsTableUpdater. Booleans become 1 or 0, dates use
		// toSQLFormat, enums use their name, and nested objects are updated first, then their key
		// is written. Match properties are passed as given, with none of the operator prefixes of
		// generateWhereClause.
		boolean success = true;
		Map<String, Class<?>> columns = this.getColumnsOfClass(object.getClass());
		Vector<?> values = this.getValuesOfObject(columns, object);
		WsTableUpdater tableUpdater = new WsTableUpdater(table);
		int i = 0;

		// Create object for updating the table.
		Iterator<?> iter = columns.keySet().iterator();
		// Add all columns to be updated to the updater.
		while (iter.hasNext()) {
			String key = String.valueOf(iter.next());
			Object value = values.get(i++);

			if (value instanceof Boolean) {
				Boolean b = (Boolean) value;
				tableUpdater.addUpdate(key, b ? 1 : 0);

			} else if (value instanceof java.sql.Date) {
				tableUpdater.addUpdate(key, toSQLFormat.format((java.sql.Date) value));

			} else if (value instanceof Date) {
				tableUpdater.addUpdate(key, toSQLFormat.format((Date) value));

			} else if (value instanceof WsStorageObject) {
				updateObject(c, (WsStorageObject) value);
				tableUpdater.addUpdate(key, ((WsStorageObject) value).getKey());

			} else if (value instanceof WsStorageObject) {
				((WsStorageObject) value).setParentKey(object.getKey());
				updateObject(c, (WsStorageObject) value);
				tableUpdater.addUpdate(key, ((WsStorageObject) value).getKey());

			} else if (value instanceof Enum<?>) {
				tableUpdater.addUpdate(key, (value != null ? ((Enum<?>) value).name() : null));

			} else {
				tableUpdater.addUpdate(key, (value != null ? String.valueOf(value) : null));
			}
		}

		// Add restriction columns if there are any.
		iter = matchProps.keySet().iterator();

		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = matchProps.getProperty(key);

			tableUpdater.restrictTo(key, value);
		}

		// And execute the actual update
		try {
			tableUpdater.update(c);

			try {
				object.updateExtendedData(c, this);

			} catch (Exception e) {
				logger.log(
						Level.WARNING,
						"Exception while reading extended data from " + object.getClass().getName() + ": "
								+ e.getMessage(), e);
			}

		} catch (SQLException ex) {
			logger.warning("Failed to update object in database");
			logger.log(Level.WARNING, ex.getMessage(), ex);
			success = false;
		}
		
		if (isAutoCommit()) {
			if (success) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return success;
	}

	/**
	 * @param c
	 * @param object
	 * @return
	 */
	public boolean updateObject(Connection c, WsStorageObject object) {
		String table = getObjectTableName(object);
		return this.updateObject(c, object, table);
	}

	// -------------- Data base API methods --------------//

	private Map<String, Class<?>> getDefaultColumns() {
		// A HashMap, so column order is not declaration order. Every method that pairs column
		// names with values iterates one map instance for both.
		Map<String, Class<?>> columns = new HashMap<String, Class<?>>();
		columns.put(KEY_STRING, WsStorageObject.class);
		columns.put(PARENT_KEY_STRING, WsStorageObject.class);
		return columns;
	}

	public <T extends WsStorageObject> Map<String, Class<?>> getColumnsOfClass(Class<T> objClass) {
		Map<String, Class<?>> columns = getDefaultColumns();
		return this.getColumnsOfClass(objClass, columns);
	}

	/**
	 * Walks the class and then its superclasses up to Object. A name already present is not
	 * overwritten, so a subclass field wins and its declaring class is recorded. Fields named key
	 * and parentKey are left out because they map to OBJECTKEY and PARENTKEY.
	 */
	private Map<String, Class<?>> getColumnsOfClass(Class<?> objClass, Map<String, Class<?>> columns) {
		if (objClass.equals(Object.class)) {
			return columns;
		} else {
			Field[] objFields = objClass.getDeclaredFields();

			if (objFields != null)
				for (int i = 0; i < objFields.length; i++) {
					Field field = objFields[i];

					if (field.isAnnotationPresent(SaveToDatabase.class)
							&& !field.getName().equals("key") && !field.getName().equals("parentKey")
							&& !columns.containsKey(field.getName())) {
						columns.put(field.getName().replaceFirst(propertyPrefix, ""), objClass);
					}
				}

			return this.getColumnsOfClass(objClass.getSuperclass(), columns);
		}
	}

	/**
	 * Creates the property table for given class. Used only to hold properties of
	 * Storage objects. User should not invoke this method.
	 * 
	 * @param c
	 *            the connection to use when creating the table
	 * @param objClass
	 *            the class to create property table for
	 * @return true if and only if table was successfully created
	 */
	public boolean createPropertiesTable(Connection c, Class<?> objClass) {
		return createPropertiesTable(c, getClassTableName(objClass) + "props");
	}

	public boolean createPropertiesTable(Connection c, String table) {

		// The primary key covers all three columns, so one property may hold several values for a
		// parent. getProperties then keeps only the last value read.
		String query = "CREATE TABLE `" + table + "` (" + "`PARENTKEY` varchar(255) default NULL,"
				+ "`PROPERTY` varchar(255) default NULL,"
				+ "`VALUE` varchar(255) default NULL,"
				+ "PRIMARY KEY  (`PARENTKEY`,`PROPERTY`,`VALUE`))";
		try {

			lastQuerySql = query;

			Statement s = c.createStatement();
			s.execute(query);
			s.close();
			return true;

		} catch (SQLException e) {
			// Any failure returns false without logging, including when the table already exists.
			return false;
		}

	}

	public <T extends WsStorageObject> boolean updateProperties(Connection c, Class<T> objClass, String parentKey,
			Properties props) {
		String table = getClassTableName(objClass) + "props";
		return updateProperties(c, objClass, parentKey, props, table);
	}

	/**
	 * Deletes all properties of the parent and then inserts the new ones. If the delete fails,
	 * nothing is inserted. With autoCommit the delete is committed before the insert, so a failed
	 * insert leaves the parent with no properties.
	 */
	public <T extends WsStorageObject> boolean updateProperties(Connection c, Class<T> objClass, String parentKey,
			Properties props, String table) {

		if (deleteProperties(c, objClass, parentKey, table) && addProperties(c, objClass, parentKey, props, table)) {
			return true;
		} else {
			return false;
		}
	}

	public <T extends WsStorageObject> Properties getProperties(Connection c, Class<T> objClass, String parentKey) {
		String table = getClassTableName(objClass) + "props";
		return getProperties(c, objClass, parentKey, table);
	}

	public <T extends WsStorageObject> Properties getProperties(Connection c, Class<T> objClass, String parentKey,
			String table) {
		Properties props = new Properties();
		String query = "SELECT * FROM " + table + " WHERE PARENTKEY=?";
		PreparedStatement s = null;
		ResultSet r = null;

		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, query));
			}

			s = prepareStatement(c, query, Arrays.asList(parentKey));
			r = s.executeQuery();
			// Properties rejects null, so a NULL PROPERTY or VALUE column throws here.
			while (r.next()) {
				props.setProperty(r.getString("PROPERTY"), r.getString("VALUE"));
			}
			// On an SQLException the properties read so far are returned.
			return props;
		} catch (SQLException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			logger.warning(String.format(ERRONEOUS_QUERY, query));
			return props;
		} finally {
			WsDatabaseUtils.closeResultSet(r);
			WsDatabaseUtils.closeStatement(s);
		}

	}

	public <T extends WsStorageObject> boolean deleteProperties(Connection c, Class<T> objClass, String parentKey) {
		String table = getClassTableName(objClass) + "props";
		return deleteProperties(c, objClass, parentKey, table);
	}

	public <T extends WsStorageObject> boolean deleteProperties(Connection c, Class<T> objClass, String parentKey,
			String table) {
		String query = "DELETE FROM " + table + " WHERE PARENTKEY=?";
		boolean success = true;

		try {
			lastQuerySql = query;
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, query));
			}
			PreparedStatement s = prepareStatement(c, query, Arrays.asList(parentKey));
			s.executeUpdate();
			s.close();

		} catch (SQLException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			logger.warning(String.format(ERRONEOUS_QUERY, query));
			success = false;
		}
		
		if (isAutoCommit()) {
			if (success) {
				commit(c);
			} else {
				rollback(c);
			}
		}


		return success;
	}

	public boolean addProperties(Connection c, Class<?> objClass, String parentKey, Properties props) {
		String table = getClassTableName(objClass) + "props";
		return addProperties(c, objClass, parentKey, props, table);
	}

	/**
	 * Null or empty props return true without touching the database. All pairs go in one statement
	 * with three parameters each; two properties give "VALUES (?,?,?),(?,?,?)".
	 */
	public boolean addProperties(Connection c, Class<?> objClass, String parentKey, Properties props, String table) {
		if (props == null || props.isEmpty()) {
			return true;
		}
		boolean success = true;
		Iterator<?> iter;
		StringBuilder sb;
		String key;
		String val;
		List<String> params = new Vector<String>();
		sb = new StringBuilder("INSERT INTO " + table + " " + "(PARENTKEY, PROPERTY, VALUE) " + "VALUES ");
		iter = props.keySet().iterator();
		while (iter.hasNext()) {
			key = iter.next().toString();
			val = props.getProperty(key);
			sb.append("(?,?,?),");
			params.add(parentKey);
			params.add(key);
			params.add(val);
		} // while - iter

		sb = sb.deleteCharAt(sb.length() - 1);
		lastQuerySql = sb.toString();

		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sb));
			}
			PreparedStatement s = prepareStatement(c, sb.toString(), params);
			s.executeUpdate();
			s.close();
		} catch (SQLException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			logger.warning(String.format(ERRONEOUS_QUERY, sb));
			success = false;
		}
		
		if (isAutoCommit()) {
			if (success) {
				commit(c);
			} else {
				rollback(c);
			}
		}


		return success;
	}

	public <T extends WsStorageObject> boolean createTable(Connection c, Class<T> objClass, boolean isString) {
		return createTable(c, objClass, getClassTableName(objClass), isString);
	}

	/**
	 * String keys become VARCHAR(100); otherwise keys are DECIMAL(11). Nested objects and other
	 * unmapped types become VARCHAR(255). Every column part ends in a comma, so the primary key
	 * clause on OBJECTKEY and PARENTKEY follows directly. Returns null if a field cannot be found.
	 */
	public <T extends WsStorageObject> String getCreateTableStatement(Class<T> objClass, String table, boolean isString) {

		StringBuffer query = new StringBuffer();
		query.append("CREATE TABLE " + table + "(");

		Map<?, ?> columns = this.getColumnsOfClass(objClass);
		Iterator<?> iter = columns.keySet().iterator();
		while (iter.hasNext()) {
			String fieldName = (String) iter.next();
			Class<?> fieldClass = (Class<?>) columns.get(fieldName);

			if (fieldName.equals(KEY_STRING)) {

				query.append("`" + fieldName.toUpperCase() + "`");
				if (isString) {
					query.append(" VARCHAR(" + KEY_LENGTH + ") NOT NULL,");
				} else {
					query.append(" DECIMAL(11) NOT NULL,");
				}

			} else if (fieldName.equals(PARENT_KEY_STRING)) {

				query.append("`" + fieldName.toUpperCase() + "`");
				if (isString) {
					query.append(" VARCHAR(" + KEY_LENGTH + ") DEFAULT '',");
				} else {
					query.append(" DECIMAL(11) DEFAULT '0',");
				}

			} else {

				try {
					query.append("`" + fieldName.toUpperCase() + "`");
					Field field = fieldClass.getDeclaredField(propertyPrefix + fieldName);
					Class<?> type = field.getType();
					String sqlType = "";

					if (type.isPrimitive()) {
						if (type.getName().equals("byte")) {
							sqlType = "SMALLINT";
						} else if (type.getName().equals("char")) {
							sqlType = "VARCHAR(1)";
						} else if (type.getName().equals("short")) {
							sqlType = "SMALLINT";
						} else if (type.getName().equals("int")) {
							sqlType = "INT";
						} else if (type.getName().equals("long")) {
							sqlType = "BIGINT";
						} else if (type.getName().equals("float")) {
							sqlType = "FLOAT";
						} else if (type.getName().equals("double")) {
							sqlType = "DOUBLE";
						} else if (type.getName().equals("boolean")) {
							sqlType = "TINYINT(1)";
						}

						query.append(" " + sqlType + ", ");

					} else {
						if (String.class.isAssignableFrom(type)) {
							sqlType = "VARCHAR(255)";
						} else if (Date.class.isAssignableFrom(type) || java.sql.Date.class.isAssignableFrom(type)) {
							sqlType = "DATETIME";

						} else if (ID.class.isAssignableFrom(type)) {
							sqlType = "DECIMAL(11)";

						} else if (Enum.class.isAssignableFrom(type)) {
							sqlType = "VARCHAR(255)";

						} else if (StringBuilder.class.isAssignableFrom(type)
								|| StringBuffer.class.isAssignableFrom(type)) {
							sqlType = "TEXT";

						} else if (byte[].class.isAssignableFrom(type)) {
							sqlType = "BLOB";

						} else if (Integer.class.isAssignableFrom(type)) {
							sqlType = "INT";

						} else if (Long.class.isAssignableFrom(type)) {
							sqlType = "BIGINT";
						} else if (Float.class.isAssignableFrom(type)) {
							sqlType = "FLOAT";
						} else if (Double.class.isAssignableFrom(type)) {
							sqlType = "DOUBLE";

						} else if (Boolean.class.isAssignableFrom(type)) {
							sqlType = "TINYINT(1)";

						} else {
							sqlType = "VARCHAR(255)";
						}

						query.append(" " + sqlType + ", ");
					}
				} catch (Exception ex) {
					logger.log(Level.WARNING, ex.getMessage(), ex);
					return null;
				}
			}
		}

		query.append(" PRIMARY KEY (" + KEY_STRING.toUpperCase() + ", " + PARENT_KEY_STRING.toUpperCase() + ")" + ")");

		return query.toString();
	}

	/**
	 * Probes for the table by running a count. Any SQLException is taken to mean the table is
	 * missing. An existing table returns false, so false does not always mean failure.
	 */
	public <T extends WsStorageObject> boolean createTable(Connection c, Class<T> objClass, String table,
			boolean isString) {
		if (!WsStorageObject.class.isAssignableFrom(objClass)) {
			throw new IllegalArgumentException(objClass.getName() + " is not instance of "
					+ WsStorageObject.class.getName());
		}

		// try to count table data if exist return false

		try {

			StringBuffer sql = new StringBuffer();

			sql.append("SELECT count(*)" + " from " + table);

			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}

			lastQuerySql = sql.toString();

			Statement s = c.createStatement();
			s.execute(sql.toString());
			s.close();

			return false;

		} catch (SQLException e) {

			// if table not exist create it

			String query = getCreateTableStatement(objClass, table, isString);
			// null means a field could not be resolved, and the table is not created.
			if (query == null) {
				return false;
			}

			try {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(String.format(EXECUTING_QUERY, query));
				}

				lastQuerySql = query;

				Statement s = c.createStatement();
				s.execute(query);
				s.close();

				return true;

			} catch (SQLException ex) {
				logger.log(Level.WARNING, ex.getMessage(), ex);
				logger.warning(String.format(ERRONEOUS_QUERY, query));
				return false;
			}
		}
	}

	/**
	 * Uses string keys by default.
	 */
	public <T extends WsStorageObject> boolean createTable(Connection c, Class<T> objClass, String table) {
		return createTable(c, objClass, table, true);
	}

	public <T extends WsStorageObject> boolean createTable(Connection c, Class<T> objClass) {
		String table = getClassTableName(objClass);
		return createTable(c, objClass, table);
	}

	private String extractClassName(String fullName, String pkgName) {
		return fullName.replaceFirst(pkgName + ".", "");
	}

	/**
	 * For example, "name" gives "Name". An empty string throws.
	 */
	private String uppercaseFirstLetter(String s) {
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * Prepares a statement and binds the values to its parameters, in order.
	 */
	private PreparedStatement prepareStatement(Connection c, String sql, List<String> params) throws SQLException {
		// Every parameter is bound as a string, and the database converts it to the column type.
		// The number of params must equal the number of "?" in sql.
		PreparedStatement statement = c.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			statement.setString(i + 1, params.get(i));
		}
		return statement;
	}

	/**
	 * Holds the last statement stored by the methods that record it. Some methods, such as the
	 * dirty deletes and getProperties, leave it unchanged.
	 */
	public String getLastQuerySql() {
		return lastQuerySql;
	}

	/**
	 * Returns the row count of the table associated with the objects list.
	 * 
	 * @param c
	 *            - the connection to database
	 * @param objClass
	 *            - the class of which the table is associated with
	 * @param props
	 *            - the objects properties
	 * @return the row count
	 */
	public int getRowCount(Connection c, Class<? extends WsStorageObject> objClass, Properties props, String table) {

		// Stays -1 when the query fails or returns no row.
		int rowCount = -1;

		List<String> params = new Vector<String>();
		String sql = "SELECT COUNT(*) AS COUNT FROM " + table
				+ (props.isEmpty() ? "" : (" WHERE " + generateWhereClause(props, params)));
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}

			lastQuerySql = sql;
			statement = prepareStatement(c, sql, params);
			resultSet = statement.executeQuery();

			if (resultSet.next()) {
				rowCount = resultSet.getInt(1);
			}

		} catch (Exception ex) {
			logger.warning(String.format(ERRONEOUS_QUERY, sql));
			logger.log(Level.WARNING, ex.getMessage(), ex);
			return rowCount;
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}
		return rowCount;

	}

	/**
	 * Ends the transaction by executing the SQL text "commit" on the connection. Returns false,
	 * after logging, when that fails.
	 */
	public boolean commit(Connection c) {
		boolean success = true;
		try {
			Statement s = c.createStatement();
			s.execute("commit");
			s.close();
		} catch (Exception e) {
			success = false;
			logger.warning("Failed to commit transaction");
			logger.log(Level.WARNING, e.getMessage(), e);
		}

		return success;
	}

	public boolean rollback(Connection c) {
		boolean success = true;
		try {
			Statement s = c.createStatement();
			s.execute("rollback");
			s.close();
		} catch (Exception e) {
			success = false;
			logger.warning("Failed to rollback transaction");
			logger.log(Level.WARNING, e.getMessage(), e);
		}

		return success;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}
	
	public boolean isAutoCommit() {
		return autoCommit;
	}
}
