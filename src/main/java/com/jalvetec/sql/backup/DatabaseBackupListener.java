package com.jalvetec.sql.backup;

import java.io.InputStream;

/**
 * <p/>
 * This listener is used in backup operation when binary field are being
 * encountered.
 * 
 */
public interface DatabaseBackupListener {
	/**
	 * Called when the backup operation encounters Blob (or any binary field).
	 * 
	 * @param table
	 * @param column
	 * @param is
	 *            The binary stream to write into a file
	 * @return The path to the file where the blob was saved.
	 */
	public String backupBlob(String table, String column, InputStream is);
}
