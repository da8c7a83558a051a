/*
 * Supplies the Android side of the platform services the shared trading code asks its host for:
 * localized strings, logging, chart renderers, display theme, device and app details, a messaging
 * public key, connections, handlers, and cache and persistence objects. Most methods return a new
 * anonymous adapter that forwards each call to an Android API or to an app class, so callers
 * depend only on the interfaces. The one piece of state shared across calls is dbHelper, which
 * every cache object from createCacheData reads at call time. Recent logins and per-user settings
 * live in private app files, while exchange and contract details go to SQLite.
 */
package com.mitetia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.mitetia.api.AlertManager;
import com.mitetia.api.Contract;
import com.mitetia.api.Exchange;
import com.mitetia.api.IAlertManager;
import com.mitetia.api.ICacheData;
import com.mitetia.api.IMarketCacheFile;
import com.mitetia.api.IRecentLoginData;
import com.mitetia.api.Market;
import com.mitetia.api.MarketCacheFile;
import com.mitetia.api.MarketPickerGroup;
import com.mitetia.api.MarketPickerMarket;
import com.mitetia.api.T4HostService;
import com.mitetia.api.UserData;
import com.mitetia.api.UserLogin;
import com.mitetia.api.chartdata.request.ChartDataCacheManager;
import com.mitetia.api.chartdata.request.IChartDataCacheManager;
import com.mitetia.api.usersettings.ContextSettingsParser;
import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.application.chart.render.IBarRenderer;
import com.mitetia.application.chart.render.IRendererFactory;
import com.mitetia.application.chart.render.IStudyAreaRenderer;
import com.mitetia.application.chart.render.IStudyIndicatorBarRenderer;
import com.mitetia.application.chart.render.IStudyLineRenderer;
import com.mitetia.application.chart.render.IStudyPivotPointRender;
import com.mitetia.application.chart.render.IStudyPointRenderer;
import com.mitetia.application.chart.render.IStudyRibbonRenderer;
import com.mitetia.application.chart.render.IStudyStepRenderer;
import com.mitetia.application.chart.render.IStudyWaveLineRenderer;
import com.mitetia.application.chart.render.IStudyZeroLineRenderer;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.render.ITrackLabelRenderer;
import com.mitetia.application.settings.DisplayTheme;
import com.mitetia.connection.AndroidHostConnection;
import com.mitetia.connection.ConnectionConfig;
import com.mitetia.connection.ConnectionUtil;
import com.mitetia.connection.IHostConnection;
import com.mitetia.connection.ServerType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.MarketDataType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageType;
import com.mitetia.messages.MsgChartCacheGeneration;
import com.mitetia.messages.MsgChartDataBatch;
import com.mitetia.messages.MsgContractDetails2;
import com.mitetia.messages.MsgContractDetailsMulti;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgMarketDetails;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.SummaryRenderer;
import com.mitetia.t4android.chart.scales.TrackLabelRenderer;
import com.mitetia.t4android.chart.studies.renderers.AreaRenderer;
import com.mitetia.t4android.chart.studies.renderers.BarRenderer;
import com.mitetia.t4android.chart.studies.renderers.IndicatorBarRenderer;
import com.mitetia.t4android.chart.studies.renderers.LineRenderer;
import com.mitetia.t4android.chart.studies.renderers.PivotPointRenderer;
import com.mitetia.t4android.chart.studies.renderers.PointRenderer;
import com.mitetia.t4android.chart.studies.renderers.RibbonRenderer;
import com.mitetia.t4android.chart.studies.renderers.StepRenderer;
import com.mitetia.t4android.chart.studies.renderers.WaveLineRenderer;
import com.mitetia.t4android.chart.studies.renderers.ZeroLineRenderer;
import com.mitetia.t4android.data.T4DbHelper;
import com.mitetia.util.Range;
import com.mitetia.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Instances hold only dbHelper between calls, while most other methods build new objects or read
 * system state each time, so it is one shared host instance that lets all cache objects work on
 * the same database.
 */
public class AndroidHost implements Host.HostInterface {

        /**
         * Tag passed with this class's own log entries.
         */
        private static final String TAG = "AndroidHost";

        /**
         * Shared SQLite helper for the contract and exchange cache. It is null until the first
         * createCacheData call opens it, and a later call with a different file name closes it and
         * opens a new one. Cache objects read this field on each call rather than keeping their
         * own copy, so after a switch every earlier cache object also works on the new database.
         */
        T4DbHelper dbHelper = null;

        /**
         * A new localizer is returned on each call; it looks a string up by its resource name
         * through the application object, so the result for an unknown name is whatever
         * getStringResourceByName gives.
         */
        @Override
        public Resource.StringLocalizer getStringLocalizer() {

            return new Resource.StringLocalizer() {
                @Override
                public String localizeString(String name) {
                    return T4Application.instance().getStringResourceByName(name);
                }
            };
        }

