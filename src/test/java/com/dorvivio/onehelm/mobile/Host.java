package com.dorvivio.onehelm.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts activities the way the system does, and talks to the app the way a page does. */
public final class Host {
    private static int nextCallbackId;

    private Host() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void storeOrigin(String origin) {
        context().getSharedPreferences("onehelm_instance_gateway", Context.MODE_PRIVATE)
            .edit().putString("selected_https_origin", origin).commit();
    }

    public static Intent launcherIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    /** The activity that the manifest resolves for the intent, not yet created. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> build(Intent intent) {
        String name = context().getPackageManager()
            .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        try {
            Class<? extends MainActivity> activity = Class.forName(name).asSubclass(MainActivity.class);
            return (ActivityController<MainActivity>) Robolectric.buildActivity(activity, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that the manifest resolves for the intent, created and resumed. */
    public static ActivityController<MainActivity> start(Intent intent) {
        return build(intent).setup();
    }

    public static MainActivity launch() {
        return start(launcherIntent()).get();
    }

    public static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    public static String loadedUrl(MainActivity activity) {
        idle();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static MainActivity next(Activity activity) {
        return start(shadowOf(activity).getNextStartedActivity()).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a Capacitor message as the page does, and returns its callbackId. */
    public static String post(MainActivity activity, String pluginId, String methodName, String options) {
        String callbackId = String.valueOf(++nextCallbackId);
        ((MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\""
                + methodName + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /**
     * The answer that window.Capacitor.fromNative got for the call, running the main looper's tasks
     * one at a time so that no answer is missed, and waiting up to 20 s.
     */
    public static JSONObject answer(MainActivity activity, String callbackId) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            try {
                if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
                    JSONObject result = new JSONObject(script.substring(28, script.length() - 1));
                    if (result.getString("callbackId").equals(callbackId)) return result;
                }
                if (!main.isIdle()) {
                    main.runOneTask();
                } else if (System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                } else {
                    throw new AssertionError("no answer to " + callbackId);
                }
            } catch (JSONException | InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static JSONObject call(MainActivity activity, String pluginId, String methodName, String options) {
        return answer(activity, post(activity, pluginId, methodName, options));
    }
}
