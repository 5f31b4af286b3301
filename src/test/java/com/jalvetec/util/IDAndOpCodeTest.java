/*
 * Checks that ID and OpCode stay equal across the ways they are built and across a serialization
 * round trip. An Integer ID and a Long ID of the same number are equal and hash alike, but not
 * equal to the string form. An OpCode made from a name equals one made from a key and the same
 * name.
 */
package com.jalvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

public class IDAndOpCodeTest {

	/**
	 * Serializes the object to bytes and reads it back, so equals compares two separate objects.
	 */
	private static Object copy(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(o);
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	void equalAcrossTheirFormsAndCopies() throws Exception {
		ID fromInteger = new ID(Integer.valueOf(42));
		ID fromLong = new ID(Long.valueOf(42));
		assertEquals(fromInteger, fromLong);
		assertEquals(fromInteger.hashCode(), fromLong.hashCode());
		assertEquals("42", fromLong.toString());
		assertNotEquals(fromInteger, new ID("42"));
		assertEquals(new ID("app"), copy(new ID("app")));

		OpCode constant = new OpCode("Get Profile");
		OpCode loaded = new OpCode("get_profile", "Get Profile");
		// The name-only and key-plus-name forms with the same name are equal, hash alike, and stay
		// equal after copying.
		assertEquals(constant, loaded);
		assertEquals(constant.hashCode(), loaded.hashCode());
		assertEquals(constant, copy(loaded));
		assertNotEquals(constant, new OpCode("Add Profile"));
	}
}
