/*
 * Drives widget refreshes under Robolectric by sending SYNC_CLICKED to each widget's provider. It
 * then checks the toast shown, the configure screen started, and the requestUpdate flag kept in
 * WidgetConfigureActivity's storage. StandInHost gives the context, places and configures widgets,
 * runs queued work through idle and waits on conditions. Some tests revoke the shared token at id
 * -1, so a widget placed later falls back to an account whose token is refused.
 */
package org.calmelio.ytanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.calmelio.ytanalytics.widget.BarChartWidget;
import org.calmelio.ytanalytics.widget.LineChartWidget;
import org.calmelio.ytanalytics.widget.TotalWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The error paths of a refresh (the status codes of Reporting.getReport), and the info
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshErrorsTest {

    /** Taps the widget's chart, as its PendingIntent does, and waits for the toast it ends with. */
    private static String tap(Context context, int id) throws Exception {
        // Clearing earlier toasts means the wait below ends only on a toast caused by this tap.
        ShadowToast.reset();
        // The intent goes to whichever provider the widget was created with, so the same tap
        // serves line, bar and total widgets.
        shadowOf(AppWidgetManager.getInstance(context)).getAppWidgetProviderFor(id).onReceive(context,
                new Intent(LineChartWidget.SYNC_CLICKED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        StandInHost.waitFor(new StandInHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    private static int lineWidget(Context context) {
        // A widget created this way has no saved fields, so it has no channel of its own.
        return shadowOf(AppWidgetManager.getInstance(context)).createWidget(LineChartWidget.class, R.layout.line_chart_widget);
    }

    @Test
    public void noChannelGivesTheAuthorizationMessageAndOpensTheConfigureScreen() throws Exception {
        Context context = StandInHost.context();
        int id = lineWidget(context);
        // Earlier starts are cleared, so the next started activity is the one that this tap opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // With no channel the toast is the autorizationFailure text. The configure screen opens
        // with the badRequest message, and requestUpdate ends at false.
        assertEquals(context.getString(R.string.autorizationFailure), tap(context, id));
        Intent configure = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LineChartWidgetConfigureActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals(context.getString(R.string.badRequest), configure.getStringExtra("message"));
        assertEquals("false", WidgetConfigureActivity.loadField("requestUpdate", null, context, id));
    }

    @Test
    public void aChannelWithoutATokenGivesTheConnectionMessage() throws Exception {
        Context context = StandInHost.context();
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(TotalWidget.class, R.layout.total_widget);
        // A saved channelId without a token ends in the connection message followed by the 404
        // status code.
        WidgetConfigureActivity.saveField("channelId", "UCstandin1234567890abcd", context, id);
        assertEquals(context.getString(R.string.connectionProblems) + ": 404", tap(context, id));
    }

    @Test
    public void offlineGivesTheConnectionMessage() throws Exception {
        Context context = StandInHost.context();
        int id = StandInHost.placeAndSave(LineChartWidget.class, LineChartWidgetConfigureActivity.class,
                R.layout.line_chart_widget, "views");
        // With a null active network the refresh stops at the connection message, and no status
        // code is appended.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(context.getString(R.string.connectionProblems), tap(context, id));
    }

    /**
     * Places a widget and signs in, then revokes the shared account's token: a widget placed after
     * falls back to that account, whose token the stand-in no longer knows.
     */
    private static Context withARevokedSharedToken() throws Exception {
        Context context = StandInHost.context();
        StandInHost.placeAndSave(LineChartWidget.class, LineChartWidgetConfigureActivity.class,
                R.layout.line_chart_widget, "views");
        // The regex replaces every access token in the shared auth state with one the server does
        // not accept.
        String authState = WidgetConfigureActivity.loadField("AUTH_STATE", "", context, -1);
        WidgetConfigureActivity.saveField("AUTH_STATE", authState.replaceAll("access-[0-9a-f-]+", "access-revoked"), context, -1);
        return context;
    }

    @Test(timeout = 180000)
    public void aRefusedTokenIsRetriedThenGivenUpAndTheSpinnerEndsAtItsTimeout() throws Exception {
        final Context context = withARevokedSharedToken();
        final int id = lineWidget(context);
        StandInHost.idle();
        ShadowToast.reset();
        shadowOf(AppWidgetManager.getInstance(context)).getAppWidgetProviderFor(id).onReceive(context,
                new Intent(LineChartWidget.SYNC_CLICKED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Nine seconds give the first tries and their retries time to run. The flag is still true
        // at that point, which shows the spinner is still up.
        Thread.sleep(9000);
        StandInHost.idle();
        assertEquals("true", WidgetConfigureActivity.loadField("requestUpdate", null, context, id));
        // Up to 150 seconds are allowed for the refresh to give up, inside the test's 180-second
        // limit.
        StandInHost.waitFor(new StandInHost.Condition() {
            @Override
            public boolean holds() {
                return "false".equals(WidgetConfigureActivity.loadField("requestUpdate", null, context, id));
            }
        }, 150000);
        assertEquals("false", WidgetConfigureActivity.loadField("requestUpdate", null, context, id));
        // Giving up stores no updatedDate and shows no toast.
        assertNull(WidgetConfigureActivity.loadField("updatedDate", null, context, id));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSpinnerKeepsEachWidgetDrawnWhileItLoads() throws Exception {
        // The shared account's token is refused, so each load is retried for seconds.
        Context context = withARevokedSharedToken();
        // As a home screen does, a full update replaces the widget's views.
        shadowOf(AppWidgetManager.getInstance(context)).setAlwaysRecreateViewsDuringUpdate(true);
        // One widget for each provider type: line, bar (on the line chart layout) and total.
        int[] ids = {lineWidget(context),
                shadowOf(AppWidgetManager.getInstance(context)).createWidget(BarChartWidget.class, R.layout.line_chart_widget),
                shadowOf(AppWidgetManager.getInstance(context)).createWidget(TotalWidget.class, R.layout.total_widget)};
        StandInHost.idle();
        for (int id : ids) {
            shadowOf(AppWidgetManager.getInstance(context)).getAppWidgetProviderFor(id).onReceive(context,
                    new Intent(LineChartWidget.SYNC_CLICKED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        }
        Thread.sleep(1000);
        StandInHost.idle();
        for (int id : ids) {
            assertEquals("true", WidgetConfigureActivity.loadField("requestUpdate", null, context, id));
            View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
            // Each widget still has a drawn image while its load is retried, even though every
            // full update recreates its views.
            assertNotNull(((ImageView) widget.findViewById(R.id.imageView1)).getDrawable());
            // The spinner ends once the flag is down.
            WidgetConfigureActivity.saveField("requestUpdate", "false", context, id);
        }
        // A short wait and then idle let the spinner see the lowered flags and stop.
        Thread.sleep(300);
        StandInHost.idle();
    }

    @Test
    public void theInfoNotificationIsPosted() throws Exception {
        Context context = StandInHost.context();
        // The test expects exactly one notification to be posted, with the given message as its
        // content text.
        TotalWidget.createInfoNotification("Your widget is updated", context);
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Your widget is updated", shadowOf(posted.get(0)).getContentText());
    }
}
