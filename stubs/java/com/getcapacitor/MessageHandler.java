// Stand-in for Capacitor's MessageHandler (npm @capacitor/android, not linkable here; see README).
package com.getcapacitor;

import android.webkit.JavascriptInterface;

/** The page's "androidBridge": takes its plugin calls. */
public class MessageHandler {
    private final Bridge bridge;

    MessageHandler(Bridge bridge) {
        this.bridge = bridge;
    }

    /** A JSON message {callbackId, pluginId, methodName, options}. */
    @JavascriptInterface
    public void postMessage(String message) {
        bridge.callPluginMethod(message);
    }
}
