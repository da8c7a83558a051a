/*
 * Turns a Market into display text for its description and its expiry.
 */
package com.mitetia.application.chart;

import com.mitetia.api.Market;

public interface IMarketFormatter {

    String  getFormattedMarketDescription      (Market market);
    String  getFormattedExpiryDescription      (Market market);

}
