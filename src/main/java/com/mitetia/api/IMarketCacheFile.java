package com.mitetia.api;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.messages.MsgMarketDetails;

import java.text.SimpleDateFormat;
import java.util.List;

public interface IMarketCacheFile {
	SimpleDateFormat DefaultDateFormat = NDateTime.createDateFormat("yyyy-MM-dd");
	/**
	 * Same date pattern as ICacheData, but with milliseconds, for example "2024-03-15
	 * 09:30:00.125". These instances are shared and not thread-safe.
	 */
	SimpleDateFormat DefaultDateTimeFormat = NDateTime.createDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Downloads the market cache file.
	 */
	boolean downloadMarketCacheFile();

	Contract getContract();
	Market getMarket(MsgMarketDetails msg);
	Market getMarket(String marketID);

	boolean getExists();

	/**
	 * @return Creation date of the market cache file
	 */
	NDateTime getFileDateTime();
	Market getFirstMarket(ContractType contractType, StrategyType strategyType);
	List<Market> getMarketList();

	/**
	 * The groups and lists take "now", so a caller passing a different time can get different
	 * results.
	 */
	List<MarketPickerGroup> getMarketPickerGroups(ContractType contractType, NDateTime now);
	List<MarketPickerMarket> getMarketPickerList(MarketPickerGroup marketPickerGroup, NDateTime now);

	/**
	 * Steps from the given market to the next one; the second method steps by expiry.
	 */
	Market getNextMarket(Market currentMarket);
	Market getNextMarketExpiry(Market currentMarket);

	//region property methods

	/**
	 * Storage for a single value accessible using a unique name.
	 */
	String getProperty(String propertyName);
	void saveProperty(String propertyName, String value);

	//endregion
}
