/*
 * A bounded FIFO buffer that keeps only the newest maxLen items. add evicts the oldest entry once
 * the buffer is full, and getAllLogs copies the contents in insertion order. Both methods lock on
 * the deque itself, so an add never interleaves with a snapshot.
 */
package com.beltaza.android.monitor.qlist;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A thread safe Queue List
 */
public class QueueList<T> {

    private final int MAX_LEN;

    protected final ArrayDeque<T> logBuffer;

    protected QueueList(int maxLen) {
        MAX_LEN = maxLen;
        logBuffer = new ArrayDeque<>(MAX_LEN);
    }

    /**
     * add t to the list tail
     *
     * @param item item to append
     */
    public void add(T item) {
        synchronized (logBuffer) {
            // Example with a limit of 3: adding d to [a, b, c] polls a, leaving [b, c, d].
            if (logBuffer.size() >= MAX_LEN) {
                logBuffer.pollFirst();
            }
            // ArrayDeque rejects null elements, so adding null throws NullPointerException.
            logBuffer.addLast(item);
        }
    }

    /**
     * get all log items of log buffer queue,
     * and just return a shallow copy, modify the returned list doesn't affect the log buffer queue
     */
    public List<T> getAllLogs() {
        List<T> logs;
        synchronized (logBuffer) {
            logs = new ArrayList<>(logBuffer);
        }
        return logs;
    }

}
