package com.jalvetec.ui.admin;

import javax.swing.JPanel;

/**
 * The users administration screen; its images (images/person.png) are the
 * profiles panel's too.
 */
public class WsUsersAdminPanel extends JPanel {
	private static final long serialVersionUID = 1L;
}
