/*
 * Wraps either an org.json object or array and offers accessors that catch JSONException and
 * return a default (null, "", 0 or false) instead of throwing. The constructor accepts another
 * wrapper, a JSONObject, a JSONArray or a string parsed as an array first and an object second.
 * error() looks through several response fields for a server error message, and HomeCenter uses it
 * to decide whether an API call succeeded.
 */
package com.cylevel.enhance.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JSON {

    /**
     * The constructor sets at most one of the two fields; for input it can't parse or doesn't
     * accept, both stay null.
     */
    public JSONObject object = null;
    public JSONArray array = null;

    //**************************************************************************************
    public JSON(Object inObject) {
        // Copying from another wrapper shares the same object or array, so changes through either
        // wrapper are seen by both.
        if (inObject instanceof JSON) {
            JSON info = (JSON) inObject;
            array = info.array;
            object = info.object;
        } else if (inObject instanceof JSONArray) {
            array = (JSONArray) inObject;
        } else if (inObject instanceof JSONObject) {
            object = (JSONObject) inObject;
        } else if (inObject instanceof String) {
            // "[1,2]" becomes an array and "{\"a\":1}" an object, while "" or any other text
            // leaves both fields null.
            try {
                array = new JSONArray((String)inObject);
            } catch (Throwable ignored) { }
            if (array == null) {
                try {
                    object = new JSONObject((String)inObject);
                } catch (Throwable ignored) { }
            }
        }
    }

    //**************************************************************************************
    public int length() {
        // Zero for an object wrapper or an empty one.
        return (array != null) ? array.length() : 0;
    }

    public Object get(int i) {
        if (array != null) {
            try {
                // An index out of range, or a wrapper with no array, gives null.
                return array.get(i);
            } catch (JSONException ignored) { }
        }
        return null;
    }

    /**
     * On a wrapper with no array these puts do nothing.
     */
    public void put(JSONObject obj) {
        if (array != null) {
            array.put(obj);
        }
    }

    public void put(String value) {
        if (array != null) {
            array.put(value);
        }
    }

    public boolean has(String key) {
        return (object != null && object.has(key));
    }

    public boolean contains(String key) {
        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    // An element that is not a String never equals the key.
                    final Object element = array.get(i);
                    // The key is compared with each element in turn, and a bad index ends the
                    // search with false.
                    if (element.equals(key)) {
                        return true;
                    }
                }
            } catch (JSONException ignored) { }
        }
        return false;
    }

    public JSON getJSON(String key) {
        if (object != null) {
            try {
                return new JSON(object.get(key));
            } catch (JSONException ignored) { }
        }
        // A missing key or a wrapper with no object gives an empty wrapper whose jsonString() is
        // null.
        return new JSON("");
    }

    public JSON getJSON(String key, String def) {
        if (object != null) {
            try {
                return new JSON(object.get(key));
            } catch (JSONException ignored){ }
        }
        // The default is parsed like any constructor string.
        return new JSON(def);
    }

    public String getString(String key) {
        if (object != null) {
            try {
                // A missing key gives an empty string.
                return object.getString(key);
            } catch (JSONException ignored) { }
        }
        return "";
    }

    public boolean getBoolean(String key) {
        if (object != null) {
            try {
                return object.getBoolean(key);
            } catch (JSONException ignored) {
                try {
                    // Falls back to the text "1", so {"on":"1"} and {"on":1} both give true, while
                    // a missing key gives false.
                    return object.getString(key).equals("1");
                } catch (JSONException ignored2) { }
            }
        }
        return false;
    }

    public int getInt(String key) {
        if (object != null) {
            try {
                // A missing or non-numeric value gives 0.
                return object.getInt(key);
            } catch (JSONException ignored) { }
        }
        return 0;
    }

    public long getLong(String key) {
        if (object != null) {
            try {
                return object.getLong(key);
            } catch (JSONException ignored) { }
        }
        return 0;
    }

    public double getDouble(String key) {
        if (object != null) {
            try {
                return object.getDouble(key);
            } catch (JSONException ignored) { }
        }
        return 0;
    }

    public String jsonString() {
        if (object != null) {
            return object.toString();
        }
        if (array != null) {
            return array.toString();
        }
        // Null for an empty wrapper.
        return null;
    }

    public String error() {
        if (object == null) return null;

        // Fields are tried in order and the first one found wins: "detail", "error", the first
        // entry of "errors", the first entry of "email", then "message" when "success" is 0. For
        // example {"success":0,"message":"Bad"} gives "Bad".
        String error = null;

        try {
            error = object.getString("detail");
        } catch (JSONException ignored) { }

        if (error == null) {
            try {
                error = object.getString("error");
            } catch (JSONException ignored) { }
        }

        if (error == null) {
            try {
                JSONArray errors = object.getJSONArray("errors");
                if (errors.length() > 0) {
                    try {
                        error = errors.getString(0);
                    } catch (JSONException ignored) {
                        // When the first "errors" entry is an object, its "message" is used.
                        JSON err0 = new JSON(errors.getJSONObject(0));
                        error = err0.getString("message");
                    }
                }
            } catch (JSONException ignored) { }
        }

        if(error == null) {
            try {
                JSONArray emailError = object.getJSONArray("email");
                error = emailError.getString(0);
            } catch (JSONException ignored) { }
        }

        try {
             if (error == null && object.getInt("success") == 0) {
                 error = object.getString("message");
             }
        } catch (JSONException ignored) { }

        if (error != null) {
            return error;
        }
        return null;
    }

    /**
     * Only JSON wrappers are checked; any other input, including null, counts as no error.
     */
    public static String error(Object obj) {
        if (obj instanceof JSON) {
            return ((JSON)obj).error();
        }
        return null;
    }

    /**
     * These puts need an object wrapper and skip values that org.json rejects.
     */
    public void put(String key, String value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) { }
    }

    public void put(String key, JSONObject value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) { }
    }

    public void put(String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) { }
    }

    public void put(String key, int value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) { }
    }

    public void put(String key, JSONArray jsonArray) {
        try {
            object.put(key, jsonArray);
        } catch (JSONException ignored) { }
    }

    public void put(String key, boolean val) {
        try {
            object.put(key, val);
        } catch (JSONException ignored) { }
    }

    public static String escapedString(String s) {
        // Backslashes are escaped before quotes so that the added backslashes are not doubled; a"b
        // becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
