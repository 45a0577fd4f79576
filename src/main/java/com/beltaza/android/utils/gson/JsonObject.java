/*
 * A JSON object that reads like a Map of plain values: it wraps a Gson tree, stores every value
 * put into it as a Gson element, and hands nested objects and arrays back as the package's
 * JsonObject and JsonArray wrappers that share the tree, so changes through them show here.
 */
package com.beltaza.android.utils.gson;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class JsonObject extends AbstractMap<String, Object> {
    private final com.google.gson.JsonObject jsonObject;

    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    public JsonObject(com.google.gson.JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public com.google.gson.JsonObject getJsonObject() {
        return jsonObject;
    }

    public static JsonObject parseObject(String json) {
        return Json.parseObject(json);
    }

    /**
     * Turns any object into its JSON form: a JsonObject, a JsonArray, a String, Number or Boolean,
     * or null.
     */
    public static Object toJSON(Object obj) {
        return Json.convertJsonElement(toElement(obj));
    }

    static JsonElement toElement(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonObject) return ((JsonObject) value).jsonObject;
        if (value instanceof JsonArray) return ((JsonArray) value).getJsonArray();
        if (value instanceof JsonElement) return (JsonElement) value;
        return Json.getGson().toJsonTree(value);
    }

    public JsonObject fluentPut(String key, Object value) {
        put(key, value);
        return this;
    }

    public JsonObject fluentClear() {
        clear();
        return this;
    }

    @Override
    public void clear() {
        for (String key : new java.util.ArrayList<>(jsonObject.keySet())) jsonObject.remove(key);
    }

    @Override
    public Object put(String key, Object value) {
        Object old = get(key);
        jsonObject.add(key, toElement(value));
        return old;
    }

    @Override
    public Object get(Object key) {
        return key instanceof String ? Json.convertJsonElement(jsonObject.get((String) key)) : null;
    }

    @Override
    public boolean containsKey(Object key) {
        return key instanceof String && jsonObject.has((String) key);
    }

    @Override
    public Object remove(Object key) {
        return key instanceof String ? Json.convertJsonElement(jsonObject.remove((String) key)) : null;
    }

    @Override
    public int size() {
        return jsonObject.size();
    }

    /**
     * A snapshot in key order; changing it does not change this object.
     */
    @NonNull
    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : jsonObject.entrySet()) {
            values.put(e.getKey(), Json.convertJsonElement(e.getValue()));
        }
        return values.entrySet();
    }

    /**
     * A primitive as its text, an object or array as its JSON, a missing or null value as null.
     */
    public String getString(String key) {
        JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull()) return null;
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    public String getStringValue(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public int getIntValue(String key, int defaultValue) {
        try {
            JsonElement element = jsonObject.get(key);
            return element == null || element.isJsonNull() ? defaultValue : element.getAsInt();
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * The nested object, sharing this tree; null when the value is missing or no object.
     */
    public JsonObject getJSONObject(String key) {
        JsonElement element = jsonObject.get(key);
        return element != null && element.isJsonObject() ? new JsonObject(element.getAsJsonObject()) : null;
    }

    public <T> T getObject(String key, Class<T> clazz) {
        return Json.getGson().fromJson(jsonObject.get(key), clazz);
    }

    public String toJSONString() {
        return Json.getGson().toJson(jsonObject);
    }

    public String toJSONString(boolean prettyPrint) {
        return Json.toJSONString(this, prettyPrint);
    }

    @NonNull
    @Override
    public String toString() {
        return toJSONString();
    }
}
