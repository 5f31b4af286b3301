/*
 * Drives the restore window the way a user would, with a database URL that has no port and a
 * database name with a digit. A backup is taken with the backup handler and the table's rows are
 * deleted. Then the window's fields are filled on the event thread, the Restore button is clicked,
 * and the success dialog is awaited. Finally the row is read back from the database.
 */
package com.jalvetec.sql.restore;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalvetec.TestDatabase;
import com.jalvetec.sql.DatabaseVendor;
import com.jalvetec.sql.backup.WsDatabaseBackupHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The restore window, used as the README shows, with a URL without a port. */
public class WsDatabaseRestoreTest {

	/**
	 * Walks the component tree depth first and collects every component of the given type, in the
	 * order found.
	 */
	static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) find((Container) child, type, found);
		}
		return found;
	}

	static <T> T find(Container c, Class<T> type) {
		// Returns the first match. get(0) throws when none is found.
		return find(c, type, new ArrayList<T>()).get(0);
	}

	@Test
	void restoresADatabaseWithDigitsInItsNameFromAUrlWithoutPort() throws Exception {
		URI uri = URI.create(TestDatabase.url().substring("jdbc:".length()));
		// The window URL has no port, so the driver uses MySQL's default 3306. The test is skipped
		// when the database listens elsewhere.
		assumeTrue(uri.getPort() == 3306);
		String db = uri.getPath().substring(1) + "_window2";
		TestDatabase.execute("DROP DATABASE IF EXISTS " + db, "CREATE DATABASE " + db,
				"CREATE TABLE " + db + ".samples (OBJECTKEY VARCHAR(100) NOT NULL PRIMARY KEY, PARENTKEY VARCHAR(100), NAME VARCHAR(255), DATA BLOB)",
				"INSERT INTO " + db + ".samples (OBJECTKEY, NAME) VALUES ('1', 'first')");
		WsDatabaseBackupHandler backup = WsDatabaseBackupHandler.createHandler(DatabaseVendor.MySQL, uri.getHost(), uri.getPort(),
				TestDatabase.DRIVER, db, TestDatabase.user(), TestDatabase.password());
		backup.setWorkingDirectory("target/windowtest");
		backup.backup();
		TestDatabase.execute("DELETE FROM " + db + ".samples");

		WsDatabaseRestore window = new WsDatabaseRestore();
		// Swing components are changed on the event dispatch thread, and the test waits until that
		// is done.
		SwingUtilities.invokeAndWait(() -> {
			// The first window owned by the restore window is its DatabaseDetails dialog.
			DatabaseDetails details = (DatabaseDetails) window.getOwnedWindows()[0];
			details.getUrlText().setText("jdbc:mysql://" + uri.getHost() + "/" + db);
			details.getUserText().setText(TestDatabase.user());
			details.getPassText().setText(TestDatabase.password());
			find(window.getContentPane(), JTextField.class).setText("target/windowtest");
			find(window.getContentPane(), JList.class).setSelectedIndex(0);
		});
		for (JButton button : find(window.getContentPane(), JButton.class, new ArrayList<JButton>()))
			if (button.getText().equals("Restore")) new Thread(button::doClick).start();
		JDialog dialog = null;
		// Checks all windows every 50 ms, for at most 30 seconds, for a showing JDialog other than
		// DatabaseDetails.
		for (long end = System.currentTimeMillis() + 30000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && !(w instanceof DatabaseDetails) && w.isShowing()) dialog = (JDialog) w;
		}
		// The result message is read from the JOptionPane inside that dialog.
		assertEquals("Database restore completed successfully", find(dialog.getContentPane(), JOptionPane.class).getMessage());
		dialog.dispose();
		window.dispose();
		Connection c = TestDatabase.manager().openConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT NAME FROM " + db + ".samples");
		assertTrue(rs.next());
		assertEquals("first", rs.getString(1));
		c.close();
		TestDatabase.execute("DROP DATABASE " + db);
	}
}
