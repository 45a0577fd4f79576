/*
 * A JSON array that reads like a List of plain values, wrapping a Gson array the way JsonObject
 * wraps a Gson object.
 */
package com.beltaza.android.utils.gson;

import androidx.annotation.NonNull;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Only get, size and add are overridden, so set and remove from AbstractList throw
 * UnsupportedOperationException.
 */
public class JsonArray extends AbstractList<Object> {
    /**
     * This Gson array is the only storage, and getJsonArray hands it out, so changes through
     * either side show in both.
     */
    private final com.google.gson.JsonArray jsonArray;

    public JsonArray() {
        this(new com.google.gson.JsonArray());
    }

    public JsonArray(com.google.gson.JsonArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public com.google.gson.JsonArray getJsonArray() {
        return jsonArray;
    }

    @Override
    public Object get(int index) {
        // Each call converts the element anew; nothing is cached.
        return Json.convertJsonElement(jsonArray.get(index));
    }

    @Override
    public int size() {
        return jsonArray.size();
    }

    @Override
    public boolean add(Object value) {
        // A JsonObject or JsonArray is added as its underlying Gson tree, so it stays shared;
        // other values become a fresh Gson tree.
        jsonArray.add(JsonObject.toElement(value));
        return true;
    }

    public <T> List<T> toJavaList(Class<T> clazz) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            // An element that cannot map to clazz makes Gson throw, failing the whole list.
            list.add(Json.getGson().fromJson(jsonArray.get(i), clazz));
        }
        return list;
    }

    public String toJSONString() {
        return Json.getGson().toJson(jsonArray);
    }

    @NonNull
    @Override
    public String toString() {
        return toJSONString();
    }
}
