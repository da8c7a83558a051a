package com.mitetia.util;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * An int-keyed map, as android.util.SparseArray; iterates its values in key order.
 */
public class SparseArray<E> implements Iterable<E> {
	private final TreeMap<Integer, E> mMap = new TreeMap<Integer, E>();

	public E get(int key) { return mMap.get(key); }
	public void put(int key, E value) { mMap.put(key, value); }
	public void clear() { mMap.clear(); }

	@Override
	public Iterator<E> iterator() {
		return mMap.values().iterator();
	}
}
