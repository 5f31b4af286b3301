/*
 * Backs up a database by writing each table's rows as INSERT statements into a per-table .sql
 * file, then zipping those with extra schema files and any blob files into a timestamped archive.
 * createHandler picks the vendor subclass, which supplies getTables; backup() drives the run,
 * calls addToFile for each table, and reports through progress events from the base handler.
 * Binary column values are handed to the DatabaseBackupListener set through setBackupListener;
 * without one, no blob files are written. After zipping, the table dumps and .bin blob files are
 * deleted.
 */
package com.jalvetec.sql.backup;

import com.jalvetec.sql.DatabaseVendor;
import com.jalvetec.sql.WsDatabaseHandler;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.util.WsProgressListener;
import com.jalvetec.util.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

/**
 * <p>
 * The Backup Database handler class.
 * </p>
 * <u>Usage Example</u>
 * 
 * <pre>
 * WsDatabaseBackupHandler handler = WsDatabaseBackupHandler.createHandler(DatabaseVendor.MySQL, &quot;localhost&quot;, 3306, &quot;com.mysql.jdbc.Driver&quot;, &quot;sampledb&quot;,
 * 		&quot;backup_user&quot;, &quot;&lt;password&gt;&quot;, &quot;dataschema.sql&quot;);
 * </pre>
 * 
 * 
 */
public abstract class WsDatabaseBackupHandler extends WsDatabaseHandler	{
	protected Vector<String> tableList = new Vector<String>();
	protected int startIndex = 0;
	protected int BUFFER_SIZE = 10000;
	protected String currentTable = null;
	/**
	 * Extra files added to the archive as they are, after the table dumps; they are not deleted
	 * after zipping.
	 */
	protected String[] schema = new String[0];
	
	/**
	 * When null, binary values get no file and are kept out of the #BLOB lines.
	 */
	protected DatabaseBackupListener listener = null;
	
	protected WsDatabaseBackupHandler(DatabaseVendor dbType, String hostname, int port, String driver, String database, String username, String password,	String... schema)	throws SQLException	{
		super(dbType, hostname, port, driver, database, username, password);
		this.schema = schema;
	}
	
	/**
	 * Factory method for WsDatabaseBackupHandler
	 * 
	 * @param dbType
	 *            The Database type for this handler.
	 * @param hostname
	 * @param port
	 * @param driver
	 * @param database
	 * @param username
	 * @param password
	 * @return
	 * @throws SQLException
	 */
	public static WsDatabaseBackupHandler createHandler(DatabaseVendor dbType, String hostname, int port, String driver, String database, String username,
			String password, String... schema) throws SQLException {
		WsDatabaseBackupHandler handler = null;
		
		// Returns null for any vendor other than MySQL and Oracle.
		switch (dbType) {
		case MySQL:
			handler = new MySQLBackupHandler(dbType, hostname, port, driver, database, username, password, schema);
			break;
		case Oracle:
			handler = new OracleBackupHandler(dbType, hostname, port, driver, database, username, password, schema);
			break;
		}

		return handler;
	}

	/**
	 * Starts the backup operation.
	 */
	public void backup() {
		// Lowered for the whole run; the priority is reset to normal before each return.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		fireStart("Start to backup " + database, 0);
		
		Connection c = null;
		
		// Holds only the final zip, because the .sql files are created from bare names relative to
		// the process's current directory.
		File dir = new File(this.workingDirectory);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		String[] files = null;
		Statement statement = null;
		ResultSet resultSet = null;
		
		List<String> blobfiles = new ArrayList<String>();
		try	{
			c = databaseManager.openConnection();
			
			String[] tables = getTables(c);
			// Table dumps fill the first slots; the last schema.length slots are filled with
			// schema paths after the loop.
			files = new String[tables.length + schema.length];

			// Send query to database
			for (int i = 0; i < tables.length; i++) {
				String table = tables[i];
				fireProgressUpdate("Current table " + table, 0, 0, i + 1, tables.length);
				
				files[i] = table + ".sql";
				File f = new File(files[i]);
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream( new FileOutputStream(f)));

				statement = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				// With a forward-only, read-only statement, a fetch size of Integer.MIN_VALUE
				// makes the MySQL driver stream rows one at a time rather than loading the whole
				// table.
				statement.setFetchSize(Integer.MIN_VALUE);
				
				resultSet = statement.executeQuery("SELECT * FROM `" + table + "`");
				// Blob file names are gathered across all tables for zipping and cleanup.
				blobfiles.addAll(addToFile(resultSet, resultSet.getMetaData(), dos));
				resultSet.close();
				statement.close();
				dos.close();
			}
		}	catch (Exception ex)	{
			// Any failure aborts the whole backup before compression and reports failure.
			log(Level.WARNING, "Exception occured while database backup.", ex);
			ex.printStackTrace();
			fireEnd(ex.getMessage(), false);
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			return;
		}	finally	{
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
			WsDatabaseUtils.closeConnection(c);
		}
		
