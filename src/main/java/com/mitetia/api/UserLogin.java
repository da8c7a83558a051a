/*
 * Records one login: server, firm, user name, sign-in method, and either a password pair or a
 * signing key. It serves both as User's credential holder and as an entry in a recent-login list.
 * Credential fields are final, so a change means building a new instance with a copy constructor
 * that swaps in a signature or a password pair and resets the display fields. NewLogin is a shared
 * placeholder shown as a localized "new login" entry. toJSONString masks secrets, and compareTo
 * orders by type, server, firm and then user name.
 */
package com.mitetia.api;

import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.application.settings.PositionNotificationTapAction;
import com.mitetia.connection.ServerType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.util.SortUtil;

import java.security.Signature;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLogin implements Comparable<UserLogin> {
	public static final String TAG = "UserLogin";

	/**
	 * Type values: a real saved login versus the new-login placeholder.
	 */
	public static final int RECENT_LOGIN = 0;
	public static final int NEW_LOGIN = 1;
	/**
	 * Shared placeholder with empty credentials; toString shows it as the localized new-login
	 * label.
	 */
	public static final UserLogin NewLogin = new UserLogin();

	public final ServerType Server;
	public final String Firm;
	public final String UserName;
	public final SimpleSignInMethod SSIMethod;
	/**
	 * Non-null only when set by a signature constructor; the password-based constructors set it to
	 * null.
	 */
	public final Signature Signature;
	public final int Type;
	public final String Password;
	public final String NewPassword;

	/**
	 * These are mutable and take no part in compareTo; copy constructors do not carry them over.
	 */
	public NDateTime LastUsed = NDateTime.MinValue;
	public boolean NoPromptSSI = false;
	public String DisplayAccountID;
	public String DisplayMarketID;
	public PositionNotificationTapAction DisplayAction;

	private UserLogin() {
		Server = ServerType.Unknown;
		Firm = UserName = "";
		SSIMethod = SimpleSignInMethod.None;
		Password = NewPassword = "";
		Signature = null;
		Type = NEW_LOGIN;
		DisplayAccountID = "";
		DisplayMarketID = "";
		DisplayAction = PositionNotificationTapAction.RecentFills;
	}

	// -- construct a new UserLogin from an existing one
	public UserLogin(UserLogin existingId, Signature sig) {
		// Keeps the password pair and replaces the key. LastUsed and NoPromptSSI return to their
		// initial values and the display fields are reset.
		Server = existingId.Server;
		Firm = existingId.Firm;
		UserName = existingId.UserName;
		SSIMethod = existingId.SSIMethod;
		Password = existingId.Password;
		NewPassword = existingId.NewPassword;
		Signature = sig;
		Type = existingId.Type;
		DisplayAccountID = "";
		DisplayMarketID = "";
		DisplayAction = PositionNotificationTapAction.RecentFills;
	}
	public UserLogin(UserLogin existingId, String password, String newPassword) {
		Server = existingId.Server;
		Firm = existingId.Firm;
		UserName = existingId.UserName;
		SSIMethod = existingId.SSIMethod;
		// Null becomes "", so User's isEmpty and equals calls on these fields never meet null.
		Password = (password != null ? password : "");
		NewPassword = (newPassword != null ? newPassword : "");
		Signature = null;
		Type = existingId.Type;
		DisplayAccountID = "";
		DisplayMarketID = "";
		DisplayAction = PositionNotificationTapAction.RecentFills;
	}

	// -- construct a new RecentLogin
	public UserLogin(ServerType server, String firm, String username, SimpleSignInMethod ssiMethod, String password,
			String newPassword) {
		Server = server;
		Firm = firm;
		// Keeps at most the first 20 characters: "trader1" is unchanged, while a 25-character name
		// loses its last 5.
		UserName = username.substring(0, Math.min(20, username.length()));
		SSIMethod = ssiMethod;
		Password = (password != null ? password : "");
		NewPassword = (newPassword != null ? newPassword : "");
		Signature = null;
		Type = RECENT_LOGIN;
		DisplayAccountID = "";
		DisplayMarketID = "";
		DisplayAction = PositionNotificationTapAction.RecentFills;
	}

	public UserLogin(ServerType server, String firm, String username, SimpleSignInMethod ssiMethod, Signature sig) {
		Server = server;
		Firm = firm;
		UserName = username.substring(0, Math.min(20, username.length()));
		SSIMethod = ssiMethod;
		Password = NewPassword = "";
		Signature = sig;
		Type = RECENT_LOGIN;
		DisplayAccountID = "";
		DisplayMarketID = "";
		DisplayAction = PositionNotificationTapAction.RecentFills;
	}

	public UserLogin(ServerType server, String firm, String username, String password) {
		this(server, firm, username, SimpleSignInMethod.None, password, "");
	}

	public UserLogin(ServerType server, String firm, String username) { this(server, firm, username, SimpleSignInMethod.None, "", ""); }

	@Override
	public String toString() {
		// The placeholder shows its localized label; other entries show the server abbreviation,
		// three spaces, then firm/user.
		if (Type == NEW_LOGIN) { return Resource.localizeString("recent_account_list_new_login"); }
		else { return Server.getAbbrDescr() + "   " + Firm + "/" + UserName; }
	}

	public String toJSONString() {
		try {
			JSONObject json = new JSONObject();
				json.put("Server", Server.getAbbrDescr());
				json.put("Firm", Firm);
				json.put("UserName", UserName);
				json.put("SSIMethod", SSIMethod.toString());
				json.put("Type", Type);
				json.put("LastUsed", LastUsed.toString());
				json.put("NoPromptSSI", NoPromptSSI);
				// Secrets are written as "****" when present, so the output shows which
				// credentials exist without revealing them.
				json.put("Password", (Password != null && !Password.isEmpty() ? "****" : ""));
				json.put("NewPassword", (NewPassword != null && !NewPassword.isEmpty() ? "****" : ""));
				json.put("Signature", (Signature != null ? "****" : ""));
				json.put("DisplayAccountID", DisplayAccountID);
				json.put("DisplayMarketID", DisplayMarketID);
				json.put("DisplayAction", DisplayAction.toString());

			// Indented by 4 spaces; if a JSONException occurs the result is "{}".
			return json.toString(4);
		} catch (JSONException je) {
			Log.e(TAG, "toJSON(), Error: " + je.toString());
			return "{}";
		}
	}

	@Override
	public int compareTo(UserLogin another) {
		// Each key is consulted only on a tie; firm and user name compare case-insensitively, so
		// "ACME/Bob" and "acme/bob" rank equal.
		int ret = SortUtil.compare(this.Type, another.Type);
		if (ret == 0) { ret = SortUtil.compare(this.Server.getServerType(), another.Server.getServerType()); }
		if (ret == 0) { ret = SortUtil.compare(this.Server.getValue(), another.Server.getValue()); }
		if (ret == 0) { ret = this.Firm.compareToIgnoreCase(another.Firm); }
		if (ret == 0) { ret = this.UserName.compareToIgnoreCase(another.UserName); }
		return ret;
	}
	
}  // end class
