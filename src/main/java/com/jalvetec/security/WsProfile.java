/*
 * The opcode list belongs to the profile. setOpcodes copies its argument, but getOpcodes hands out
 * the live list, so callers who change it change the profile. WsSecurityManagerImpl builds a
 * profile that holds only an ID, uses it to fetch the stored profile, and decides requests with
 * containsOpCode.
 */
package com.jalvetec.security;

import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A permission profile: a name and the opcodes it grants (a row of profiles
 * and its rows of profilestoopcodes). Profiles are equal by ID, or by name
 * while they have none; they sort by name.
 */
public class WsProfile implements Serializable, Comparable<WsProfile> {
	private static final long serialVersionUID = 1L;

	private ID profileID;
	private String name;
	private List<OpCode> opcodes = new ArrayList<OpCode>();

	public WsProfile() {
	}

	public WsProfile(ID profileID, String name) {
		this.profileID = profileID;
		this.name = name;
	}

	public ID getProfileID() {
		return profileID;
	}

	public void setProfileID(ID profileID) {
		this.profileID = profileID;
	}

	public String getName() {
		return name;
	}

	/**
	 * Reads the same field as getName; setProfileName is the only setter for it.
	 */
	public String getProfileName() {
		return name;
	}

	public void setProfileName(String name) {
		this.name = name;
	}

	public Collection<OpCode> getOpcodes() {
		return opcodes;
	}

	public void setOpcodes(List<OpCode> opcodes) {
		this.opcodes = new ArrayList<OpCode>(opcodes);
	}

	public void addOpCode(OpCode opcode) {
		opcodes.add(opcode);
	}

	public boolean containsOpCode(OpCode opcode) {
		return opcodes.contains(opcode);
	}

	public int compareTo(WsProfile other) {
		// String.valueOf turns a null name into the text "null", so unnamed profiles sort as that
		// word instead of throwing.
		return String.valueOf(name).compareTo(String.valueOf(other.name));
	}

	public boolean equals(Object o) {
		if (!(o instanceof WsProfile))
			return false;
		WsProfile other = (WsProfile) o;
		// Once either side has an ID, names no longer count: a profile with ID and one without are
		// unequal even with the same name.
		if (profileID != null || other.profileID != null)
			return profileID != null && profileID.equals(other.profileID);
		return String.valueOf(name).equals(String.valueOf(other.name));
	}

	public int hashCode() {
		// Uses the same field that equals decides on, so equal profiles hash alike in both the ID
		// and the name case.
		return profileID != null ? profileID.hashCode() : String.valueOf(name).hashCode();
	}

	public String toString() {
		return name;
	}
}
