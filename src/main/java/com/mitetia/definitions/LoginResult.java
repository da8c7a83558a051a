/*
 * Defines a fixed set of named login result codes as static instances of a final class, each
 * pairing an int code with a display name. The static block builds every constant in declaration
 * order and indexes it in a map keyed by code, plus an array snapshot of all instances. get turns
 * a raw code into the matching instance; an unknown code is logged, wrapped in a new instance
 * named with a question mark and the number, and remembered so later lookups return that same
 * object.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An enum used as result codes when a log in attempt completes.
 */
@AsEnum
public final class LoginResult {
    private static final String TAG = LoginResult.class.getSimpleName();
    /**
     * Must stay declared above the static block: static initializers run in textual order, so
     * moving it below would leave it null when the block fills it. Keys are codes, values the one
     * shared instance per code.
     */
    private static    Map<Integer, LoginResult> map = new HashMap<>();
    /**
     * Snapshot array of every known instance, replaced by a larger array whenever get adds an
     * unknown code.
     */
    private static    LoginResult[] mValues;
    private final int     value;
    private final String  name;

    @Constant(-1) public static final LoginResult  Unknown;
    @Constant( 0) public static final LoginResult  Success;
    @Constant( 1) public static final LoginResult  Failed;
    @Constant( 2) public static final LoginResult  ApplicationNotValid;
    @Constant( 3) public static final LoginResult  FirmNotAllowed;
    @Constant( 4) public static final LoginResult  UserNotAllowed;
    @Constant( 5) public static final LoginResult  IncorrectVersion;
    @Constant( 6) public static final LoginResult  LoggedInElsewhere;
    @Constant( 7) public static final LoginResult  Logout;
    @Constant( 8) public static final LoginResult  UnexpectedDisconnect;
    @Constant( 9) public static final LoginResult  Unauthorized;
    @Constant(10) public static final LoginResult  UnexpectedError;
    @Constant(11) public static final LoginResult  RoleNotSupported;
    @Constant(12) public static final LoginResult  APIMessageBacklog;
    @Constant(13) public static final LoginResult  ServerMessageBacklog;
    @Constant(14) public static final LoginResult  PasswordExpired;
    @Constant(16) public static final LoginResult  PasswordChangeFailed;            ///< attempt to change password failed.
    @Constant(17) public static final LoginResult  PasswordAlreadyUsed;             ///< attempt to change password failed because it equals a previously used password.
    @Constant(18) public static final LoginResult  LockedOut;                       ///< user is locked out.
    @Constant(19) public static final LoginResult  AdditionalUsersNotAllowed;
    @Constant(20) public static final LoginResult  MarketDataNotSetup;              ///< no market data sub user accounts were specified or found.
    @Constant(21) public static final LoginResult  TwoFactorAuthenticationNotSetup; ///< two factor authentication is not set up.
    @Constant(22) public static final LoginResult  TwoFactorAuthenticationFailed;
    @Constant(23) public static final LoginResult  FIXSessionError;                 ///< Error with FIX session
    @Constant(24) public static final LoginResult  TwoFactorAuthenticationRequired; ///< two factor authentication must be used.

