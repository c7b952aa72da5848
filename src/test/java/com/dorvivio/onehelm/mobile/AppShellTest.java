/*
 * Robolectric tests that drive MainActivity the way the system and a page would, through Host.
 * Each test sets up state first, such as a stored origin or a hand-made WebView callback, then
 * reads the result from the WebView's last loaded URL, from the stored origin, or from the
 * activity that was started next. Host.loadedUrl idles the main looper before reading, so work the
 * app posted has already run. A relaunch is never automatic: Host.next takes the intent the
 * activity started and creates that activity, as the system would.
 */
package com.dorvivio.onehelm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    @Test
    public void startsOnTheGatewayPageWhenNoInstanceIsChosen() {
        assertEquals("https://localhost/", Host.loadedUrl(Host.launch()));
    }

    @Test
    public void startsOnTheChosenInstanceWithItsUserAgentAndBackground() {
        // The origin has to be stored before launch, because MainActivity reads it only when it
        // starts.
        Host.storeOrigin("https://one.example");
        MainActivity activity = Host.launch();
        WebView webView = Host.webView(activity);
        assertEquals("https://one.example", Host.loadedUrl(activity));
        assertTrue(webView.getSettings().getUserAgentString().endsWith("1HelmMobile"));
        // The shadow reports the colour that setBackgroundColor last received, compared here as an
        // ARGB int.
        assertEquals(0xfff3f2ef, shadowOf(webView).getBackgroundColor());
    }

    /**
     * The night qualifier makes resources resolve in night mode, so the same launch should pick a
     * different background value.
     */
    @Test
    @Config(qualifiers = "night")
    public void nightModeDarkensTheBackground() {
        Host.storeOrigin("https://one.example");
        assertEquals(0xff121212, shadowOf(Host.webView(Host.launch())).getBackgroundColor());
    }

    @Test
    public void choosingAnInstanceStoresItsOriginAndStartsAgainOnIt() throws Exception {
        MainActivity gateway = Host.launch();
        for (String wrong : new String[] { "", "http://one.example" }) {
            JSONObject answer = Host.call(gateway, "InstanceGateway", "select", new JSONObject().put("origin", wrong).toString());
            assertFalse(answer.getBoolean("success"));
            assertFalse(answer.getJSONObject("error").getString("message").isEmpty());
            // A rejected call must not write anything to the preferences.
            assertNull(InstanceGatewayPlugin.selectedOrigin(gateway));
        }
        // The path /app is dropped, and getPort() returns -1 here, so no ":port" is added.
        JSONObject answer = Host.call(gateway, "InstanceGateway", "select", "{\"origin\":\"https://one.example/app\"}");
        assertTrue(answer.getBoolean("success"));
        assertEquals("https://one.example", InstanceGatewayPlugin.selectedOrigin(gateway));
        // select finishes the activity and starts it again with its own intent. Host.next creates
        // the activity from that intent.
        assertTrue(gateway.isFinishing());
        assertEquals("https://one.example", Host.loadedUrl(Host.next(gateway)));
    }

    @Test
    public void unreachableInstanceShowsTheErrorPageWhoseButtonsRetryAndStartOver() {
        Host.storeOrigin("https://one.example");
        MainActivity activity = Host.launch();
        WebView webView = Host.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // MainActivity's own client, which flushes cookies once a page has loaded
        assertSame(MainActivity.class, client.getClass().getEnclosingClass());
        client.onPageFinished(webView, "https://one.example");

        // A host-lookup failure on the main frame should replace the page with the local error
        // page.
        client.onReceivedError(webView, mainFrameRequest("https://one.example"), loadError());
        assertEquals("https://localhost/error.html", Host.loadedUrl(activity));
        // The error page reaches native code through the JavaScript interface named HelmNative.
        // origin() gives it the instance that failed.
        NativeBridge helm = (NativeBridge) shadowOf(webView).getJavascriptInterface("HelmNative");
        assertEquals("https://one.example", helm.origin());
        assertTrue(helm.canStartOver());
        // retry reloads the stored origin in the same activity, with no relaunch.
        helm.retry();
        assertEquals("https://one.example", Host.loadedUrl(activity));

        client.onReceivedError(webView, mainFrameRequest("https://one.example"), loadError());
        // The looper is idled so the second error is fully handled before startOver runs.
        Host.idle();
        helm.startOver();
        Host.idle();
        assertNull(InstanceGatewayPlugin.selectedOrigin(activity));
        // startOver clears the stored origin and starts the activity again, so the new activity
        // opens on the gateway.
        assertEquals("https://localhost/", Host.loadedUrl(Host.next(activity)));
    }

    /** A dev build (package ending in ".dev") keeps its instance: startOver only retries. */
    public static class DevBuild extends MainActivity {
        @Override
        public String getPackageName() {
            // Appending ".dev" is the only change from MainActivity, so the test exercises the
            // dev-build branch alone.
            return super.getPackageName() + ".dev";
        }
    }

    @Test
    public void aDevBuildCannotStartOver() {
        Host.storeOrigin("https://one.example");
        // The activity is built directly from this subclass, because Host.build would resolve the
        // launcher intent through the manifest to MainActivity.
        MainActivity activity = org.robolectric.Robolectric.buildActivity(DevBuild.class, Host.launcherIntent()).setup().get();
        WebView webView = Host.webView(activity);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, mainFrameRequest("https://one.example"), loadError());
        Host.idle();
        NativeBridge helm = (NativeBridge) shadowOf(webView).getJavascriptInterface("HelmNative");
        assertFalse(helm.canStartOver());
        // In a dev build startOver only reloads the origin. The stored origin stays, and no
        // activity is started.
        helm.startOver();
        assertEquals("https://one.example", Host.loadedUrl(activity));
        assertEquals("https://one.example", InstanceGatewayPlugin.selectedOrigin(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void createsTheActivityNotificationChannel() {
        MainActivity activity = Host.launch();
        // The channel has to exist right after launch, with no page involved.
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel("1helm_activity");
        assertEquals("1Helm activity", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Channel and resident-agent updates", channel.getDescription());
    }

    /**
     * A GET for the main frame with no headers. isForMainFrame returns true, which is the case the
     * tests expect to bring up the error page.
     */
    static WebResourceRequest mainFrameRequest(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceError loadError() {
        return new WebResourceError() {
            // A name-resolution failure, as when the instance's host can't be reached.
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
