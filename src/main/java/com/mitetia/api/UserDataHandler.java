package com.mitetia.api;

public class UserDataHandler implements IUserDataHandler {
	/**
	 * Does nothing by default. Override it to act once the user's messaging token response is
	 * stored.
	 */
	@Override
	public void onUserMessagingTokenResponse(User user) {
		// -- sub-class or program code handle the message here
	}
}
