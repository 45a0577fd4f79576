/*
 * Carries a checkout outcome as a status, a result object and a message. The constructor also
 * builds one JsonObject holding all three, which toString serializes. fromString reads the same
 * status, result and message keys that makeResult writes.
 */
package com.beltaza.android.checkout;

import androidx.annotation.NonNull;

import com.beltaza.android.utils.gson.JsonArray;
import com.beltaza.android.utils.gson.JsonObject;

public class PaymentResult {
    private Status status;
    private JsonObject result;
    private String message;
    private JsonObject paymentResultObj;

    public Status getStatus() {return status;}

    public JsonObject getResult() {return result;}

    public String getMessage() {return message;}

    public JsonObject getPaymentResultObj() {return paymentResultObj;}

    public PaymentResult(Status status, JsonObject result, String message) {
        this.status = status;
        this.result = result;
        this.message = message;
        this.paymentResultObj = makeResult(status, result, null, message);
    }

    /**
     * Uses data when it is non-null and otherwise altData, which may also be null. The constructor
     * always passes null altData, so its result entry only ever holds the object form.
     */
    public static JsonObject makeResult(Status status, JsonObject data, JsonArray altData, String message) {
        JsonObject result = new JsonObject();
        result.put("status", status.getCode());
        result.put("result", data == null ? altData : data);
        result.put("message", message);
        return result;
    }

    /**
     * A missing status falls back to -1, and fromCode turns any code outside -1..3 into UNKNOWN;
     * {"status":3}, for example, yields PROCESSING.
     */
    public static PaymentResult fromString(String dataString) {
        final JsonObject dataObj = JsonObject.parseObject(dataString);

        return new PaymentResult(
                Status.fromCode(dataObj.getIntValue("status", Status.UNKNOWN.getCode())),
                dataObj.getJSONObject("result"),
                dataObj.getString("message")
        );
    }

    @NonNull
    @Override
    public String toString() {
        return paymentResultObj.toJSONString();
    }

    public enum Status {
        UNKNOWN(-1),
        SUCCESS(0),
        EXPIRED(1),
        ERROR(2),
        PROCESSING(3);

        private final int code;
        Status(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
        public static Status fromCode(int code) {
            for (Status status : Status.values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }
}
