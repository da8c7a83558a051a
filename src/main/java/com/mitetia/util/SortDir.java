/*
 * Which direction a sort runs: ascending, low to high, or descending.
 */
package com.mitetia.util;

public enum SortDir {
	Ascending,
	Descending
}