		for (int i = 0; i < schema.length; i++) {
			files[files.length - schema.length + i] = schema[i];
		}
		
		// Compress additional files
		for (int i = 0; i < files.length; i++) {
			// The archive list ends up as blob files, then table dumps, then schema files.
			blobfiles.add(files[i]);
		}
		
		try {
			// Archive path is workingDirectory/database_time.zip, for example sampledb_ followed
			// by the inherited timestamp format. Only progress is forwarded; the zip's own start
			// and end are ignored so this handler's events bracket the run.
			ZipUtils.zip(blobfiles.toArray(new String[blobfiles.size()]), new StringBuilder(String.valueOf(getWorkingDirectory())).append(File.separator).append(database).append('_').append(timestamp.format(new Date())).append(".zip").toString(), new WsProgressListener() {
				public void start(String message, int total) {
	
				}
	
				public void progressUpdate(String message, long progressOfCurrent, long maxOfCurrent, long progressOfOverral, long maxOfOverall) {
					fireProgressUpdate(message, progressOfCurrent, maxOfCurrent, progressOfOverral, maxOfOverall);
				}
	
				public void end(String message, boolean success) {
	
				}
			});
		} catch (IOException e) {
			// The finally block below still cleans up and restores priority.
			fireEnd("Failed to compress files. " + e.getMessage(), false);
			return;
		}finally { 
			// Deletes only the table dumps, leaving schema files in place.
			for (int i = 0; i < files.length - schema.length; i++) {
				new File(files[i]).delete();
			}

			for (int i = 0; i < blobfiles.size(); i++) {
				String file = blobfiles.get(i);
				// Only listener files ending in .bin are removed; other names stay on disk.
				if (file.endsWith(".bin")) {
					new File(file).delete();
				}
			}
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}
		
