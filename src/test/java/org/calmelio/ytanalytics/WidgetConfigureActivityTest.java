/*
 * Exercises the configure screen that a home screen opens for a new widget: sign-in, saving,
 * refusals, the channel photo, sign-out, the help dialog, a passed-in message, and which fields
 * each widget kind offers. Every test first calls StandInHost.context, which clears Reporting's
 * kept instance. The screen is then opened with placeWidget or built from an intent. Sign-in goes
 * through StandInHost.signIn and must come before any save meant to succeed. The helpers read the
 * widget id from the screen's intent, read the message view, and reach the account form by child
 * position.
 */
package org.calmelio.ytanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelLocalization;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.calmelio.ytanalytics.fields.ComboBoxField;
import org.calmelio.ytanalytics.fields.YouTubeChannelField;
import org.calmelio.ytanalytics.forms.LoginFormView;
import org.calmelio.ytanalytics.widget.BarChartWidget;
import org.calmelio.ytanalytics.widget.LineChartWidget;
import org.calmelio.ytanalytics.widget.TotalWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureActivityTest {

    private static ActivityController<LineChartWidgetConfigureActivity> lineScreen() {
        // setup takes the screen through create, start and resume, so its views are ready.
        return StandInHost.placeWidget(LineChartWidget.class, LineChartWidgetConfigureActivity.class,
                R.layout.line_chart_widget);
    }

    private static int widgetId(Activity screen) {
        // Gives 0 when the intent has no widget id.
        return screen.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    private static String message(Activity screen) {
        TextView message = (TextView) screen.findViewById(R.id.messageText);
        // Gives null when the message view is hidden, so a test can tell no message from an empty
        // one.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }

    /** The account form that the channel field shows once a channel is set. */
    private static LoginFormView loginForm(ViewGroup channel) {
        // The form is the first child of the first child of the channel field's first child;
        // signIn reaches the signed-out form at the second child of that same first child.
        return (LoginFormView) ((ViewGroup) ((ViewGroup) channel.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void signInShowsTheChannelAndSavesItsId() throws Exception {
        Context context = StandInHost.context();
        ActivityController<LineChartWidgetConfigureActivity> screen = lineScreen();
        StandInHost.signIn(screen);
        YouTubeChannelField channel = (YouTubeChannelField) screen.get().findViewById(R.id.channelField);
        assertEquals("Calm Creator Channel", channel.getChannel().getSnippet().getLocalized().getTitle());
        // The channel id is saved under the widget's own id, while the account sits under -1.
        assertEquals("UCstandin1234567890abcd",
                WidgetConfigureActivity.loadField("channelId", "", context, widgetId(screen.get())));
    }

    @Test
    public void saveStoresTheFieldsAndTheProviderDrawsTheWidget() throws Exception {
        final Context context = StandInHost.context();
        ActivityController<LineChartWidgetConfigureActivity> screen = lineScreen();
        StandInHost.signIn(screen);
        final int id = widgetId(screen.get());
        // Save is clicked right after sign-in with no other field changed, so the stored values
        // below are the screen's defaults.
        screen.get().findViewById(R.id.saveButton).performClick();

        // A successful save finishes the screen with RESULT_OK, as a home screen expects from a
        // configure screen.
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertEquals("views", WidgetConfigureActivity.loadField("axisY", null, context, id));
        assertEquals("30daysAgo", WidgetConfigureActivity.loadField("startDate", null, context, id));
        assertEquals("", WidgetConfigureActivity.loadField("title", null, context, id));
        assertTrue(WidgetConfigureActivity.loadField("AUTH_STATE", "", context, -1).contains("access-"));
        // The screen has already finished; waiting for updatedDate, the same sign placeAndSave
        // uses for the first load, comes before reading the widget's view.
        StandInHost.waitFor(new StandInHost.Condition() {
            @Override
            public boolean holds() {
                return WidgetConfigureActivity.loadField("updatedDate", null, context, id) != null;
            }
        });
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        assertFalse(((TextView) widget.findViewById(R.id.totalTextView)).getText().toString().isEmpty());
    }

    @Test
    public void saveWithNoChannelIsRefused() throws Exception {
        StandInHost.context();
        ActivityController<LineChartWidgetConfigureActivity> screen = lineScreen();
        // Without a sign-in there is no channel, so save keeps the screen open and shows the
        // noChannel text.
        screen.get().findViewById(R.id.saveButton).performClick();
        assertFalse(screen.get().isFinishing());
        assertEquals(screen.get().getString(R.string.noChannel), message(screen.get()));
    }

    @Test
    public void aSecondNewWidgetIsRefusedForAChannelNotOnTheVipList() throws Exception {
        StandInHost.context();
        ActivityController<LineChartWidgetConfigureActivity> first = lineScreen();
        StandInHost.signIn(first);
        // The first widget for the signed-in channel is accepted.
        first.get().findViewById(R.id.saveButton).performClick();
        assertTrue(first.get().isFinishing());

        ActivityController<BarChartWidgetConfigureActivity> second = StandInHost.placeWidget(
                BarChartWidget.class, BarChartWidgetConfigureActivity.class, R.layout.line_chart_widget);
        StandInHost.signIn(second);
        // A second new widget for the same channel is refused: the screen stays open with the
        // notAllowedNew text.
        second.get().findViewById(R.id.saveButton).performClick();
        assertFalse(second.get().isFinishing());
        assertEquals(second.get().getString(R.string.notAllowedNew), message(second.get()));
    }

    @Test
    public void aChannelPhotoThatIsNoImageLeavesTheAvatar() throws Exception {
        StandInHost.context();
        ActivityController<LineChartWidgetConfigureActivity> screen = lineScreen();
        YouTubeChannelField channel = (YouTubeChannelField) screen.get().findViewById(R.id.channelField);
        final LoginFormView account = loginForm(channel);
        // The photo URL points at an empty temporary file, whose bytes form no image; deleteOnExit
        // removes it when the JVM ends.
        File empty = File.createTempFile("photo", ".png");
        empty.deleteOnExit();
        channel.setChannel(new Channel().setSnippet(new ChannelSnippet()
                .setLocalized(new ChannelLocalization().setTitle("Calm Creator Channel"))
                .setThumbnails(new ThumbnailDetails().setDefault(new Thumbnail().setUrl(empty.toURI().toString())))));
        // getBase64Img becomes empty once the photo load has run and found no image.
        StandInHost.waitFor(new StandInHost.Condition() {
            @Override
            public boolean holds() {
                return "".equals(account.getBase64Img());
            }
        });
        // The short sleep and idle let any view update posted after the load run before the check.
        Thread.sleep(200);
        StandInHost.idle();
        // The avatar, the third child of the form's first child, still has a drawable.
        assertNotNull(((ImageView) ((ViewGroup) account.getChildAt(0)).getChildAt(2)).getDrawable());
    }

    @Test
    public void signOutClearsTheWidgetsAccount() throws Exception {
        Context context = StandInHost.context();
        ActivityController<LineChartWidgetConfigureActivity> screen = lineScreen();
        StandInHost.signIn(screen);
        int id = widgetId(screen.get());
        ViewGroup channel = (ViewGroup) screen.get().findViewById(R.id.channelField);
        // The account menu is the fourth child of the form's first child.
        Spinner menu = (Spinner) ((ViewGroup) loginForm(channel).getChildAt(0)).getChildAt(3);
        menu.setSelection(1);
        // A condition that never holds makes waitFor idle the main looper for the whole 200 ms, so
        // the menu's listener has time to run.
        StandInHost.waitFor(new StandInHost.Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, 200);
        // Signing out empties the account under the widget's id, sets LOGOUT to "true" and drops
        // the field's channel.
        assertEquals("", WidgetConfigureActivity.loadField("AUTH_STATE", null, context, id));
        assertEquals("true", WidgetConfigureActivity.loadField("LOGOUT", null, context, id));
        assertEquals(null, ((YouTubeChannelField) channel).getChannel());
    }

    @Test
    public void helpLinkOpensTheHelpPage() throws Exception {
        StandInHost.context();
        ActivityController<LineChartWidgetConfigureActivity> screen = lineScreen();
        screen.get().findViewById(R.id.helpLink).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = (WebView) dialog.findViewById(R.id.web_view);
        // The help link opens a dialog whose WebView loads a page bundled in the app's assets.
        assertEquals("file:///android_asset/html/create_google_analytics_account.html",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theMessageExtraIsShown() throws Exception {
        StandInHost.context();
        // context is called a second time here; each call starts YouTubeStandIn and clears
        // Reporting again.
        int id = shadowOf(AppWidgetManager.getInstance(StandInHost.context()))
                .createWidget(LineChartWidget.class, R.layout.line_chart_widget);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        intent.putExtra("message", "Check the channel");
        // The screen is built directly from an intent carrying the message extra, with no sign-in.
        Activity screen = Robolectric.buildActivity(LineChartWidgetConfigureActivity.class, intent).setup().get();
        assertEquals("Check the channel", message(screen));
    }

    @Test
    public void theBarScreenHidesTheLineOptions() throws Exception {
        StandInHost.context();
        Activity screen = StandInHost.placeWidget(BarChartWidget.class, BarChartWidgetConfigureActivity.class,
                R.layout.line_chart_widget).get();
        // The bar screen hides the smoothing and fill switches but keeps the color choice.
        assertEquals(View.GONE, screen.findViewById(R.id.smoothedSwitch).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fillUnderlineSpaceSwitch).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lineColorImageView).getVisibility());
    }

    @Test
    public void theTotalScreenOffersOnlyTheTotalMetrics() throws Exception {
        StandInHost.context();
        Activity screen = StandInHost.placeWidget(TotalWidget.class, TotalWidgetConfigureActivity.class,
                R.layout.total_widget).get();
        List<String> values = new ArrayList<>();
        for (ComboBoxField.Item item : ((ComboBoxField) screen.findViewById(R.id.metricField)).getValues()) {
            // Group headers are recorded as "group", so both the order of headers and the order of
            // metrics are checked.
            values.add(item.isGroup ? "group" : item.value);
        }
        assertEquals("[group, subscriberCount, viewCount, videoCount]", values.toString());
        // With nothing chosen yet, the metric field starts on subscriberCount.
        assertEquals("subscriberCount", ((ComboBoxField) screen.findViewById(R.id.metricField)).getValue());
    }
}
