/*
 * A tracking report: the tracked events.
 */
package com.beltaza.android.monitor.model;

import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;

import java.util.List;

public class PayloadReportTrack extends PayloadReportBase {
    public List<TrackReportBodyItem> body;

    public static PayloadReportTrack from(PayloadReportBase base, List<TrackReportBodyItem> body) {
        // The caller's list is kept by reference, not copied, so changes to it before
        // serialization show in the report.
        PayloadReportTrack data = new PayloadReportTrack().withBase(base, "track");
        data.body = body;
        return data;
    }
}
