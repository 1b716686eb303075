package org.calmelio.ytanalytics;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the stand-in and opens the app under Robolectric. Kept out of
 * the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInHost.context();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("MainActivity loads " + shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
