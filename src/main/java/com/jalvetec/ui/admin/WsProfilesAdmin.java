/*
 * Logs in to the security server through WsHttpClient with the first two arguments and hands the
 * client to the shared WsSecurityAdminClient. It then shows a profiles panel that is registered
 * for profile changes before its first load. A failed login shows an error dialog and ends main
 * without opening a frame.
 */
package com.jalvetec.ui.admin;

import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.security.admin.WsSecurityAdminClient;
import com.jalvetec.util.AppConfig;

import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The profiles panel in a frame: logs <username> <password> in to the
 * security server at the settings http.server.host and http.server.port.
 */
public class WsProfilesAdmin {
	public static void main(String[] args) throws Exception {
		AppConfig config = AppConfig.getInstance();
		WsHttpClient client;
		try {
			// The first two arguments are required; with fewer, args[1] throws before any login
			// attempt.
			client = new WsHttpClient("http://" + config.getString("http.server.host", "localhost") + ":"
					+ config.getInt("http.server.port", 8480), args[0], args[1]);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Logs the session out when the JVM exits, including the exit caused by closing the frame.
		Runtime.getRuntime().addShutdownHook(new Thread(client::logout));
		WsSecurityAdminClient.getInstance().setHttpClient(client);
		WsProfilesAdminPanel panel = new WsProfilesAdminPanel();
		JFrame frame = new JFrame("Profiles");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(panel);
		frame.setSize(960, 450);
		// The listener is attached before loadData, so the panel receives profile changes from the
		// moment it first loads.
		WsSecurityAdminClient.getInstance().addProfilesListener(panel);
		panel.loadData();
		frame.setVisible(true);
	}
}
