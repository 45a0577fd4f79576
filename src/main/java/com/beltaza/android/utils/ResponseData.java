/*
 * Generic response envelope: Gson maps ret_code and ret_msg, data holds the payload, isSuccess
 * tests the code, and copyTo moves all three fields into a subclass instance.
 */
package com.beltaza.android.utils;

import com.google.gson.annotations.SerializedName;

public class ResponseData<T> {

    @SerializedName("ret_code")
    public String retCode;

    @SerializedName("ret_msg")
    public String retMsg;

    public T data;

    public boolean isSuccess() {

        // Only the exact string "000000" counts; null or any other code gives false.
        return "000000".equals(this.retCode);

    }

    public <R extends ResponseData<T>> R copyTo(R target) {

        target.retCode = this.retCode;
        target.retMsg = this.retMsg;
        // data is assigned by reference, not duplicated.
        target.data = this.data;

        return target;

    }

}
