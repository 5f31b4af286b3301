package com.jalvetec.ui.admin;

import java.awt.Dimension;

/**
 * The sizes of the administration panels.
 */
public interface Globals {
	Dimension TEXTFIELD_SIZE = new Dimension(180, 23);
	Dimension BUTTON_SIZE = new Dimension(100, 25);
}
