/*
 * Robolectric tests of the start screen: it loads a bundled HTML page, chosen by locale, into its
 * WebView, and its add button finishes it with RESULT_OK.
 */
package org.calmelio.ytanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensItsPageAndAddClosesWithOk() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // Under the default locale the page is main.html from the app's assets.
        assertEquals("file:///android_asset/html/main.html", shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.add_button).performClick();
        // The click must both finish the activity and set RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    @Config(qualifiers = "ru")
    public void opensTheRussianPageUnderARussianLocale() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/html/main_ru.html", shadowOf(webView).getLastLoadedUrl());
    }
}
