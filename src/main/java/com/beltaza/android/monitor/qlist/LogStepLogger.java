/*
 * Keeps only the 40 most recent LogStep entries, using QueueList's thread-safe, drop-oldest
 * buffer.
 */
package com.beltaza.android.monitor.qlist;

import com.beltaza.android.monitor.model.dto.LogStep;

/**
 * log {@link com.beltaza.android.monitor.model.dto.LogStep} logger
 *
 */
public final class LogStepLogger extends QueueList<LogStep> {

    private static final int MAX_LEN = 40;

    public LogStepLogger() {
        super(MAX_LEN);
    }
}
