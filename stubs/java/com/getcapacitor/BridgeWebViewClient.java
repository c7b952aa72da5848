// Stand-in for Capacitor's BridgeWebViewClient (npm @capacitor/android, not linkable here; see README).
package com.getcapacitor;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

/**
 * Serves https://localhost/ from the assets' public/ folder, gives every page the Capacitor
 * runtime, and shows the error page when a main-frame load elsewhere fails.
 */
public class BridgeWebViewClient extends WebViewClient {
    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!bridge.isLocal(url)) return null;
        // Only / maps to index.html here, while Capacitor's own server also serves index.html for
        // a path whose last segment has no dot, so a route like /about loads the app there but
        // gets a 404 from this stub.
        String path = url.getPath() == null || url.getPath().equals("/") ? "/index.html" : url.getPath();
        String type = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        try {
            return new WebResourceResponse(type, "UTF-8", view.getContext().getAssets().open("public" + path));
        } catch (IOException e) {
            return new WebResourceResponse(type, "UTF-8", 404, "Not Found", null, null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        view.evaluateJavascript(Bridge.RUNTIME, null);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String errorUrl = bridge.getErrorUrl();
        if (request.isForMainFrame() && errorUrl != null && !bridge.isLocal(request.getUrl()))
            view.loadUrl(errorUrl);
    }
}
