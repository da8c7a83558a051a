package com.mitetia.connection;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.mitetia.t4android.T4Application;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Static helper class for retrieving attributes about the user device.
 */
public class ConnectionUtil {
    private final static String TAG = "ConnectionUtil";

    /**
     * Static helper only; the private constructor keeps it from being instantiated.
     */
    private ConnectionUtil() {
    }

    /**
     * Get WiFi MAC Adrress
     */
    public static String getWiFiMacAddress() {
        try {
            // Any failure here, such as a missing context or service, is logged and reported as an
            // empty string rather than thrown.
            WifiManager wm = (WifiManager) T4Application.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm.getConnectionInfo().getMacAddress();
        } catch (Exception ex) {
            Log.e(TAG, "getWiFiMacAddress(), Error", ex);
            return "";
        }
    }

    /**
     * Get MAC address of specified network interface or first one available
     *
     * @param interfaceName Network Interface name or null for first available.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // With a null name, the first interface enumerated that has a hardware address is
                // used; interfaces without one are skipped.
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    if (interfaceName == null) continue;
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                // Each byte becomes two uppercase hex digits and a colon, so six bytes give
                // "AA:BB:CC:DD:EE:FF" once the trailing colon is dropped.
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                // An empty address array leaves the buffer empty, so there is no colon to remove.
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) {
        } // for now eat exceptions
        // No matching interface, or any exception, ends up here with "".
        return "";
    }

    /**
     * Returns the IP address of specified version of this device in dotted notation.
     *
     * @param ipv4 IPV4 else IPV6
     */
    public static String getIPAddress(boolean ipv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // Loopback addresses are skipped. The first other address of the requested
                    // family wins, in enumeration order.
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing only affects IPv6 hex digits; IPv4 text is unchanged.
                        String sAddr = addr.getHostAddress().toUpperCase(Locale.US);
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (ipv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int tail = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // A scoped address such as "FE80::1%WLAN0" comes back as
                                // "FE80::1".
                                return tail < 0 ? sAddr : sAddr.substring(0, tail);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getIPAddress(), Error.", ex);
        }
        return "";
    }

    /**
     * Currently always returns an empty string.
     */
    public static String getUniqueDeviceID() {
        return "";
    }
}
