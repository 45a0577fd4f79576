/*
 * Holds the SDK's build constants and joins them into the version string sent as the X-Sdk-Version
 * header.
 */
package com.beltaza.android.checkout.internal;

import androidx.annotation.NonNull;

import com.beltaza.android.utils.StringUtils;
import com.beltaza.android.utils.gson.JsonObject;

public final class BuildInfo {
    @NonNull
    public static final String BUILD_VERSION_NAME = "1.1";

    @NonNull
    public static final String BUILD_TYPE = "Release";


    @NonNull
    public static final String BUILD_TIME = "20260422153125";

    private BuildInfo() {
        // nothing
    }

    public static String getSdkFullVersionName() {
        // Fills the template placeholders from the map: BUILD_VERSION_NAME, a dash, BUILD_TYPE,
        // ".build" and BUILD_TIME, giving 1.1-Release.build followed by the build time digits.
        return StringUtils.fillByMap("{build_version_name}-{build_type}.build{build_time}", new JsonObject().fluentPut("build_version_name", BUILD_VERSION_NAME).fluentPut("build_type", BUILD_TYPE).fluentPut("build_time", BUILD_TIME));
    }
}
