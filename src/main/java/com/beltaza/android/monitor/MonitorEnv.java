/*
 * Fixed set of monitoring environments, each carrying a configuration object whose baseUrlTemplate
 * key holds the service base URL; Monitor chooses one from the env string given to init, and
 * SANDBOX is the default.
 */
package com.beltaza.android.monitor;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.beltaza.android.utils.gson.JsonObject;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum MonitorEnv implements MonitorEnvironment {
    LOCAL(new JsonObject().fluentPut("baseUrlTemplate", "http://10.161.143.28:5001")),
    SANDBOX(new JsonObject().fluentPut("baseUrlTemplate", "https://sandbox-monitor.checkout.example")),
    PROD_HK(new JsonObject().fluentPut("baseUrlTemplate", "https://hk-monitor.checkout.example")),
    PROD_EU(new JsonObject().fluentPut("baseUrlTemplate", "https://eu-monitor.checkout.example"));

    MonitorEnv(JsonObject envConfiguration) {
        this.envConfiguration = envConfiguration;
    }

    final JsonObject envConfiguration;

    @Override
    @NonNull
    public JsonObject getConfigurationObj() {
        // Returns the stored object itself rather than a copy, so a caller's changes are seen by
        // every later reader of that environment.
        return this.envConfiguration;
    }
}