        /**
         * Each level forwards to the matching android.util.Log method with the caller's tag,
         * message and throwable unchanged.
         */
        @Override
        public Log.Logger getLogger() {

            return new Log.Logger() {
                @Override
                public void e(String tag, String message) {
                    android.util.Log.e(tag, message);
                }

                @Override
                public void e(String tag, String message, Throwable throwable) {
                    android.util.Log.e(tag, message, throwable);
                }

                @Override
                public void w(String tag, String message) {
                    android.util.Log.w(tag, message);
                }

                @Override
                public void w(String tag, String message, Throwable throwable) {
                    android.util.Log.w(tag, message, throwable);
                }

                @Override
                public void d(String tag, String message) {
                    android.util.Log.d(tag, message);
                }

                @Override
                public void d(String tag, String message, Throwable throwable) {
                    android.util.Log.d(tag, message, throwable);
                }

                @Override
                public void v(String tag, String message) {
                    android.util.Log.v(tag, message);
                }

                @Override
                public void v(String tag, String message, Throwable throwable) {
                    android.util.Log.v(tag, message, throwable);
                }

                // Reports false as a constant, independent of isDebugMode below, so code that
                // checks the logger's flag sees false even in a debuggable build.
                @Override
                public boolean debugMode() {
                    return false;
                }
            };
        }

        /**
         * Maps each chart renderer interface to its Android class; every create call builds a new
         * instance, so the factory itself hands out no shared renderers.
         */
        @Override
        public IRendererFactory getRendererFactory() {
            return new IRendererFactory() {

                @Override
                public IBarRenderer createBarRenderer() {
                    return new BarRenderer();
                }

                @Override
                public IStudyAreaRenderer createStudyAreaRenderer() {
                    return new AreaRenderer();
                }

                @Override
                public IStudyIndicatorBarRenderer createStudyIndicatorBarRenderer() {
                    return new IndicatorBarRenderer();
                }

                @Override
                public IStudyLineRenderer createStudyLineRenderer() {
                    return new LineRenderer();
                }

                @Override
                public IStudyPivotPointRender createStudyPivotPointRenderer() {
                    return new PivotPointRenderer();
                }

                @Override
                public IStudyPointRenderer createStudyPointRenderer() {
                    return new PointRenderer();
                }

                @Override
                public IStudyRibbonRenderer createStudyRibbonRenderer() {
                    return new RibbonRenderer();
                }

                @Override
                public IStudyStepRenderer createStudyStepRenderer() {
                    return new StepRenderer();
                }

                @Override
                public IStudyWaveLineRenderer createStudyWaveLineRenderer() {
                    return new WaveLineRenderer();
                }

                @Override
                public IStudyZeroLineRenderer createStudyZeroLineRenderer() {
                    return new ZeroLineRenderer();
                }

                @Override
                public ISummaryRenderer createSummaryRenderer() {
                    return new SummaryRenderer();
                }

                @Override
                public ITrackLabelRenderer createTrackLabelRenderer() {
                    return new TrackLabelRenderer();
                }
            };
        }

        /**
         * Follows the system night mode: uiMode is masked with UI_MODE_NIGHT_MASK, and only
         * UI_MODE_NIGHT_YES gives Dark, while NIGHT_NO or NIGHT_UNDEFINED give Light. The
         * configuration is read on each call, so the answer tracks a theme change made while the
         * app runs.
         */
        @Override
        public DisplayTheme getDisplayTheme() {
            if ((T4Application.instance().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                return DisplayTheme.Dark;
            else
                return DisplayTheme.Light;
        }

        /**
         * Delegates to the application object, which decides whether this build counts as
         * debuggable.
         */
        @Override
        public boolean isDebugMode() {
            return  T4Application.isDebuggable();
        }

        /**
         * Reads the versionName of this package from the PackageManager; if the lookup throws
         * NameNotFoundException the error is logged and the string "unknown" is returned instead.
         */
        @Override
        public String getApplicationVersion() {
            String version = "unknown";

            try {
                PackageInfo pInfo = T4Application.getContext().getPackageManager().getPackageInfo(T4Application.getContext().getPackageName(), 0);
                version = pInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "processApplicationSignal(), <SocketConnected>, Error getting package version.", e);
            }
            return version;
        }

        /**
         * Returns the same fixed license string whatever server type is passed.
         */
        @Override
        public String getApplicationLicense(ServerType exchangeIDIndex) {
            String licenseGuid = "00000000-0000-0000-0000-000000000000";
            return licenseGuid;
        }

        /**
         * Returns the same application name for every server type.
         */
        @Override
        public String getApplicationName(ServerType exchangeIDIndex) {

            String applicationName = "T4Android";
            return applicationName;
        }

        /**
         * Appends " / Android" to the device name, so manufacturer "acme" with model "X1" gives
         * "Acme X1 / Android". If the name comes back null or empty, or building it throws, the
         * plain string "Android" is returned, so callers get a non-empty value either way.
         */
        @Override
        public String getPlatformName() {
            try {
                String deviceName = AndroidHost.getDeviceName();
                if (deviceName != null && deviceName.length() > 0) {
                    return deviceName + " / Android";
                }
            } catch (Exception e) {
                Log.e(TAG, "getPlatformName(), Error getting device name: " + e.toString());
            }
            return "Android";
        }

        /**
         * Avoids repeating the maker when the model already starts with it: manufacturer "acme"
         * and model "acme x1" give capitalize("acme x1") = "Acme X1", while "acme" and "x1" give
         * "Acme" + " " + "x1" = "Acme x1", with the model left as is. The startsWith test is
         * case-sensitive, so "Acme" with model "acme x1" takes the second branch and yields "Acme
         * acme x1".
         */
        public static String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }


