// Stand-in for Capacitor's JSObject (npm @capacitor/android, not linkable here; see README).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put and getString throw no checked exception. */
public class JSObject extends JSONObject {
    public JSObject() {
    }

    JSObject(String json) throws JSONException {
        super(json);
    }

    /** Null for a missing key or a value that is not a string. */
    @Override
    public String getString(String key) {
        Object value = opt(key);
        return value instanceof String ? (String) value : null;
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }
}
