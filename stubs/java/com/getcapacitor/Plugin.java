// Stand-in for Capacitor's Plugin (npm @capacitor/android, not linkable here; see README).
package com.getcapacitor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base of every plugin that the Bridge attaches. */
public class Plugin {
    Bridge bridge;
    /** Calls that the page keeps open for an event, by event name. */
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    /** Runs once the plugin is attached to the Bridge. */
    public void load() {
    }

    public Context getContext() {
        return bridge.activity;
    }

    public AppCompatActivity getActivity() {
        return bridge.activity;
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), name -> new ArrayList<>()).add(call);
    }

    /** Resolves every call kept open for the event, and keeps them open. */
    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, new ArrayList<>())) call.resolve(data);
    }

    protected void handleOnResume() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnDestroy() {
    }
}
