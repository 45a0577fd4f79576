/*
 * Lets Gson serialize the JsonObject wrapper as the tree from its getJsonObject, so wrappers
 * nested inside other objects print as plain JSON.
 */
package com.beltaza.android.utils.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * custom JsonObject serializer
 */
public class JsonObjectSerializer implements JsonSerializer<JsonObject> {
  @Override
  public JsonElement serialize(JsonObject src, Type typeOfSrc, JsonSerializationContext context) {
    return src.getJsonObject();
  }
}
