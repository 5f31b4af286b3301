package com.jalvetec.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named group of opcodes (a row of opcodesgroups with its opcodes). Groups
 * are equal by name, so a group loaded from the database equals the built-in
 * group of the same name.
 */
public class OpCodeGroup implements Serializable, Iterable<OpCode> {
	private static final long serialVersionUID = 1L;

	private String name;
	private ID id;
	private boolean builtIn;
	private List<OpCode> opcodes = new ArrayList<OpCode>();

	public OpCodeGroup(String name, ID id, boolean builtIn) {
		this.name = name;
		this.id = id;
		this.builtIn = builtIn;
	}

	public void add(OpCode opcode) {
		opcodes.add(opcode);
	}

	public ID getID() {
		return id;
	}

	public Iterator<OpCode> iterator() {
		return opcodes.iterator();
	}

	public boolean equals(Object o) {
		return o instanceof OpCodeGroup && String.valueOf(name).equals(String.valueOf(((OpCodeGroup) o).name));
	}

	public int hashCode() {
		return String.valueOf(name).hashCode();
	}

	public String toString() {
		return name;
	}
}