    static {
        // this section only executes once.

        List<LoginResult> list = new ArrayList<>();

        Unknown = new LoginResult(-1, "Unknown");
        list.add(Unknown);

        Success = new LoginResult(0, "Success");
        list.add(Success);

        Failed = new LoginResult(1, "Failed");
        list.add(Failed);

        ApplicationNotValid = new LoginResult(2, "ApplicationNotValid");
        list.add(ApplicationNotValid);

        FirmNotAllowed = new LoginResult(3, "FirmNotAllowed");
        list.add(FirmNotAllowed);

        UserNotAllowed = new LoginResult(4, "UserNotAllowed");
        list.add(UserNotAllowed);

        IncorrectVersion = new LoginResult(5, "IncorrectVersion");
        list.add(IncorrectVersion);

        LoggedInElsewhere = new LoginResult(6, "LoggedInElsewhere");
        list.add(LoggedInElsewhere);

        Logout = new LoginResult(7, "Logout");
        list.add(Logout);

        UnexpectedDisconnect = new LoginResult(8, "UnexpectedDisconnect");
        list.add(UnexpectedDisconnect);

        Unauthorized = new LoginResult(9, "Unauthorized");
        list.add(Unauthorized);

        UnexpectedError = new LoginResult(10, "UnexpectedError");
        list.add(UnexpectedError);

        RoleNotSupported = new LoginResult(11, "RoleNotSupported");
        list.add(RoleNotSupported);

        APIMessageBacklog = new LoginResult(12, "APIMessageBacklog");
        list.add(APIMessageBacklog);

        ServerMessageBacklog = new LoginResult(13, "ServerMessageBacklog");
        list.add(ServerMessageBacklog);

        PasswordExpired = new LoginResult(14, "PasswordExpired");
        list.add(PasswordExpired);

        // Code 15 has no constant, so get(15) takes the unknown-code path and yields an instance
        // named ?15.
        PasswordChangeFailed = new LoginResult(16, "PasswordChangeFailed");
        list.add(PasswordChangeFailed);

        PasswordAlreadyUsed = new LoginResult(17, "PasswordAlreadyUsed");
        list.add(PasswordAlreadyUsed);

        LockedOut = new LoginResult(18, "LockedOut");
        list.add(LockedOut);

        AdditionalUsersNotAllowed = new LoginResult(19, "AdditionalUsersNotAllowed");
        list.add(AdditionalUsersNotAllowed);

        MarketDataNotSetup = new LoginResult(20, "MarketDataNotSetup");
        list.add(MarketDataNotSetup);

        TwoFactorAuthenticationNotSetup = new LoginResult(21, "TwoFactorAuthenticationNotSetup");
        list.add(TwoFactorAuthenticationNotSetup);

        TwoFactorAuthenticationFailed = new LoginResult(22, "TwoFactorAuthenticationFailed");
        list.add(TwoFactorAuthenticationFailed);

        FIXSessionError = new LoginResult(23, "FIXSessionError");
        list.add(FIXSessionError);

        TwoFactorAuthenticationRequired = new LoginResult(24, "TwoFactorAuthenticationRequired");
        list.add(TwoFactorAuthenticationRequired);


        // Duplicate codes would make a later entry replace an earlier one in the map; each code
        // above is distinct, so every constant is reachable by get.
        for (LoginResult iter : list) {
            map.put(iter.getValue(), iter);
        }
        // The assignment runs before toArray, and since the new array is exactly list.size() long,
        // toArray fills that same array, leaving mValues holding every constant in list order.
        list.toArray(mValues = new LoginResult[list.size()]);
    }

    /**
     * Instances made here directly are not entered in the map; the constants and get are what keep
     * one shared instance per code.
     */
    LoginResult(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Returns the shared instance for a code. For example get(99) logs an error, stores a new
     * instance named ?99 under key 99 and grows mValues by one; a second get(99) then finds it in
     * the map and returns the same object without logging.
     */
    public static LoginResult get(int value) {
        LoginResult result = map.get(value);
        if (result == null) {
            Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
            result = new LoginResult(value, "?" + Integer.toString(value));
            map.put(value, result);

            // Revise the values cache.
            List<LoginResult> list = new ArrayList<>();
            // Copies the old snapshot, appends the new instance and allocates a fresh array one
            // longer, so the previous array is left as it was.
            Collections.addAll(list, mValues);
            list.add(result);
            list.toArray(mValues = new LoginResult[list.size()]);
        }
        return result;
    }


    @Override
    public String toString() {
        // Yields names such as LoginResult.Success, or LoginResult.?99 for a code created by get.
        return "LoginResult." + this.name;
    }
}