		fireEnd("Backup of " + database + " completed successfully", true);
	}

	/**
	 * Writes one INSERT statement per row of the result set to the stream,
	 * handing binary columns to the backup listener.
	 * 
	 * @return the files the listener wrote blobs to
	 */
	protected List<String> addToFile(ResultSet rSet, ResultSetMetaData metaData, DataOutputStream dos) throws SQLException, IOException {
		List<String> blobfiles = new ArrayList<String>();
		
		StringBuilder stattext = new StringBuilder();
		StringBuilder blobtext = new StringBuilder();

		// Build one INSERT statement per row
		while (rSet.next()) {
			// Buffers are reused and cleared for each row.
			stattext.delete(0, stattext.length());
			blobtext.delete(0, blobtext.length());
			stattext.append("INSERT INTO `");
			// The table name comes from column 1 and is used for the whole statement.
			stattext.append(metaData.getTableName(1));
			stattext.append("` (");
			for (int i = 0; i < metaData.getColumnCount(); i++) {
				stattext.append('`');
				stattext.append(metaData.getColumnName(i + 1));
				stattext.append("`,");
			}
			// Drops the trailing comma; for columns id and name this gives INSERT INTO `t`
			// (`id`,`name`.
			stattext.delete(stattext.length() - 1, stattext.length());
			
			stattext.append(") VALUES (");

			// Holds the most recent binary column name in this row and carries over to later
			// columns.
			String column = null;
			List<String> blobs = new ArrayList<String>();
			for (int i = 0; i < metaData.getColumnCount(); i++) {
				if (rSet.getObject(i + 1) != null) {
					// Every non-null value is quoted, numbers too: 42 becomes '42'; null values
					// become unquoted NULL.
					stattext.append("'");
					switch (metaData.getColumnType(i + 1)) {
					// Empty cases, and types not listed, leave an empty string ''.
					case Types.ARRAY:
						break;
					case Types.BIGINT:
						stattext.append(rSet.getLong(i + 1));
						break;
					case Types.BINARY:
					case Types.VARBINARY:
					case Types.LONGVARBINARY:
					case Types.BLOB:
					case Types.CLOB:
						if (listener != null) {
							column = metaData.getColumnName(i + 1);
							String filename = listener.backupBlob(metaData.getTableName(1), metaData.getColumnName(i + 1), rSet.getBinaryStream(i + 1));
							blobfiles.add(filename);
							blobs.add(column + "," + filename);
						}
						// The SQL gets the quoted text NULL as a placeholder; the bytes live in
						// the listener's file, located by the #BLOB line.
						stattext.append("NULL");
						break;
					case Types.BIT:
						stattext.append(rSet.getBoolean(i + 1) ? "1" : "0");
						break;
					case Types.BOOLEAN:
						stattext.append(rSet.getBoolean(i + 1));
						break;
					case Types.CHAR:
					case Types.LONGVARCHAR:
					case Types.VARCHAR:
						// Backslashes are doubled first, then single quotes: O'Brien becomes
						// O''Brien, and a\b becomes a\\b.
						stattext.append(rSet.getString(i + 1) != null ? rSet.getString(i + 1).replace("\\", "\\\\").replaceAll("'", "''") : "NULL");
						break;
					case Types.DATALINK:
						break;
					case Types.DATE:
						stattext.append(rSet.getDate(i + 1));
						break;
					case Types.DECIMAL:
					case Types.NUMERIC:
						// toPlainString avoids exponent form, so 1E+3 is written as 1000.
						stattext.append(rSet.getBigDecimal(i + 1).toPlainString());
						break;
					case Types.DOUBLE:
						stattext.append(rSet.getDouble( i + 1));
						break;
					case Types.SMALLINT: 
					case Types.INTEGER:	
						stattext.append(rSet.getLong(i + 1));
						break;
					case Types.FLOAT:
					case Types.REAL:
						stattext.append(rSet.getFloat(i + 1));
						break;
					case Types.TINYINT:	
						stattext.append(rSet.getInt(i + 1));
						break;
					case Types.JAVA_OBJECT:
						break;
					case Types.OTHER:
						break;
					case Types.REF:
						break;
					case Types.STRUCT:
						break;
					case Types.TIME:
						stattext.append(rSet.getTime(i + 1));
						break;
					case Types.TIMESTAMP:
						stattext.append(rSet.getTimestamp(i + 1));
						break;
					}
					stattext.append("'");
				} else {
					stattext.append("NULL");
				}
				stattext.append(",");

				// Because column is set in the binary case before this check, each binary column
				// is skipped when a listener is set; other columns appear as name=value, with
				// getString giving null for SQL nulls. Example: id=7,name=x,.
				if (column == null || !metaData.getColumnName(i + 1).equals(column)) {
					blobtext.append(metaData.getColumnName(i + 1));
					blobtext.append('=');
					blobtext.append(rSet.getString(i + 1));
					blobtext.append(',');
				}
			}
			stattext.delete(stattext.length() - 1, stattext.length());
			stattext.append(")\n");
			dos.write(stattext.toString().getBytes(StandardCharsets.UTF_8));
			
			// one #BLOB line for each binary column of the row
			for (String blob : blobs) {
				// Line format is #BLOB t,data,file,id=7,name=x, so a restore can match the file to
				// its row by the other column values.
				dos.write(new StringBuilder("#BLOB ").append(metaData.getTableName(1)).append(",").append(blob).append(",").toString().getBytes(StandardCharsets.UTF_8));
				dos.write(blobtext.toString().getBytes(StandardCharsets.UTF_8));
				dos.writeByte('\n');
			}
		}

		// File names the listener returned, for the caller to zip and clean up.
		return blobfiles;
	}
	
	protected abstract ResultSet getNextResults(Statement statement, String table) throws SQLException;

	/**
	 * Subclass lists the tables to dump; backup() uses its length for progress totals and the file
	 * array size.
	 */
	public abstract String[] getTables(Connection c);

	/**
	 * Set the listener for backup operation
	 * 
	 * @param listener
	 */
	public void setBackupListener(DatabaseBackupListener listener) {
		// Must be set before backup() for binary values to be saved; addToFile reads it for each
		// binary value.
		this.listener = listener;
	}
}
