/*
 * Connects a client to a trading host and routes messages between that connection and registered
 * listeners. start builds the user data, and beginConnect runs connectSocket on a new thread.
 * connectSocket reads the server list from the server type's API URLs, splits it into
 * execute-and-quote and chart-data configurations, and opens a connection whose handler feeds
 * incoming messages into processMessage. State changes reach message handlers as
 * MsgServiceStateChange and host service handlers directly. Two daemon timers publish
 * subscription-check and chart-flush messages; sleep stops them with the connection and resume
 * rebuilds both. Chart requests go through an inner manager that opens its own connection on
 * demand, queues requests until login and closes the connection when idle.
 */
package com.mitetia.api;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.api.accounts.AccountData;
import com.mitetia.api.chartdata.ChartData;
import com.mitetia.connection.ConnectionClass;
import com.mitetia.connection.ConnectionConfig;
import com.mitetia.connection.ConnectionConfigXmlParser;
import com.mitetia.connection.IHostConnection;
import com.mitetia.connection.IMessageHandler;
import com.mitetia.connection.ServerType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.LoginResult;
import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.messages.ChartDataRequestMessage;
import com.mitetia.messages.ChartDataResponseMessage;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageType;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgNotification;
import com.mitetia.messages.application.MsgChartDataFlush;
import com.mitetia.messages.application.MsgChartDataRequestFailed;
import com.mitetia.messages.application.MsgCheckSubscriptions;
import com.mitetia.messages.application.MsgLoginFailed;
import com.mitetia.messages.application.MsgServiceStateChange;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class T4HostService
{
	// region Constants

	private static final int CHECK_SUBSCRIPTION_TIMER_PERIOD_MILLISECONDS = 15000;
	private static final String CHECK_SUBSCRIPTION_TIMER_NAME = "T4Android.T4HostService.CheckSubscriptionTimer";

	/**
	 * At 20 ms the flush message goes to every message handler about 50 times a second.
	 */
	private static final int CHART_DATA_FLUSH_TIMER_MILLISECONDS = 20;
	private static final String CHART_DATA_FLUSH_TIMER_NAME = "T4Android.T4HostService.ChartDataFlushTimer";

	private final static String TAG = "T4Android.T4HostService";

	// endregion

	// region State fields

	private List<ConnectionConfig> executeAndQuoteConnections = new ArrayList<>();
	/**
	 * ChartData entries from the same lookup; ChartConnectionManager opens its connection over
	 * them, and an empty list makes sendChartDataRequest fail with NoConnections.
	 */
	private List<ConnectionConfig> chartServerConnections = new ArrayList<>();

	/**
	 * Null until connectSocket creates it; sleep, a failed login and destroy set it back to null.
	 */
	private IHostConnection mConnection = null;
	private UserData mUserData;

	/**
	 * Changed only through setServiceState, which also notifies both kinds of listener.
	 */
	private ServiceState mServiceState = ServiceState.Created;

	/**
	 * Copy-on-write list, but register, unregister and publishMessage also lock on it, so a
	 * registration from another thread waits until a publish in progress has reached every
	 * handler.
	 */
	private final List<IMessageHandler> messageHandlers = new CopyOnWriteArrayList<>();
	/**
	 * Duplicates are filtered by the contains check; iteration in setServiceState and
	 * processNotification works on a snapshot of the list.
	 */
	private List<IHostServiceHandler> mHostServiceHandlers = new CopyOnWriteArrayList<>();

	private ChartConnectionManager mChartConnection = new ChartConnectionManager();

	private Timer checkSubscriptionTimer = null;
	private Timer chartDataFlushTimer = null;

	/**
	 * Null until the first login response; beginConnect refuses to connect once it holds any
	 * response, successful or not.
	 */
	private MsgLoginResponse2 mLastLoginResponse = null;

	private NDateTime mInactiveSince = null;
	private boolean mNotifiedInactive = false;

	// endregion

	// region Constructor methods

	public T4HostService() {
		Log.d(TAG, "T4HostService()");
	}

	/**
	 * Must run before the timers are needed; both timers are daemon threads, so they do not keep
	 * the process alive, and each tick runs on its own timer thread.
	 */
	public void initialize() {
		this.checkSubscriptionTimer = new Timer(CHECK_SUBSCRIPTION_TIMER_NAME, true);
		this.checkSubscriptionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				onCheckSubscriptionTimer();
			}
		}, CHECK_SUBSCRIPTION_TIMER_PERIOD_MILLISECONDS, CHECK_SUBSCRIPTION_TIMER_PERIOD_MILLISECONDS);

		this.chartDataFlushTimer = new Timer(CHART_DATA_FLUSH_TIMER_NAME, true);
		this.chartDataFlushTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				onChartDataFlushTimer();
			}
		}, CHART_DATA_FLUSH_TIMER_MILLISECONDS, CHART_DATA_FLUSH_TIMER_MILLISECONDS);
	}

	/**
	 * Must be called before beginConnect, which needs mUserData and the Started state; the change
	 * from Created never triggers the settings save in setServiceState.
	 */
	public void start(UserLogin login) {
		this.mUserData = new UserData(this, login);

		setServiceState(ServiceState.Started);
	}

	// endregion

	// region MsgLoginResponse2 and Authorization Properties

	/// <summary>
	/// The last login response message received from the host.
	/// </summary>
	public MsgLoginResponse2 getLastLoginResponse() { return this.mLastLoginResponse; }

	/// <summary>
	/// True when the last login response succeeded and authorized the device
	/// </summary>
	public boolean isDeviceAuthorized() {
		// False before any response arrives; all three conditions must hold, so a successful login
		// without device authorization still returns false.
		return this.mLastLoginResponse != null &&
				this.mLastLoginResponse.Result == LoginResult.Success &&
				this.mLastLoginResponse.DeviceAuthorized;
	}

	// endregion

	public void registerMessageHandler(IMessageHandler handler) {
		// The lock makes the contains check and the add one step against a concurrent
		// publishMessage.
		synchronized (messageHandlers) {
			if(!messageHandlers.contains(handler)) {
				messageHandlers.add(handler);
			}
		}
	}

	public void unregisterMessagehandler(IMessageHandler handler) {
		synchronized(messageHandlers) {
			if(messageHandlers.contains(handler)) {
				messageHandlers.remove(handler);
			}
		}
	}

	public void registerHostServiceHandler(IHostServiceHandler handler) {
		if(!mHostServiceHandlers.contains(handler)) {
			mHostServiceHandlers.add(handler);
		}
	}

	public void unregisterHostServiceHandler(IHostServiceHandler handler) {
		if(mHostServiceHandlers.contains(handler)) {
			mHostServiceHandlers.remove(handler);
		}
	}

	public UserData getUserData() {
		return this.mUserData;
	}

	// region Data components

	public MarketData getMarketData() { return this.mMarketData; }
	/**
	 * Field initializers run in declaration order before the constructor body, so these components
	 * receive a service whose later fields are not yet set.
	 */
	private MarketData mMarketData = new MarketData(this);

	public ChartData getChartData() { return this.mChartData; }
	private ChartData mChartData = new ChartData(this);

	public AccountData getAccountData() { return this.mAccountData; }
	private AccountData mAccountData = new AccountData(this);

	public IAlertManager getAlertManager() { return this.mAlertManager; }
	// Created after the data components: the alert manager registers with the account data.
	private IAlertManager mAlertManager = Host.createAlertManager(this);

	// endregion

	public NDateTime getRemoteTime() {
		// Before connecting or while sleeping there is no connection, so local time is returned
		// instead of host time.
		if (this.mConnection != null)
			return this.mConnection.getRemoteTime();

		return NDateTime.now();
	}

	public NDateTime getRemoteTime(NDateTime localTime) {
		// Without a connection the given local time is returned unchanged.
		return this.mConnection != null ? this.mConnection.getRemoteTime(localTime) : localTime;
	}

	public String getCacheFilename() {
		// The name is the server type's enum name plus a fixed suffix, for example a type named
		// Live gives "Live-cache-md.db"; the result is an empty string before start.
		if (this.mUserData != null)
			return this.mUserData.getServerType().name() + "-cache-md.db";
		return "";
	}

	// region UI Activity related

	private void onCheckSubscriptionTimer() {
		// As written checkInactivityTime returns false, so each 15-second tick publishes the check
		// message.
		if (checkInactivityTime()) {
			return;
		}

		// Published synchronously on the timer thread, so a slow handler delays the next tick of
		// this timer only.
		publishMessage(MsgCheckSubscriptions.instance);
	}

	// endregion

	// region Chart Data Flushing

	private void onChartDataFlushTimer() {
		// Runs on the flush timer's own thread every 20 ms.
		publishMessage(MsgChartDataFlush.instance);
	}

	// endregion

	public void beginConnect() {
		// Connecting is allowed only from Started with no login response yet; a second call while
		// Connecting, after a failed login or after a disconnect is logged and ignored.
		if (this.mServiceState == ServiceState.Started && this.mLastLoginResponse == null) {
			setServiceState(ServiceState.Connecting);

			// The HTTP lookup and connection setup run on a new thread, so the caller returns at
			// once in the Connecting state.
			connectSocket cSocket = new connectSocket(this.mUserData);
			Thread t = new Thread(cSocket);

			t.start();
		} else {
			ServiceState mStateLogChange = this.mServiceState;
			MsgLoginResponse2 mLogDetailsLogChange = this.mLastLoginResponse;
			Log.e(TAG, "beginConnect(), Unable to connect because this service instance was previously connected. ServiceState: " + mStateLogChange + ", last login response: " + mLogDetailsLogChange);
		}
	}

	public void beginConnect(Signature signature) {
		// mUserData must exist, so start must have been called; the signature is stored even when
		// the state check below rejects the connect.
		this.mUserData.setSignature(signature);

		if (this.mServiceState == ServiceState.Started && this.mLastLoginResponse == null) {
			setServiceState(ServiceState.Connecting);

			connectSocket cSocket = new connectSocket(this.mUserData);
			Thread t = new Thread(cSocket);

			t.start();
		}
		else {
			ServiceState mStateLogChange = this.mServiceState;
			MsgLoginResponse2 mLogDetailsLogChange = this.mLastLoginResponse;
			Log.e(TAG, "beginConnect(), Unable to connect because this service instance was previously connected. ServiceState: " + mStateLogChange + ", last login response: " + mLogDetailsLogChange);
		}
	}

	// region Sleep/Resume methods

	public void sleep() {
		// Acts only from Connected; calls in any other state do nothing.
		if(this.mServiceState == ServiceState.Connected) {
			if (this.checkSubscriptionTimer != null)
				this.checkSubscriptionTimer.cancel();

			if (this.chartDataFlushTimer != null)
				this.chartDataFlushTimer.cancel();

			// The state becomes Sleeping before the connection is stopped, so a disconnected
			// callback raised by stop sees Sleeping and does not switch to Disconnected; leaving
			// Connected here also triggers the settings save while the connection is still open.
			setServiceState(ServiceState.Sleeping);

			// Closes the connection with the charting server
			this.mChartConnection.disconnect();

			this.mConnection.stop();
			this.mConnection = null;
		}
	}

	public void resume() {
		// New Timer objects are built because a cancelled java.util.Timer cannot schedule tasks
		// again.
		if(this.mServiceState == ServiceState.Sleeping) {
			// Restart the timers
			this.checkSubscriptionTimer = new Timer(CHECK_SUBSCRIPTION_TIMER_NAME, true);
			this.checkSubscriptionTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					onCheckSubscriptionTimer();
				}
			}, CHECK_SUBSCRIPTION_TIMER_PERIOD_MILLISECONDS, CHECK_SUBSCRIPTION_TIMER_PERIOD_MILLISECONDS);

			this.chartDataFlushTimer = new Timer(CHART_DATA_FLUSH_TIMER_NAME, true);
			this.chartDataFlushTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					onChartDataFlushTimer();
				}
			}, CHART_DATA_FLUSH_TIMER_MILLISECONDS, CHART_DATA_FLUSH_TIMER_MILLISECONDS);

			// connectSocket repeats the full server lookup; mLastLoginResponse is not checked on
			// this path, so resume works after an earlier login.
			setServiceState(ServiceState.Connecting);

			// Get a new connection to the host
			connectSocket cSocket = new connectSocket(this.mUserData);
			Thread t = new Thread(cSocket);

			t.start();
		}
		else {
			ServiceState mStateLogChange = this.mServiceState;
			MsgLoginResponse2 mLogDetailsLogChange = this.mLastLoginResponse;
			Log.e(TAG, "resume(), Resume called, but service is not sleeping. ServiceState: " + mStateLogChange + ", last login response: " + mLogDetailsLogChange);
		}
	}

	// endregion

	// region Service state members

	public enum ServiceState {
		/**
		 * State from construction until start is called.
		 */
		Created,

		/**
		 * Service was started
		 */
		Started,

		/**
		 * Service is actively attempting to connect or log in to the host.
		 */
		Connecting,

		/**
		 * Service is connected and logged on
		 */
		Connected,

		/**
		 * Service is in low power state
		 */
		Sleeping,

		/**
		 * Service lost connection to the host.
		 */
		Disconnected,

		/**
		 * Last login attempt failed.
		 */
		LoginFailed,

		/**
		 * Service was stopped
		 */
		Stopped
	}

	public ServiceState getServiceState() {
		return this.mServiceState;
	}

	/**
	 * Ordinary state changes pass false; only the loggedIn callback passes true.
	 */
	private void setServiceState(ServiceState state) {
		setServiceState(state, false);
	}

	/**
	 * The previous state is captured before assignment so listeners get both ends of the
	 * transition.
	 */
	private void setServiceState(ServiceState state, boolean isaLogin) {
		ServiceState tmpState = this.mServiceState;
		this.mServiceState = state;

		Log.d(TAG,"setServiceState(), Service state change from " + tmpState + " to " + state);

		// For example Connected to Sleeping or Connected to Stopped saves settings, while
		// Connecting to Connected does not.
		if (tmpState == ServiceState.Connected && state != ServiceState.Connected) {
			// Save settings as soon as the service leaves the connected state
			this.mUserData.saveSettingsToServer();
		}

		// Publish the service state change to the message handlers

		publishMessage(new MsgServiceStateChange(tmpState, state, isaLogin));

		// Notify the host service handlers

		for(IHostServiceHandler handler : mHostServiceHandlers) {
			try {
				handler.onServiceStateChanged(state);
			} catch(Exception ex) {
				Log.e(TAG, "Host service handler threw an exception.", ex);
			}
		}
	}

	// endregion

	// region Message routing methods (outgoing and incoming)

	private void publishMessage(final Message msg) {
		// Handlers run in registration order on the calling thread while the list lock is held; an
		// exception from one is logged and the rest still receive the message.
		synchronized (messageHandlers) {
			for(IMessageHandler handler : messageHandlers) {
				try {
					handler.onMessage(msg);
				} catch(Exception ex) {
					Log.e(TAG, "Message handler threw an exception.", ex);
				}
			}
		}
	}

	/**
	 * Runs publishMessage on a new thread, so the caller returns before any handler runs and
	 * handlers receive the message on that thread.
	 */
	private void beginPublishMessage(final Message msg) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				publishMessage(msg);
			}
		}).start();
	}

	/**
	 * Order matters: chart connection and alert manager first, then the timers, then Stopped
	 * (which saves settings if the service was Connected), then waiting for pending saves before
	 * the logout is sent, and finally user data teardown.
	 */
	public void destroy() {
		Log.d(TAG,"onDestroy(), Logging out.");

		this.mChartConnection.destroy();

		if (this.mAlertManager != null)
			this.mAlertManager.destroy();

		if (this.checkSubscriptionTimer != null)
			this.checkSubscriptionTimer.cancel();

		if (this.chartDataFlushTimer != null)
			this.chartDataFlushTimer.cancel();

		setServiceState(ServiceState.Stopped);

		try {
			if (this.mUserData != null)
				this.mUserData.waitForPendingSettingsToSave();

			if (this.mConnection != null && this.mConnection.isConnected()) {
				// A logout is sent as a login response carrying the Logout result and an empty
				// user ID.
				MsgLoginResponse2 msgLogout = new MsgLoginResponse2();
				msgLogout.UserID = "";
				msgLogout.Result = LoginResult.Logout;

				if (this.mConnection != null)
					this.mConnection.sendMessage(msgLogout);

				// Close the connection on a background thread once the logout request has been sent,
				// without waiting for the logout to go through.
				new Thread(new Runnable() {
					@Override
					public void run() {
						mConnection.stop();
						mConnection = null;
					}
				}).start();
			} else if (this.mConnection != null) {
				this.mConnection.stop();
				this.mConnection = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, "onDestroy(), Error.", ex);
		}

		if (this.mUserData != null)
			this.mUserData.destroy();

		Log.d(TAG,"onDestroy(), Logged out.");
	}

	public boolean sendMessage(Message msg) {
		// TwoFactorAuthentication messages may use a connection that exists but is not yet
		// connected; everything else needs a connected one, and the result is false when sending
		// is refused.
		if (this.mConnection == null || (!this.mConnection.isConnected() && msg.getMessageType() != MessageType.TwoFactorAuthentication)) {
			Log.e(TAG, "sendMessage(), No connection to send message. State: " + this.getServiceState() + ", Message: " + msg);
			return false;
		}
		return this.mConnection.sendMessage(msg);
	}

	public void sendChartDataRequest(Message msg) {
		// Checks run in order: user data, chart configurations, charting role; the first that
		// fails publishes a failure carrying the request ID, otherwise the request goes to the
		// chart manager.
		ChartDataRequestMessage request = (ChartDataRequestMessage) msg;

		if (request != null) {
			if (this.mUserData == null) {
				Log.e(TAG, "sendChartDataRequest(), Request failed: Not connected or logged in.");
				// Failures are published through beginPublishMessage, so handlers get them on a
				// separate thread after this method returns.
				beginPublishMessage(new MsgChartDataRequestFailed(request.getRequestID(),
						MsgChartDataRequestFailed.FailureReason.NotConnected));
			} else if (this.chartServerConnections.size() <= 0) {
				Log.e(TAG, "sendChartDataRequest(), Request failed: No chart connection configurations.");
				beginPublishMessage(new MsgChartDataRequestFailed(request.getRequestID(),
						MsgChartDataRequestFailed.FailureReason.NoConnections));
			} else if (!this.mUserData.inRoleBasicCharting()) {
				Log.e(TAG, "sendChartDataRequest(), Request failed: User not in charting role.");
				beginPublishMessage(new MsgChartDataRequestFailed(request.getRequestID(),
						MsgChartDataRequestFailed.FailureReason.NotInRole));
			} else
				this.mChartConnection.requestChartData(msg);
		} else
			Log.e(TAG, "Message is not a ChartDataRequestMessage: " + msg);
	}

	// endregion

	// region Message processing methods (handling)

	public void onMessage(Message msg) {
		// Entry point for messages arriving on the main connection's handler thread.
		processMessage(msg);
	}

	private void processMessage(Message msg) {
		// Only login responses and notifications get extra handling; every other message type is
		// published unchanged.
		switch(msg.getMessageType()) {
			case LoginResponse2:
				processLoginResponse((MsgLoginResponse2)msg);
				break;
			case Notification:
				processNotification((MsgNotification)msg);
				break;
			default:
				publishMessage(msg);
				break;
		}
	}

	private void processLoginResponse(MsgLoginResponse2 response) {
		Log.d(TAG, "processLoginResponse(), Result: " + response.Result);

		// Stored whatever the result, so isDeviceAuthorized reflects it and beginConnect is
		// blocked from then on.
		this.mLastLoginResponse = response;

		if (response.Result == LoginResult.Success) {
			// On success the response is published first, then each message it carries in order;
			// the switch to Connected comes from the loggedIn callback, not from here.
			publishMessage(response);

			for (Message msg : response.Messages)
				publishMessage(msg);		// Send any user display messages

			Password.setComplexity(response.PwdComplexity);
		} else {
			// An expired password also updates the complexity rules, since the user will need them
			// for a new password.
			if (response.Result == LoginResult.PasswordExpired)
				Password.setComplexity(response.PwdComplexity);

			publishMessage(response);

			Log.e(TAG, "Login Failed: " + response.Result);
			// Handlers see the failed response before the state change, and the connection is then
			// stopped and cleared, so sendMessage returns false afterwards.
			setServiceState(ServiceState.LoginFailed);

			if(this.mConnection != null) {
				this.mConnection.stop();
				this.mConnection = null;
			}
		}
	}

	private void processNotification(MsgNotification msg) {
		// Host service handlers hear of the notification before message handlers; exceptions are
		// logged per handler.
		for(IHostServiceHandler handler : mHostServiceHandlers) {
			try {
				handler.onNotification(msg);
			} catch(Exception ex) {
				Log.e(TAG, "Host service handler threw an exception.", ex);
			}
		}

		publishMessage(msg);
	}

	// endregion

	// region Utility methods and interfaces

	public interface IHostServiceHandler {
		boolean isActiveUI();
		/**
		 * Called from setServiceState after the message handlers have received
		 * MsgServiceStateChange.
		 */
		void onServiceStateChanged(ServiceState state);
		/**
		 * Called from processNotification before the notification is published to message
		 * handlers.
		 */
		void onNotification(MsgNotification notification);
	}

	/**
	 * Makes up to three rounds over every base URL of the server type; the first response that
	 * parses decides the result: the method set when SSI is supported, null when it is not. If
	 * every attempt throws, for example six failures with two URLs, an empty set is returned, so
	 * empty means unreachable and null means unsupported.
	 */
	public static Set<SimpleSignInMethod> getAvailableSSIMethods(String firmID, String userName, ServerType serverType, String deviceID) {
		// Get the connection from the API

		final int RETRY_COUNT = 3;
		int retryNumber = 0;

		while(retryNumber < RETRY_COUNT) {
			String urlSuffix = String.format(Locale.US, "Servers/GetServers.aspx?firm=%s&user=%s&app=%s&sys=%d&dev=%s", encodeQueryValue(firmID), encodeQueryValue(userName), Host.getApplicationName(serverType), serverType.getServerType(), encodeQueryValue(deviceID));
			String[] baseApiURLs = serverType.getUrls();

			for(String baseUrl : baseApiURLs) {
				String url = baseUrl + "/" + urlSuffix;
				// The current time in milliseconds is appended as dt, so each attempt's URL
				// differs.
				String attemptURL = url + String.format("&dt=%d", System.currentTimeMillis());

				Log.d(TAG, "getAvailableSSIMethods(), url: " + attemptURL);

				try {
					URL apiURL = new URL(attemptURL);
					URLConnection connection = apiURL.openConnection();
					ConnectionConfigXmlParser parser = new ConnectionConfigXmlParser();
					try (InputStream stream = connection.getInputStream()) {
						parser.parse(stream);
					}

					if(parser.getSSISupported()) {
						return parser.getSSI();
					} else {
						return null;
					}
				} catch(Exception ex) {
					// The attempt number logged is the round, so every URL in the same round
					// reports the same number.
					Log.e(TAG, "getAvailableSSIMethods(), Failed attempt " + (retryNumber + 1) + " of " + RETRY_COUNT + ". Error.", ex);
				}
			}

			++retryNumber;
		}


		return new HashSet<>();
	}

	private boolean checkInactivityTime() {
		return false;
	}

	/**
	 * Null is returned as is, and String.format then renders it as the text null; UTF-8 is always
	 * supported on Java, so the catch returns the raw value only in theory.
	 */
	private static String encodeQueryValue(String value) {
		if (value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return value;
		}
	}

	// endregion

	// region Connect socket to host server thread

	class connectSocket implements Runnable {
		private UserData ud;

		public connectSocket(UserData ud) {
			this.ud = ud;
		}

		@Override
		public void run() {
			// Both lists are cleared first, so a lookup after resume does not add configurations a
			// second time.
			T4HostService.this.executeAndQuoteConnections.clear();
			T4HostService.this.chartServerConnections.clear();
			ServerType t = ud.getServerType();
			String firmID = ud.getFirm();
			String userName = ud.getUserName();

			// For an Unknown server type only an error is logged; no failure message is published
			// and the state stays Connecting.
			if (t.equals(ServerType.Unknown) == false) {
				String urlSuffix = "";

				urlSuffix = String.format(Locale.US,
                    "Servers/GetServers.aspx?firm=%s&user=%s&app=%s&sys=%d",
                    encodeQueryValue(firmID), encodeQueryValue(userName), Host.getApplicationName(t), t.getServerType());

				String[] baseApiURLs = t.getUrls();
				String apiMessage = "";

				// Base URLs are tried in order and the loop stops at the first response listing at
				// least one host of any class; a response with no hosts leaves its non-empty API
				// message, and later such messages replace earlier ones.
				for(int i=0; i<baseApiURLs.length; i++) {
					String url = baseApiURLs[i] + "/" + urlSuffix;
					String attemptURL = url + String.format("&dt=%d", System.currentTimeMillis());

					Log.d(TAG,"url: " +attemptURL);

					try {
						URL apiURL = new URL(attemptURL);
						URLConnection connection = apiURL.openConnection();
						ConnectionConfigXmlParser parser = new ConnectionConfigXmlParser();
						try (InputStream stream = connection.getInputStream()) {
							parser.parse(stream);
						}

						// Support details are set from every response that parses, so the last one
						// parsed wins.
						ud.setSupportDetails(parser.getURL(), parser.getContactInfo());

						List<ConnectionConfig> availableHosts = parser.getConnections();
						String lastMessage = parser.getAPIMessage();

						if(availableHosts.size() > 0) {
							for (ConnectionConfig hostConfig : availableHosts) {
								if (hostConfig.getConnectionClass().equals(ConnectionClass.ExecuteAndQuote))
									executeAndQuoteConnections.add(hostConfig);
								else if (hostConfig.getConnectionClass().equals(ConnectionClass.ChartData)) {
									T4HostService.this.chartServerConnections.add(hostConfig);
								}
							}

							// A response listing only chart hosts also stops the loop, which then
							// leaves the execute-and-quote list empty and leads to the failure
							// below.
							break;
						}
						else {
							if (lastMessage != null && lastMessage.length() > 0)
								apiMessage = lastMessage;
						}

					} catch(Exception ex) {
						Log.e(TAG, "Error.", ex);
					}
				}

				// With no execute-and-quote host the login fails: the API message is shown if one
				// was received, otherwise the localized t4_unavailable text; the service state is
				// not changed here.
				if(T4HostService.this.executeAndQuoteConnections.size() == 0) {
					String msg = apiMessage.length() == 0 ? Resource.localizeString("t4_unavailable") : apiMessage;
					Log.e(TAG, "Connection configuration not found");
					T4HostService.this.publishMessage(new MsgLoginFailed(MsgLoginFailed.FailureReason.APIUnavailable, msg));
					return;
				}

				Log.d(TAG, String.format("%d connections found in configuration file", T4HostService.this.executeAndQuoteConnections.size()));
			} else {
				Log.e(TAG, "Error. Unknown server type.");
				return;
			}

			// Randomizes the order of the host list handed to createConnection.
			Collections.shuffle(T4HostService.this.executeAndQuoteConnections);
			// The connection reports through mConnectionHandler, so its messages enter
			// processMessage and its login and disconnect events drive the service state.
			T4HostService.this.mConnection = com.mitetia.Host.createConnection("Execute and Quote", T4HostService.this.mUserData, T4HostService.this.executeAndQuoteConnections, T4HostService.this.mConnectionHandler);
			T4HostService.this.mConnection.start();
		}
	}

	// endregion

	// region Connection handler (receives messages, manages state based on connection events)

	private IHostConnection.HostConnectionHandler mConnectionHandler = new IHostConnection.HostConnectionHandler() {
	    @Override
	    public void message(IHostConnection conn, Message msg) {
            // Runs on the connection's thread, so every handler call made by processMessage does
            // too.
            onMessage(msg);
	    }

	    @Override
	    public void loggedIn(IHostConnection conn, boolean firstLogin) {
            // Passing true lets MsgServiceStateChange listeners tell a completed login from other
            // transitions into Connected.
            setServiceState(ServiceState.Connected, true);
	    }

	    @Override
	    public void disconnected(IHostConnection conn, String details) {
            // While sleeping, the disconnect caused by sleep itself is ignored so the state stays
            // Sleeping for resume.
            if (mServiceState != ServiceState.Sleeping) {
                setServiceState(ServiceState.Disconnected);
            }
	    }
	};

	// endregion

	private class ChartConnectionManager{
		/**
		 * Manages a separate chart-data connection that is opened on the first request, fed queued
		 * requests once it logs in, and closed after a minute without traffic.
		 */
		private static final String CHART_DATA_TIMER = "T4Host.ChartConnectionManager.ChartConnectionTimer";

		private IHostConnection mChartConnection = null;
		/**
		 * Holds requests made before the chart connection has logged in; loggedIn drains it in
		 * FIFO order.
		 */
		private final ConcurrentLinkedQueue<Message> mOutgoingRequestQueue = new ConcurrentLinkedQueue<>();
		private Timer mConnectionTimer = null;
		/**
		 * Time of the last request or received chart message; the inactivity timer measures from
		 * it.
		 */
		private NDateTime mLastDataTime = null;
		/**
		 * Guards the connection, the timer and the queue drain so that requests, login and
		 * shutdown do not interleave.
		 */
		private final Object lock = new Object();
		private boolean isDestroyed = false;

		public ChartConnectionManager() {

		}

		public void destroy() {
			// Once destroyed, the manager stays inert: requestChartData, disconnect and the timer
			// all return early.
			if (this.isDestroyed)
				return;

			synchronized (this.lock) {
				this.isDestroyed = true;

				if (this.mConnectionTimer != null) {
					this.mConnectionTimer.cancel();
					this.mConnectionTimer = null;
				}

				try {
					// Same logout-then-stop pattern as the service's destroy, with the connection
					// handler cleared so no further callbacks arrive.
					if (this.mChartConnection != null && this.mChartConnection.isConnected()) {
						MsgLoginResponse2 msgLogout = new MsgLoginResponse2();
						msgLogout.UserID = "";
						msgLogout.Result = LoginResult.Logout;

						if (this.mChartConnection != null)
							this.mChartConnection.sendMessage(msgLogout);

						// Close the connection on a background thread once the logout request has been sent,
						// without waiting for the logout to go through.
						new Thread(new Runnable() {
							@Override
							public void run() {
								mChartConnection.stop();
								mChartConnection.setConnectionHandler(null);
								mChartConnection = null;
							}
						}).start();

					} else if (this.mChartConnection != null) {
						this.mChartConnection.stop();
						this.mChartConnection.setConnectionHandler(null);
						this.mChartConnection = null;
					}
				} catch(Exception ex) {
					Log.e(TAG, "ChartConnectionManager.destroy(), Error.", ex);
                }
            }
        }

        public void requestChartData(Message msg) {
	        // The asynchronous connection may not be ready yet, so requests are queued until the
	        // connection has logged in.

            if (isDestroyed)
                return;

            // "?" is used in log lines when the message is not a ChartDataRequestMessage.
            String requestId = "?";

            if (msg instanceof ChartDataRequestMessage)
                requestId = ((ChartDataRequestMessage)msg).getRequestID();

            synchronized (this.lock) {
                // Every request resets the inactivity clock, so a steady stream of requests keeps
                // the connection open.
                this.mLastDataTime = NDateTime.now();

                // Three cases: no connection (queue and open one), connection still logging in
                // (queue only), or logged in (send directly).
                if (this.mChartConnection == null) {
                    Log.d(TAG, "ChartConnectionManager.requestChartData(), [" + requestId + "], Not connected to chart server. Queuing request while connection is opened.");
                    this.mOutgoingRequestQueue.add(msg);
                    // Opened over chartServerConnections with the chart handler, so its login
                    // drains the queue and its messages go to onChartDataMessage.
                    this.mChartConnection = Host.createConnection("ChartData", T4HostService.this.mUserData, T4HostService.this.chartServerConnections, this.mChartDataConnectionHandler);
                    this.mChartConnection.beginStart();
                } else if(!this.mChartConnection.isConnected()) {
                    Log.d(TAG, "ChartConnectionManager.requestChartData(), [" + requestId + "], Not logged into chart server. Queuing request during log in.");
                    this.mOutgoingRequestQueue.add(msg);
                } else {
                    Log.d(TAG, "ChartConnectionManager.requestChartData(), [" + requestId + "], Sending request to chart server.");
                    this.mChartConnection.sendMessage(msg);
                }
            }

	    }

        /**
         * Used by sleep; isDestroyed stays false and the queue is not cleared, so a later request
         * reopens the connection and any queued requests are sent at its next login.
         */
        public void disconnect() {
            if (this.isDestroyed)
                return;

            synchronized (this.lock) {
                if (this.mChartConnection != null)  {
                    mChartConnection.stop();
                    this.mChartConnection.setConnectionHandler(null);
                    this.mChartConnection = null;
                }


                if (this.mConnectionTimer != null) {
                    this.mConnectionTimer.cancel();
                    this.mConnectionTimer = null;
                }
            }
	    }

	    /**
	     * Runs once a second after login; casting to long truncates, so 59.9 idle seconds count as
	     * 59 and the connection closes at the first tick reaching 60.
	     */
	    private void onChartConnectionTimer() {
            if (this.isDestroyed)
                return;

            synchronized (this.lock) {

                if (this.mChartConnection != null) {
                    long secondsInactive = (long)NDateTime.now().Subtract(this.mLastDataTime).getTotalSeconds();

                    if (secondsInactive >= 60) {
                        this.mConnectionTimer.cancel();
                        this.mConnectionTimer = null;

                        Log.d(TAG, "onChartConnectionTimer(), Closing chart data connection after " + secondsInactive + " seconds of inactivity.");
                        this.mChartConnection.stop();
                        this.mChartConnection.setConnectionHandler(null);
                        this.mChartConnection = null;
                    }
                } else if (this.mConnectionTimer != null) {
                    this.mConnectionTimer.cancel();
                    this.mConnectionTimer = null;
                }
            }
	    }

	    private void onChartDataMessage(Message msg) {
	        // Only chart data responses are published; other messages are logged, except login responses.

	        if (msg instanceof ChartDataResponseMessage)
                publishMessage(msg);
            else if (msg.getMessageType() != MessageType.LoginResponse2)
                Log.v(TAG, "onChartDataMessage(), Non-chart data message: " + msg);
        }

        private IHostConnection.HostConnectionHandler mChartDataConnectionHandler = new IHostConnection.HostConnectionHandler() {
            @Override
            public void message(IHostConnection conn, Message msg) {
                // Any received message, not only chart responses, counts as activity for the
                // 60-second limit.
                mLastDataTime = NDateTime.now();
                onChartDataMessage(msg);
            }

            @Override
            public void loggedIn(IHostConnection conn, boolean firstLogin) {
                // Holding the lock makes a concurrent requestChartData wait, so its request is
                // either queued before the drain or sent directly afterwards, never lost in
                // between.
                synchronized (lock) {

                    mLastDataTime = NDateTime.now();

                    while(!mOutgoingRequestQueue.isEmpty()) {
                        Message m = mOutgoingRequestQueue.poll();
                        Log.d(TAG, "mChartDataConnectionHandler.loggedIn(), Sending chart data request: " + m.toString());
                        mChartConnection.sendMessage(m);
                    }

                    // The inactivity timer starts only after login, so no idle time is counted
                    // while the connection is still logging in.
                    mConnectionTimer = new Timer(CHART_DATA_TIMER, true);

                    mConnectionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onChartConnectionTimer();
                        }
                    }, 1000, 1000);
                }
            }

            // A dropped chart connection is left as is; it is released only by the inactivity
            // timer, disconnect or destroy.
            @Override
            public void disconnected(IHostConnection conn, String details) {
            }
        };

    }
}
