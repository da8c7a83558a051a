/*
 * Callback that receives the user after a messaging-token response.
 */
package com.mitetia.api;

public interface IUserDataHandler {
	void onUserMessagingTokenResponse(User user);
}
