/*
 * Adds a small JavaScript interface named HelmNative to the bridge web view, so the local error
 * page can read the server origin and ask to retry or start over. JavaScript calls these methods
 * off the UI thread, so retry and startOver pass their work to the UI thread. Both actions do
 * nothing unless the web view is on the https localhost /error.html page.
 */
package com.dorvivio.onehelm.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

final class NativeBridge {
    private final Activity activity;
    private final Bridge bridge;

    private NativeBridge(Activity activity, Bridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    static void attach(Activity activity, Bridge bridge) {
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView == null) return;
        // Nothing is attached when there is no bridge or web view.
        webView.addJavascriptInterface(new NativeBridge(activity, bridge), "HelmNative");
    }

    private boolean isDevBuild() {
        // Builds whose package name ends in .dev cannot start over; in those builds startOver only
        // retries.
        return activity.getPackageName().endsWith(".dev");
    }

    private boolean isOnErrorPage(WebView webView) {
        String current = webView.getUrl();
        if (current == null) return false;
        Uri uri = Uri.parse(current);
        return "https".equalsIgnoreCase(uri.getScheme()) &&
                "localhost".equalsIgnoreCase(uri.getHost()) &&
                "/error.html".equals(uri.getPath());
    }

    private void reloadWebView() {
        WebView webView = bridge.getWebView();
        String origin = bridge.getServerUrl();
        if (webView != null && origin != null && isOnErrorPage(webView))
            webView.loadUrl(origin);
    }

    private void restartApp() {
        WebView webView = bridge.getWebView();
        if (webView == null || !isOnErrorPage(webView)) return;
        // The stored origin entry is removed before the relaunch; apply updates the in-memory
        // preferences at once, so any read after this line already sees it gone.
        activity.getSharedPreferences("onehelm_instance_gateway", Context.MODE_PRIVATE)
                .edit().remove("selected_https_origin").apply();
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public String origin() {
        String value = bridge.getServerUrl();
        // Trailing slashes are stripped, so a server URL ending in two slashes comes back with
        // none; a missing URL gives an empty string.
        return value == null ? "" : value.replaceAll("/+$", "");
    }

    @JavascriptInterface
    public boolean canStartOver() {
        return !isDevBuild();
    }

    @JavascriptInterface
    public void retry() {
        activity.runOnUiThread(this::reloadWebView);
    }

    @JavascriptInterface
    public void startOver() {
        if (isDevBuild()) {
            retry();
            return;
        }

        activity.runOnUiThread(this::restartApp);
    }
}
