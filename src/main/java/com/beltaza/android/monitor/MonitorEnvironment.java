/*
 * A monitoring environment: its configuration object carries the service base URL under
 * baseUrlTemplate. MonitorEnv holds the fixed ones.
 */
package com.beltaza.android.monitor;

import androidx.annotation.NonNull;

import com.beltaza.android.utils.gson.JsonObject;

public interface MonitorEnvironment {
    String KEY_BASE_URL_TEMPLATE = "baseUrlTemplate";

    @NonNull
    JsonObject getConfigurationObj();
}
