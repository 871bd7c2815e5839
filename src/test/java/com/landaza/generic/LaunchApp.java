package com.landaza.generic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app in Robolectric against the DNS server that -Ddns.server names (README.md); not in the test run. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        System.out.println("MainActivity shows: " + MainActivityTest.launch(System.getProperty("key")));
    }
}
