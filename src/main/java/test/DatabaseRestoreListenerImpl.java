package test;

import com.jalvetec.sql.restore.DatabaseRestoreListener;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class DatabaseRestoreListenerImpl implements DatabaseRestoreListener {

	@Override
	public void restoreBlob(Connection c, String table, String column,
			String filename, String[] columns, String[] values) {
		try {
			PreparedStatement ps = c.prepareStatement("UPDATE " + table
				+ " SET " + column + "=? WHERE OBJECTKEY=?");
			ps.setObject(2, values[1]);

			File f = new File(filename);
			if (f.exists()) {
				FileInputStream is = new FileInputStream(f);
				ps.setBinaryStream(1, is, f.length());
			}
			ps.executeUpdate();
			ps.close();
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
