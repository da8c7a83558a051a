/*
 * Finds which market of a contract is the active one: the eligible market with the highest TTV in
 * the server's chart contract data. The caller calls processesRequest once, which moves the object
 * from Pending to Processing and runs doProcessRequest on a new thread. That method loads the
 * contract's market picker list into a set of eligible IDs and sends a chart contract data request
 * at the same time. An anonymous handler stores the matching reply and releases a latch. If no
 * eligible market has trading volume, it asks again for earlier trade dates. Each path ends in
 * onRequestComplete, which sets the final status and calls the callback.
 */
package com.mitetia.api.chartdata.request;

import com.mitetia.Log;
import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.MarketPickerGroup;
import com.mitetia.api.MarketPickerListHandler;
import com.mitetia.api.MarketPickerMarket;
import com.mitetia.api.T4HostService;
import com.mitetia.api.chartdata.ChartDataHandler;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ChartRequestStatus;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgChartContractData;
import com.mitetia.messages.MsgChartContractDataRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ActiveMarketRequest 
{
	private static final String TAG = "ActiveMarketRequest";
	/**
	 * Called on the worker thread when processing ends, with either Complete or Failed status; the
	 * callee reads the outcome through getStatus, getActiveMarket and getActiveMarketID.
	 */
	public interface OnRequestCompleteHandler
	{
		void onRequestComplete(ActiveMarketRequest req);
	}
	
	/**
	 * Each server reply gets its own 30 000 ms wait. With the first request plus up to 15
	 * earlier-date requests, a run can wait at most 16 × 30 s = 480 s for chart replies.
	 */
	private static final int MAX_RESPONSE_WAIT_TIME_MS = (30 * 1000);
	/**
	 * Caps the number of extra chart requests for earlier dates, not the number of calendar days
	 * stepped over.
	 */
	private static final int MAX_DAYS_BACK = 15;
	
	private final Contract mContract;
	private final String mRequestDescr;
	/**
	 * Goes from Pending to Processing in processesRequest, then to Complete or Failed in
	 * onRequestComplete.
	 */
	private ChartDataRequestStatus mStatus = ChartDataRequestStatus.Pending;
	private String mFailMessage;
	/**
	 * The handler only accepts replies whose RequestID equals this value; it is emptied when the
	 * request finishes, so late replies are dropped.
	 */
	private String mPendingRequestID = "";
	private NDateTime mTradeDate;
	private MsgChartContractData mContractData = null;
	
	private String mActiveMarketID = "";
	private Market mActiveMarket = null;
	/**
	 * Zero means no market with positive TTV has been chosen yet; the earlier-date loop keeps
	 * running while it stays zero.
	 */
	private int mActiveMarketTTV = 0;

	/**
	 * marketsLatch is released by the picker list callback; serverRequestLatch is released by the
	 * chart handler and replaced for each new chart request.
	 */
	private CountDownLatch marketsLatch = null;
	private CountDownLatch serverRequestLatch = null;
	
	public ActiveMarketRequest(final Contract cntr)
	{
		mContract = cntr;
		String ruuid = UUID.randomUUID().toString();
		// The random UUID makes log lines from concurrent requests for the same contract tell
		// apart, e.g. "CME.ES / <uuid>".
		mRequestDescr = String.format("%s.%s / %s", mContract.getExchangeID(), mContract.getContractID(), ruuid);
	}

	public ChartDataRequestStatus getStatus()
	{
		return mStatus;
	}
	
	public Market getActiveMarket()
	{
		return this.mActiveMarket;
	}
	
	public String getActiveMarketID()
	{
		return this.mActiveMarketID;
	}
	
	/**
	 * The synchronized status check lets only the first call start a worker thread. The method
	 * returns at once, and the result arrives through the callback.
	 */
	public synchronized void processesRequest(final T4HostService service, final OnRequestCompleteHandler callback)
	{
		if(mStatus != ChartDataRequestStatus.Pending)
		{
    		Log.e(TAG, "processesRequest(), processesRequest() called more than once. Ignoring this call.");
    		return;
		}
		mStatus = ChartDataRequestStatus.Processing;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				doProcessRequest(service, callback);
			}
		}).start();
		
	}
	
	private void doProcessRequest(final T4HostService service, final OnRequestCompleteHandler callback )
	{
		Log.d(TAG, "doProcessRequest(), [" + mRequestDescr + "], Begin Processing.");
		// Both latches are created before any request goes out, so the callbacks always find a
		// latch to count down.
		marketsLatch = new CountDownLatch(1);
		serverRequestLatch = new CountDownLatch(1);
		
		if(service == null)
		{
			onRequestComplete(ChartDataRequestStatus.Failed, "Service shut down.", callback);
			return;
		}
		if(service.getMarketData() == null)
		{
			onRequestComplete(ChartDataRequestStatus.Failed, "Service shut down.", callback);
			return;
		}
		
		final Set<String> eligibleMarkets = new HashSet<String>();
		
		// Runs on whatever thread delivers chart data. Replies carrying an earlier request's ID,
		// such as a slow answer for a previous trade date, fail the ID check and are ignored.
		ChartDataHandler chartHandler = new ChartDataHandler()
		{
			@Override
			public void onChartDataResponse(Message msg)
			{
				if(msg instanceof MsgChartContractData)
				{
					MsgChartContractData response = (MsgChartContractData) msg;
					if(response.getRequestID().equals(mPendingRequestID))
					{
						mContractData = response;
						if(serverRequestLatch != null)
						{
							serverRequestLatch.countDown();
						}
					}
				}
			}
		};
		
		// Registered before the chart request is sent so the reply can't arrive unheard; the
		// finally block removes it.
		service.getMarketData().registerForChartData(chartHandler);
		try
		{
			service.getMarketData().requestMarketPickerList(mContract.getExchangeID(), mContract.getContractID(),
					new MarketPickerGroup(StrategyType.None, 0, 0),
					new MarketPickerListHandler()
					{
						@Override
						public void onMarketPickerListComplete(String exchangeID, String contractID, MarketPickerGroup group,
								List<MarketPickerMarket> marketList)
						{
							for(MarketPickerMarket pkrMkt : marketList)
							{
								eligibleMarkets.add(pkrMkt.MarketID);
							}
							marketsLatch.countDown();
							
						}

						@Override
						public void onMarketGroupsComplete(String exchangeID, String contractID, List<MarketPickerGroup> groupList) 
						{
							
						}
					});
			NDateTime now = service.getRemoteTime();
			mTradeDate = mContract.getTradeDate(now);
			
			Log.d(TAG, "processesRequest(), [" + mRequestDescr + "], Contract trade date is: " + mTradeDate);

			MsgChartContractDataRequest request = new MsgChartContractDataRequest();
			request.RequestID = UUID.randomUUID().toString();
			// The ID must be stored before the request is sent, or a fast reply could be
			// dropped by the ID check in the handler.
			mPendingRequestID = request.RequestID;
			request.ExchangeID = mContract.getExchangeID();
			request.ContractID = mContract.getContractID();
			request.TradeDate = mTradeDate.getDate();
			
			// The chart request runs in parallel with the picker list load; its reply is only
			// awaited after the eligible markets are known.
			service.sendChartDataRequest(request);
			try
			{
				// Blocks until onMarketPickerListComplete fires.
				marketsLatch.await();
				Log.d(TAG, "processesRequest(), [" + mRequestDescr + "], Market load complete, count: " + eligibleMarkets.size());
				if(eligibleMarkets.size() == 0)
				{
					onRequestComplete(ChartDataRequestStatus.Failed, "No markets for contract.", callback);
					return;
				}
				
				boolean responseReceived =  serverRequestLatch.await(MAX_RESPONSE_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
				if(!responseReceived)
				{
					onRequestComplete(ChartDataRequestStatus.Failed, "Timed out waiting for server response.", callback);
					return;
				}
				
				Log.d(TAG, "processesRequest(), [" + mRequestDescr + "], Server response recieved: status: " 
						+ mContractData.Status + ", markets: " + mContractData.Markets.size());
				// Keeps the eligible market with the highest positive TTV; ties keep the first
				// seen. Example: A TTV 50 eligible, B 80 not eligible, C 70 eligible gives A, then
				// skips B, then picks C with 70.
				if(mContractData.Status == ChartRequestStatus.Success)
				{
					for(MsgChartContractData.MarketData chartMkt : mContractData.Markets)
					{
						if(chartMkt.TTV > 0 && (mActiveMarketTTV == 0 || chartMkt.TTV > mActiveMarketTTV))
						{
							if(eligibleMarkets.contains(chartMkt.MarketID))
							{
								mActiveMarketID = chartMkt.MarketID;
								mActiveMarketTTV = chartMkt.TTV;
							}
						}
					}
				}
				
				// If the active market not found, go back some days...
				int daysBack = 0;
				while(mActiveMarketTTV == 0 && daysBack < MAX_DAYS_BACK)
				{
					// Each attempt starts one day before the last requested date. Any day whose
					// contract trade date is still the original trade date or later is stepped
					// over, so every request targets an earlier trading session.
					NDateTime date = request.TradeDate.AddDays(-1);
					while (mContract.getTradeDate(date).compareTo(mTradeDate) >= 0)
					{
						date = date.AddDays(-1);
					}
					
					Log.d(TAG, "processesRequest(), [" + mRequestDescr + "], Active market not determined. Trying trade date: " 
							+ date + ", days back: " + daysBack);
					
					// New GUID
					request.RequestID = UUID.randomUUID().toString();
					mPendingRequestID = request.RequestID;
					request.TradeDate = date.getDate();
					// The previous latch has already been counted down, so a new one is needed to
					// wait for this reply.
					serverRequestLatch = new CountDownLatch(1);
					service.sendChartDataRequest(request);
					
					responseReceived =  serverRequestLatch.await(MAX_RESPONSE_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
					if(!responseReceived)
					{
						onRequestComplete(ChartDataRequestStatus.Failed, "Timed out waiting for server response.", callback);
						return;
					}
					
					if(mContractData.Status == ChartRequestStatus.Success)
					{
						for(MsgChartContractData.MarketData chartMkt : mContractData.Markets)
						{
							if(chartMkt.TTV > 0 && (mActiveMarketTTV == 0 || chartMkt.TTV > mActiveMarketTTV))
							{
								if(eligibleMarkets.contains(chartMkt.MarketID))
								{
									mActiveMarketID = chartMkt.MarketID;
									mActiveMarketTTV = chartMkt.TTV;
								}
							}
						}
					}
					else
					{
						// Server request failed, abort
						onRequestComplete(ChartDataRequestStatus.Failed, "Server request failed: " + mContractData.Status, callback);
						return;
					}
					
					daysBack++;
				}
				
				// When TTV is still zero, every attempt has been used, or a server status other
				// than Success stopped the search on the first request.
				if(mActiveMarketTTV == 0)
				{
					// Default to the first market for contract
					mActiveMarket = service.getMarketData().getFirstMarket(mContract.getExchangeID(),
							mContract.getContractID(), ContractType.Future, StrategyType.None);
					if(mActiveMarket != null)
					{
						Log.d(TAG, "processesRequest(), [" + mRequestDescr + "], Active market not determined. Using first expiry: " 
								+ mActiveMarket.getMarketID());
					}
					else
					{
						Log.d(TAG, "processesRequest(), [" + mRequestDescr + "], Active market not determined. Unable to determine first expiry to use as default.");
					}
				}
				else
				{
					mActiveMarket = service.getMarketData().getMarket(mContract.getExchangeID(), mContract.getContractID(),
							mActiveMarketID, true);
					Log.d(TAG, "processesRequest(), [" + mRequestDescr + "], Active market determined: "+ mActiveMarketID);
				}
				// Either branch can leave mActiveMarket null, and then the request fails with
				// "Unknown".
				if(mActiveMarket != null)
				{
					onRequestComplete(ChartDataRequestStatus.Complete, "", callback);
				}
				else
				{
					onRequestComplete(ChartDataRequestStatus.Failed, "Unknown", callback);
				}
			}
			catch (InterruptedException ex)
			{
				onRequestComplete(ChartDataRequestStatus.Failed, "Interrupted", callback);
			}
		}
		catch (Exception e) 
		{
    		Log.d(TAG, "processesRequest(), Error.", e);
			onRequestComplete(ChartDataRequestStatus.Failed, "Error", callback);
		}
		finally
		{
			// Runs after every outcome inside the try, including the early returns, so the handler
			// never stays registered.
			service.getMarketData().unregisterForChartData(chartHandler);
		}
	}
	
	/**
	 * Records the final status and message and clears the pending ID. It then calls the callback
	 * and catches its exceptions, so a throwing callback does not land in doProcessRequest's catch
	 * and cause a second Failed report.
	 */
	private void onRequestComplete(ChartDataRequestStatus status, String failMessage, OnRequestCompleteHandler callback)
	{
		mFailMessage = failMessage;
		mStatus = status;
		mPendingRequestID = "";
		
		if(mStatus == ChartDataRequestStatus.Failed)
		{
			Log.e(TAG, "processesRequest(), [" + mRequestDescr + "], Request failed: " + mFailMessage);
		}
		else
		{
			// Complete is only passed when mActiveMarket is non-null, so this branch can read its
			// market ID.
			Log.d(TAG, "processesRequest(), [" + mRequestDescr + "], Request completed. Active market: " + mActiveMarket.getMarketID());
		}
		try
		{
			callback.onRequestComplete(ActiveMarketRequest.this);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "onRequestComplete(), OnRequestCompleteHandler callback raised an unhandled exception.", ex);
		}
	}
}
