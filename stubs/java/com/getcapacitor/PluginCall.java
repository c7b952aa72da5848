// Stand-in for Capacitor's PluginCall (npm @capacitor/android, not linkable here; see README).
package com.getcapacitor;

/** One call from the page: its options, and the way its answer goes back. */
public class PluginCall {
    private final Bridge bridge;
    final String callbackId;
    final String pluginId;
    final String methodName;
    private final JSObject data;

    PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    /**
     * Unlike Capacitor's PluginCall, which also offers getInt, getObject, getArray, getData and
     * setKeepAlive, this stub reads only strings and booleans.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        String value = data.getString(key);
        return value == null ? defaultValue : value;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        bridge.sendResponse(this, new JSObject().put("success", true).put("data", result));
    }

    public void reject(String message) {
        bridge.sendResponse(this, new JSObject().put("success", false)
            .put("error", new JSObject().put("message", message)));
    }
}
