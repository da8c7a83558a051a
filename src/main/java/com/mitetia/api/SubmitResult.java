package com.mitetia.api;

/**
 * Outcome of an order action (submit, revise or pull).
 */
public enum SubmitResult {
	NotSubmitted,
	SubmitSuccess,
	SubmitFailed
}
