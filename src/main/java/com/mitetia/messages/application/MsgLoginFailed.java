/*
 * Immutable signal telling listeners that a login attempt failed, with a reason code and a message
 * text that are set once and read back through getters.
 */
package com.mitetia.messages.application;

import com.mitetia.messages.MsgApplicationSignal;

public class MsgLoginFailed extends MsgApplicationSignal
{
    public enum FailureReason
    {
        ConnectionFailed,
        APIUnavailable,
        BadCredentials
    }

    private final FailureReason reason;
    private final String message;

    public MsgLoginFailed(FailureReason reason, String message) {
        super(SignalType.LoginFailed);
        this.reason = reason;
        this.message = message;
    }

    public FailureReason getReason() { return this.reason; }
    public String getMessage() { return this.message; }
}
