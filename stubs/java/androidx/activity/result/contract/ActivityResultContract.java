// Stand-in for AndroidX Activity's ActivityResultContract (see README).
package androidx.activity.result.contract;

import android.app.Activity;

/** A request with input I whose answer O reaches the launcher's callback. */
public abstract class ActivityResultContract<I, O> {
    public abstract void launch(Activity activity, int requestCode, I input);
}
