/*
 * Keeps only the 50 most recent UserAction records, using QueueList's thread-safe, drop-oldest
 * buffer.
 */
package com.beltaza.android.monitor.qlist;

import com.beltaza.android.monitor.model.dto.UserAction;

/**
 * log {@link com.beltaza.android.monitor.model.dto.UserAction user action} statistic result logger
 *
 */
public final class UserActionLogger extends QueueList<UserAction> {

    private static final int MAX_LEN = 50;

    public UserActionLogger() {
        super(MAX_LEN);
    }
}
