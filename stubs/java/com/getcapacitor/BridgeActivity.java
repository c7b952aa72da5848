// Stand-in for Capacitor's BridgeActivity (npm @capacitor/android, not linkable here; see README).
package com.getcapacitor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/** An activity whose content is a Bridge, built in onCreate from config and registered plugins. */
public class BridgeActivity extends AppCompatActivity {
    protected Bridge bridge;
    /** Set before super.onCreate; defaults are used when it stays null. */
    protected CapConfig config;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, config != null ? config : new CapConfig.Builder(this).create(), initialPlugins);
    }

    public Bridge getBridge() {
        return bridge;
    }

    /** Called before super.onCreate. */
    public BridgeActivity registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (Plugin plugin : bridge.plugins.values()) plugin.handleOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        for (Plugin plugin : bridge.plugins.values()) plugin.handleOnPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Plugin plugin : bridge.plugins.values()) plugin.handleOnDestroy();
    }
}
