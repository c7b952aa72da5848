package com.dorvivio.onehelm.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric through the manifest's MAIN/LAUNCHER intent and prints the URL
 * that its WebView loaded. Not part of the suite: mvn -B test -Dtest=AppLauncher [-Dorigin=URL],
 * where -Dorigin stores a chosen instance first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        String origin = System.getProperty("origin");
        if (origin != null) Host.storeOrigin(origin);
        System.out.println("1Helm Mobile loaded " + Host.loadedUrl(Host.launch()));
    }
}
