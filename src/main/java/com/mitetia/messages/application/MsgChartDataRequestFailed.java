/*
 * Signal reporting that a chart data request failed, carrying the request's ID, a reason code and
 * an optional message text.
 */
package com.mitetia.messages.application;

import com.mitetia.messages.MsgApplicationSignal;

public class MsgChartDataRequestFailed extends MsgApplicationSignal {

    public enum FailureReason {
        NotConnected,
        NoConnections,
        NotInRole,
        Other
    }

    public final String RequestID;
    public final FailureReason Reason;
    public final String FailMessage;

    public MsgChartDataRequestFailed(String requestID, FailureReason reason) {
        super(SignalType.ChartDataRequestFailed);
        this.RequestID = requestID;
        this.Reason = reason;
        // The two-argument form sets the message to an empty string rather than null, so readers
        // can use FailMessage without a null check.
        this.FailMessage = "";
    }

    public MsgChartDataRequestFailed(String requestID, FailureReason reason, String failMessage) {
        super(SignalType.ChartDataRequestFailed);
        this.RequestID = requestID;
        this.Reason = reason;
        this.FailMessage = failMessage;
    }
}
