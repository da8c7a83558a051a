package com.mitetia.util;

/**
 * Which points a range query returns: Enclosed = only those inside the range; Extended = also the
 * nearest point outside each end.
 */
public enum RangeType {
	Enclosed,
	Extended
}
