/*
 * Holds one user's credentials and the state the server returns at login, builds the outgoing
 * login and change-password messages, and takes in their responses. Credentials live in an
 * immutable UserLogin that is replaced whole whenever the password, pending new password or
 * signature changes. getLoginDetail fills a MsgLogin. processLoginResponse then records the user
 * ID, roles, result, expiry and auto-pull, turns a pending new password into the current one on
 * success, and sets the global charting role in ConfigContext.Default. A messaging-token response
 * is stored until the next login response clears it, and notification settings are read from and
 * written into that token's JSON.
 */
package com.mitetia.api;

import com.mitetia.Log;
import com.mitetia.api.user.notification.NotificationConfig;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.connection.ServerType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.AutoPullType;
import com.mitetia.definitions.LoginResult;
import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.messages.MsgChangePassword;
import com.mitetia.messages.MsgChangePasswordResponse;
import com.mitetia.messages.MsgLogin;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgUserMessagingToken;
import com.mitetia.util.Base64;
import com.mitetia.util.CryptoUtil;

import java.io.IOException;
import java.security.Signature;
import java.security.SignatureException;

public class User {
	public static final String TAG = "User";

	private UserLogin mUserLogin;
	/**
	 * Stays true until a login succeeds with a non-empty user ID, and is copied into every login
	 * message.
	 */
	private boolean mFirstLogin = true;
	private String mUserID;
	/**
	 * Role names wrapped in '|' delimiters, the form isInRole searches.
	 */
	private String mRoles;
	private LoginResult mLoginResult = LoginResult.Unknown;
	private NDateTime mPwdExpiryDate;
	private AutoPullType mAutoPull;
	private MsgUserMessagingToken mMsgUserMessagingToken = null;

	public User(UserLogin userLogin) { mUserLogin = userLogin; }

	public User(String userName, String password, String newPassword) {
		mUserLogin = new UserLogin(ServerType.Unknown, "", userName, SimpleSignInMethod.None, password, newPassword);
	}

	// -- password or signature
	public void setSignature(Signature sig) { mUserLogin = new UserLogin(mUserLogin, sig); }

	public String getUserName() { return mUserLogin.UserName; }
	public String getPassword() { return mUserLogin.Password; }
	public SimpleSignInMethod getSimpleSignInMethod() { return mUserLogin.SSIMethod; }
	public String getNewPassword() { return mUserLogin.NewPassword; }
	/**
	 * Returns null when no Signature is set or signing throws, and an empty array when the DER
	 * signature cannot be decoded.
	 */
	private byte[] signSSIChallenge(final byte[] saltBytes, String userId) {
    	byte[] signature = null;
    	if (mUserLogin.Signature != null) {
        	try {
				// The salt must be fed in before sign(), and sign() resets the Signature, so the
				// same key object can answer the next challenge.
				mUserLogin.Signature.update(saltBytes);
				byte[] rawSignature = mUserLogin.Signature.sign();
				// The signature is in DER format, an ASN.1 for two integers: ECDSASignature ::= SEQUENCE ( r INTEGER, s INTEGER ).
				//
				// Therefore we need to extract the 'r' and 's' numbers from the DER encoded signature ourselves.
				try {
					signature = CryptoUtil.decodeECDSADERSignature(rawSignature);
				} catch (IOException ex) {
					Log.e(TAG, "signSSIChallenge(), Error decoding EDCSA signature from DER format.",
							ex);
					// An empty array is not null, so getLoginDetail sends an empty Base64 password
					// instead of falling back to echoing the salt.
					signature = new byte[0];
				}
			} catch (SignatureException se) { Log.e(TAG, "Error signing SSI challenge.", se); }
		}
		return signature;
	}

	public String getUserID() { return mUserID; }

	// -- user role(s)
	public boolean isInRole(String role) {
		// The search includes the delimiters, so with roles "|Charting|BasicCharting|" the call
		// isInRole("Charting") matches but isInRole("Chart") does not; it is false when no roles
		// have been received or the user name is empty.
		if (mRoles != null && !mUserLogin.UserName.isEmpty()) { return mRoles.indexOf("|" + role.trim() + "|") >= 0; }
		return false;
	}

	// -- content for the *****login***** request message
	public void getLoginDetail(MsgLogin login, byte[] saltBytes, String userId) {
		login.UserName = mUserLogin.UserName;
		// Biometric sign-in with a key answers the server's salt challenge instead of sending the
		// stored password, and sends no new password; a missing or zero-length salt yields an
		// empty password.
		if (mUserLogin.SSIMethod == SimpleSignInMethod.Bio && mUserLogin.Signature != null) {
			if (saltBytes != null && saltBytes.length > 0) {
				byte[] signature = signSSIChallenge(saltBytes, userId);
				if (signature != null) {
					login.Password = Base64.encodeBytes(signature);
				} else {
					// We failed to sign the salt with our[User] private key, simply send the challenge string back as entry.
					login.Password = Base64.encodeBytes(saltBytes);
				}
			} else { login.Password = ""; }
			login.SSIMethod = mUserLogin.SSIMethod;
		} else {
			login.Password = mUserLogin.Password;
			// A new password is requested only when it is non-empty and differs from the current
			// one; otherwise an empty string is sent.
			if (!mUserLogin.NewPassword.isEmpty() && !mUserLogin.NewPassword.equals(mUserLogin.Password))
				login.NewPassword = mUserLogin.NewPassword;
			else
				login.NewPassword = "";
			login.SSIMethod = mUserLogin.SSIMethod;
		}
		login.FirstLogin = mFirstLogin;
	}