        /**
         * Upper-cases the first letter of each whitespace-separated word and leaves every other
         * character as it is. The flag is cleared only by a letter, so leading digits keep it set:
         * "2nd gen" becomes "2Nd Gen". Null or empty input is returned unchanged, since
         * TextUtils.isEmpty accepts null.
         */
        private static String capitalize(String s) {
            if (TextUtils.isEmpty(s)) {
                return s;
            }
            char[] arr = s.toCharArray();
            boolean capitalizeNext = true;
            StringBuilder phrase = new StringBuilder();
            for (char c : arr) {
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase.append(Character.toUpperCase(c));
                    capitalizeNext = false;
                    continue;
                } else if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                phrase.append(c);
            }
            return phrase.toString();
        }

        @Override
        public String getOSVersion() {
            return Build.VERSION.RELEASE;
        }

        @Override
        public int getSDKVersion() {
            return Build.VERSION.SDK_INT;
        }

        /**
         * True means the system may restrict the app in the background. From API 23 it asks
         * PowerManager whether this package is on the ignore list and inverts the answer; below
         * API 23 isIgnoringBatteryOptimizations does not exist, so false is returned.
         */
        @Override
        public boolean getBatteryOptimizationEnabled() {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                PowerManager pm = (PowerManager)T4Application.getContext().getSystemService(Context.POWER_SERVICE );
                return !pm.isIgnoringBatteryOptimizations( T4Application.getContext().getPackageName( ) );
            }

            return false;
        }

        /**
         * Uses the installation ID held by the application object as the device ID.
         */
        @Override
        public String getUniqueDeviceID() {
            return T4Application.installationID();
        }

        /**
         * Delegates to the application object for the current push messaging token.
         */
        @Override
        public String getMessagingToken() {
            return T4Application.getMessagingToken();
        }

        /**
         * Returns the X.509-encoded public half of an RSA key pair kept in the Android keystore
         * under a fixed alias. The pair is created on first use and found again on later calls, so
         * the same public key is reported until the entry is removed, and the private key stays
         * inside the keystore. If both lookup and generation fail, an empty array is returned,
         * which callers must treat as no key.
         */
        @Override
        public byte[] getMessagingPKey() {
            // public key is returned as a byte[]. Need to get the messaging key from KeyStore
            // and return the byte[] encoded array so the key can be sent to T4API.

            PublicKey publicKey = null;

            // attempt to find an existing keypair from keystore
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore must be loaded, with a null parameter, before any entry can be
                // queried.
                ks.load(null);

                // Checking isKeyEntry first keeps getCertificate from being called for an alias
                // that holds no key pair.
                if (ks.isKeyEntry("com.mitetia.t4android.messaging.key")) {
                    publicKey = ks.getCertificate("com.mitetia.t4android.messaging.key").getPublicKey();
                }
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
                Log.d(TAG, "getMessagingPKey(), Error attempting to retreive existing public key: " + e.toString());
            }

            // we didn't get one from keystore, so generate a new one
            if (publicKey == null) {
                try {
                    // Naming the AndroidKeyStore provider makes generateKeyPair store the pair
                    // under the alias given in the spec, which is what lets the lookup above find
                    // it on the next call.
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

                    // The key is limited to encryption and decryption with PKCS#1 v1.5 padding and
                    // SHA-256 or SHA-512 digests, at 2048 bits; whatever encrypts for this key
                    // must use matching padding, or the private key will refuse to decrypt it.
                    generator.initialize(new KeyGenParameterSpec.Builder("com.mitetia.t4android.messaging.key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setKeySize(2048)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .build());

                    KeyPair kp = generator.generateKeyPair();
                    publicKey = kp.getPublic();
                } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                    Log.d(TAG, "getMessagingPKey(), Error attempting to generate new public key: " + e.toString());
                }
            }

            // An empty array rather than null is returned when no key could be obtained.
            if (publicKey != null) {
                return publicKey.getEncoded();
            } else {
                return new byte[0];
            }
        }

        /**
         * Address lookup is handed to ConnectionUtil.
         */
        @Override
        public String getIPAddress(boolean useIPv4) {
            return ConnectionUtil.getIPAddress(true);
        }

        /**
         * Builds a new AndroidHostConnection for each call, passing the description, user data,
         * connection configs and event handler straight through.
         */
        @Override
        public IHostConnection createConnection(String description, UserData userData, List<ConnectionConfig> list, IHostConnection.HostConnectionHandler handler) {
            return new AndroidHostConnection(description, userData, list, handler);
        }

        /**
         * Each call returns a new IHandler wrapping its own Handler.
         */
        @Override
        public IHandler createHandler() {
            return new IHandler() {
                // The no-argument Handler binds to the Looper of the thread that calls
                // createHandler, so every posted Runnable runs on that thread; calling this from a
                // thread without a Looper makes the Handler constructor throw.
                private Handler mHandler = new Handler();
                @Override
                public void post(Runnable runnable) {
                    mHandler.post(runnable);
                }
            };
        }

        /**
         * Wraps a ChartDataCacheManager for the given server type, and every method forwards its
         * arguments and result unchanged.
         */
        @Override
        public IChartDataCacheManager createChartDataCacheManager( ServerType serverType ) {
            return new IChartDataCacheManager() {

                // The manager is created when the wrapper is constructed, so each
                // createChartDataCacheManager call gets its own manager.
                ChartDataCacheManager mCacheMgr = new ChartDataCacheManager(serverType);

                @Override
                public void cacheChartBatchData(String exchangeID, String contractID, String marketID, ChartDataType chartDataType, SessionTimeRange sessionTimeRange, Range<NDateTime> dateRange, List<MsgChartDataBatch.MarketData> barData, NDateTime timestamp) {
                    mCacheMgr.cacheChartBatchData(exchangeID, contractID, marketID, chartDataType, sessionTimeRange, dateRange, barData, timestamp);
                }

                @Override
                public NDateTime getMaxCacheGeneration( ) {
                    return mCacheMgr.getMaxCacheGeneration( );
                }

                @Override
                public void getBatchDataRanges( String exchangeID, String contractID, String marketID, ChartDataType chartDataType, SessionTimeRange sessionTimeRange, Range<NDateTime> dateRange, List<Range<NDateTime>> ranges ) {
                    mCacheMgr.getBatchDataRanges( exchangeID, contractID, marketID, chartDataType, sessionTimeRange, dateRange, ranges );
                }

                @Override
                public List<MsgChartDataBatch.MarketData> retrieveBatchData( String exchangeID, String contractID, String marketID, ChartDataType chartDataType, Range<NDateTime> subRange, SessionTimeRange sessionTimeRange ) {
                    return mCacheMgr.retrieveBatchData( exchangeID, contractID, marketID, chartDataType, subRange, sessionTimeRange );
                }

                @Override
                public void purgeExpiredCacheGenerations( MsgChartCacheGeneration msgChartCacheGeneration ) {
                    mCacheMgr.purgeExpiredCacheGenerations( msgChartCacheGeneration );
                }

                @Override
                public void checkCacheFile( ) {
                    mCacheMgr.checkCacheFile();
                }
            };
        }

        /**
         * Wraps a MarketCacheFile for one server type and contract; the file object is created
         * with the wrapper, and every method forwards its arguments and result unchanged.
         */
        @Override
        public IMarketCacheFile createMarketFile(ServerType serverType, Contract contract) {
            return new IMarketCacheFile() {

                MarketCacheFile mCache = new MarketCacheFile( serverType, contract );

                @Override
                public Contract getContract() {
                    return mCache.getContract();
                }

                @Override
                public boolean getExists() {
                    return mCache.getExists();
                }

                @Override
                public NDateTime getFileDateTime() {
                    return mCache.getFileDateTime();
                }

                @Override
                public List<Market> getMarketList() {
                    return mCache.getMarketList();
                }

                @Override
                public List<MarketPickerMarket> getMarketPickerList(MarketPickerGroup marketPickerGroup, NDateTime currentExchangeTime) {
                    return mCache.getMarketPickerList(marketPickerGroup, currentExchangeTime);
                }

                @Override
                public List<MarketPickerGroup> getMarketPickerGroups(ContractType contractType, NDateTime now) {
                    return mCache.getMarketPickerGroups(contractType, now);
                }

                @Override
                public Market getMarket(String marketAlias) {
                    return mCache.getMarket(marketAlias);
                }

                @Override
                public Market getMarket(MsgMarketDetails marketDetails) {
                    return mCache.getMarket( marketDetails );
                }

                @Override
                public Market getFirstMarket(ContractType contractType, StrategyType strategyType) {
                    return mCache.getFirstMarket( contractType, strategyType );
                }

                @Override
                public Market getNextMarket(Market market) {
                    return mCache.getNextMarket( market );
                }

                @Override
                public Market getNextMarketExpiry(Market market) {
                    return mCache.getNextMarketExpiry( market );
                }

                @Override
                public void saveProperty(String propertyName, String propertyValue) {
                    mCache.saveProperty( propertyName, propertyValue );
                }

                @Override
                public String getProperty(String propertyName) {
                    return mCache.getProperty( propertyName );
                }

                @Override
                public boolean downloadMarketCacheFile() {
                    return mCache.downloadMarketCacheFile();
                }
            };
        }

        /**
         * Each returned object reads and writes the same private file with no in-memory copy, so
         * every getRecentLogins call reparses the file and every save replaces it.
         */
        @Override
        public IRecentLoginData createRecentLoginData() {
            return new IRecentLoginData() {

                // Recent logins are persisted as XML in a private app file, keeping only enough
                // information to list them so the user can log in again quickly.

                String RECENT_LOGINS_FILE = "acclog";

                @Override
                public List<UserLogin> getRecentLogins() {
                    List<UserLogin> result = new ArrayList<>();

                    // getFilesDir is the directory openFileInput and openFileOutput use, so the
                    // exists check and the stream below refer to the same file.
                    File path = T4Application.getContext().getFilesDir();
                    File loginsFile = new File(path, RECENT_LOGINS_FILE);
                    // With no file yet, the empty list is returned.
                    if (loginsFile.exists()) {
                        try (FileInputStream stream = T4Application.getContext().openFileInput(RECENT_LOGINS_FILE)) {

                            XmlPullParser parser = Xml.newPullParser();
                            // Namespaces are not processed, so element and attribute names are
                            // matched as plain strings with a null namespace.
                            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                            parser.setInput(stream, null);
                            // nextTag skips the XML declaration and whitespace to reach the root
                            // element; require then throws if it is not RecentLogins, and the
                            // catch below turns that into an empty result.
                            parser.nextTag();

                            parser.require(XmlPullParser.START_TAG, null, "RecentLogins");

                            // Walks the root's children: text events are skipped by the check
                            // below, and since each Login's end tag is consumed inside the loop,
                            // the END_TAG that stops the loop is the root's own.
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                }

                                if (parser.getName().equals("Login")) {
                                    // ServerType.valueOf throws for an unknown or missing server
                                    // name; the exception ends parsing in the catch below, but
                                    // logins added before it are still returned.
                                    ServerType serverType = ServerType.valueOf(parser.getAttributeValue(null, "server"));
                                    String firm = parser.getAttributeValue(null, "firm");
                                    String username = parser.getAttributeValue(null, "username");
                                    NDateTime lastUsed = NDateTime.fromDateTimeString(parser.getAttributeValue(null, "lastused"));
                                    // Comparing with the literal keeps a missing attribute as
                                    // false instead of throwing.
                                    boolean noPromptSSI = "true".equals(parser.getAttributeValue(null, "nopromptssi"));
                                    boolean promptedPosNotifications = "true".equals(parser.getAttributeValue(null, "promptedposnotifications"));

                                    // The login is built from server, firm and user name, then the
                                    // stored last-used time and SSI prompt flag are copied onto
                                    // it.
                                    UserLogin userLogin = new UserLogin(serverType, firm, username);
                                    userLogin.LastUsed = lastUsed;
                                    userLogin.NoPromptSSI = noPromptSSI;
                                    result.add(userLogin);
                                    // Login is expected to be an empty element; nextTag moves onto
                                    // its end tag so the loop's next call moves past it.
                                    parser.nextTag();
                                } else {
                                    // Any other element is handed to ContextSettingsParser.skip
                                    // rather than read.
                                    ContextSettingsParser.skip(parser);
                                }
                            }
                            stream.close();
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "getRecentLogins(), Error.", e);
                        } catch (Exception e) {
                            Log.e(TAG, "getRecentLogins(), Error.", e);
                        }
                    }

                    return result;
                }

                // Serializes into a StringWriter, then writes that text over the file;
                // MODE_PRIVATE replaces any earlier content, so the list passed in becomes the
                // whole stored list.
                @Override
                public void saveRecentLogins(List<UserLogin> recentLogins) {
                    XmlSerializer serializer = Xml.newSerializer();
                    StringWriter writer = new StringWriter();
                    try {
                        serializer.setOutput(writer);
                        // The declaration names UTF-8 and marks the document standalone.
                        serializer.startDocument("UTF-8", true);
                        serializer.startTag(null, "RecentLogins");

                        for (UserLogin ul : recentLogins) {

                            // Only entries of type RECENT_LOGIN are stored; the others are left
                            // out of the file, while the kept ones stay in list order.
                            if (ul.Type != UserLogin.RECENT_LOGIN) {
                                continue;
                            }

                            serializer.startTag(null, "Login");
                            // These attribute names must match the ones getRecentLogins reads, and
                            // LastUsed is written with NDateTime.toString so that
                            // fromDateTimeString can parse it back.
                            serializer.attribute(null, "server", ul.Server.toString());
                            serializer.attribute(null, "firm", ul.Firm);
                            serializer.attribute(null, "username", ul.UserName);
                            serializer.attribute(null, "lastused", ul.LastUsed.toString());
                            serializer.attribute(null, "nopromptssi", ul.NoPromptSSI ? "true" : "false");
                            serializer.endTag(null, "Login");
                        }

                        serializer.endTag(null, "RecentLogins");
                        serializer.endDocument();
                    } catch (Exception e) {
                        Log.e(TAG, "SaveRecentLogins(), Error.", e);
                    }

                    writer.toString();

                    // OutputStreamWriter with no charset uses the platform default, which on
                    // Android is UTF-8, matching the encoding named in the XML declaration.
                    try (
                        FileOutputStream stream = T4Application.getContext().openFileOutput(RECENT_LOGINS_FILE, Context.MODE_PRIVATE);

                        OutputStreamWriter streamWriter = new OutputStreamWriter(stream)) {
                        streamWriter.write(writer.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "SaveRecentLogins(), Error.", e);
                    }
                }
            };
        }

        /**
         * Each call creates a new AlertManager bound to the given service.
         */
        @Override
        public IAlertManager createAlertManager(T4HostService t4HostService) {
            return new AlertManager( t4HostService );
        }

        /**
         * Every cache object shares the host's dbHelper. For example, createCacheData("a.db")
         * twice gives two objects on one helper; a following createCacheData("b.db") closes the
         * a.db helper and opens b.db, and because all three objects read the field when called,
         * the first two now query b.db as well.
         */
        @Override
        public ICacheData createCacheData(String cacheFilename) {
            return new ICacheData() {

                {
                    // This instance initializer runs when the cache object is constructed, reusing
                    // the open helper when the file name matches and otherwise closing it first,
                    // so only one helper is held at a time.
                    if(dbHelper != null){
                        if(!dbHelper.getDatabaseName().equals(cacheFilename)) {
                            Log.w(TAG, "createCacheData(), Closing existing db '" + dbHelper.getDatabaseName() + "', to open db '" + cacheFilename +"'");
                            dbHelper.close();
                            dbHelper = null;
                        }
                    }

                    if(dbHelper == null) {
                        dbHelper = new T4DbHelper(T4Application.getContext(), cacheFilename);
                    }
                }

                // Properties are stored through the helper, so they belong to whichever database
                // dbHelper holds at the time of the call.
                @Override
                public void saveProperty(String propertyName, String propertyValue) {
                    dbHelper.saveProperty( propertyName, propertyValue );
                }

                @Override
                public String getProperty(String propertyName) {
                    return dbHelper.getProperty( propertyName );
                }

                // Finds at most one row by exchange and contract ID and rebuilds the contract from
                // the stored message bytes. The stored msgVersion is passed to the decoder, so
                // rows written under an older message version are decoded with that version. Null
                // is returned when no row matches or the bytes fail to decode, and the finally
                // block closes the cursor in every case.
                @Override
                public Contract getContract(Exchange exchange, String contractID){
                    SQLiteDatabase db = dbHelper.getReadableDatabase();

                    String[] projection = {
                            "msgVersion",
                            "msgBytes"
                    };

                    String selection = "exchangeID = ? AND " +
                                       "contractID = ?";
                    // Values are bound as arguments, so IDs containing quotes need no escaping.
                    String[] selectionArgs = { exchange.getExchangeID(), contractID };

                    Cursor cursor = db.query(
                            "contract",
                            projection,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            null);

                    try {
                        if(cursor.moveToNext()){
                            // The version column is read as an int and narrowed to the short the
                            // decoder takes.
                            short version = (short)cursor.getInt(0);
                            byte[] bytes = cursor.getBlob(1);

                            try{
                                // The cast relies on the decoder returning a MsgContractDetails2
                                // for the ContractDetails2 type.
                                MsgContractDetails2 rmsg = (MsgContractDetails2) Message.getMessage(MessageType.ContractDetails2,version, bytes);
                                return new Contract(exchange, rmsg);
                            }
                            catch(IOException ioe){
                                Log.e(TAG, "getContract(), Error.", ioe);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    return null;
                }

                // Replaces the stored contracts for one exchange inside a single transaction. All
                // existing rows of that exchange are first set to disabled = -1, then each
                // ContractDetails2 in the batch is inserted or replaced with disabled 1 or 0. Rows
                // the batch does not mention keep -1: with A and B stored and a batch holding only
                // A, A ends with 0 or 1 and B with -1. Other message types in the batch are
                // ignored.
                @Override
                public void saveContracts(MsgContractDetailsMulti msg) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // The statement is compiled once and rebound for each contract; the bind
                    // indexes follow the column order in this SQL.
                    SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO contract (exchangeID, contractID, contractType, description, disabled, msgVersion, msgBytes ) values (?,?,?,?,?,?,?)");

                    db.beginTransaction();
                    db.execSQL("UPDATE contract set disabled = -1 where exchangeID = ?;", new Object[]{ msg.getExchangeID() });
                    try {
                        for(Message message : msg.getMessages()){
                            if(message.getMessageType() == MessageType.ContractDetails2) {
                                MsgContractDetails2 rmsg = (MsgContractDetails2) message;

                                stmt.bindString(1, rmsg.ExchangeID);
                                stmt.bindString(2, rmsg.ContractID);
                                stmt.bindLong(3, rmsg.ContractType_2.getValue());
                                stmt.bindString(4, rmsg.Description);
                                stmt.bindLong(5, rmsg.Disabled ? 1 : 0);
                                // The message version and raw bytes are stored so getContract and
                                // searchExchangeContracts can decode the same message later.
                                stmt.bindLong(6, rmsg.getVersion());
                                stmt.bindBlob(7, rmsg.getBytes());

                                stmt.execute();
                            }
                        }

                        // Only reached when every row went in; on an exception the transaction
                        // stays unmarked, so endTransaction rolls all of it back, the -1 update
                        // included, and the error is logged rather than thrown.
                        db.setTransactionSuccessful();
                    }
                    catch(Exception e){
                        Log.e(TAG, "saveContracts(), Error.", e);
                    }
                    finally {
                        db.endTransaction();
                    }

                    stmt.close();
                }

                // Rebuilds the exchange table from the login response: all rows are deleted and
                // one row per exchange is inserted, inside one transaction. With no catch here, an
                // exception rolls the transaction back, restoring the previous rows, and
                // propagates to the caller.
                @Override
                public void saveExchanges(MsgLoginResponse2 loginResponse) {

                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Column order in this SQL fixes the bind indexes used below.
                    SQLiteStatement stmt = db.compileStatement( "INSERT OR REPLACE INTO exchange (exchangeID, description, disabled, contractType, hasPermission, hasChartPermission, uds, marketTypes, clearingExchange ) values (?,?,?,?,?,?,?,?,?)" );

                    db.beginTransaction();
                    db.execSQL("DELETE FROM exchange;");
                    db.execSQL("UPDATE exchange set disabled = 1;");
                    try {
                        for(MsgLoginResponse2.Exchange exchange : loginResponse.Exchanges){
                            String exchangeID = exchange.ExchangeID;
                            String description = exchange.Description;
                            boolean disabled = exchange.Disabled;
                            ContractType contractType = exchange.ContractType;
                            boolean hasPermission = exchange.HasPermission;
                            boolean hasChartPermission = exchange.HasChartPermission;
                            boolean uds = exchange.UDS;
                            // The set of market data types is packed into one flags value;
                            // searchExchanges unpacks it with MarketDataType.fromFlags.
                            long marketTypes = MarketDataType.toFlags( exchange.MarketDataType );
                            String clearingExchange = exchange.ClearingExchange;

                            stmt.bindString(  1,  exchangeID );
                            stmt.bindString(  2,  description );
                            stmt.bindLong(    3,  (disabled ? 1 : 0) );
                            stmt.bindLong(    4,  contractType.getValue() );
                            stmt.bindLong(    5,  (hasPermission ? 1 : 0) );
                            stmt.bindLong(    6,  (hasChartPermission ? 1 : 0) );
                            stmt.bindLong(    7,  (uds ? 1 : 0) );
                            stmt.bindLong(    8,  marketTypes );
                            stmt.bindString(  9,  clearingExchange );
                            stmt.execute();
                        }

                        db.setTransactionSuccessful();
                    }
                    finally {
                        db.endTransaction();
                    }
                    stmt.close();
                }

                // Chooses the query by filter length. More than two characters: exchanges having a
                // contract whose ID starts with the filter or whose description contains it, so
                // "ESM" gives contractID like 'ESM%' or description like '%ESM%'. Exactly two:
                // contract ID prefix only, so "ES" gives 'ES%'. Null, empty or one character:
                // every exchange with hasPermission = 1. The two join queries don't check
                // hasPermission. Results are sorted by description, and distinct collapses the
                // join's one row per matching contract.
                @Override
                public List<Exchange> searchExchanges(String filter) {
                    List<Exchange> result = new ArrayList<>();

                    // With no helper the empty list is returned.
                    if(dbHelper != null) {
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        Cursor cursor = null;
                        try {

                            if (filter != null && filter.length() > 2) {
                                // Filter text is bound as an argument, so % and _ typed by the
                                // user act as LIKE wildcards.
                                cursor = db.rawQuery("select distinct e.exchangeID, " +
                                        "e.description, " +
                                        "e.contractType, " +
                                        "e.uds, " +
                                        "e.markettypes, " +
                                        "e.clearingexchange " +
                                        "from exchange e inner join contract c on e.exchangeID = c.exchangeID " +
                                        "where " +
                                        "(" +
                                            "c.contractID like ? " +
                                            "or c.description like ? " +
                                        ") " +
                                        "order by e.description asc;", new String[]{filter + "%", "%" + filter + "%"});
                            }
                            else if (filter != null && filter.length() == 2) {
                                cursor = db.rawQuery("select distinct e.exchangeID, " +
                                        "e.description, " +
                                        "e.contractType, " +
                                        "e.uds, " +
                                        "e.markettypes, " +
                                        "e.clearingexchange " +
                                        "from exchange e inner join contract c on e.exchangeID = c.exchangeID " +
                                        "where " +
                                        "c.contractID like ? " +
                                        "order by e.description asc;", new String[]{filter + "%"});
                            }
                            else {
                                cursor = db.query(
                                        "exchange",
                                        new String[]{"exchangeID", "description", "contractType", "uds", "marketTypes", "clearingExchange"},
                                        "hasPermission = 1",
                                        null,
                                        null,
                                        null,
                                        "description ASC");
                            }

                            // Column indexes 0 to 5 follow the select list, which names the same
                            // columns in the same order in all three queries.
                            while (cursor.moveToNext()) {
                                Exchange exchange;
                                // HasPermission and HasChartPermission are set to true for every
                                // row rather than read from the table.
                                exchange = new Exchange(
                                        cursor.getString(0),//ExchangeID,
                                        cursor.getString(1),//Description,
                                        ContractType.get( cursor.getInt(2) ),//ContractType,
                                        true, //HasPermission,
                                        true,//HasChartPermission
                                        (cursor.getInt(3) == 1),//UDS,
                                        MarketDataType.fromFlags( cursor.getInt( 4 ) ),
                                        cursor.getString( 5 )
                                );

                                result.add(exchange);
                            }
                        } catch (Exception e) {
                            // Any failure is logged and the exchanges built so far are returned.
                            android.util.Log.e(TAG, "loadExchanges(), Error.", e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    return result;
                }

                // Applies the same filter-length rules as searchExchanges within one exchange,
                // returning contracts rebuilt from their stored message bytes and sorted by
                // description. Null, empty or one-character filters return all contracts of the
                // exchange. The disabled column is not checked, so rows that saveContracts marked
                // -1 are included.
                @Override
                public List<Contract> searchExchangeContracts(Exchange exchange, String filter) {
                    List<Contract> result = new ArrayList<>();

                    if(dbHelper != null) {
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        Cursor cursor = null;

                        try {
                            String[] projection = {
                                    "msgVersion",
                                    "msgBytes",
                            };

                            // Default selection, used when the filter is too short to narrow by.
                            String selection = "exchangeID = ? ";
                            String[] selectionArgs = { exchange.getExchangeID() };

                            // A longer filter matches a contract ID prefix or a substring of the
                            // description; a two-character one matches only a contract ID prefix.
                            if (filter != null && filter.length() > 2) {
                                selection = "exchangeID = ? and (contractID like ? or description like ?)";

                                String[] selectionArgs1 = {exchange.getExchangeID(), filter + "%", "%" + filter + "%"};
                                selectionArgs = selectionArgs1;
                            }
                            else if (filter != null && filter.length() == 2) {
                                selection = "exchangeID = ? and contractID like ?";

                                String[] selectionArgs2 = { exchange.getExchangeID(), filter + "%" };
                                selectionArgs = selectionArgs2;
                            }

                            cursor = db.query(
                                    "contract",
                                    projection,
                                    selection,
                                    selectionArgs,
                                    null,
                                    null,
                                    "description ASC");

                            while (cursor.moveToNext()) {
                                short version = (short)cursor.getInt(0);
                                byte[] bytes = cursor.getBlob(1);
                                // Each row is decoded with its own stored version; rows that
                                // decode to null are skipped, while an exception stops the loop
                                // and leaves the contracts read so far as the result.
                                MsgContractDetails2 rmsg = (MsgContractDetails2) Message.getMessage(MessageType.ContractDetails2,version, bytes);
                                if(rmsg != null){
                                    result.add(new Contract(exchange, rmsg));
                                }
                            }
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "loadExchanges(), Error.", e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    return result;
                }
            };
        }

        /* implement Android specific data saving mechanism for local host settings */
        @Override
        public void saveLocalSettings(String userID, String data) {
            // Each user has its own settings file. For example, ID "abc" maps to
            // "abc_t4android.xml" in the app's files directory.
            String fileName = userID + "_t4android.xml";

            // The file sits in the app's private files directory, the same one openFileOutput
            // writes to.
            File path = T4Application.getContext().getFilesDir();
            File file = new File(path, fileName);

            // Null or empty data deletes the file, so a later getLocalSavedSettings returns an
            // empty string; with no file and no data nothing happens. Non-empty data replaces the
            // whole file, encoded as UTF-8.
            if (file.exists() && (data == null || data.length() == 0)) {
                file.delete();
            }
            else if (data != null && data.length() > 0) {

                // MODE_PRIVATE truncates the file before writing.
                try (FileOutputStream os = T4Application.getContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    os.write(data.getBytes(Charset.forName("UTF-8")));

                } catch (FileNotFoundException e) {
                    Log.e(TAG, "saveLocalSettings(), File not found: %s", e.toString());
                } catch (IOException e) {
                    Log.e(TAG, "saveLocalSettings(), IO error: %s", e.toString());
                }
            }
        }

        /**
         * Reads the settings file named from the user ID the same way saveLocalSettings builds it.
         */
        @Override
        public String getLocalSavedSettings(String userID) {
            String fileName = userID + "_t4android.xml";

            File path = T4Application.getContext().getFilesDir();
            File file = new File(path, fileName);

            if (file.exists()) {
                try (FileInputStream is = T4Application.getContext().openFileInput(fileName)) {
                    // The buffer is sized from the file length and filled with a single read.
                    byte[] inputBuffer = new byte[(int) file.length()];
                    is.read(inputBuffer);
                    is.close();
                    // Decoded as UTF-8, the encoding saveLocalSettings writes.
                    return new String(inputBuffer, "UTF-8");
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "getLocalSavedSettings(), File not found: %s", fileName);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "getLocalSavedSettings(), Bad encoding: %s", fileName);
                } catch (IOException e) {
                    Log.e(TAG, "getLocalSavedSettings(), IO error: %s", fileName);
                }
            }
            // An empty string stands for both a missing file and a failed read, the same value a
            // deleted file gives.
            return "";
        }
    }
