package com.mitetia.collections;

/**
 * An item of a {@link TreeSetSpan}: how many positions it spans.
 */
public interface Spannable {
	int Span();
}
