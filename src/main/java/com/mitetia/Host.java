package com.mitetia;

import com.mitetia.api.Contract;
import com.mitetia.api.IAlertManager;
import com.mitetia.api.ICacheData;
import com.mitetia.api.IMarketCacheFile;
import com.mitetia.api.IRecentLoginData;
import com.mitetia.api.T4HostService;
import com.mitetia.api.UserData;
import com.mitetia.api.chartdata.request.IChartDataCacheManager;
import com.mitetia.application.chart.render.IRendererFactory;
import com.mitetia.application.settings.DisplayTheme;
import com.mitetia.connection.ConnectionConfig;
import com.mitetia.connection.IHostConnection;
import com.mitetia.connection.ServerType;

import java.util.List;

/**
 * Pass-through to host specific interface to support abstraction
 * of our business logic from platform-specific technology.
 */
public class Host {
    /**
     * Interface to be implemented by the host.
     */
    public interface HostInterface {
        /**
         * Each getter below has a static wrapper in Host. Before registration, that wrapper
         * returns a fixed fallback (placeholder text, -1, false, an empty array or null) instead
         * of calling through.
         */
        String getUniqueDeviceID();
        String getMessagingToken();
        byte[] getMessagingPKey();
        String getIPAddress(boolean getIPV4);
        String getApplicationName(ServerType type);
        String getApplicationLicense(ServerType type);
        String getApplicationVersion();
        String getPlatformName();
        String getOSVersion();
        int getSDKVersion();
        boolean getBatteryOptimizationEnabled();
        /**
         * Check whether host is running in debug mode.  If so, some diagnostic utilities may be shown.
         * @return true if in debug mode, false otherwise.
         */
        boolean isDebugMode();

        /**
         * Request the host to create a connection service object to be included in the connection
         * manager pool.
         * @param name Name for this connection.
         * @param userData Credentials for this connection.
         * @return Created connection
         */
        IHostConnection createConnection(
                String name, UserData userData, List<ConnectionConfig> configList, IHostConnection.HostConnectionHandler connectionHandler);

        /**
         * Request the host to create a handler.
         */
        IHandler createHandler();

        /**
         * Request the host to create an IChartDataCacheManager object for the given server type
         * used to store/retrieve chart data.
         * @param instType Server type for the cache manager.
         * @return Created cache manager
         */
        IChartDataCacheManager createChartDataCacheManager(ServerType instType);

        /**
         * Request the host to create an IMarketCacheFile object for the given server type
         * and contract.
         * @param instType Server type for the market file.
         * @param contract Contract for the market file.
         * @return Created market cache file
         */
        IMarketCacheFile createMarketFile(ServerType instType, Contract contract);

        /**
         * Request the host to create an IRecentLoginData object.
         * @return Created recent login data
         */
        IRecentLoginData createRecentLoginData();

        /**
         * Request the host to create an IAlertManager object.
         * @param service The T4HostService to be passed to the Manager.
         * @return Created alert manager
         */
        IAlertManager createAlertManager(T4HostService service);

        /**
         * Request the host to create the cache data store for the given name.
         */
        ICacheData createCacheData(String cacheFilename);

        /**
         * Request the host to store the key/value pair to persist local settings on this device.
         */
        void saveLocalSettings(String key, String value);

        /**
         * Request the host to retrieve the key/value pair to recall local settings previously
         * persisted on this device.
         */
        String getLocalSavedSettings(String key);

        /**
         * Request the renderer factory inteface for rendering charts.
         */
        IRendererFactory getRendererFactory();

        /**
         * Request the current display theme.
         */
        DisplayTheme getDisplayTheme();

        /**
         * Request the implementation of the interface for abstraction of the string localized used
         * on message content before rendering in the UI layer.
         */
        Resource.StringLocalizer getStringLocalizer();

        /**
         * Request the implementation of the interface for abstraction and reusability to the common
         * library for logging.
         */
        Log.Logger getLogger();
    }

    /**
     * Interface implementation for this host / raw reference.
     */
    private static HostInterface host = null;

    /**
     * Register the host interface.  This should only be accessed by host
     * to assign the host interface for reference by this common project.
     * @param interf - implemented instance of HostInterface.
     */
    public static void registerHostInterface(HostInterface interf) {
        // The host is stored before its logger and localizer are read. A null argument sets host
        // to null and then throws NullPointerException on the next line, leaving Log and Resource
        // unchanged.
        host = interf;
        // If the host returns a null logger, every Log call becomes a no-op, because Log checks
        // for null before delegating. Registering again replaces the logger.
        Log.logger = host.getLogger(); // Make referenceable for common code to use the same logger as the host platform.
        // If the host returns null here, Resource.localizeString hands back the message unchanged.
        Resource.stringLocalizer = host.getStringLocalizer();
    }

    /**
     * Check whether host is running in debug mode.  If so, some diagnostic utilities may be shown.
     * @return true if in debug mode, false otherwise.
     */
    public static boolean isDebugMode() {
        // Returns false before registration, so diagnostic utilities stay hidden until a host is
        // set.
        if (host != null) {
            return host.isDebugMode();
        }
        return false;
    };

    /**
     * Retrieve the application name.
     */
    public static String getApplicationName(ServerType instType) {
        if (host != null) {
            return host.getApplicationName(instType);
        }
        // Callers get this placeholder text before registration, never null. It can only be told
        // apart from a real name by comparing the text.
        return "<host interface not registered>";
    }

    /**
     * Retrieve the application license.
     */
    public static String getApplicationLicense(ServerType instType) {
        if (host != null) {
            return host.getApplicationLicense(instType);
        }
        return "<host interface not registered>";
    }

