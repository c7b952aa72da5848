// Stand-in for AndroidX Activity's ActivityResultCallback (see README).
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
