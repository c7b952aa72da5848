// Stand-in for Capacitor's BridgeWebChromeClient (npm @capacitor/android, not linkable here; see README).
package com.getcapacitor;

import android.webkit.WebChromeClient;

/** The Bridge's default chrome client. */
public class BridgeWebChromeClient extends WebChromeClient {
    public BridgeWebChromeClient(Bridge bridge) {
    }
}