	// -- login results
	public LoginResult getLoginResult() { return mLoginResult; }
	public NDateTime getPwdExpiryDate() { return mPwdExpiryDate; }
	public AutoPullType getAutoPullType() { return mAutoPull; }

	// -- reset
	public void resetLoginAttempt(String password, String newPassword) {
		// This UserLogin constructor sets Signature to null, so after a reset only password
		// sign-in is possible until setSignature is called again.
		mUserLogin = new UserLogin(mUserLogin, password, newPassword);
		mLoginResult = LoginResult.Unknown;
	}

	// -- change password
	public MsgChangePassword changePassword(String currentPassword, String newPassword) {
		// Returns null unless the last login succeeded. The new password is stored as pending and
		// only becomes current once processPasswordChangeResponse sees success; the message
		// carries the caller's currentPassword, not the stored one.
		MsgChangePassword msg = null;
		if (mLoginResult == LoginResult.Success) {
			mUserLogin = new UserLogin(mUserLogin, mUserLogin.Password, newPassword);
			msg = new MsgChangePassword();
			msg.UserID = mUserID;
			msg.Password = currentPassword;
			msg.NewPassword = newPassword;
		}
		return msg;
	}

	public void processLoginResponse(MsgLoginResponse2 response){
		mUserID = response.UserID;
		mRoles = response.Roles;
		mLoginResult = response.Result;
		mPwdExpiryDate = response.PwdExpiresAt;
		mAutoPull = response.AutoPull;
		if (response.Result == LoginResult.Success && !mUserID.isEmpty()) {
			// On success the pending new password becomes the current password and the pending
			// value is cleared, so the next login does not ask for the change again.
			if (!mUserLogin.NewPassword.isEmpty()) { mUserLogin = new UserLogin(mUserLogin, mUserLogin.NewPassword, ""); }
			mFirstLogin = false;
		}
		// Charting is checked first, so a user holding both roles gets Standard; a user with
		// neither gets NotAllowed.
		if (isInRole("Charting")) { ConfigContext.Default.setUserRole(UserRole.Standard); }
		else if (isInRole("BasicCharting")) { ConfigContext.Default.setUserRole(UserRole.Basic); }
		else ConfigContext.Default.setUserRole(UserRole.NotAllowed);

		// Drops any token from an earlier session, so notification settings fall back to defaults
		// until a new token response arrives.
		mMsgUserMessagingToken = null;
	}

	// -- process the *****change-password response*****
	public void processPasswordChangeResponse(MsgChangePasswordResponse response) {
		if (response.Result == LoginResult.Success && !mUserLogin.NewPassword.isEmpty()) {
			mUserLogin = new UserLogin(mUserLogin, mUserLogin.NewPassword, "");
		}
	}
	// -- process the *****get-user-messaging-token response*****
	public MsgUserMessagingToken getUserMessagingToken() { return mMsgUserMessagingToken; }
	public NotificationConfig getUserNotificationConfig() {
		NotificationConfig cfg;
		// Defaults are used when there is no token, the token reports failure, or its JSON is
		// empty.
		if (mMsgUserMessagingToken != null && mMsgUserMessagingToken.Success && mMsgUserMessagingToken.ConfigJSON.length() > 0) {
			cfg = NotificationConfig.fromJSON(mMsgUserMessagingToken.ConfigJSON);
		} else {
			cfg = new NotificationConfig();
		}
		return cfg;
	}

	public void setUserNotificationConfig(NotificationConfig newConfig) {
		// Ignored without a successful token, so the change is lost rather than held.
		if (mMsgUserMessagingToken != null && mMsgUserMessagingToken.Success) {
			mMsgUserMessagingToken.ConfigJSON = newConfig.buildJSON().toString();
		}
	}

	public void processUserMessagingTokenResponse(MsgUserMessagingToken msgUserMessagingToken) {
		mMsgUserMessagingToken = msgUserMessagingToken;
		// A blank config is replaced with the default settings' JSON, so a later read returns the
		// same defaults.
		if (mMsgUserMessagingToken.ConfigJSON == null || mMsgUserMessagingToken.ConfigJSON.length() == 0) {
			// No saved notification settings: use the default settings.
			NotificationConfig cfg = new NotificationConfig();
			mMsgUserMessagingToken.ConfigJSON = cfg.buildJSON().toString();
		}
	}
}
