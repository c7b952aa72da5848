// Stand-in for AndroidX AppCompat's AppCompatActivity, whose resources Debian's aapt can't link (see README).
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.HashMap;
import java.util.Map;

/** An Activity whose launchers get the answers to their permission prompts and started activities. */
public class AppCompatActivity extends Activity {
    private final Map<Integer, ActivityResultCallback<Object>> callbacks = new HashMap<>();

    /** Each launcher asks under a request code of its own. */
    @SuppressWarnings("unchecked")
    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
        ActivityResultContract<I, O> contract,
        ActivityResultCallback<O> callback
    ) {
        int requestCode = 0x1000 + callbacks.size();
        callbacks.put(requestCode, (ActivityResultCallback<Object>) callback);
        return new ActivityResultLauncher<>(this, contract, requestCode);
    }

    /** Hands the launcher's callback a map of each permission to whether it was granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityResultCallback<Object> callback = callbacks.get(requestCode);
        if (callback == null) return;
        Map<String, Boolean> granted = new HashMap<>();
        for (int i = 0; i < permissions.length; i++)
            granted.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        callback.onActivityResult(granted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback<Object> callback = callbacks.get(requestCode);
        if (callback != null) callback.onActivityResult(new ActivityResult(resultCode, data));
        else super.onActivityResult(requestCode, resultCode, data);
    }
}
