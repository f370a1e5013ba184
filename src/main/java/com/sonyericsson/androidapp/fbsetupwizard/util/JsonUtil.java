/*
 * Reads a string value from a JSONObject, turning a missing key or any JSONException into null
 * instead of a thrown exception.
 */
package com.sonyericsson.androidapp.fbsetupwizard.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Parses a string from the given JSONObject. Null if not found or any
     * JSONException occurs.
     * 
     * @param object JSONObject to parse from
     * @param key Key which holds the String
     * @return String object if found, null otherwise
     */
    public static String parseString(JSONObject object, String key) {
        String string = null;
        try {
            string = object.getString(key);
        } catch (JSONException ignored) {
        }
        // Callers cannot tell a missing key from a failed read, since both give null.
        return string;
    }

}
