package com.mitetia.messages.application;

import com.mitetia.messages.MsgApplicationSignal;

/**
 * Periodic signal asking the data handlers to re-check which subscriptions are still needed. It
 * carries no data, so one shared instance serves every publication.
 */
public class MsgCheckSubscriptions extends MsgApplicationSignal {
    public static final MsgCheckSubscriptions instance = new MsgCheckSubscriptions();

    private MsgCheckSubscriptions() {
        super(SignalType.CheckSubscriptions);
    }
}
