package com.jalvetec.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Static helpers.
 */
public class WsUtils {

	/**
	 * Sleeps, swallowing an interruption.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Returns the elements of a raw list as a list of the given type.
	 */
	public static <T> List<T> generifyList(Collection<?> list, Class<T> type) {
		return new ArrayList<T>(generifyCollection(list, type));
	}

	/**
	 * Returns the elements of a raw collection as a collection of the given type.
	 */
	public static <T> Collection<T> generifyCollection(Collection<?> collection, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Object o : collection)
			result.add(type.cast(o));
		return result;
	}

	/**
	 * Returns the same map, typed.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> generifyMap(Map<?, ?> map, Class<K> keyType, Class<V> valueType) {
		return (Map<K, V>) map;
	}

	/**
	 * Copies the value of every field of 'from' into the same field of 'to'.
	 */
	public static void copy(Object from, Object to) throws Exception {
		for (Class<?> c = from.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
					continue;
				field.setAccessible(true);
				field.set(to, field.get(from));
			}
		}
	}
}
