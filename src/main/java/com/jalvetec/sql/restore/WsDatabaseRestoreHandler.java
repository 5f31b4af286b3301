/*
 * Restores a database from a zipped backup in two progress phases: unzipping the archive, then
 * loading table data. restore() lists and unzips the archive, then calls the subclass's
 * recreateDatabase(), then creates the tables for each schema, then replays every remaining .sql
 * file. Progress flows through the shared overallProgress field, which runs 0–100 in phase one and
 * 100–200 in phase two. Failures are recorded in errorMessage for getErrorMessage(). Binary
 * columns are handed to an optional DatabaseRestoreListener once a table's SQL has been run.
 */
package com.jalvetec.sql.restore;

import com.jalvetec.sql.DatabaseVendor;
import com.jalvetec.sql.WsDatabaseHandler;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.sql.WsTableCreatorFromSchema;
import com.jalvetec.util.WsProgressListener;
import com.jalvetec.util.WsUtils;
import com.jalvetec.util.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class WsDatabaseRestoreHandler extends WsDatabaseHandler {

	/**
	 * Two phases, each worth 100 points, so MAX_PROGRESS is 200.
	 */
	public static final int STEPS = 2;
	public static final int MAX_PROGRESS = 100 * STEPS;

	/**
	 * Overwritten with the message of the most recent failure.
	 */
	protected String errorMessage = "Error Message";
	/**
	 * Entry names of the backup archive, filled by restore() before restoreTables() reads them.
	 */
	protected String[] fileList = null;
	protected String backupDirectory;
	/**
	 * Last value computed by computeOverallPrecentege, sent with every progress event.
	 */
	protected int overallProgress = -1;
	protected int lastProgressPrecentege = -1;

	protected DatabaseRestoreListener listener;
	/**
	 * Names passed to createBySchema; .sql files whose name equals one of these are not replayed
	 * as table data.
	 */
	protected String[] schemas = new String[]{};

	public WsDatabaseRestoreHandler(DatabaseVendor dbType, String hostname, int port, String driver,
			String database, String username, String password, String[] schemas) throws SQLException {

		super(dbType, hostname, port, driver, database, username, password);
		this.schemas = schemas;
	}


	/**
	 * Sorts the archive entries, keeps the .sql files that are not schema names, and restores them
	 * in sorted order; returns false if any table failed.
	 */
	private boolean restoreTables() {
		Arrays.sort(fileList);

		List<String> filesToRestore = new ArrayList<String>();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].endsWith(".sql") && !Arrays.asList(schemas).contains(fileList[i])) {
				filesToRestore.add(fileList[i]);
			}
		}

		boolean restored = true;
		for (int i = 0; i < filesToRestore.size(); i++) {

			computeOverallPrecentege(i + 1, filesToRestore.size(), 2);
			fireProgressUpdate("Restoring " + filesToRestore.get(i), 0, 0, overallProgress,
					MAX_PROGRESS);
			// restoreTable is evaluated before the && so a failed table does not stop later tables
			// from being attempted.
			restored = restoreTable(new File(backupDirectory + File.separator + filesToRestore.get(i)), i,
					filesToRestore.size()) && restored;
		}
		return restored;
	}


	/**
	 * Empties the table before its rows are reloaded; an error is reported through fireEnd(false)
	 * but not returned, so restoreTable still goes on.
	 */
	private void clearTable(String tablename) {
		Connection c = null;
		Statement s = null;
		try {
			c = databaseManager.openConnection();
			s = c.createStatement();

			s.execute("delete from `" + tablename + "`");

			s.close();
			c.close();
		} catch (Exception e) {
			fireEnd("Error occured: " + e.getMessage(), false);
		} finally {
			WsDatabaseUtils.closeStatement(s);
			WsDatabaseUtils.closeConnection(c);
		}

	}

	/**
	 * Clears the table named after the file, runs each line of the file as an SQL statement in
	 * batches, and then passes deferred #BLOB lines to the listener on the same connection. The
	 * extracted file is deleted afterwards, whether or not it succeeded.
	 */
	private boolean restoreTable(File file, int index, int max) {

		String fname = file.getName();
		// For "users.sql" the table name is "users".
		String realname = fname.substring(0, fname.indexOf(".sql"));
		clearTable(realname);

		Connection c = null;
		Statement s = null;
		BufferedReader reader = null;
		try {
			computeOverallPrecentege(index + 1, max, 2);
			fireProgressUpdate("Restoring " + fname, 0, file.length(), overallProgress,
					MAX_PROGRESS);
			long count = 0;

			c = databaseManager.openConnection();

			String line = null;
			reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
			List<String> blobs = new ArrayList<String>();
			// After the inner loop stops at 10000 lines, line already holds the next unread line,
			// so it is used instead of reading again; at end of file readLine keeps returning null
			// and the loop ends.
			while (line != null || (line = reader.readLine()) != null) {
				s = c.createStatement();
				// At most 10000 statements go into one batch before it is executed and a fresh
				// Statement is created.
				for (int i = 0; i < 10000; i++) {
					count += line.length();
					computeOverallPrecentege(index + 1, max, 2);
					fireProgressUpdate("Restoring " + fname, count, file.length(),
							overallProgress, MAX_PROGRESS);
					// #BLOB lines are not SQL; they are kept until all rows exist.
					if (line.trim().startsWith("#BLOB")) {
						blobs.add(line);
					} else {

						s.addBatch(line);
					}
					line = reader.readLine();
					if (line == null) {
						break;
					}
				}
				s.executeBatch();
				s.close();

			}

			reader.close();

			// After "#BLOB" is stripped, fields are comma-separated: field 0 and field 1 are
			// passed as-is, and field 2 is resolved against the backup directory as a file. Fields
			// 2 onward are split at "=" into column and value. For example, "a,b,c=1,d" gives
			// columns [c,d] and values [1,""].
			for(int i = 0; i < blobs.size(); i++){
				line = blobs.get(i);
				line = line.replaceAll("#BLOB", "").trim();
				String[] split = line.split(",");
				if(listener != null){
					String[] columns = new String[split.length-2];
					String[] values = new String[columns.length];
					for(int j = 2; j < split.length; j++){
						String[] pair = split[j].split("=");
						columns[j-2] = pair[0];
						if(pair.length == 1){
							values[j-2] = "";
						}else{
							values[j-2] = pair[1];
						}
					}
					
					listener.restoreBlob(c, split[0], split[1], backupDirectory + File.separator + split[2], columns, values);
				}
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			fireEnd("Error occured: " + e.getMessage(), false);
			return false;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			WsDatabaseUtils.closeConnection(c);
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			file.delete();
		}
		return true;
	}

	/**
	 * Steps run in a fixed order, and any failure returns false at once. Only full success fires a
	 * successful end event.
	 */
	public boolean restore(Date backupDate, String backupDirectory) {

		this.backupDirectory = backupDirectory;
		fireStart("Database Restore startup...", MAX_PROGRESS);
		WsUtils.sleep(1000);
		String filename = WsRestoreUtils.getBackupFileName(backupDirectory, database, backupDate);

		try {
			fileList = ZipUtils.list(filename);
			// Unzip progress is mapped into phase one (0–100).
			ZipUtils.unzip(filename, backupDirectory, new WsProgressListener() {

				@Override
				public void start(String message, int total) {

				}

				@Override
				public void progressUpdate(String message, long progressOfCurrent,
						long maxOfCurrent, long progressOfOverral, long maxOfOverall) {

					computeOverallPrecentege(progressOfOverral, maxOfOverall, 1);
					fireProgressUpdate(message, progressOfCurrent, maxOfCurrent, overallProgress,
							MAX_PROGRESS);
				}

				@Override
				public void end(String message, boolean success) {}

			});

		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
		try {
			recreateDatabase();
		} catch (SQLException e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
			return false;
		}

		// create schema
		if (!restoreSchema(backupDirectory)) {
			return false;
		}
		//fill db, each table even when one fails
		if (!restoreTables()) {
			return false;
		}

		fireEnd("Database restore ended", true);
		return true;

	}

	/**
	 * Creates the tables for each schema in order over one connection; the first exception stops
	 * the loop and returns false.
	 */
	private boolean restoreSchema(String backupDirectory) {
		fireProgressUpdate("Restoring database structure", -1, -1, overallProgress, MAX_PROGRESS);

		WsTableCreatorFromSchema creator = new WsTableCreatorFromSchema();
		Connection c = null;
		try {
			c = databaseManager.openConnection();
			for (String schema : schemas) {
				creator.createBySchema(schema, c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "Failed to create the tables: " + e.getMessage();
			return false;
		} finally {
			WsDatabaseUtils.closeConnection(c);
		}
		return true;
	}

	/**
	 * Called after unzipping and before the tables are created.
	 */
	protected abstract void recreateDatabase() throws SQLException;

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	protected abstract String createUrl();

	/**
	 * Integer percentage offset by the phase; for file 3 of 4 in step 2: 3*100/4 = 75, plus 100
	 * gives 175 of 200.
	 */
	private void computeOverallPrecentege(long progressOfOverral, long maxOfOverall, int step) {
		int progressPrecentege = (int) (progressOfOverral * 100l / maxOfOverall);
		overallProgress = progressPrecentege + 100 * (step - 1);
	}


	public void setRestoreListener(DatabaseRestoreListener listener) {
		this.listener = listener;
	}

}
