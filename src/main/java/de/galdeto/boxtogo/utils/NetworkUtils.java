/*
 * Answers connectivity questions through ConnectivityManager: whether the active network, or a
 * network of a given type (Wi-Fi, Ethernet, mobile), is up, and whether any network carries a VPN
 * transport. The connecting flag, passed as true by the overloads without it, lets a network that
 * is still connecting count as connected. Type checks all go through isConnected. On API 23 and
 * above it looks only at the active network; below that it asks for the network of that type
 * directly. VPN state is returned as one of three int constants, which vpnConnectionStateToString
 * maps to names.
 */
package de.galdeto.boxtogo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {

    /**
     * Returned only when the connectivity service cannot be obtained.
     */
    public static final int NETWORK_CAPABILITIES_UNKNOWN = -1;
    public static final int NETWORK_CAPABILITIES_NO_VPN = 0;
    public static final int NETWORK_CAPABILITIES_VPN = 1;

    public static boolean isInternetConnected(Context context) {
        return isInternetConnected(context, true);
    }

    /**
     * Yields false when the service or the active network is missing; isConnectedOrConnecting
     * counts only when connecting is true.
     */
    public static boolean isInternetConnected(Context context, boolean connecting) {
        boolean result = false;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && (networkInfo.isConnected() || (networkInfo.isConnectedOrConnecting() && connecting))) {
                result = true;
            }
        }

        return result;
    }

    public static boolean isWiFiConnected(Context context) {
        return isWiFiConnected(context, true);
    }

    public static boolean isWiFiConnected(Context context, boolean connecting) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI, connecting);
    }

    public static boolean isEthernetConnected(Context context) {
        return isEthernetConnected(context, true);
    }

    public static boolean isEthernetConnected(Context context, boolean connecting) {
        return isConnected(context, ConnectivityManager.TYPE_ETHERNET, connecting);
    }

    /**
     * Both checks use the connecting default, so a Wi-Fi or Ethernet link still being set up
     * already yields true.
     */
    public static boolean isWiFiOrEthernetConnected(Context context) {
        return isWiFiConnected(context) || isEthernetConnected(context);
    }

    public static boolean isMobileConnected(Context context) {
        return isMobileConnected(context, true);
    }

    public static boolean isMobileConnected(Context context, boolean connecting) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE, connecting);
    }

    @SuppressWarnings({"UnusedReturnValue", "BooleanMethodIsAlwaysInverted"})
    private static boolean isConnected(Context context, int type) {
        return isConnected(context, type, true);
    }

    @SuppressWarnings({"UnusedReturnValue", "BooleanMethodIsAlwaysInverted"})
    private static boolean isConnected(Context context, int type, boolean connecting) {
        boolean result = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                // Here a type matches only if it is the active network; for example, with mobile
                // data active, isWiFiConnected returns false even if Wi-Fi is also up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.getType() == type && (networkInfo.isConnected() || (networkInfo.isConnectedOrConnecting() && connecting))) {
                        result = true;
                    }
                } else {
                    // Below API 23, the network of the requested type is queried directly, whether
                    // or not it is the active one.
                    @SuppressWarnings("deprecation") NetworkInfo networkInfo = connMgr.getNetworkInfo(type);
                    if (networkInfo != null && (networkInfo.isConnected() || (networkInfo.isConnectedOrConnecting() && connecting))) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while querying is logged as a warning, and the method returns false.
            Log.w("NetworkUtils.isConnected", e);
        }
        return result;
    }

    /**
     * Starts at NO_VPN and switches to VPN at the first network whose capabilities include a VPN
     * transport; an empty network list yields NO_VPN, and a missing service yields UNKNOWN.
     */
    public static int getVpnConnectionState(Context context) {
        int result;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            result = NETWORK_CAPABILITIES_NO_VPN;
            Network[] activeNetwork = connectivityManager.getAllNetworks();
            for (Network network : activeNetwork) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                // A network whose capabilities come back null counts as having no VPN.
                boolean hasVpn = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                if (hasVpn) {
                    result = NETWORK_CAPABILITIES_VPN;
                    break;
                }
            }
        } else {
            result = NETWORK_CAPABILITIES_UNKNOWN;
        }
        Log.d("NetworkUtils.getVpnConnectionState: result = " + result);
        return result;
    }

    public static String vpnConnectionStateToString(int state) {
        String result;
        // Any value other than 0 or 1, including -1, maps to the UNKNOWN name.
        switch (state) {
            case NETWORK_CAPABILITIES_NO_VPN: {
                result = "NETWORK_CAPABILITIES_NO_VPN";
                break;
            }
            case NETWORK_CAPABILITIES_VPN: {
                result = "NETWORK_CAPABILITIES_VPN";
                break;
            }
            default: {
                result = "NETWORK_CAPABILITIES_UNKNOWN";
                break;
            }
        }
        return result;
    }

}
