/*
 * Holds a trace id, serialized under the JSON key traceid, and a response body that
 * setResponseResultString shortens through StringUtils.truncate before storing.
 */
package com.beltaza.android.monitor.model.dto;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.utils.StringUtils;

public class ExtraData {

    @SerializedName("traceid")
    public String traceId;
    /**
     * truncated response result string
     */
    public String result;

    public void setResponseResultString(String body) {
        this.result = StringUtils.truncate(body);
    }
}
