/*
 * Pairs a ValidationType with a message key. The two-argument constructor leaves localization to
 * each getValidationMessage call. The three-argument one localizes once when built, appends the
 * advice after a CR LF line break, and returns that fixed text from then on.
 */
package com.mitetia.api;

import com.mitetia.Resource;

public class ValidationMessage {
	private final ValidationType mValidationType;
	private final String mValidationMessage;
	private final String mValidationMessage_loc;

	public ValidationMessage(ValidationType validationType, String validationMessage) {
		mValidationType = validationType;
		mValidationMessage_loc = validationMessage;
		mValidationMessage = "";
	}
	public ValidationMessage(ValidationType validationType, String validationMessage, String additionalAdvice) {
		mValidationType = validationType;
		mValidationMessage_loc = validationMessage;
		mValidationMessage = Resource.localizeString(validationMessage) + "\r\n" + additionalAdvice;
	}
	public ValidationType getValidationType() { return mValidationType; }
	public String getValidationMessage() {
		// Only the two-argument constructor leaves this empty, since the built text always holds
		// at least the line break.
		if (mValidationMessage.isEmpty()) { return Resource.localizeString(mValidationMessage_loc); }
		else { return mValidationMessage; }
	}
}
