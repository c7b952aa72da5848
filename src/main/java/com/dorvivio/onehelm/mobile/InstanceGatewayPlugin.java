package com.dorvivio.onehelm.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Keeps the 1Helm instance that the gateway page chose. MainActivity loads it from the next start
 * on, and NativeBridge.startOver removes it.
 */
@CapacitorPlugin(name = "InstanceGateway")
public class InstanceGatewayPlugin extends Plugin {
    /**
     * The stored https origin, or null when none was chosen yet.
     */
    static String selectedOrigin(Context context) {
        return context.getSharedPreferences("onehelm_instance_gateway", Context.MODE_PRIVATE)
                .getString("selected_https_origin", null);
    }

    /**
     * Stores scheme://host[:port] of an https URL, then relaunches with the same intent so the
     * activity loads it.
     */
    @PluginMethod
    public void select(PluginCall call) {
        Uri uri = Uri.parse(call.getString("origin", "").trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()) {
            call.reject("Enter your instance's https address, such as https://1helm.example.");
            return;
        }
        String origin = "https://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        getContext().getSharedPreferences("onehelm_instance_gateway", Context.MODE_PRIVATE)
                .edit().putString("selected_https_origin", origin).apply();
        call.resolve();
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
    }
}
