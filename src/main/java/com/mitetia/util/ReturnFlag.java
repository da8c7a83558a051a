package com.mitetia.util;

/**
 * A mutable boolean passed in so a callee can report back; starts unset.
 */
public class ReturnFlag {
	private boolean mSet;

	public void set() { mSet = true; }
	public void unset() { mSet = false; }
	public boolean isSet() { return mSet; }
}
