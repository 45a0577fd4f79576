/*
 * Measures and logs elapsed time in two ways. An instance stamps its creation and each logTime
 * call, and reports milliseconds since the start and since the previous mark with a running index.
 * The static measureTime overloads wrap a Runnable or Supplier and log its duration even when it
 * throws. All output is formatted with StringUtils.fillByMap and sent to BeltaZaLogger.logger.
 */
package com.beltaza.android.utils;

import androidx.core.util.Supplier;

import com.beltaza.android.utils.gson.JsonObject;

/**
 * Timing performance measurement utils, the interval time measurement helper class
 *
 */
public final class PerformanceUtils {

    public static final String TAG = "[PerformanceUtils]";
    private final String timeTag;
    private final long startTime;
    /**
     * Set to the start time in the constructor, so the first mark's interval equals its total.
     */
    private long lastLogTime = 0;
    private int logIndex = 0;

    public PerformanceUtils(String timeTag) {

        this.timeTag = timeTag;
        // Uses wall-clock time, so a system clock change can distort these intervals; measureTime
        // uses nanoTime instead.
        this.lastLogTime = this.startTime = System.currentTimeMillis();

    }

    public void logTime(String tag) {

        long time = System.currentTimeMillis();

        // The index is pre-incremented, so the first mark is 1, then padded through
        // StringUtils.padEnd to width 3.
        BeltaZaLogger.logger.debug(StringUtils.fillByMap("{TAG}[{time_tag}][{idx}] {tag}: to startTime = {to_start_time} ms, to lastLogTime = {to_last_log_time} ms",
                new JsonObject()
                        .fluentPut("TAG", TAG)
                        .fluentPut("time_tag", this.timeTag)
                        .fluentPut("idx", StringUtils.padEnd(++logIndex + "", 3))
                        .fluentPut("tag", tag)
                        .fluentPut("to_start_time", time - startTime)
                        .fluentPut("to_last_log_time", time - lastLogTime)));

        // Updated after logging so the next interval is measured from this mark.
        lastLogTime = time;

    }

    /**
     * Runs the runnable and logs how long it took, in milliseconds.
     */
    public static void measureTime(String tag, Runnable runnable) {

        long startTime = System.nanoTime();

        try {

            runnable.run();

        } finally {

            long endTime = System.nanoTime();
            // Integer division truncates: 1,999,999 ns is logged as 1 ms.
            long durationMs = (endTime - startTime) / 1_000_000;

            BeltaZaLogger.logger.debug(StringUtils.fillByMap("{TAG} {tag} cost {duration_ms} ms",
                    new JsonObject()
                            .fluentPut("TAG", TAG)
                            .fluentPut("tag", tag)
                            .fluentPut("duration_ms", durationMs)));

        }

    }

    public static <T> T measureTime(String tag, Supplier<T> supplier) {

        long startTime = System.nanoTime();

        try {

            return supplier.get();

        } finally {

            // Runs in finally, so the duration is logged even if the supplier throws, and the
            // exception still propagates.
            long endTime = System.nanoTime();
            long durationMs = (endTime - startTime) / 1_000_000;

            BeltaZaLogger.logger.debug(StringUtils.fillByMap("{TAG} {tag} cost {duration_ms} ms",
                    new JsonObject()
                            .fluentPut("TAG", TAG)
                            .fluentPut("tag", tag)
                            .fluentPut("duration_ms", durationMs)));

        }

    }

}
