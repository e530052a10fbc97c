/*
 * Answers connectivity questions through the system ConnectivityManager and finds this device's
 * address through the java.net interface list. getIPAddress walks every interface and each of its
 * addresses in the order they are listed. isConnected judges by the active network, while the wifi
 * and mobile checks ask for that network type's own info. A missing info counts as not connected.
 */
package com.cyvivia.arimasshnew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {
    // The first non-loopback address of the device's interfaces, an IPv4 one when useIPv4; "" when there is none
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Any exception while listing interfaces or addresses ends the whole search, and the
            // method falls through to the empty result.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // With useIPv4 false, whatever non-loopback address is listed first wins, so
                    // it may be IPv6.
                    if (!addr.isLoopbackAddress() && (!useIPv4 || addr instanceof Inet4Address)) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    public static boolean isConnected(Context context) {
        // getActiveNetworkInfo gives null when there is no active network, which counts as not
        // connected.
        NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        return isConnectedType(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedMobile(Context context) {
        return isConnectedType(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnectedType(Context context, int type) {
        // This asks for the info of one network type regardless of which network is active, so
        // wifi and mobile can both report connected at once.
        NetworkInfo info = getConnectivityManager(context).getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
