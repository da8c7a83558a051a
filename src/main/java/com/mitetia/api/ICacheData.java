package com.mitetia.api;

import com.mitetia.datetime.NDateTime;
import com.mitetia.messages.MsgContractDetailsMulti;
import com.mitetia.messages.MsgLoginResponse2;

import java.text.SimpleDateFormat;
import java.util.List;

public interface ICacheData {
	/**
	 * These shared SimpleDateFormat instances are not thread-safe, so concurrent callers must
	 * synchronize around them. Date only, for example "2024-03-15".
	 */
	public static final SimpleDateFormat DefaultDateFormat = NDateTime.createDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat DefaultDateTimeFormat = NDateTime.createDateFormat("yyyy-MM-dd HH:mm:ss");

	/**Saves the exchange data from the login response.*/
	void saveExchanges(MsgLoginResponse2 loginResponse);

	/**Saves the contract data.*/
	void saveContracts(MsgContractDetailsMulti msg);

	//region property methods

	/**
	 * Storage for a single value accessible using a unique name.
	 */
	String getProperty(String propertyName);

	void saveProperty(String propertyName, String value);

	//endregion

	//region search methods
	List<Contract> searchExchangeContracts(Exchange exchange, String searchString);

	List<Exchange> searchExchanges(String searchString);

	/**
	 * Looks up one contract of the given exchange by its ID.
	 */
	Contract getContract(Exchange exchange, String contractID);
}
