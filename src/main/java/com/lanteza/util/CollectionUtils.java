package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CollectionUtils
{
	/**
	 * Null counts as empty.
	 */
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	/**
	 * map must not be null. The result is null when no key is at or below key.
	 */
	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		return map.floorKey(key);
	}

	/**
	 * null both when no entry is at or below key and when the stored value is null.
	 */
	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		Map.Entry<K, V> entry = map.floorEntry(key);
		return entry == null ? null : entry.getValue();
	}
}
