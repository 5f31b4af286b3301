/*
 * Checks that the sorted list re-sorts on set and add. Also checks that a coordinate converter set
 * from decimal degrees gives its degrees and minutes and the same value as one built from those
 * degrees.
 */
package com.jalvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.discovery.utils.LonLatConverter;

import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

public class UtilitiesTest {

	@Test
	void aSortedListStaysSortedWhenAnElementIsReplaced() {
		WsSortedList<Integer> list = new WsSortedList<Integer>(Comparator.naturalOrder());
		list.addAll(List.of(5, 1, 3));
		// set returns the replaced 1 and places 9 in order, giving 3,5,9; adding 4 gives 3,4,5,9.
		assertEquals(1, list.set(0, 9));
		list.add(4);
		assertEquals(List.of(3, 4, 5, 9), List.copyOf(list));
	}

	@Test
	void aCoordinateSetInDecimalDegreesGivesItsDegreesMinutesAndValue() {
		LonLatConverter converter = new LonLatConverter(10.5);
		converter.setDecimalDegreeValue(34.75);
		assertEquals(34, converter.getDegree());
		// 0.75 of a degree is 45 minutes, with no remainder.
		assertEquals(45, converter.getMinute());
		assertEquals(0, converter.getMiliSecond());
		assertEquals(new LonLatConverter(34.75).getValue(), converter.getValue());
	}
}
