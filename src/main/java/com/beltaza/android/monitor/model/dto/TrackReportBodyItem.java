/*
 * Builds one tracking item from an event id, optional JSON properties and the epoch-millisecond
 * time at which from was called. The id field holds the trackEventType string unchanged.
 */
package com.beltaza.android.monitor.model.dto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltaza.android.utils.gson.JsonObject;

public class TrackReportBodyItem {

    public String id;
    public JsonObject properties;
    public long timestamp;

    @NonNull
    public static TrackReportBodyItem from(String trackEventType) {
        // Delegates with null properties, so the item carries only the event id and its creation
        // time.
        return TrackReportBodyItem.from(trackEventType, null);
    }

    @NonNull
    public static TrackReportBodyItem from(String trackEventType,
                                           @Nullable JsonObject properties) {
        TrackReportBodyItem item = new TrackReportBodyItem();
        item.id = trackEventType;
        item.properties = properties;
        item.timestamp = System.currentTimeMillis();
        return item;
    }
}
