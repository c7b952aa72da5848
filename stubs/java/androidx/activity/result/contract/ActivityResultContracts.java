// Stand-in for AndroidX Activity's ActivityResultContracts (see README).
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import java.util.Map;

public final class ActivityResultContracts {
    private ActivityResultContracts() {
    }

    /** Asks for the permissions; the answer maps each one to whether it was granted. */
    public static final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {
        @Override
        public void launch(Activity activity, int requestCode, String[] permissions) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /** Starts the intent's activity; the answer is its result code and data. */
    public static final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {
        @Override
        public void launch(Activity activity, int requestCode, Intent intent) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
