package com.jalvetec.sql.backup;

import com.jalvetec.sql.DatabaseVendor;
import com.jalvetec.util.WsProgressListener;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * <p>
 * Database backup for MYSQL Databases.
 * </p>
 * <u>Usage Example</u>
 * 
 * <pre>
 * 
 * WsDatabaseBackupHandler handler = WsDatabaseBackupHandler.createHandler(DatabaseVendor.MySQL, &quot;localhost&quot;, 3306, &quot;com.mysql.jdbc.Driver&quot;, &quot;sampledb&quot;,
 *         &quot;backup_user&quot;, &quot;&lt;password&gt;&quot;, &quot;dataschema.sql&quot;);
 * 
 * handler.setBackupListener(new DatabaseBackupListener() {
 * 	Random r = new Random(System.currentTimeMillis());
 * 
 * 	public String backupBlob(String table, String column, InputStream is) {
 * 		File f = new File(Math.abs(r.nextInt()) + &quot;.txt&quot;);
 * 		try {
 * 			DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
 * 			byte[] buff = new byte[1024];
 * 			int read = 0;
 * 			while ((read = is.read(buff)) &gt; 0) {
 * 				dos.write(buff, 0, read);
 * 			}
 * 			dos.flush();
 * 			dos.close();
 * 		} catch (Exception e) {
 * 			e.printStackTrace();
 * 		}
 * 
 * 		return f.getName();
 * 	}
 * });
 * 
 * // Setting the directory to save the backup to.
 * handler.setWorkingDirectory(&quot;backup&quot;);
 * 
 * // Adding a progress listener to output the progress
 * handler.addProgressListener(new WsProgressListener() {
 * 	public void end(String message, boolean success) {
 * 		System.out.println(message);
 * 	}
 * 
 * 	public void progressUpdate(String message, long progressOfCurrent,
 * 			long maxOfCurrent, long progressOfOverral, long maxOfOverall) {
 * 		System.out.println(String.format(&quot;%1$s %2$s&quot;, message,
 * 				(progressOfOverral * 100 / maxOfOverall)));
 * 	}
 * 
 * 	public void start(String message, int total) {
 * 		System.out.println(message);
 * 	}
 * });
 * 
 * // Start backup 
 * handler.backup();
 * </pre>
 * 
 */
public class MySQLBackupHandler extends WsDatabaseBackupHandler {

	protected MySQLBackupHandler(DatabaseVendor dbType, String hostname,
			int port, String driver, String database, String username,
			String password, String... schema) throws SQLException {
		super(dbType, hostname, port, driver, database, username, password, schema);
	}

	/**
	 * Lists tables from "show table status", whose first column is the table name. An SQLException
	 * is rethrown unchecked, so callers need no throws clause.
	 */
	public String[] getTables(Connection c) {
		try {
			ResultSet rs = c.createStatement().executeQuery("show table status");
			List<String> tables = new ArrayList<String>();
			
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
			
			return tables.toArray(new String[tables.size()]);
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	protected String createUrl() {
		return new StringBuilder("jdbc:mysql://").append(hostname).append(":").append(port).append("/").append(database).toString();
	}

	/**
	 * A repeat call for the same table advances startIndex by BUFFER_SIZE (0, 10000, 20000...). A
	 * different table resets it to 0. The table name is wrapped in backticks so names with spaces
	 * or reserved words still parse.
	 */
	protected ResultSet getNextResults(Statement statement, String table) throws SQLException {
		if (currentTable != null && currentTable.equals(table)) {
			startIndex += BUFFER_SIZE;  
		} else {
			currentTable = table;
			startIndex = 0;
		}
		return statement.executeQuery(new StringBuilder("SELECT * FROM `").append(table).append('`').toString());
	}
	
	public static void main(String[] args) throws SQLException {
		WsDatabaseBackupHandler handler = WsDatabaseBackupHandler.createHandler(DatabaseVendor.MySQL, "localhost", 3306, "com.mysql.jdbc.Driver", "sampledb", "backup_user", "<password>",
				"dataschema.sql");
		
		handler.setBackupListener(new DatabaseBackupListener() {
			Random r = new Random(System.currentTimeMillis());
			
			public String backupBlob(String table, String column, InputStream is) {
				// The returned name is what the #BLOB line records and what is added to the zip.
				// It ends in .txt, not .bin, so backup() keeps this file after zipping.
				File f = new File(Math.abs(r.nextInt()) + ".txt");
				try {
					DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
					byte[] buff = new byte[1024];
					int read = 0;
					// Copies until read returns 0 or -1. The stream belongs to the current row, so
					// it must be drained before returning.
					while ((read = is.read(buff)) > 0) {
						dos.write(buff, 0, read);
					}
					dos.flush();
					dos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return f.getName();
			}
		});
		// The zip archive is written here. Table .sql files go to the process directory instead.
		handler.setWorkingDirectory("backup");
		handler.addProgressListener(new WsProgressListener() {
			
			public void start(String message, int total) {
				System.out.println(message);
			}
			
			public void progressUpdate(String message, long progressOfCurrent, long maxOfCurrent, long progressOfOverral, long maxOfOverall) {
				// Prints the overall percentage. Example: table 3 of 12 prints 25.
				System.out.println(String.format("%1$s %2$s", message, (progressOfOverral * 100 / maxOfOverall)));
			}
			
			public void end(String message, boolean success) {
				System.out.println(message);
			}
		});
		handler.backup();
	}
}
