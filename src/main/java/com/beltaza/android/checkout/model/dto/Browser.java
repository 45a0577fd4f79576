/*
 * Builds a snapshot of the device and app environment for a payment request, shaped like browser
 * data. from(Context) fills every field once: user agent, language from the default locale, OS
 * version, timezone offset, screen size in pixels and a device hash. The remaining fields are
 * constants or null. The helpers read the default time zone, display metrics and Build values at
 * call time, so only a new instance reflects later changes.
 */
package com.beltaza.android.checkout.model.dto;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.utils.I18nUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

public class Browser {
    @SerializedName("app_version")
    public String appVersion;
    @SerializedName("user_agent")
    public String userAgent;
    @SerializedName("color_depth")
    public String colorDepth;
    public String language;
    @SerializedName("java_enabled")
    public boolean javaEnabled;
    @SerializedName("device_type")
    public String deviceType;
    @SerializedName("terminal_type")
    public String terminalType;
    @SerializedName("device_os")
    public String deviceOs;
    @SerializedName("device_os_version")
    public String deviceOsVersion;
    @SerializedName("timezone_offset")
    public String timezoneOffset;
    @SerializedName("screen_width")
    public String screenWidth;
    @SerializedName("screen_height")
    public String screenHeight;
    public String cookies;
    @SerializedName("device_finger_print_id")
    public String deviceFingerPrintId;
    @SerializedName("fraud_detection_id")
    public String fraudDetectionId;

    public static Browser from(Context context) {
        Browser b = new Browser();

        b.appVersion = "1.1";
        String ua;
        // getDefaultUserAgent can throw, so any Throwable falls back to the http.agent system
        // property, and a null from either source becomes an empty string.
        try {
            ua = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable ignore) {
            ua = System.getProperty("http.agent", "");
        }
        b.userAgent = ua == null ? "" : ua;
        b.colorDepth = "24";
        b.language = I18nUtils.getBrowserLanguageTag(Locale.getDefault());
        b.javaEnabled = false;
        b.deviceType = "MOBILE";
        b.terminalType = "APP";
        b.deviceOs = "ANDROID";
        b.deviceOsVersion = Build.VERSION.RELEASE;
        b.timezoneOffset = getTimezoneOffset();
        b.screenWidth = String.valueOf(getScreenWidth(context));
        b.screenHeight = String.valueOf(getScreenHeight(context));

        b.cookies = null;
        b.deviceFingerPrintId = getDeviceFingerprint(context);
        b.fraudDetectionId = null;

        return b;
    }

    /**
     * Formats the current offset, daylight saving included, as sign, hours and minutes. 19800000
     * ms gives hours 5 and minutes 330 % 60 = 30, so "+05:30". -12600000 ms gives "-03:30",
     * because abs is taken after the division and the remainder.
     */
    private static String getTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        int offsetMillis = tz.getOffset(System.currentTimeMillis());
        int hours = Math.abs(offsetMillis / (60 * 60 * 1000));
        int minutes = Math.abs((offsetMillis / (60 * 1000)) % 60);
        String sign = offsetMillis >= 0 ? "+" : "-";
        return String.format(Locale.US, "%s%02d:%02d", sign, hours, minutes);
    }

    private static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    private static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Hashes brand, model, SDK level and default locale joined with "|". Devices alike in all four
     * share the value, and a locale change alters it.
     */
    private static String getDeviceFingerprint(Context context) {
        String source = Build.BRAND + "|" +
                Build.MODEL + "|" +
                Build.VERSION.SDK_INT + "|" +
                Locale.getDefault();
        return sha256(source);
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte, or null if SHA-256 cannot be
     * obtained.
     */
    private static String sha256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(input.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
