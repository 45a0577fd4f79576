/*
 * Base for request payloads; toJSONObject converts the subclass instance itself into a JsonObject.
 */
package com.beltaza.android.checkout.model;

import com.beltaza.android.utils.gson.JsonObject;

public class PayloadBase {
    public JsonObject toJSONObject() {
        return (JsonObject) JsonObject.toJSON(this);
    }
}
