/*
 * Stores values under boxed double keys in a HashMap, so Double.equals applies: 0.0 and -0.0 are
 * different keys.
 */
package com.mitetia.util;

import java.util.HashMap;

/**
 * A double-keyed map.
 */
public class SparseDoubleArray<E> {
	private final HashMap<Double, E> mMap = new HashMap<Double, E>();

	public E get(double key) { return mMap.get(key); }
	public void put(double key, E value) { mMap.put(key, value); }
}
