/*
 * Wraps two shared Gson instances with the same settings, one compact and one pretty-printing,
 * behind static helpers. The helpers parse text into plain values or the package's JsonObject and
 * JsonArray wrappers, deserialize into classes or generic types, and serialize back to text. Every
 * entry point swallows exceptions: parsing yields null or an empty JsonObject, and serializing
 * yields the text "null". Sorted output first reduces any input to a Gson tree with toJsonElement,
 * then rebuilds it with sortJsonElement before printing.
 */
package com.beltaza.android.utils.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * a wrapper of Gson with friendly API
 */
public class Json {
  /**
   * Lenient, so slightly malformed input is accepted. HTML escaping is off, so characters such as
   * < and = stay literal. The JsonObject adapter makes the wrapper serialize as its inner tree.
   */
  private static final Gson gson = new GsonBuilder()
    .setLenient()
    .registerTypeAdapterFactory(new EnumTypeAdapterFactory())
    .registerTypeAdapter(JsonObject.class, new JsonObjectSerializer())
    .disableHtmlEscaping()
    .create();

  public static Gson getGson() {
    return gson;
  }

  /**
   * Must keep the same settings as gson so that pretty and compact output differ only in
   * whitespace.
   */
  private static final Gson prettyGson = new GsonBuilder()
    .setLenient()
    .registerTypeAdapterFactory(new EnumTypeAdapterFactory())
    .registerTypeAdapter(JsonObject.class, new JsonObjectSerializer())
    .disableHtmlEscaping()
    .setPrettyPrinting()
    .create();

  public static Gson getPrettyGson() {
    return prettyGson;
  }

