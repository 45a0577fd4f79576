/*
 * A user action report: one action.
 */
package com.beltaza.android.monitor.model;

import com.beltaza.android.monitor.model.dto.UserAction;

public class PayloadReportUserAct extends PayloadReportBase {
    public UserAction userAction;

    public static PayloadReportUserAct from(PayloadReportBase base, UserAction userAction) {
        // Base fields are copied now, so keys added to the shared base payload later do not reach
        // this report.
        PayloadReportUserAct data = new PayloadReportUserAct().withBase(base, "userAction");
        data.userAction = userAction;
        return data;
    }
}
