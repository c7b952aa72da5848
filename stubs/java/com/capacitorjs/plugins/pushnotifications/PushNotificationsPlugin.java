// Plain stand-in for @capacitor/push-notifications' plugin, whose service is Firebase Cloud
// Messaging (see README): it only asks for the permission to post notifications.
package com.capacitorjs.plugins.pushnotifications;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Unlike the published plugin, which also offers checkPermissions, register and push event
 * listeners, this stub offers only requestPermissions and never reaches a messaging service.
 */
@CapacitorPlugin(
    name = "PushNotifications",
    permissions = @Permission(alias = "receive", strings = { Manifest.permission.POST_NOTIFICATIONS })
)
public class PushNotificationsPlugin extends Plugin {
    private ActivityResultLauncher<String[]> permissionLauncher;
    private PluginCall pendingCall;

    @Override
    public void load() {
        permissionLauncher = getActivity().registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            granted -> answer(pendingCall, Boolean.TRUE.equals(granted.get(Manifest.permission.POST_NOTIFICATIONS)))
        );
    }

    /** Resolves {receive: "granted" | "denied"}, asking first on Android 13 and later. */
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            answer(call, true);
            return;
        }
        pendingCall = call;
        permissionLauncher.launch(new String[] { Manifest.permission.POST_NOTIFICATIONS });
    }

    private static void answer(PluginCall call, boolean granted) {
        if (call != null) call.resolve(new JSObject().put("receive", granted ? "granted" : "denied"));
    }
}
