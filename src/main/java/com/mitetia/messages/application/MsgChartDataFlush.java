package com.mitetia.messages.application;

import com.mitetia.messages.MsgApplicationSignal;

/**
 * Periodic signal telling chart data holders to flush what they have buffered. It carries no
 * data, so one shared instance serves every publication.
 */
public class MsgChartDataFlush extends MsgApplicationSignal {
    public static final MsgChartDataFlush instance = new MsgChartDataFlush();

    private MsgChartDataFlush() {
        super(SignalType.ChartDataFlush);
    }
}
