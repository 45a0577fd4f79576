/*
 * A monitoring report: the base payload's fields, then the report's own fields (type, time,
 * network type, and those of the subclass), then a signature: the SHA-256 hex of the report's
 * key-sorted JSON without the signature.
 */
package com.beltaza.android.monitor.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltaza.android.utils.NetworkUtils;
import com.beltaza.android.utils.gson.Json;
import com.beltaza.android.utils.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class PayloadReportBase {
    private static final String PREFS_NAME = "beltaza_monitor";
    private static final String KEY_INSTALLATION_ID = "installation_id";

    public final transient JsonObject base = new JsonObject();
    public String type;
    public long timestamp = System.currentTimeMillis();
    public String networkType;
    public String signature;

    protected <T extends PayloadReportBase> T withBase(PayloadReportBase from, String type) {
        base.putAll(from.base);
        this.type = type;
        //noinspection unchecked
        return (T) this;
    }

    public void fillNetworkType(Context context) {
        networkType = NetworkUtils.getNetworkTypeSafe(context);
    }

    public void fillSignature() {
        signature = null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(Json.toSortedJSONString(toJSONObject(), false).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            signature = hex.toString();
        } catch (Exception ignore) {
            // left unsigned
        }
    }

    public JsonObject toJSONObject() {
        JsonObject json = new JsonObject();
        json.putAll(base);
        json.putAll((JsonObject) JsonObject.toJSON(this));
        return json;
    }

    /**
     * A random id made on first use and kept in the app's preferences.
     */
    public static synchronized String getInstallationIdValue(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALLATION_ID, id).apply();
        }
        return id;
    }
}
