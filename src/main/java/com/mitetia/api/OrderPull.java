package com.mitetia.api;

import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.priceconversion.Price;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Request to pull orders for an account and market, optionally limited
 * to a side and price, or to specific order IDs.
 */
public class OrderPull implements Serializable
{
	//Account and Market are set at construction and are read-only.
	/**
	 * ID of the Account from which the Orders are to be pulled.
	 */
	public final String AccountID;
	/**
	 * Market for which orders are to be pulled.
	 */
	public final Market Market;
	/**
	 * Side from which orders are to be pulled.
	 */
	public final BuySell Side;
	/**
	 * Price at which orders are to be pulled.
	 */
	public final Price Price;
	/**
	 * IDs of the orders to be pulled.
	 */
	public final List<String> OrderIDs = new ArrayList<String>();

	/**
	 * These fields are transient, so they are not serialized. After deserialization they are null,
	 * not the initial values shown here.
	 */
	private transient List<String> mPulledOrderIDs = new ArrayList<String>();
	private transient SubmitResult mSubmitResult = SubmitResult.NotSubmitted;
	private transient String mSubmitMsg = "";
	
	public OrderPull(String accountID, Market market, BuySell side, Price price){
		AccountID = accountID;
		Market = market;
		Side = side;
		Price = price;
	}
	
	/**
	 * An Undefined side and a null price mean the pull is not limited to a side or a price.
	 */
	public OrderPull(String accountID, Market market){
		AccountID = accountID;
		Market = market;
		Side = BuySell.Undefined;
		Price = null;
	}
	
	public OrderPull(String accountID, Market market, String orderID){
		AccountID = accountID;
		Market = market;
		OrderIDs.add(orderID);
		Side = BuySell.Undefined;
		Price = null;
	}
	
	/**
	 * Sets the submission result, message and the IDs of the pulled orders.
	 */
	public void setSubmissionResult(SubmitResult result, String submitMsg, List<String> pulledOrders){
		mSubmitResult = result;
		mSubmitMsg = submitMsg;
		if(pulledOrders != null){
			// A null list keeps the previous pulled IDs. The wrapper is a read-only view, not a
			// copy, so later changes the caller makes to pulledOrders still show through.
			mPulledOrderIDs = Collections.unmodifiableList(pulledOrders);
		}
	}
	
	/**
	 * @return List of pulled order IDs.
	 */
	public List<String> getPulledOrderIDs(){
		return mPulledOrderIDs;
	}
	
	/**
	 * If pull request was submitted, indicates whether the submission was
	 * successful or not.
	 */
	public SubmitResult getSubmitResult(){
		return mSubmitResult;
	}
	
	/**
	 * Additional information set along with the submission result.
	 */
	public String getSubmitMessage(){
		return mSubmitMsg;
	}
}
