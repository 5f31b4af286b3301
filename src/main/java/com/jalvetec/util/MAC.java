/*
 * Parses a colon-separated address of six groups into six bytes and prints it back in upper-case
 * hex. It rejects any other group count, or any group that is not exactly two hex digits.
 */
package com.jalvetec.util;

import java.io.Serializable;

/**
 * A 6 byte MAC address, parsed from "XX:XX:XX:XX:XX:XX".
 */
public class MAC implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] address = new byte[6];

	public MAC(String mac) {
		String[] parts = mac.split(":");
		if (parts.length != 6)
			throw new IllegalArgumentException("Invalid MAC address: " + mac);
		for (int i = 0; i < 6; i++) {
			if (!parts[i].matches("[0-9a-fA-F]{2}"))
				throw new IllegalArgumentException("Invalid MAC address: " + mac);
			// Parsing to int and then casting keeps high values; for example, "FF" is 255 and is
			// stored as byte -1, which %02X still prints as FF.
			address[i] = (byte) Integer.parseInt(parts[i], 16);
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < address.length; i++)
			sb.append(i == 0 ? "" : ":").append(String.format("%02X", address[i]));
		return sb.toString();
	}
}
