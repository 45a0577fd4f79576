/*
 * Wraps a typed message passed to and from the checkout web page: a type from a small enum plus a
 * JSON data object. The combined {"type", "data"} object is built once in the constructor and
 * returned by toString. fromString parses such a JSON string back and maps unrecognised type names
 * to UNKNOWN.
 */
package com.beltaza.android.checkout.wkwebview;

import androidx.annotation.NonNull;

import com.beltaza.android.utils.gson.JsonObject;

@Deprecated
public class JSEvent {

    private JSEventType type;
    private JsonObject data;
    /**
     * Built once from type and data at construction; getJsEventObj and toString both use this same
     * instance.
     */
    private JsonObject jsEventObj;

    public JSEventType getType() {
        return type;
    }

    public JsonObject getData() {
        return data;
    }

    public JsonObject getJsEventObj() {
        return jsEventObj;
    }

    public JSEvent(JSEventType type, JsonObject data) {
        this.type = type;
        this.data = data;

        this.jsEventObj = makeResult(type, data, null);
    }

    public enum JSEventType {
        UNKNOWN("Unknown"),
        CLOSE_TAPPED("CloseTapped");

        private final String type;

        JSEventType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Matches the wire name ignoring case, so "closetapped" gives CLOSE_TAPPED; no match,
         * including null, gives UNKNOWN.
         */
        public static JSEventType fromTypeString(String type) {
            for (JSEventType jsEventType : values()) {
                if (jsEventType.type.equalsIgnoreCase(type)) {
                    return jsEventType;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * rawData is used only when data is null, and the constructor passes null for it, so its
     * events carry data exactly as given.
     */
    public static JsonObject makeResult(JSEventType type, JsonObject data, JsonObject rawData) {
        JsonObject result = new JsonObject();

        result.put("type", type.getType());
        result.put("data", data == null ? rawData : data);

        return result;
    }

    public static JSEvent fromString(String dataString) {
        JsonObject result = JsonObject.parseObject(dataString);
        return new JSEvent(JSEventType.fromTypeString(result.getString("type")), result.getJSONObject("data"));
    }

    @NonNull
    @Override
    public String toString() {
        return jsEventObj.toString();
    }
}
