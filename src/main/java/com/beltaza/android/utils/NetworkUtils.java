/*
 * Reduces the device's active connection to a short label: "wifi", "ethernet", "none", "unknown",
 * a cellular generation "2g" to "5g", or plain "cellular". getNetworkTypeSafe reads the active
 * network's transports on API 23+ or the legacy NetworkInfo type on older versions. It passes
 * cellular connections to getCellularGenerationSafe, which reads the telephony data network type
 * and maps it through mapTelephonyNetworkType. Every failure, including a missing permission,
 * becomes a label instead of an exception.
 */
package com.beltaza.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public final class NetworkUtils {

    private NetworkUtils() {

    }

    /**
     * Never throws and never returns null; a null context gives "unknown".
     */
    public static String getNetworkTypeSafe(Context context) {

        if (context == null) return "unknown";

        try {

            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                Network activeNetwork = cm.getActiveNetwork();

                // No active network means offline, reported as "none", which is distinct from
                // "unknown" (connected but not classifiable).
                if (activeNetwork == null) return "none";

                NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);

                if (nc == null) return "unknown";

                // Transports are tested in the order Wi-Fi, cellular, ethernet, so a network that
                // reports both Wi-Fi and cellular is labelled "wifi".
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {

                    return "wifi";

                }

                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {

                    return getCellularGenerationSafe(context);

                }

                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {

                    return "ethernet";

                }

                // Other: BLUETOOTH, VPN, etc.
                return "unknown";

            } else {

                //noinspection deprecation
                NetworkInfo info = cm.getActiveNetworkInfo();
                // On this legacy path a network that exists but is not connected also counts as
                // "none".
                if (info == null || !info.isConnected()) return "none";

                //noinspection deprecation
                int type = info.getType();

                if (type == ConnectivityManager.TYPE_WIFI) return "wifi";

                if (type == ConnectivityManager.TYPE_MOBILE) return getCellularGenerationSafe(context);

                // Ethernet and every other legacy type end here as "unknown", unlike the API 23+
                // branch, which recognizes ethernet.
                return "unknown";

            }

        } catch (SecurityException missingPermission) {

            // e.g., missing ACCESS_NETWORK_STATE / READ_PHONE_STATE
            return "unknown";

        } catch (Throwable other) {

            return "unknown";

        }

    }

    /**
     * The cellular transport is already known here, so any failure to learn the generation falls
     * back to "cellular" rather than "unknown".
     */
    private static String getCellularGenerationSafe(Context context) {

        try {

            TelephonyManager tm = (TelephonyManager) context.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "cellular";

            int teleNetworkType;
            // API 24+ reads the data bearer type; older versions use getNetworkType.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                teleNetworkType = tm.getDataNetworkType();

            } else {

                //noinspection deprecation
                teleNetworkType = tm.getNetworkType();

            }

            return mapTelephonyNetworkType(teleNetworkType);

        } catch (SecurityException missingPermission) {

            // e.g., missing READ_PHONE_STATE
            return "cellular";

        } catch (Throwable ignored) {

            return "cellular";

        }

    }

    /**
     * Maps a TelephonyManager network constant to a generation label, for example
     * NETWORK_TYPE_HSPAP to "3g" and NETWORK_TYPE_LTE to "4g".
     */
    private static String mapTelephonyNetworkType(int t) {

        switch (t) {

            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3g";

            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is grouped with LTE and reported as "4g".
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4g";

            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                // Constants without a case, such as NETWORK_TYPE_GSM, also end up as "cellular".
                return "cellular"; // unknown or other type

        }

    }

}
