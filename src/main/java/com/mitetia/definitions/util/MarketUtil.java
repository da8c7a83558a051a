/*
 * Merges and compares market-depth subscription settings so that one subscription can serve
 * several instrument requests. The DepthLevels overload keeps the larger numeric level. The
 * DepthBuffer overload returns a buffer covering both the new and the already subscribed buffer,
 * ranking Fast above Smart above Slow and keeping a Trade variant if either side carries trade
 * data. isDepthBufferSet reports whether an existing buffer already covers a requested one. All
 * methods are static and share no state.
 */
package com.mitetia.definitions.util;

import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;

public final class MarketUtil {

    /**
     * The private constructor stops the class from being instantiated, since it only holds static
     * helpers.
     */
    private MarketUtil() {
    }

    /**
     * Returns the greater of currValue and subscribedValue.
     * @param currValue     The value to compare with the subscribed value.
     * @param subscribedValue   The value that has been subscribed.
     * @return  The subscribed value or the greater of the two.
     */
    public static DepthLevels depthSubscribeAtLeast(final DepthLevels currValue, final DepthLevels subscribedValue) {
        // The strict comparison means a tie returns subscribedValue: with both values at 5, the
        // already subscribed instance is kept. A null argument throws NullPointerException at
        // getValue().
        if (currValue.getValue() > subscribedValue.getValue()) {
            return currValue;
        } else {
            return subscribedValue;
        }
    }

