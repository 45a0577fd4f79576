/*
 * Defines the SDK logging contract with two implementations: realLogger forwards to
 * android.util.Log under the tag BeltaZaSDK, and stubLogger drops everything. The shared logger
 * constant takes its value from getInstance() when the interface initializes, and getInstance
 * returns stubLogger, so every message sent through BeltaZaLogger.logger is discarded. Routing
 * output to Logcat means changing getInstance.
 */
package com.beltaza.android.utils;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface BeltaZaLogger {

    String TAG = "BeltaZaSDK";

    void debug(String message);

    void info(String message);

    void warning(String message, @Nullable Throwable throwable);

    /**
     * The one-argument overloads pass a null throwable, so implementations must accept null.
     */
    default void warning(String message) {

        warning(message, null);

    }

    void error(String message, @Nullable Throwable throwable);

    default void error(String message) {

        error(message, null);

    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    BeltaZaLogger realLogger = new BeltaZaLogger() {

        @Override
        public void debug(String message) {

            Log.d(TAG, message);

        }

        @Override
        public void info(String message) {

            Log.i(TAG, message);

        }

        @Override
        public void warning(String message, Throwable throwable) {

            Log.w(TAG, message, throwable);

        }

        @Override
        public void error(String message, Throwable throwable) {

            Log.e(TAG, message, throwable);

        }

    };

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    BeltaZaLogger stubLogger = new BeltaZaLogger() {

        @Override
        public void debug(String message) {

            // No-op
        }

        @Override
        public void info(String message) {

            // No-op

        }

        @Override
        public void warning(String message, Throwable throwable) {

            // No-op

        }

        @Override
        public void error(String message, Throwable throwable) {

            // No-op

        }

    };

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    static BeltaZaLogger getInstance() {

        return stubLogger;

    }

    /**
     * Interface fields are implicitly static and final, so this is assigned once and cannot be
     * swapped at runtime.
     */
    BeltaZaLogger logger = getInstance();

}
