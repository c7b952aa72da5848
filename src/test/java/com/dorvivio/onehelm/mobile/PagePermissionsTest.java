/*
 * Robolectric tests of MainActivity's WebChromeClient. They cover how page requests for camera,
 * microphone and location become Android runtime-permission prompts, and how those prompts queue
 * one at a time together with the PushNotifications plugin's prompt. They also cover how a file
 * input becomes the photo picker or a camera capture, and how VIEW links to the instance are
 * routed. The @Before method stores an origin and launches, so every test starts on an instance
 * with the activity's chrome client in hand. answer() plays the system's reply to the newest
 * prompt, and receiveResult plays the reply of an activity started for a result.
 */
package com.dorvivio.onehelm.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PagePermissionsTest {
    /**
     * Set up anew for each test by startOnAnInstance.
     */
    private MainActivity activity;
    private WebChromeClient chrome;

    @Before
    public void startOnAnInstance() {
        Host.storeOrigin("https://one.example");
        activity = Host.launch();
        chrome = shadowOf(Host.webView(activity)).getWebChromeClient();
    }

    /** A page's camera or microphone request, as the WebView hands it over. */
    static class PageRequest extends PermissionRequest {
        /**
         * The resources the page asked for, in the order the page gave them.
         */
        final String[] resources;
        /**
         * granted stays null and denied stays false until the app answers. This lets a test tell
         * granted, denied and never-answered requests apart.
         */
        String[] granted;
        boolean denied;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse("https://one.example"); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    /**
     * The last request the shadow activity recorded. If the same object comes back, no new prompt
     * was shown.
     */
    private ShadowActivity.PermissionsRequest prompt() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    /**
     * The user answers the open system prompt, granting only the given permissions, and the system
     * hands the answer back as it does, through the activity's result for its permission request.
     */
    private void answer(String... granting) {
        ShadowActivity.PermissionsRequest prompt = prompt();
        // The grant is recorded in the shadow application first, so that checkSelfPermission
        // agrees with the result that is delivered.
        shadowOf(activity.getApplication()).grantPermissions(granting);
        // One result per requested permission, in the same order. For example, a request for
        // {CAMERA, RECORD_AUDIO} answered with only CAMERA gives {GRANTED, DENIED}.
        int[] results = new int[prompt.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = Arrays.asList(granting).contains(prompt.requestedPermissions[i])
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, prompt.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchActivityResult with the "@android:requestPermissions:" who is the route through
        // which Activity delivers a permission answer. The app therefore receives it as it would
        // on a device.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchActivityResult",
            ClassParameter.from(String.class, "@android:requestPermissions:"),
            ClassParameter.from(int.class, prompt.requestCode),
            ClassParameter.from(int.class, Activity.RESULT_OK),
            ClassParameter.from(Intent.class, answer),
            ClassParameter.from(String.class, "answer"));
        // Idling runs whatever the app posted in reaction, such as the next queued prompt.
        Host.idle();
    }

    @Test
    public void cameraAndMicrophoneTakeOnePromptAndTheAnswerReachesThePage() {
        PageRequest video = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(video);
        // Camera and microphone are asked in one prompt, in the order of the page's resources.
        assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, prompt().requestedPermissions);
        answer(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(video.resources, video.granted);

        // The grant from the previous answer is still held, so it is revoked here to force a new
        // prompt.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        PageRequest audio = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(audio);
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, prompt().requestedPermissions);
        // Granting nothing should deny the page's request and leave granted null.
        answer();
        assertTrue(audio.denied);
        assertNull(audio.granted);

        ShadowActivity.PermissionsRequest last = prompt();
        PageRequest media = new PageRequest(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        // The protected-media resource needs no runtime permission, so it is granted at once and
        // no new prompt appears.
        chrome.onPermissionRequest(media);
        assertArrayEquals(media.resources, media.granted);
        assertSame(last, prompt());
    }

    @Test
    public void eitherLocationPermissionAloneIsAGrant() {
        boolean[] granted = new boolean[2];
        // The callback counts only allow with retain false, so the app must not ask the WebView to
        // remember the grant.
        chrome.onGeolocationPermissionsShowPrompt("https://one.example", (origin, allow, retain) -> granted[0] = allow && !retain);
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
            prompt().requestedPermissions);
        // Fine location alone is enough to allow.
        answer(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(granted[0]);

        ShadowActivity.PermissionsRequest last = prompt();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With coarse location already held, the request is allowed at once and no prompt is
        // shown.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://one.example", (origin, allow, retain) -> granted[1] = allow);
        assertTrue(granted[1]);
        assertSame(last, prompt());
    }

    @Test
    public void promptsComeOneAtATimeAndACanceledRequestNeverPrompts() {
        PageRequest camera = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        PageRequest microphone = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        boolean[] located = new boolean[1];
        chrome.onPermissionRequest(camera);
        ShadowActivity.PermissionsRequest first = prompt();
        // These two arrive while the camera prompt is open, so they must wait and not replace it.
        chrome.onPermissionRequest(microphone);
        chrome.onGeolocationPermissionsShowPrompt("https://one.example", (origin, allow, retain) -> located[0] = allow);
        assertSame(first, prompt());

        // Canceling the queued microphone request removes it. After the camera answer, the next
        // prompt is for location, not the microphone.
        chrome.onPermissionRequestCanceled(microphone);
        answer(Manifest.permission.CAMERA);
        assertArrayEquals(camera.resources, camera.granted);
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
            prompt().requestedPermissions);
        answer(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(located[0]);
        // The canceled request is neither granted nor denied.
        assertNull(microphone.granted);
        assertFalse(microphone.denied);
    }

    @Test
    public void thePushPermissionPromptWaitsItsTurn() throws Exception {
        chrome.onPermissionRequest(new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        ShadowActivity.PermissionsRequest camera = prompt();
        // The plugin call comes over the Capacitor bridge as a page would send it, and it must
        // wait behind the open camera prompt.
        String callbackId = Host.post(activity, "PushNotifications", "requestPermissions", "{}");
        Host.idle();
        assertSame(camera, prompt());

        // Denying the camera ends that prompt, and the queue moves on to the notification prompt.
        answer();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, prompt().requestedPermissions);
        answer(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject result = Host.answer(activity, callbackId);
        assertTrue(result.getBoolean("success"));
        assertEquals("granted", result.getJSONObject("data").getString("receive"));

        // Two calls wait for one prompt: its grant answers the second with no prompt of its own,
        // and the queue goes on.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.post(activity, "PushNotifications", "requestPermissions", "{}");
        String second = Host.post(activity, "PushNotifications", "requestPermissions", "{}");
        Host.idle();
        answer(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", Host.answer(activity, second).getJSONObject("data").getString("receive"));
        // A camera or microphone request after the push calls still gets its own prompt, so the
        // queue kept going.
        chrome.onPermissionRequest(new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, prompt().requestedPermissions);
    }

    /** What a page's input type=file hands the chrome client. */
    static FileChooserParams input(int mode, boolean capture, String... accept) {
        return new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE); }
        };
    }

    @Test
    public void imagesComeFromThePhotoPickerOneOrMany() {
        Uri[][] chosen = new Uri[1][];
        chrome.onShowFileChooser(Host.webView(activity), uris -> chosen[0] = (Uri[]) uris, input(FileChooserParams.MODE_OPEN, false, "image/*"));
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Uri photo = Uri.parse("content://media/picker/1");
        // The result carries one data URI. ShadowFileChooserParams.parseResult turns it into a
        // one-element array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] { photo }, chosen[0]);

        chrome.onShowFileChooser(Host.webView(activity), uris -> chosen[0] = (Uri[]) uris, input(FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/*"));
        picker = shadowOf(activity).getNextStartedActivityForResult();
        Uri other = Uri.parse("content://media/picker/2");
        ClipData clip = ClipData.newRawUri(null, photo);
        clip.addItem(new ClipData.Item(other));
        Intent many = new Intent();
        many.setClipData(clip);
        // For a multiple pick the URIs come as ClipData, and the page gets them in clip order.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, many);
        assertArrayEquals(new Uri[] { photo, other }, chosen[0]);

        chrome.onShowFileChooser(Host.webView(activity), uris -> chosen[0] = (Uri[]) uris, input(FileChooserParams.MODE_OPEN, false, "image/*"));
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A canceled pick answers the page with null, so the input is released.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void captureAsksForTheCameraThenReturnsTheNonEmptyPhoto() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A camera app is registered for IMAGE_CAPTURE so that the capture intent resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Uri[][] chosen = new Uri[1][];
        chrome.onShowFileChooser(Host.webView(activity), uris -> chosen[0] = (Uri[]) uris, input(FileChooserParams.MODE_OPEN, true, "image/*"));
        // Capture needs the camera permission, so a prompt comes before any camera intent.
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, prompt().requestedPermissions);
        answer(Manifest.permission.CAMERA);

        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app gives the camera a content URI from its own FileProvider authority as the place
        // to write the photo.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content", output.getScheme());
        assertEquals("com.dorvivio.onehelm.mobile.fileprovider", output.getAuthority());
        // The app created the target file under the external pictures directory. The test writes
        // two bytes into it so the photo is not empty.
        File[] photos = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        try (FileOutputStream photo = new FileOutputStream(photos[0])) {
            photo.write(new byte[] { (byte) 0xff, (byte) 0xd8 });
        }
        // The capture result carries no data, so the URI the page receives has to come from the
        // output URI the app kept.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { output }, chosen[0]);
    }

    @Test
    public void aNewChooserAnswersTheEarlierOneWithNothing() {
        // The slot starts as an empty array, so a null afterwards proves the earlier callback was
        // called, and with null.
        Uri[][] earlier = { new Uri[0] };
        chrome.onShowFileChooser(Host.webView(activity), uris -> earlier[0] = (Uri[]) uris, input(FileChooserParams.MODE_OPEN, false, "*/*"));
        chrome.onShowFileChooser(Host.webView(activity), uris -> { }, input(FileChooserParams.MODE_OPEN, false, "*/*"));
        assertNull(earlier[0]);
    }

    @Test
    public void httpsLinksToTheChosenInstanceOpenInTheWebView() {
        // A cold start from a VIEW link to a path on the instance loads that exact URL.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://one.example/channels/7"));
        MainActivity started = Host.start(link).get();
        assertEquals("https://one.example/channels/7", Host.loadedUrl(started));

        // A different host, an explicit port, or the http scheme each differ from the stored
        // origin. After each of these links the last loaded URL stays the origin.
        for (String elsewhere : new String[] { "https://two.example/x", "https://one.example:8443/x", "http://one.example/x" }) {
            activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(elsewhere)));
            assertEquals("https://one.example", Host.loadedUrl(activity));
        }
        // A link to the same origin that arrives at the running activity loads in that same
        // activity.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://one.example/threads/3")));
        assertEquals("https://one.example/threads/3", Host.loadedUrl(activity));
        assertNotSame(started, activity);
    }
}
