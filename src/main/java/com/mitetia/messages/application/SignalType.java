package com.mitetia.messages.application;

/**
 * Kinds of in-process signal carried by MsgApplicationSignal. Signals never go on the wire.
 */
public enum SignalType {
    SocketClosing,
    ServiceStateChange,
    LoginFailed,
    ChartDataRequestFailed,
    CheckSubscriptions,
    ChartDataFlush
}
