package com.jalvetec.util;

import java.io.Serializable;

/**
 * Names an operation: a key (as the opcodes table holds it) and a description.
 * An OpCode built from its description alone takes the key the security schema
 * gives it (lower case, white space as '_'), so it equals the same operation
 * loaded from the database. OpCodes are equal by key.
 */
public class OpCode implements Serializable {
	private static final long serialVersionUID = 1L;

	private String opcode;
	private String description;

	public OpCode() {
		this("", "");
	}

	public OpCode(String description) {
		this(description.toLowerCase().replaceAll("\\s", "_"), description);
	}

	public OpCode(String opcode, String description) {
		this.opcode = opcode;
		this.description = description;
	}

	public String getOpcode() {
		return opcode;
	}

	public void setOpcode(String opcode) {
		this.opcode = opcode;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean equals(Object o) {
		return o instanceof OpCode && String.valueOf(opcode).equals(String.valueOf(((OpCode) o).opcode));
	}

	public int hashCode() {
		return String.valueOf(opcode).hashCode();
	}

	public String toString() {
		return description;
	}
}
