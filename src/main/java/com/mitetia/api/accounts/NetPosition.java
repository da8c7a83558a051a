/*
 * Holds immutable buy, sell and net counts for a position, with flags for whether the net is
 * implied from spread legs and whether those legs agreed. The getNetDisplay overloads format the
 * net for display, and toString appends the buy and sell counts.
 */
package com.mitetia.api.accounts;

public class NetPosition {
    public final int Buys;
    public final int Sells;
    public final int Net;
    public final boolean Implied;
    public final boolean Balanced;

    /**
     * A flat, non-implied, balanced value.
     */
    public static final NetPosition Empty = new NetPosition(0, 0, 0, false, true);

    public NetPosition(int buys, int sells, int net, boolean implied, boolean balanced) {
        Buys = buys;
        Sells = sells;
        Net = net;
        Implied = implied;
        Balanced = balanced;
    }

    /**
     * A plain net shows as 5. An implied balanced net shows as (5), and an implied unbalanced net
     * as (5^).
     */
    public static String getNetDisplay(NetPosition netPosition) {
        if (netPosition.Implied) {
            if (netPosition.Balanced)
                return "(" + Integer.toString(netPosition.Net) + ")";
            else
                return "(" + Integer.toString(netPosition.Net) + "^)";
        }

        return Integer.toString(netPosition.Net);
    }

    /**
     * The same formatting as the other overload, taken from separate values instead of a
     * NetPosition.
     */
    public static String getNetDisplay(int net, boolean implied, boolean balanced) {
        if (implied) {
            if (balanced)
                return "(" + Integer.toString(net) + ")";
            else
                return "(" + Integer.toString(net) + "^)";
        }

        return Integer.toString(net);
    }

    @Override
    public String toString() {
        // For example, an implied unbalanced net of 2 with 3 buys and 1 sell prints (2^)(3 - 1).
        return getNetDisplay(this) + "(" + Buys + " - " + Sells + ")";
    }
}
