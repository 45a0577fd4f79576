/*
 * Captures one user action with its JSON parameters, stamped with the epoch-millisecond time at
 * which from is called.
 */
package com.beltaza.android.monitor.model.dto;

import com.beltaza.android.utils.gson.JsonObject;

public class UserAction {

    public String action;
    public JsonObject params;
    public long utcMillis;

    public static UserAction from(String action, JsonObject params) {
        UserAction act = new UserAction();
        act.action = action;
        act.params = params;
        act.utcMillis = System.currentTimeMillis();
        return act;
    }
}
