package com.jalvetec.ui.admin;

import com.jalvetec.util.OpCodeGroup;

import javax.swing.JCheckBox;

/**
 * The check box of a permission group: ticked, the profile holds every opcode of the group.
 */
public class OpCodeCheckBox extends JCheckBox {
	private static final long serialVersionUID = 1L;

	OpCodeGroup opcodeGroup;

	public OpCodeCheckBox(OpCodeGroup opcodeGroup) {
		super(opcodeGroup.toString());
		this.opcodeGroup = opcodeGroup;
	}
}
