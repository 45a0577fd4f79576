/*
 * String helpers: {key} templates filled from a JsonObject, truncation and padding for logs,
 * Base64 text, pretty JSON, URL query parameters and the payload of a JWT.
 */
package com.beltaza.android.utils;

import android.net.Uri;
import android.util.Base64;

import com.beltaza.android.utils.gson.Json;
import com.beltaza.android.utils.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class StringUtils {
    /** The longest text that truncate keeps. */
    public static final int TRUNCATE_MAX_LENGTH = 1024;

    private StringUtils() {}

    /**
     * Replaces each {key} with the map's value for key; a placeholder without a key stays as it is.
     */
    public static String fillByMap(String template, JsonObject map) {
        if (template == null || map == null) return template;
        String out = template;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out = out.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        return out;
    }

    public static String truncate(String text) {
        if (text == null || text.length() <= TRUNCATE_MAX_LENGTH) return text;
        return text.substring(0, TRUNCATE_MAX_LENGTH) + "...";
    }

    public static String padEnd(String text, int length) {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        while (sb.length() < length) sb.append(' ');
        return sb.toString();
    }

    public static String toBase64String(String text) {
        if (text == null) return null;
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String fromBase64String(String base64) {
        if (base64 == null) return null;
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * Pretty-prints JSON text; anything that is no JSON is returned as it is.
     */
    public static String formatJson(String json) {
        Object parsed = Json.parse(json);
        return parsed == null ? json : Json.toJSONString(parsed, true);
    }

    public static String getQueryParameter(String url, String name) {
        if (url == null) return null;
        return Uri.parse(url).getQueryParameter(name);
    }

    /**
     * Reads the payload part of a JWT into the given class. The signature is not verified here.
     */
    public static <T> JwtPayload<T> parseJwtToken(String token, Class<T> payloadClass) {
        String[] parts = token.split("\\.");
        String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
        JwtPayload<T> jwt = new JwtPayload<>();
        jwt.payload = Json.parseObject(payload, payloadClass);
        return jwt;
    }

    public static class JwtPayload<T> {
        public T payload;
    }
}
