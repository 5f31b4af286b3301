/*
 * Checks that invokeMethod picks a method from its arguments' runtime classes: a Vector fits
 * equals(Object), a boxed Integer fits int, and two arguments to equals fail.
 */
package com.jalvetec.reflect;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

public class ReflectUtilsTest {

	@Test
	void aMethodIsFoundByTheClassesItsParametersAccept() throws Exception {
		assertEquals(true, ReflectUtils.invokeMethod("Hello", "equals", new Vector<Object>(List.of("Hello"))));
		// Searching "Hello" for "lo" from index 1 finds it at 3.
		assertEquals(3, ReflectUtils.invokeMethod("Hello", "indexOf", "lo", 1), "Integer is passed as int");
		assertThrows(NoSuchMethodException.class, () -> ReflectUtils.invokeMethod("Hello", "equals", "a", "b"));
	}
}
