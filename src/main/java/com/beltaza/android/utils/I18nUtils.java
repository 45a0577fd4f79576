/*
 * Keeps one process-wide language choice and resolves localized strings through it.
 * setGlobalI18nLocaleString stores a normalized language-country tag and a context whose resources
 * use that locale, wrapped with the checkout theme. t(...) then reads string resources through
 * that context, and uses the caller's context only while no global locale is set.
 * getSystemPreferAcceptLanguage returns the stored tag for Accept-Language, or else derives one
 * from the system locale. The two static fields are written together without locking and are never
 * cleared, so the locale should be set before any text is resolved.
 */
package com.beltaza.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.beltaza.android.checkout.R;
import com.beltaza.android.utils.gson.JsonObject;

import java.util.Locale;

public final class I18nUtils {

    private I18nUtils() {

        // Do nothing.
    }

    /**
     * Normalized tag such as "zh-CN", or null until a non-null tag has been passed to
     * setGlobalI18nLocaleString.
     */
    private static String globalI18nLocaleTag;

    /**
     * Locale-overridden, checkout-themed context; while null, every lookup falls back to the
     * context the caller supplies.
     */
    private static Context globalI18nLocalizedContext;

    /** 设置全局 Locale，之后 t(...) 取得的多语文字会使用对应语言

     * @param contextActivity 用来建立对应 Locale 的 Context 的 Activity
     * @param languageTag 例如 "en-US" / "zh-CN"
     * @return 设置后的 Language Tag，languageTag 为 null 时回传 null 且不做任何设置
     */
    public static String setGlobalI18nLocaleString(ComponentActivity contextActivity, String languageTag) {

        if (languageTag == null) {

            return null;

        }

        // 1. 进行 Language Tag String 到 Locale 的转换
        Locale locale = Locale.forLanguageTag(languageTag);

        // 2. 转换成 Browser Language Tag 格式
        String browserLanguageTag = getBrowserLanguageTag(locale);
        // Script and variant are dropped by getBrowserLanguageTag: "zh-Hant-TW" parses to language
        // "zh" and country "TW", giving "zh-TW", while "en" stays "en".
        BeltaZaLogger.logger.info("setGlobalI18nLocaleString: " + browserLanguageTag);

        // The tag is stored before the context is built, so if createLocalizedContext throws, the
        // tag is already updated while the context keeps its previous value.
        globalI18nLocaleTag = browserLanguageTag;

        // 3. 根据 Locale 建立对应的 Context，并套用 Checkout 主题
        globalI18nLocalizedContext = new ContextThemeWrapper(createLocalizedContext(contextActivity, locale), R.style.CheckoutHostActivityTheme);

        return globalI18nLocaleTag;

    }

    /** 取得目前 Global I18n Locale 的 Language Tag，尚未设置时回传 null

     * @return
     */
    public static String getGlobalI18nLocaleTag() {

        return globalI18nLocaleTag;

    }

    /** 给 Http Header 的 Accept Language 使用，有设置 Global I18n Locale 时回传它，否则回传系统预设 Locale 的 Language Tag

     * @return
     */
    @NonNull
    public static String getSystemPreferAcceptLanguage() {

        // Once a global tag exists the system language is never consulted, so the header always
        // matches the UI text language.
        if (globalI18nLocaleTag != null) return getGlobalI18nLocaleTag();

        // Default / Fallback to SystemPreferLanguage
        Locale acceptLocale = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

            // On API 24+ the first entry of the user's ordered locale list is used.
            acceptLocale = Resources.getSystem().getConfiguration().getLocales().get(0);

        } else {

            // Use this if below API level 24
            acceptLocale = Resources.getSystem().getConfiguration().locale;

        }

        String systemPreferAcceptLanguage = acceptLocale != null ? getBrowserLanguageTag(acceptLocale) : null;

        // A locale with an empty language and country yields "", so both null and empty results
        // fall back to en-US.
        if (systemPreferAcceptLanguage == null || systemPreferAcceptLanguage.isEmpty()) {

            // 以美国英文当兜底
            systemPreferAcceptLanguage = "en-US";

        }

        return systemPreferAcceptLanguage;

    }

    /** Multi-language Text helper utility, also substitutes {key} placeholders with the map values

     * @param resId string resource id
     * @param map
     * @return
     */
    public static String t(Context context, @StringRes int resId, @Nullable JsonObject map) {

        // A null context means "use the global context"; if that is also unset, the result is ""
        // rather than an exception.
        if (context == null) {

            context = globalI18nLocalizedContext;

        }

        if (context == null) {

            return "";

        }

        try {

            // getGlobalI18nLocalizedContext ignores context whenever a global context exists, so an
            // explicit context only matters before a locale has been set.
            String s = getGlobalI18nLocalizedContext(context).getString(resId);

            if (map != null) s = StringUtils.fillByMap(s, map);

            return s;

        } catch (Exception e) {

            // 主要是怕 Notfound
            return "";

        }

    }

    public static String t(Context context, @StringRes int resId) {

        return t(context, resId, null);

    }

    public static String t(@StringRes int resId) {

        return t(null, resId);

    }

    /** 根据 Locale 创建只有 Language code 或 Language code - Country (region) code 的语言字串

     * @param locale
     * @return
     */
    public static String getBrowserLanguageTag(Locale locale) {

        String languageCode = locale.getLanguage();

        String countryCode = locale.getCountry();

        // Language-only locales have an empty country and return just the language code, for
        // example "en".
        if (countryCode != null && !countryCode.isEmpty()) {

            return languageCode + "-" + countryCode;

        }

        return languageCode;

    }

    private static Context createLocalizedContext(Context base, Locale locale) {

        // Copies the base configuration so that only the locale changes and other settings such as
        // density and night mode carry over.
        Configuration overrideConfiguration = new Configuration(base.getResources().getConfiguration());

        overrideConfiguration.setLocale(locale);

        return base.createConfigurationContext(overrideConfiguration);

    }

    @NonNull
    public static Context getGlobalI18nLocalizedContext(@NonNull Context hostActivity) {

        if (globalI18nLocalizedContext == null) {

            return hostActivity;

        } else {

            return globalI18nLocalizedContext;

        }

    }

}
