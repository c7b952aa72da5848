// Stand-in for Capacitor's Bridge (npm @capacitor/android, not linkable here; see README).
package com.getcapacitor;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the WebView as the activity's content, applies the CapConfig, and carries the page's
 * messages to the plugins' @PluginMethod methods and their answers back to the page.
 */
public class Bridge {
    /**
     * Window.Capacitor for every page: Plugins.NAME.METHOD(options) returns a promise that
     * fromNative settles, and Plugins.NAME.addListener(eventName, listener) hears each event.
     */
    static final String RUNTIME = "window.Capacitor = window.Capacitor || (function () {"
        + "var next = 0, calls = {};"
        + "function post(pluginId, methodName, options, call) {"
        + " var callbackId = String(++next); calls[callbackId] = call;"
        + " androidBridge.postMessage(JSON.stringify({callbackId: callbackId, pluginId: pluginId,"
        + " methodName: methodName, options: options || {}}));"
        + "}"
        + "function plugin(pluginId) { return new Proxy({}, {get: function (target, methodName) {"
        + " if (methodName === 'addListener') return function (eventName, listener) {"
        + "  post(pluginId, methodName, {eventName: eventName}, {listener: listener}); };"
        + " return function (options) { return new Promise(function (resolve, reject) {"
        + "  post(pluginId, methodName, options, {resolve: resolve, reject: reject}); }); };"
        + "}}); }"
        + "return {Plugins: new Proxy({}, {get: function (target, pluginId) { return plugin(pluginId); }}),"
        + " fromNative: function (result) { var call = calls[result.callbackId]; if (!call) return;"
        + "  if (call.listener) return call.listener(result.data);"
        + "  delete calls[result.callbackId];"
        + "  if (result.success) call.resolve(result.data); else call.reject(result.error); }};"
        + "})();";

    final AppCompatActivity activity;
    private final CapConfig config;
    private final WebView webView;
    private final String localUrl;
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Bridge(AppCompatActivity activity, CapConfig config, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.config = config;
        // Here the host part is fixed to localhost, while Capacitor takes it from its hostname
        // setting, which defaults to localhost.
        localUrl = config.androidScheme + "://localhost/";
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (config.appendedUserAgentString != null)
            settings.setUserAgentString(settings.getUserAgentString() + " " + config.appendedUserAgentString);
        if (config.backgroundColor != null) webView.setBackgroundColor(Color.parseColor(config.backgroundColor));
        settings.setMixedContentMode(config.allowMixedContent
            ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebView.setWebContentsDebuggingEnabled(config.webContentsDebuggingEnabled);
        settings.setSupportZoom(config.zoomableWebView);
        settings.setBuiltInZoomControls(config.zoomableWebView);
        webView.setWebViewClient(new BridgeWebViewClient(this));
        webView.setWebChromeClient(new BridgeWebChromeClient(this));
        webView.addJavascriptInterface(new MessageHandler(this), "androidBridge");
        activity.setContentView(webView);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                registerPluginInstance(pluginClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + pluginClass.getName(), e);
            }
        }
        webView.loadUrl(config.serverUrl != null ? config.serverUrl : localUrl);
    }

    public WebView getWebView() {
        return webView;
    }

    public String getServerUrl() {
        return config.serverUrl;
    }

    /** The local error page, or null when no errorPath is set. */
    public String getErrorUrl() {
        return config.errorPath == null ? null : localUrl + config.errorPath;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    /** Attaches the plugin under its @CapacitorPlugin name, in place of any earlier one. */
    public void registerPluginInstance(Plugin plugin) {
        plugin.bridge = this;
        plugins.put(plugin.getClass().getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
    }

    boolean isLocal(Uri url) {
        return config.androidScheme.equals(url.getScheme()) && "localhost".equals(url.getHost());
    }

    /** Runs the message's @PluginMethod on the main thread, or rejects it when there is none. */
    void callPluginMethod(String message) {
        // This stub runs plugin methods on the main looper, whereas Capacitor runs them on its own
        // background plugin thread.
        mainHandler.post(() -> {
            PluginCall call;
            try {
                JSONObject json = new JSONObject(message);
                JSONObject options = json.optJSONObject("options");
                call = new PluginCall(this, json.getString("callbackId"), json.getString("pluginId"),
                    json.getString("methodName"), new JSObject(options == null ? "{}" : options.toString()));
            } catch (JSONException e) {
                Log.w("Capacitor", "Dropped a malformed message: " + e.getMessage());
                return;
            }
            Plugin plugin = plugins.get(call.pluginId);
            Method method = null;
            try {
                if (plugin != null) method = plugin.getClass().getMethod(call.methodName, PluginCall.class);
            } catch (NoSuchMethodException ignored) {
            }
            if (plugin == null || method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                call.reject(plugin == null ? "\"" + call.pluginId + "\" plugin is not implemented on android"
                    : "No method " + call.methodName + " on plugin " + call.pluginId);
                return;
            }
            try {
                method.invoke(plugin, call);
            } catch (InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException("Serious error executing plugin " + call.pluginId, e);
            }
        });
    }

    /** Hands the result, with the call's ids, to window.Capacitor.fromNative on the main thread. */
    void sendResponse(PluginCall call, JSObject result) {
        result.put("callbackId", call.callbackId).put("pluginId", call.pluginId).put("methodName", call.methodName);
        String script = "window.Capacitor.fromNative(" + result + ")";
        mainHandler.post(() -> webView.evaluateJavascript(script, null));
    }
}