    /**
     * Performs the algorithm for determining the least amount of data to be subscribed to when dealing with two
     * different DepthBuffer items from different instrument requests.
     *
     * @param currValue            The buffer being compared to the previously subscribed.
     * @param subscribedValue      The previously subscribed buffer.
     * @return The <code>DepthBuffer</code> that covers both the compared and the previously subscribed buffer.
     */
    public static DepthBuffer depthSubscribeAtLeast(final DepthBuffer currValue, final DepthBuffer subscribedValue) {
        // All wins outright, so subscribedValue is never examined and may even be null here.
        if (currValue == DepthBuffer.All) {
            return DepthBuffer.All;
        }

        // Only All outranks FastTrade, so every other subscribed value collapses to FastTrade.
        if (currValue == DepthBuffer.FastTrade) {
            if (subscribedValue.equals(DepthBuffer.All)) {
                return DepthBuffer.All;
            }
            return DepthBuffer.FastTrade;
        }

        if (currValue == DepthBuffer.SmartTrade) {
            if (subscribedValue == DepthBuffer.All) {
                return DepthBuffer.All;
            }

            // Any Fast subscription takes the speed, and SmartTrade adds the trade part:
            // SmartTrade merged with FastSmart yields FastTrade.
            if (subscribedValue == DepthBuffer.FastTrade
                    || subscribedValue == DepthBuffer.FastSmart) {
                return DepthBuffer.FastTrade;
            }

            return DepthBuffer.SmartTrade;
        }

        if (currValue == DepthBuffer.SlowTrade) {
            if (subscribedValue == DepthBuffer.All) {
                return DepthBuffer.All;
            }

            if (subscribedValue == DepthBuffer.FastTrade
                    || subscribedValue == DepthBuffer.FastSmart) {
                return DepthBuffer.FastTrade;
            }

            // The speed comes from the Smart side and the trade part from SlowTrade, so SlowTrade
            // with Smart gives SmartTrade.
            if (subscribedValue == DepthBuffer.SmartTrade || subscribedValue == DepthBuffer.Smart) {
                return DepthBuffer.SmartTrade;
            }

            return DepthBuffer.SlowTrade;
        }

        // TradeOnly carries trade data with no speed of its own, so the result takes its speed
        // from subscribedValue and always keeps the Trade variant.
        if (currValue == DepthBuffer.TradeOnly) {
            if (subscribedValue == DepthBuffer.All) {
                return DepthBuffer.All;
            }

            if (subscribedValue == DepthBuffer.FastTrade
                    || subscribedValue == DepthBuffer.FastSmart) {
                return DepthBuffer.FastTrade;
            }

            if (subscribedValue == DepthBuffer.SmartTrade || subscribedValue == DepthBuffer.Smart) {
                return DepthBuffer.SmartTrade;
            }

            // Example: TradeOnly merged with SlowSmart gives SlowTrade, the slow speed plus trade
            // data.
            if (subscribedValue == DepthBuffer.SlowTrade
                    || subscribedValue == DepthBuffer.SlowSmart) {
                return DepthBuffer.SlowTrade;
            }

            return DepthBuffer.TradeOnly;
        }

        if (currValue == DepthBuffer.FastSmart) {
            if (subscribedValue == DepthBuffer.All) {
                return DepthBuffer.All;
            }

            // Every buffer carrying trade data forces the Trade variant, and FastSmart contributes
            // the Fast speed, so FastSmart with TradeOnly gives FastTrade.
            if (subscribedValue == DepthBuffer.FastTrade
                    || subscribedValue == DepthBuffer.SmartTrade
                    || subscribedValue == DepthBuffer.SlowTrade
                    || subscribedValue == DepthBuffer.TradeOnly) {
                return DepthBuffer.FastTrade;
            }

            return DepthBuffer.FastSmart;
        }

        if (currValue == DepthBuffer.Smart) {
            if (subscribedValue == DepthBuffer.All) {
                return DepthBuffer.All;
            }

            if (subscribedValue == DepthBuffer.FastTrade) {
                return DepthBuffer.FastTrade;
            }

            // A Smart speed joined with any slower-or-equal trade buffer rises to SmartTrade, e.g.
            // Smart with SlowTrade gives SmartTrade.
            if (subscribedValue == DepthBuffer.SmartTrade
                    || subscribedValue == DepthBuffer.SlowTrade
                    || subscribedValue == DepthBuffer.TradeOnly) {
                return DepthBuffer.SmartTrade;
            }

            if (subscribedValue == DepthBuffer.FastSmart) {
                return DepthBuffer.FastSmart;
            }

            return DepthBuffer.Smart;
        }

        // SlowSmart is the lowest ranked buffer handled here, so each faster or trade-bearing
        // subscribed value is mapped to its own speed, with Trade added where the subscribed value
        // carries trade data.
        if (currValue == DepthBuffer.SlowSmart) {
            if (subscribedValue == DepthBuffer.All) {
                return DepthBuffer.All;
            }

            if (subscribedValue == DepthBuffer.FastTrade) {
                return DepthBuffer.FastTrade;
            }

            if (subscribedValue == DepthBuffer.SmartTrade) {
                return DepthBuffer.SmartTrade;
            }

            // Slow speed plus trade data: SlowSmart with TradeOnly gives SlowTrade.
            if (subscribedValue == DepthBuffer.SlowTrade
                    || subscribedValue == DepthBuffer.TradeOnly) {
                return DepthBuffer.SlowTrade;
            }

            if (subscribedValue == DepthBuffer.FastSmart) {
                return DepthBuffer.FastSmart;
            }

            if (subscribedValue == DepthBuffer.Smart) {
                return DepthBuffer.Smart;
            }

            return DepthBuffer.SlowSmart;
        }

        // Reached when currValue is NoSubscription or matches none of the branches above,
        // including null; the subscribed value is returned unchanged, so a null subscribedValue
        // comes back as null.
        return subscribedValue;
    }

