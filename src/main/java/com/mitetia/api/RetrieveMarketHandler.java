package com.mitetia.api;

/**
 * Receives the result of a single market lookup.
 */
public interface RetrieveMarketHandler {
	enum Result {
		SucessFound,
		FailedUnknown
	}

	void onMarketRetrievalComplete(Result result, Market market);
}
