/*
 * Hosts the Capacitor bridge web view and points it at the origin that
 * InstanceGatewayPlugin.selectedOrigin reports, when there is one. The web content's camera,
 * microphone, location and file capture prompts, and notification prompts from the push plugin,
 * all go through one task queue on the activity, so these system prompts run one at a time. A
 * queued task that opens a prompt blocks the queue until onRequestPermissionsResult releases it. A
 * custom chrome client turns web file inputs into photo picker, document or camera intents and
 * returns the chosen URIs to the page. Cookies are flushed after page loads and on pause and stop,
 * and matching https view intents are loaded into the web view.
 */
package com.dorvivio.onehelm.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.CapConfig;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.dorvivio.onehelm.mobile.speech.LocalSpeechPlugin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends BridgeActivity {
    /**
     * start launches one unit of work. It returns true only when it opened a system permission
     * prompt whose result must arrive before the next queued task may run; false lets the queue
     * move straight on.
     */
    interface StartTask {
        boolean start();
    }

    /**
     * Declared under the PushNotifications plugin name, with the receive alias mapped to
     * POST_NOTIFICATIONS. Its requestPermissions defers the system prompt to the activity's task
     * queue instead of showing it at once.
     */
    @CapacitorPlugin(
        name = "PushNotifications",
        permissions = @Permission(
            alias = "receive",
            strings = { "android.permission.POST_NOTIFICATIONS" }
        )
    )
    public static class QueuedPushNotificationsPlugin extends PushNotificationsPlugin {
        @PluginMethod
        @Override
        public void requestPermissions(PluginCall call) {
            androidx.appcompat.app.AppCompatActivity activity = getActivity();
            // Queueing applies only on Android 13 and later, where POST_NOTIFICATIONS is a runtime
            // permission, and only while it is still ungranted and the host activity has a queue.
            // Every other case is answered at once through super.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                activity instanceof MainActivity
            ) {
                ((MainActivity) activity).enqueueTask(() -> callSuperRequestPermissions(call));
                // The call stays open and is answered later, when the queued task reaches super.
                return;
            }
            super.requestPermissions(call);
        }

        // The lambda needs a method to reach super. It returns true so the queue stays blocked
        // until the prompt's result arrives; once an earlier prompt granted the permission, super
        // answers with no prompt and the queue goes on.
        private boolean callSuperRequestPermissions(PluginCall call) {
            boolean prompts = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
            super.requestPermissions(call);
            return prompts;
        }
    }

    /**
     * Keeps Capacitor's page handling and adds a cookie flush after every finished page load, so
     * cookies set by that page are written to storage without waiting for the activity to pause.
     */
    private static class CookieFlushingWebViewClient extends BridgeWebViewClient {
        CookieFlushingWebViewClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            MainActivity.flushCookies();
        }
    }

    /**
     * Replaces Capacitor's chrome client for web permission and file chooser requests. Each web
     * permission request becomes a PendingPermission queued on the activity, and at most one is
     * active with a system prompt at a time. The chooser's callback and camera file live in fields
     * shared by onShowFileChooser, launchChooser and onChooserResult.
     */
    private class FileChooserChromeClient extends BridgeWebChromeClient {
        /**
         * Ties the Android permissions that one web request needs to the callback that answers it.
         * canceled and completed make sure the web side is answered at most once, and never after
         * WebView withdrew the request.
         */
        private abstract class PendingPermission {
            final String[] permissions;
            boolean canceled = false;
            boolean completed = false;
            /**
             * Set only for geolocation: the request counts as granted if either location
             * permission is held, so coarse location alone is enough.
             */
            boolean anyGrantSuffices = false;
            /**
             * Holds the WebView request for camera and microphone requests;
             * onPermissionRequestCanceled finds the entry by identity with this field.
             */
            PermissionRequest webRequest = null;

            PendingPermission(String[] permissions) {
                this.permissions = permissions;
            }

            /**
             * Marks the request done before checking canceled, so a canceled request still counts
             * as finished and a second call does nothing. Exceptions from the answer callback are
             * swallowed so they cannot break the permission queue that called in.
             */
            void complete(boolean granted) {
                if (completed) return;
                completed = true;
                if (canceled) return;
                try {
                    onResult(granted);
                } catch (RuntimeException ignored) {
                }
            }

            abstract void onResult(boolean granted);
        }

        /**
         * Requests that are queued or active but not yet finished; used to find the entry that a
         * WebView cancellation refers to.
         */
        private final List<PendingPermission> pendingPermissions = new ArrayList<>();
        private final ActivityResultLauncher permissionLauncher;
        private final ActivityResultLauncher fileChooserLauncher;
        /**
         * The WebView callback for the chooser that is open now. WebView expects one answer per
         * callback, so each path ends in finishFileChooser.
         */
        private ValueCallback filePathCallback = null;
        /**
         * The request whose system prompt is showing. onPermissionsResult reads it back because
         * the launcher result carries no reference to the request.
         */
        private PendingPermission activePermission = null;
        /**
         * Temporary photo file and its content URI from the last launchChooser, kept until
         * onChooserResult decides whether the camera filled it.
         */
        private Uri cameraImageUri = null;
        private File cameraImageFile = null;

        FileChooserChromeClient(Bridge bridge) {
            super(bridge);
            // Both launchers are registered in the constructor, which onCreate runs.
            // registerForActivityResult throws if it is called after the activity has reached
            // STARTED.
            permissionLauncher = MainActivity.this.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> onPermissionsResult(permissions)
            );
            fileChooserLauncher = MainActivity.this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onChooserResult(result)
            );
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            PendingPermission pending = new PendingPermission(new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            }) {
                @Override
                void onResult(boolean granted) {
                    // retain is false, so WebView asks again the next time this origin requests
                    // location instead of caching the answer.
                    callback.invoke(origin, granted, false);
                }
            };
            pending.anyGrantSuffices = true;
            queuePermissionRequest(pending);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only video and audio capture map to Android runtime permissions; no other resource
            // in the request needs an app permission here.
            List<String> permissions = new ArrayList<>();
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource))
                    permissions.add(Manifest.permission.CAMERA);
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource))
                    permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            // With no Android permission involved, every requested resource is granted at once
            // without queueing.
            if (permissions.isEmpty()) {
                request.grant(request.getResources());
                return;
            }
            PendingPermission pending = new PendingPermission(
                permissions.toArray(new String[0])
            ) {
                @Override
                void onResult(boolean granted) {
                    // Granted means every mapped permission is held, and then all requested
                    // resources are granted together, including any that needed no permission;
                    // otherwise the whole request is denied. Example: a request for video and
                    // audio with only CAMERA allowed is denied in full.
                    if (granted) webRequest.grant(webRequest.getResources());
                    else webRequest.deny();
                }
            };
            // Set after construction and before queueing, so both onResult and the cancel lookup
            // see it.
            pending.webRequest = request;
            queuePermissionRequest(pending);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Only flags the entry. A request that is still queued is dropped when its turn comes,
            // and an active one finishes without calling back into the withdrawn request.
            for (PendingPermission pending : pendingPermissions) {
                if (pending.webRequest == request) pending.canceled = true;
            }
            super.onPermissionRequestCanceled(request);
        }

        /**
         * Adding to pendingPermissions first lets a cancellation that arrives before the task runs
         * still find the entry.
         */
        private void queuePermissionRequest(PendingPermission pending) {
            pendingPermissions.add(pending);
            MainActivity.this.enqueueTask(() -> runPermissionRequest(pending));
        }

        /**
         * Runs as the queued task; its return value decides whether the activity queue waits for
         * onRequestPermissionsResult.
         */
        private boolean runPermissionRequest(PendingPermission pending) {
            return startPermissionRequest(pending);
        }

        private boolean startPermissionRequest(PendingPermission pending) {
            // A canceled request returns false without prompting, so the queue moves on.
            if (pending.canceled) {
                pendingPermissions.remove(pending);
                return false;
            }
            // Example for location: with coarse granted and fine not, missing holds one of two
            // permissions, so with anyGrantSuffices it completes as granted with no prompt.
            String[] missing = filterUngranted(pending.permissions);
            if (
                missing.length == 0 ||
                (pending.anyGrantSuffices && missing.length < pending.permissions.length)
            ) {
                pendingPermissions.remove(pending);
                pending.complete(true);
                return false;
            }
            // Set before the launch so the result callback can find this request.
            activePermission = pending;
            try {
                permissionLauncher.launch(missing);
                return true;
            } catch (RuntimeException ignored) {
                // If the launch throws, the request is answered as denied, and false is returned
                // so the queue does not wait for a prompt that was never shown.
                activePermission = null;
                pendingPermissions.remove(pending);
                pending.complete(false);
                return false;
            }
        }

        /**
         * The map from the launcher is not read. The outcome is recomputed from the permissions
         * the app now holds, because only the missing subset was asked for and the rest were
         * already held.
         */
        private void onPermissionsResult(Map permissions) {
            PendingPermission pending = activePermission;
            activePermission = null;
            // A result with no active request is dropped.
            if (pending == null) return;
            pendingPermissions.remove(pending);
            // For location either permission suffices; for any other request every listed
            // permission must now be granted.
            boolean granted = pending.anyGrantSuffices
                ? hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                : filterUngranted(pending.permissions).length == 0;
            pending.complete(granted);
        }

        @Override
        public boolean onShowFileChooser(
            WebView webView,
            ValueCallback callback,
            WebChromeClient.FileChooserParams params
        ) {
            // A chooser still open from before is answered with null, which WebView treats as a
            // cancel, before the new callback takes its place.
            ValueCallback previousCallback = filePathCallback;
            if (previousCallback != null)
                finishFileChooser(previousCallback, null);
            filePathCallback = callback;

            // An empty list means the page set no accept restriction, and hasMimeGroup then
            // reports every group as matching.
            List<String> acceptTypes = normalizeMimeTypes(params.getAcceptTypes());
            boolean photos = hasMimeGroup(acceptTypes, "image");
            boolean videos = hasMimeGroup(acceptTypes, "video");
            boolean videoCapture = params.isCaptureEnabled() &&
                !acceptTypes.isEmpty() &&
                hasMimeGroup(acceptTypes, "video") &&
                !hasMimeGroup(acceptTypes, "image");
            boolean photoCapture = params.isCaptureEnabled() &&
                !acceptTypes.isEmpty() &&
                !videoCapture &&
                photos;
            boolean needCameraPermission = photoCapture || videoCapture;
            // Without capture the chooser opens straight away, with no permission step and no
            // camera options.
            if (!needCameraPermission) {
                launchChooser(callback, params, false, false, false, false);
                return true;
            }
            // captureOnly is true whenever this line is reached, so a granted camera permission
            // opens the capture intent directly when one resolves.
            boolean captureOnly = photoCapture || videoCapture;
            queuePermissionRequest(new PendingPermission(new String[] {
                Manifest.permission.CAMERA
            }) {
                @Override
                void onResult(boolean granted) {
                    // If another chooser replaced this one while the permission prompt was up,
                    // this callback was already answered, so nothing is launched.
                    if (filePathCallback != callback) return;
                    // A denied permission still opens the content picker, because captureAllowed
                    // false leaves no capture intents.
                    launchChooser(
                        callback,
                        params,
                        granted,
                        photos && !videoCapture,
                        videos && !photoCapture,
                        captureOnly
                    );
                }
            });
            return true;
        }

        private void launchChooser(
            ValueCallback callback,
            WebChromeClient.FileChooserParams params,
            boolean captureAllowed,
            boolean includePhotoOptions,
            boolean includeVideoOptions,
            boolean captureOnly
        ) {
            // Starts from WebView's own intent for the accept types and mode, then widens it or
            // replaces it.
            Intent contentIntent = params.createIntent();
            if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
                contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            List<String> mimeTypes = normalizeMimeTypes(params.getAcceptTypes());
            if (mimeTypes.size() > 1) {
                contentIntent.setType("*/*");
                contentIntent.putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    mimeTypes.toArray(new String[0])
                );
            } else if (mimeTypes.size() == 1) {
                contentIntent.setType(mimeTypes.get(0));
            }
            boolean mediaOnly = !mimeTypes.isEmpty();
            for (String mimeType : mimeTypes) {
                if (!mimeType.startsWith("image/") && !mimeType.startsWith("video/"))
                    mediaOnly = false;
            }
            // Media-only requests use the system photo picker where available
            if (mediaOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                contentIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                if (mimeTypes.size() == 1) {
                    contentIntent.setType(mimeTypes.get(0));
                } else if (!hasMimeGroup(mimeTypes, "video")) {
                    contentIntent.setType("image/*");
                } else if (!hasMimeGroup(mimeTypes, "image")) {
                    contentIntent.setType("video/*");
                }
                // In multiple mode the picker's selection limit is set to the highest the system
                // allows.
                if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    contentIntent.putExtra(
                        MediaStore.EXTRA_PICK_IMAGES_MAX,
                        MediaStore.getPickImagesMaxLimit()
                    );
                }
            }

            List<Intent> captureIntents = new ArrayList<>();
            // Cleared before each launch so a photo file from an earlier chooser is never taken as
            // this result.
            cameraImageUri = null;
            cameraImageFile = null;
            if (captureAllowed) {
                try {
                    if (includePhotoOptions) {
                        Intent captureIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE
                        );
                        // resolveActivity checks that some app handles image capture before a file
                        // is created for it.
                        if (captureIntent.resolveActivity(getPackageManager()) != null) {
                            File photoDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            // The photo goes to a new empty file in the app's external pictures
                            // directory, named JPEG_ plus a yyyyMMdd_HHmmss stamp and the digits
                            // createTempFile adds, ending in .jpg.
                            cameraImageFile = File.createTempFile(
                                "JPEG_" + new SimpleDateFormat(
                                        "yyyyMMdd_HHmmss",
                                        Locale.US
                                    ).format(new Date()) + "_",
                                ".jpg",
                                photoDir
                            );
                            // The camera app gets a content URI under the package name plus
                            // .fileprovider authority, not a file path. getUriForFile throws if no
                            // provider with that authority covers the directory, and the catch
                            // below then drops all capture options.
                            cameraImageUri = FileProvider.getUriForFile(
                                MainActivity.this,
                                getPackageName() + ".fileprovider",
                                cameraImageFile
                            );
                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                            // The read and write grants let the camera app write the photo into
                            // that URI.
                            captureIntent.addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            );
                            captureIntents.add(captureIntent);
                        }
                    }
                    if (includeVideoOptions) {
                        // Video capture gets no output URI, so the capturing app returns the
                        // recording's URI in the result data.
                        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        if (captureIntent.resolveActivity(getPackageManager()) != null)
                            captureIntents.add(captureIntent);
                    }
                } catch (Exception e) {
                    Log.w("1HelmChooser", "camera options unavailable: " + e);
                    // Any failure while preparing capture falls back to the content picker alone.
                    captureIntents.clear();
                    cameraImageUri = null;
                    cameraImageFile = null;
                }
            }

            Intent launchIntent;
            // With captureOnly the first capture intent opens directly; with no capture intents
            // the content intent opens; otherwise a system chooser offers the content intent with
            // the capture intents as extra choices.
            if (captureOnly && captureIntents.size() > 0) {
                launchIntent = captureIntents.get(0);
            } else if (captureIntents.isEmpty()) {
                launchIntent = contentIntent;
            } else {
                Intent chooser = Intent.createChooser(contentIntent, null);
                chooser.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    captureIntents.toArray(new Intent[0])
                );
                launchIntent = chooser;
            }
            try {
                fileChooserLauncher.launch(launchIntent);
            } catch (RuntimeException e) {
                // If the intent cannot be launched, the page gets null so its file input is not
                // left waiting.
                finishFileChooser(callback, null);
            }
        }

        /**
         * Reads and clears the camera fields first, so they are reset even when there is no open
         * chooser left to answer.
         */
        private void onChooserResult(ActivityResult result) {
            ValueCallback callback = filePathCallback;
            Uri cameraUri = cameraImageUri;
            File cameraFile = cameraImageFile;
            cameraImageUri = null;
            cameraImageFile = null;
            if (callback == null) return;

            Intent data = result.getData();
            // Any result other than RESULT_OK, such as backing out of the picker or the camera,
            // answers null, meaning cancel.
            if (result.getResultCode() != Activity.RESULT_OK) {
                finishFileChooser(callback, null);
                return;
            }
            // A non-empty camera file is the result unless the picker returned content
            if ((data != null && (data.getData() != null || data.getClipData() != null)) ||
                cameraUri == null ||
                cameraFile == null ||
                cameraFile.length() <= 0
            ) {
                // Multiple selections arrive as ClipData and are copied out in order, so three
                // picked items give three URIs; a single pick goes through parseResult.
                if (data != null && data.getClipData() != null) {
                    Uri[] uris = new Uri[data.getClipData().getItemCount()];
                    for (int index = 0; index < uris.length; index++) {
                        uris[index] = data.getClipData().getItemAt(index).getUri();
                    }
                    finishFileChooser(callback, uris);
                } else {
                    finishFileChooser(
                        callback,
                        WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), data)
                    );
                }
            } else {
                // Camera case: the picker returned no content and the temp file has bytes, so its
                // content URI is the answer.
                finishFileChooser(callback, new Uri[] { cameraUri });
            }
        }

        /**
         * filePathCallback is cleared only when it is this callback, so answering a replaced
         * chooser does not drop the newer one. Exceptions from the page's callback are swallowed.
         */
        private void finishFileChooser(ValueCallback callback, Uri[] uris) {
            if (callback == null) return;
            if (filePathCallback == callback)
                filePathCallback = null;
            try {
                callback.onReceiveValue(uris);
            } catch (RuntimeException ignored) {
            }
        }

        private boolean hasPermission(String permission) {
            return ContextCompat.checkSelfPermission(MainActivity.this, permission) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Returns the permissions not yet granted, in input order; an empty array means all are
         * held.
         */
        private String[] filterUngranted(String[] permissions) {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (!hasPermission(permission)) missing.add(permission);
            }
            return missing.toArray(new String[0]);
        }

        /**
         * Trims and lowercases each accept value, skips null or blank ones, maps extensions
         * through MimeTypeMap, drops extensions it does not know, and keeps only the first of any
         * duplicate. Example: " .PNG" and image/png give the single entry image/png.
         */
        private List<String> normalizeMimeTypes(String[] acceptTypes) {
            List<String> types = new ArrayList<>();
            for (String value : acceptTypes) {
                if (value == null) continue;
                String type = value.trim().toLowerCase(Locale.ROOT);
                if (type.isEmpty()) continue;
                if (type.startsWith(".")) {
                    String extension = type.substring(1);
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (type == null) continue;
                }
                if (!types.contains(type)) types.add(type);
            }
            return types;
        }

        private boolean hasMimeGroup(List<String> mimeTypes, String prefix) {
            if (mimeTypes.isEmpty()) return true;
            for (String type : mimeTypes) {
                if (type.startsWith(prefix + "/") || "*/*".equals(type))
                    return true;
            }
            return false;
        }
    }

    /**
     * FIFO of tasks waiting to start; only drainTasks takes tasks out of it.
     */
    private final ArrayDeque<StartTask> pendingTasks = new ArrayDeque<>();
    /**
     * True while a started task waits for its permission result; new tasks then only queue up.
     */
    private boolean taskBlocked = false;

    /**
     * Writes in-memory cookies to persistent storage. Failures are ignored, and a flush is tried
     * again on the next page load, pause or stop.
     */
    static void flushCookies() {
        try {
            CookieManager.getInstance().flush();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Loads only an https view link whose host matches the selected origin's host, ignoring case,
     * and whose port matches exactly. getPort gives -1 when no port is written, so a portless
     * origin does not match a link naming :8443, nor one naming :443.
     */
    private void handleViewIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri target = intent.getData();
        String rawOrigin = InstanceGatewayPlugin.selectedOrigin(this);
        if (target == null || rawOrigin == null || !"https".equals(target.getScheme())) return;
        Uri selected = Uri.parse(rawOrigin);
        if (
            selected.getHost() == null || !selected.getHost().equalsIgnoreCase(target.getHost()) ||
            selected.getPort() != target.getPort()
        ) return;
        Bridge bridge = getBridge();
        if (bridge == null || bridge.getWebView() == null) return;
        String url = target.toString();
        // Posting defers the load to the web view's thread, after the current callback such as
        // onCreate has finished.
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(url));
    }

    // A task that returns true waits for onRequestPermissionsResult before the queue continues
    private void drainTasks() {
        while (!taskBlocked) {
            StartTask task = pendingTasks.poll();
            if (task == null) return;
            boolean blocked = false;
            try {
                // A task that throws counts as not blocked, so the queue goes on with the next
                // one.
                blocked = task.start();
            } catch (RuntimeException ignored) {
            }
            // A task that returned true ends the loop; onRequestPermissionsResult restarts it.
            taskBlocked = blocked;
        }
    }

    void enqueueTask(StartTask task) {
        pendingTasks.add(task);
        // While the queue is blocked the task just waits; otherwise draining starts here and may
        // run it at once.
        if (!taskBlocked) drainTasks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge and its plugin
        // set.
        registerPlugin(InstanceGatewayPlugin.class);
        registerPlugin(LocalSpeechPlugin.class);
        String rawOrigin = InstanceGatewayPlugin.selectedOrigin(this);
        if (rawOrigin != null) {
            // The config is replaced only when an origin is selected, and it must be set before
            // super.onCreate builds the bridge from it; otherwise the default config applies. The
            // background color follows night mode, and web contents debugging is on only for
            // debuggable builds.
            config = new CapConfig.Builder(this)
                .setServerUrl(rawOrigin)
                .setErrorPath("error.html")
                .setAndroidScheme("https")
                .setAppendedUserAgentString("1HelmMobile")
                .setBackgroundColor((getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                    ? "#121212" : "#f3f2ef")
                .setAllowMixedContent(false)
                .setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                .setUseLegacyBridge(false)
                .setZoomableWebView(false)
                .create();
        }
        super.onCreate(savedInstanceState);
        Bridge bridge = getBridge();
        // The chrome client and web view client are swapped after super so they wrap the bridge
        // that super created. The push plugin instance registered here carries the queued
        // permission handling.
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().setWebChromeClient(new FileChooserChromeClient(bridge));
            bridge.setWebViewClient(new CookieFlushingWebViewClient(bridge));
            NativeBridge.attach(this, bridge);
            bridge.registerPluginInstance(new QueuedPushNotificationsPlugin());
        }
        // A view link that launched the activity is handled here; later ones arrive through
        // onNewIntent.
        handleViewIntent(getIntent());
        // Channels exist only from Android 8.0. Creating the same id again on each launch is
        // allowed and does not reset the importance the user set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "1helm_activity",
                "1Helm activity",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Channel and resident-agent updates");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleViewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // The finally releases the queue even if super throws. It runs after super has processed
        // the result, so a queued camera prompt, for example, starts only after a location
        // prompt's result has been handled.
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } finally {
            if (taskBlocked) {
                taskBlocked = false;
                drainTasks();
            }
        }
    }

    /**
     * Cookies are flushed on pause and again on stop, so they are written before the process may
     * be stopped in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        flushCookies();
    }

    @Override
    public void onStop() {
        super.onStop();
        flushCookies();
    }
}