    /**
     * Determines if the depth buffer has been satisfied with the previous marketDepthBuffer
     * subscription.
     *
     * @param marketDepthBuffer A previous market depth buffer value.
     * @param depthBuffer       The market depth buffer to be checked.
     * @return true if <code>depthBuffer</code> is satisfied with <code>marketDepthBuffer</code>
     * otherwise false.
     */
    public static boolean isDepthBufferSet(
            final DepthBuffer marketDepthBuffer,
            final DepthBuffer depthBuffer) {

        // Stays false for any marketDepthBuffer not matched below, including null, so an unknown
        // existing subscription never counts as covering a request.
        boolean result = false;

        // All covers every request, so depthBuffer is not examined and may be null.
        if (marketDepthBuffer == DepthBuffer.All) {
            result = true;
        } else if (marketDepthBuffer == DepthBuffer.FastTrade) {
            // FastTrade covers every listed buffer except All itself.
            if (depthBuffer == DepthBuffer.FastTrade
                    || depthBuffer == DepthBuffer.FastSmart
                    || depthBuffer == DepthBuffer.SmartTrade
                    || depthBuffer == DepthBuffer.Smart
                    || depthBuffer == DepthBuffer.SlowTrade
                    || depthBuffer == DepthBuffer.SlowSmart
                    || depthBuffer == DepthBuffer.TradeOnly
                    || depthBuffer == DepthBuffer.NoSubscription) {
                result = true;
            }
        } else if (marketDepthBuffer == DepthBuffer.FastSmart) {
            // Unlike FastTrade, FastSmart does not cover TradeOnly or All.
            if (depthBuffer == DepthBuffer.FastTrade
                    || depthBuffer == DepthBuffer.FastSmart
                    || depthBuffer == DepthBuffer.SmartTrade
                    || depthBuffer == DepthBuffer.Smart
                    || depthBuffer == DepthBuffer.SlowTrade
                    || depthBuffer == DepthBuffer.SlowSmart
                    || depthBuffer == DepthBuffer.NoSubscription) {
                result = true;
            }
        } else if (marketDepthBuffer == DepthBuffer.SmartTrade) {
            // SmartTrade leaves out the Fast variants and All: a request for FastSmart against an
            // existing SmartTrade returns false.
            if (depthBuffer == DepthBuffer.SmartTrade
                    || depthBuffer == DepthBuffer.Smart
                    || depthBuffer == DepthBuffer.SlowTrade
                    || depthBuffer == DepthBuffer.SlowSmart
                    || depthBuffer == DepthBuffer.TradeOnly
                    || depthBuffer == DepthBuffer.NoSubscription) {
                result = true;
            }
        } else if (marketDepthBuffer == DepthBuffer.Smart) {
            // Smart covers the Smart and Slow buffers but neither TradeOnly nor any Fast variant.
            if (depthBuffer == DepthBuffer.SmartTrade
                    || depthBuffer == DepthBuffer.Smart
                    || depthBuffer == DepthBuffer.SlowTrade
                    || depthBuffer == DepthBuffer.SlowSmart
                    || depthBuffer == DepthBuffer.NoSubscription) {
                result = true;
            }
        } else if (marketDepthBuffer == DepthBuffer.SlowTrade) {
            // SlowTrade covers only the Slow buffers, TradeOnly and NoSubscription.
            if (depthBuffer == DepthBuffer.SlowTrade
                    || depthBuffer == DepthBuffer.SlowSmart
                    || depthBuffer == DepthBuffer.TradeOnly
                    || depthBuffer == DepthBuffer.NoSubscription) {
                result = true;
            }
        } else if (marketDepthBuffer == DepthBuffer.SlowSmart) {
            // SlowSmart is the narrowest speed buffer here and covers only the Slow pair and
            // NoSubscription.
            if (depthBuffer == DepthBuffer.SlowTrade
                    || depthBuffer == DepthBuffer.SlowSmart
                    || depthBuffer == DepthBuffer.NoSubscription) {
                result = true;
            }
        } else if (marketDepthBuffer == DepthBuffer.TradeOnly) {
            // TradeOnly covers only an identical request or no subscription at all.
            if (depthBuffer == DepthBuffer.TradeOnly
                    || depthBuffer == DepthBuffer.NoSubscription) {
                result = true;
            }
        } else if (marketDepthBuffer == DepthBuffer.NoSubscription) {
            // NoSubscription covers nothing but itself, so any real request against it returns
            // false.
            if (depthBuffer == DepthBuffer.NoSubscription) {
                result = true;
            }
        }
        return result;
    }
}