    /**
     * Retrieve the application version.
     */
    public static String getApplicationVersion() {
        if (host != null) {
            return host.getApplicationVersion();
        }
        return "<host interface not registered>";
    }

    /**
     * Retrieve the platform name.
     */
    public static String getPlatformName() {
        if (host != null) {
            return host.getPlatformName();
        }
        return "<host interface not registered>";
    }

    /**
     * Retrieve the operating system version.
     */
    public static String getOSVersion() {
        if (host != null) {
            return host.getOSVersion();
        }
        return "<host interface not registered>";
    }

    /**
     * Retrieve the operating system version (integer value)
     */
    public static int getSDKVersion() {
        if (host != null) {
            return host.getSDKVersion();
        }
        // Returns -1 when no host is registered.
        return (-1);
    }


    /**
     * Check if battery optimization is enabled.
     *
     * @return true if battery optimization is enabled, false otherwise
     */
    public static boolean getBatteryOptimizationEnabled() {
        if (host != null) {
            return host.getBatteryOptimizationEnabled();
        }
        // Returns false before registration.
        return false;
    }

    /**
     * Retrieve the unique ID used to identify this device.
     */
    public static String getUniqueDeviceID() {
        if (host != null) {
            return host.getUniqueDeviceID();
        }
        // Before registration every device reports this same placeholder as its ID.
        return "<host interface not registered>";
    }

    /**
     * Retrieve the messaging token.
     */
    public static String getMessagingToken() {
        if (host != null) {
            return host.getMessagingToken();
        }
        return "<host interface not registered>";
    }

    /**
     * Retrieve the messaging pKey.
     */
    public static byte[] getMessagingPKey() {
        if (host != null) {
            return host.getMessagingPKey();
        }
        // Returns an empty array rather than null before registration, so callers can read length
        // without a null check.
        return new byte[0];
    }

    /**
     * Retrieve the IP address for this device.
     */
    public static String getIPAddress(boolean getIPv4) {
        if (host != null) {
            return host.getIPAddress(getIPv4);
        }
        return "<host interface not registered>";
    }

    /**
     * Request the host to create a connection service object to be included in the connection
     * manager pool.
     *
     * @param name Name for this connection.
     * @param userData Credentials for this connection.
     * @return Created connection
     */
    public static IHostConnection createConnection(String name, UserData userData, List<ConnectionConfig> configList, IHostConnection.HostConnectionHandler connectionHandler) {
        if (host != null) {
            return host.createConnection(name, userData, configList, connectionHandler);
        }
        // Returns null before registration; callers must check for it before using the connection.
        return null;
    }

    /**
     * Asks the host for an IHandler. Returns null before registration.
     */
    public static IHandler createHandler() {
        if(host != null)
            return host.createHandler();
        return null;
    }

    /**
     * Request the host to create an IChartDataCacheManager object for the given server type
     * used to store/retrieve chart data.
     * @param instType Server type for the cache manager.
     * @return Created cache manager
     */
    public static IChartDataCacheManager createChartDataCacheManager(ServerType instType) {
        if (host != null) {
            return host.createChartDataCacheManager(instType);
        }
        // Returns null before registration, as every factory method in this class does.
        return null;
    }

    /**
     * Request the host to create an IMarketCacheFile object for the given server type
     * and contract.
     * @param instType Server type for the market file.
     * @param contract Contract for the market file.
     * @return Created market cache file
     */
    public static IMarketCacheFile createMarketFile(ServerType instType, Contract contract) {
        if (host != null) {
            return host.createMarketFile(instType, contract);
        }
        return null;
    }

    /**
     * Request the host to create an IRecentLoginData object.
     * @return Created recent login data
     */
    public static IRecentLoginData createRecentLoginData() {
        if (host != null) {
            return host.createRecentLoginData();
        }
        return null;
    }

    /**
     * Request the host to create an IAlertManager object.
     * @param service The T4HostService to be passed to the Manager.
     * @return Created alert manager
     */
    public static IAlertManager createAlertManager(T4HostService service) {
        if (host != null) {
            return host.createAlertManager(service);
        }
        return null;
    }

    /**
     * Request the host to create the cache data store for the given name.
     * @param cacheFilename Name of the cache data store.
     * @return Created cache data, or null if no host is registered.
     */
    public static ICacheData createCacheData(String cacheFilename) {
        if(host != null) {
            return host.createCacheData(cacheFilename);
        }

        return null;
    }

    /**
     * Request the host to store the key/value pair to persist local settings on this device.
     */
    public static void saveLocalSettings(String key, String value) {
        if (host != null) {
            // Before registration the value is dropped silently and nothing is persisted.
            host.saveLocalSettings(key, value);
        }
    }

    /**
     * Request the host to retrieve the key/value pair to recall local settings previously
     * persisted on this device.
     */
    public static String getLocalSavedSettings(String key) {
        if (host != null) {
            return host.getLocalSavedSettings(key);
        }
        // Returns null before registration.
        return null;
    }

    /**
     * Request the renderer factory inteface for rendering charts.
     */
    public static IRendererFactory getRendererFactory() {
        if (host != null) {
            return host.getRendererFactory();
        }
        return null;
    }

    /**
     * Request the current display theme.
     */
    public static DisplayTheme getDisplayTheme() {
        if (host != null) {
            return host.getDisplayTheme();
        }
        // Falls back to the light theme before registration.
        return DisplayTheme.Light;
    }

    /**
     * Indicates whether we want to download the condensed version of latest/historic bars.
     * @return true if we want to use aggregated version, false if we want the raw data.
     */
    public static boolean useAggregatedChartData() {
        // Always false and never consults the host, so raw bars are requested regardless of
        // platform.
        return false;
    }


    /**
     * Private constructor to block instantiation.
     */
    private Host() {
    }
}
