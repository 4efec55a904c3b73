/*
 * Converts org.json objects and arrays into React Native writable maps and arrays by recursion,
 * with the two overloads calling each other for nested values. Each value is checked in turn
 * against object, array, boolean, integer, any other number and JSON null, and anything else is
 * stored as its string form.
 */
package com.talnoro.belrirex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns org.json values into React Native maps and arrays, nested values included.
 */
public class JsonConvert {

    public static WritableMap jsonToReact(JSONObject jsonObject) throws JSONException {
        WritableMap writableMap = Arguments.createMap();
        // Keys are read in the JSONObject's own iteration order, and a JSONException from get
        // passes to the caller.
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                writableMap.putMap(key, jsonToReact((JSONObject) value));
            } else if (value instanceof JSONArray) {
                writableMap.putArray(key, jsonToReact((JSONArray) value));
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                writableMap.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                writableMap.putDouble(key, ((Number) value).doubleValue());
            } else if (value == JSONObject.NULL) {
                writableMap.putNull(key);
            } else {
                // Strings and any type not matched above arrive here through toString.
                writableMap.putString(key, value.toString());
            }
        }
        return writableMap;
    }

    public static WritableArray jsonToReact(JSONArray jsonArray) throws JSONException {
        WritableArray writableArray = Arguments.createArray();
        // An empty array skips the loop and returns an empty WritableArray.
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                writableArray.pushMap(jsonToReact((JSONObject) value));
            } else if (value instanceof JSONArray) {
                writableArray.pushArray(jsonToReact((JSONArray) value));
            } else if (value instanceof Boolean) {
                writableArray.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                writableArray.pushInt((Integer) value);
            } else if (value instanceof Number) {
                writableArray.pushDouble(((Number) value).doubleValue());
            } else if (value == JSONObject.NULL) {
                writableArray.pushNull();
            } else {
                writableArray.pushString(value.toString());
            }
        }
        return writableArray;
    }
}
