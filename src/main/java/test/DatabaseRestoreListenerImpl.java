/*
 * Restore callback that writes a file's bytes into one column of the table row matched by
 * OBJECTKEY, then deletes the file.
 */
package test;

import com.jalvetec.sql.restore.DatabaseRestoreListener;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class DatabaseRestoreListenerImpl implements DatabaseRestoreListener {

	@Override
	public void restoreBlob(Connection c, String table, String column,
			String filename, String[] columns, String[] values) {
		try (PreparedStatement ps = c.prepareStatement("UPDATE `" + table
				+ "` SET `" + column + "`=? WHERE OBJECTKEY=?")) {
			// values[1] supplies the key; the columns array is not read.
			ps.setObject(2, values[1]);

			File f = new File(filename);
			if (f.exists()) {
				ps.setBytes(1, Files.readAllBytes(f.toPath()));
			}
			ps.executeUpdate();
			// Any exception skips the delete and is only printed, not rethrown.
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
