package com.mitetia.t4android.quoteboard;

/**
 * Event handler to notify host activity if the Quoteboard has switched to a different page.
 */
public interface PageChangedHandler {

    /**
     * Event fires when the QuoteBoard changes pages, and a quoteboard-page fragment is set to active.
     */
    void onQuotesPageChanged(int pageId);
}
