package com.mitetia.util;

/**
 * Container to ease passing around a tuple of two objects. This object provides a sensible
 * implementation of equals(), returning true if equals() is true on each of the contained
 * objects.
 * 
 * @see android.util.Pair
 */
public class Pair<F, S> {
	public final F first;
	public final S second;

	/** Constructs a Pair of two given objects. */
	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		// Type arguments are erased, so a Pair of any element types is compared by value.
		if (!(o instanceof Pair<?, ?>)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equal(p.first, first) && Objects.equal(p.second, second);
	}

	@Override
	public int hashCode() {
		// XOR makes Pair(a, b) and Pair(b, a) hash alike, and Pair(x, x) hash to 0.
		return ((first == null) ? 0 : first.hashCode())
				^ ((second == null) ? 0 : second.hashCode());
	}

	/** Convenience method for creating an appropriately typed pair. */
	public static <A, B> Pair<A, B> create(A a, B b) {
		return new Pair<A, B>(a, b);
	}
}
