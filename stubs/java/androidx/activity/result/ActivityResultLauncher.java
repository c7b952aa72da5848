// Stand-in for AndroidX Activity's ActivityResultLauncher (see README).
package androidx.activity.result;

import android.app.Activity;

import androidx.activity.result.contract.ActivityResultContract;

/** Starts its contract's request under the request code that its activity gave it. */
public final class ActivityResultLauncher<I> {
    private final Activity activity;
    private final ActivityResultContract<I, ?> contract;
    private final int requestCode;

    public ActivityResultLauncher(Activity activity, ActivityResultContract<I, ?> contract, int requestCode) {
        this.activity = activity;
        this.contract = contract;
        this.requestCode = requestCode;
    }

    public void launch(I input) {
        contract.launch(activity, requestCode, input);
    }
}