  /**
   * Parse JSON string
   *
   * @param json JSON string
   * @return Returns JsonObject, JsonArray, String, Number, Boolean, or null
   */
  public static Object parse(String json) {
    // Null, blank and malformed input all return null, as does the literal JSON null, so a null
    // result alone does not say which happened.
    if (json == null || json.trim().isEmpty()) {
      return null;
    }

    try {
      JsonElement element = JsonParser.parseString(json);
      return convertJsonElement(element);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Parse JSON string to JsonObject
   *
   * @param json JSON string
   * @return Returns JsonObject
   */
  public static JsonObject parseObject(String json) {
    // Never returns null: blank, malformed or non-object input such as "[1,2]" all give an empty
    // JsonObject.
    if (json == null || json.trim().isEmpty()) {
      return new JsonObject();
    }

    try {
      JsonElement element = JsonParser.parseString(json);
      if (element.isJsonObject()) {
        return new JsonObject(element.getAsJsonObject());
      }
      return new JsonObject();
    } catch (Exception e) {
      return new JsonObject();
    }
  }

  /**
   * Deserialize JSON string to target type
   *
   * @param json  JSON string
   * @param clazz target Class type
   * @param   <T> generic type
   * @return Returns deserialized object, or null on failure
   */
  public static <T> T parseObject(String json, Class<T> clazz) {
    // Any Gson failure, such as a type mismatch, returns null, the same as blank input.
    if (json == null || json.trim().isEmpty()) {
      return null;
    }

    try {
      return gson.fromJson(json, clazz);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Deserialize JSON string to generic type
   *
   * @param json JSON string
   * @param type target Type object
   * @param   <T> generic type
   * @return Returns deserialized object, or null on failure
   */
  public static <T> T parseObject(String json, Type type) {
    // Use this overload with a Gson TypeToken type for generic targets such as lists, whose
    // element type a Class cannot carry.
    if (json == null || json.trim().isEmpty()) {
      return null;
    }

    try {
      return gson.fromJson(json, type);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Serialize object to JSON string
   *
   * @param obj target object
   * @return Returns JSON string, or "null" on failure
   */
  public static String toJSONString(Object obj) {
    return toJSONString(obj, false);
  }

  /**
   * Serialize object to JSON string, supports optional pretty print
   *
   * @param obj         target object
   * @param prettyPrint true means format JSON string (with indentation), false means compact format
   * @return Returns JSON string, or "null" on failure
   */
  public static String toJSONString(Object obj, boolean prettyPrint) {
    // The result is never a Java null; both null input and any failure give the text "null".
    if (obj == null) {
      return "null";
    }

    try {
      // Wrappers are handled first: compact output uses the wrapper's own toJSONString, and pretty
      // output prints its inner tree with prettyGson.
      if (obj instanceof JsonObject) {
        JsonObject jsonObj = (JsonObject) obj;
        if (prettyPrint) {
          return prettyGson.toJson(jsonObj.getJsonObject());
        } else {
          return jsonObj.toJSONString();
        }
      }

      if (obj instanceof JsonArray) {
        JsonArray jsonArr = (JsonArray) obj;
        if (prettyPrint) {
          return prettyGson.toJson(jsonArr.getJsonArray());
        } else {
          return jsonArr.toJSONString();
        }
      }

      if (prettyPrint) {
        return prettyGson.toJson(obj);
      } else {
        return gson.toJson(obj);
      }
    } catch (Exception e) {
      return "null";
    }
  }

  /**
   * Serialize object to JSON string, and sort JSON keys by alphabetical order
   *
   * @param obj         target object
   * @param prettyPrint true means format JSON string (with indentation), false means compact format
   * @return Returns JSON string, or "null" on failure
   */
  public static String toSortedJSONString(Object obj, boolean prettyPrint) {
    // Overload choice is static: a String argument typed as Object lands here and is serialized as
    // a JSON string value, not parsed.
    if (obj == null) {
      return "null";
    }

    try {
      JsonElement element = toJsonElement(obj);
      JsonElement sorted = sortJsonElement(element);
      if (prettyPrint) {
        return prettyGson.toJson(sorted);
      }
      return gson.toJson(sorted);
    } catch (Exception e) {
      return "null";
    }
  }

  /**
   * Parse JSON string, sort JSON keys by alphabetical order, then return sorted JSON string
   *
   * @param json        JSON string
   * @param prettyPrint true means format JSON string (with indentation), false means compact format
   * @return Returns sorted/formatted JSON string, or "null" on failure
   */
  public static String toSortedJSONString(String json, boolean prettyPrint) {
    // Malformed text throws inside the try and yields "null".
    if (json == null || json.trim().isEmpty()) {
      return "null";
    }

    try {
      JsonElement element = JsonParser.parseString(json);
      JsonElement sorted = sortJsonElement(element);
      if (prettyPrint) {
        return prettyGson.toJson(sorted);
      }
      return gson.toJson(sorted);
    } catch (Exception e) {
      return "null";
    }
  }

  /**
   * Unwraps the package wrappers, passes Gson elements through unchanged and converts anything
   * else with toJsonTree.
   */
  private static JsonElement toJsonElement(Object obj) {
    if (obj instanceof JsonObject) {
      return ((JsonObject) obj).getJsonObject();
    }
    if (obj instanceof JsonArray) {
      return ((JsonArray) obj).getJsonArray();
    }
    if (obj instanceof JsonElement) {
      return (JsonElement) obj;
    }
    return gson.toJsonTree(obj);
  }

  /**
   * Builds a new tree rather than reordering in place, so the input element is left as it was.
   */
  private static JsonElement sortJsonElement(JsonElement element) {
    if (element == null || element.isJsonNull()) {
      return JsonNull.INSTANCE;
    }

    if (element.isJsonPrimitive()) {
      return element;
    }

    // Array order is kept; only the objects inside its items are sorted.
    if (element.isJsonArray()) {
      com.google.gson.JsonArray arr = element.getAsJsonArray();
      com.google.gson.JsonArray out = new com.google.gson.JsonArray();
      for (JsonElement child : arr) {
        out.add(sortJsonElement(child));
      }
      return out;
    }

    if (element.isJsonObject()) {
      com.google.gson.JsonObject obj = element.getAsJsonObject();
      // Keys are copied into a list because the key set cannot be sorted directly. Natural String
      // order is case-sensitive, so "B" comes before "a". For example, {"b":1,"a":{"d":2,"c":3}}
      // becomes {"a":{"c":3,"d":2},"b":1}.
      List<String> keys = new ArrayList<>();
      for (String k : obj.keySet()) {
        keys.add(k);
      }
      Collections.sort(keys);

      com.google.gson.JsonObject out = new com.google.gson.JsonObject();
      for (String k : keys) {
        out.add(k, sortJsonElement(obj.get(k)));
      }
      return out;
    }

    return element;
  }

  /**
   * JSON strings, numbers and booleans become String, Number and Boolean; objects and arrays
   * become the package wrappers; JSON null becomes null.
   */
  static Object convertJsonElement(JsonElement element) {
    if (element == null || element.isJsonNull()) {
      return null;
    }

    if (element.isJsonPrimitive()) {
      JsonPrimitive primitive = element.getAsJsonPrimitive();
      if (primitive.isString()) {
        return primitive.getAsString();
      } else if (primitive.isNumber()) {
        return primitive.getAsNumber();
      } else if (primitive.isBoolean()) {
        return primitive.getAsBoolean();
      }
    }

    if (element.isJsonObject()) {
      return new JsonObject(element.getAsJsonObject());
    }

    if (element.isJsonArray()) {
      return new JsonArray(element.getAsJsonArray());
    }

    return element;
  }
}
