// Stand-in for Capacitor's CapConfig (npm @capacitor/android, not linkable here; see README).
package com.getcapacitor;

import android.content.Context;

/** The settings that the Bridge applies to its WebView. */
public class CapConfig {
    boolean allowMixedContent;
    String androidScheme = "https";
    String appendedUserAgentString;
    String backgroundColor;
    String errorPath;
    String serverUrl;
    boolean useLegacyBridge;
    boolean webContentsDebuggingEnabled;
    boolean zoomableWebView;

    public static class Builder {
        private final CapConfig config = new CapConfig();

        public Builder(Context context) {
        }

        public Builder setAllowMixedContent(boolean allowMixedContent) {
            config.allowMixedContent = allowMixedContent;
            return this;
        }

        public Builder setAndroidScheme(String androidScheme) {
            config.androidScheme = androidScheme;
            return this;
        }

        public Builder setAppendedUserAgentString(String appendedUserAgentString) {
            config.appendedUserAgentString = appendedUserAgentString;
            return this;
        }

        public Builder setBackgroundColor(String backgroundColor) {
            config.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setErrorPath(String errorPath) {
            config.errorPath = errorPath;
            return this;
        }

        public Builder setServerUrl(String serverUrl) {
            config.serverUrl = serverUrl;
            return this;
        }

        public Builder setUseLegacyBridge(boolean useLegacyBridge) {
            config.useLegacyBridge = useLegacyBridge;
            return this;
        }

        public Builder setWebContentsDebuggingEnabled(boolean webContentsDebuggingEnabled) {
            config.webContentsDebuggingEnabled = webContentsDebuggingEnabled;
            return this;
        }

        public Builder setZoomableWebView(boolean zoomableWebView) {
            config.zoomableWebView = zoomableWebView;
            return this;
        }

        /**
         * Returns the builder's own instance, so a setter called later changes a config already
         * created, unlike Capacitor, whose create builds a new CapConfig each time.
         */
        public CapConfig create() {
            return config;
        }
    }
}
