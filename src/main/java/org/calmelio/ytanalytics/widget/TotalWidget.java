/*
 * Shows one YouTube Analytics total for a home-screen widget, optionally with its percentage
 * change against a comparison period. Settings and the last fetched results are kept per widget id
 * through WidgetConfigureActivity.loadField and saveField. onUpdate, onReceive and the tap on the
 * rendered image all lead to requestDate. requestDate asks Reporting for one report, and its
 * callback stores the response and calls updateAppWidget for a full redraw from stored fields. The
 * stored "requestUpdate" flag is the shared state: requestDate sets it, the callback or a timeout
 * clears it, loadTick polls it to animate the spinner through updateProgress, and updateAppWidget
 * reads it to choose between the spinner layout and the total.
 */
package org.calmelio.ytanalytics.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.calmelio.ytanalytics.AnalyticsApp;
import org.calmelio.ytanalytics.R;
import org.calmelio.ytanalytics.Reporting;
import org.calmelio.ytanalytics.Reporting.Request;
import org.calmelio.ytanalytics.Reporting.Response;
import org.calmelio.ytanalytics.Reporting.Result;
import org.calmelio.ytanalytics.TotalWidgetConfigureActivity;
import org.calmelio.ytanalytics.WidgetConfigureActivity;
import org.calmelio.ytanalytics.YouTubeAnalyticsApi;
import org.calmelio.ytanalytics.background.Background;
import org.calmelio.ytanalytics.background.BackgroundConfig;

public class TotalWidget extends AppWidgetProvider {
    /**
     * Same string as the framework's widget update action. updateAppWidget attaches it, with a
     * single EXTRA_APPWIDGET_ID, to the tap on the rendered image, and onReceive turns it into a
     * foreground refresh.
     */
    public static final String SYNC_CLICKED = "android.appwidget.action.APPWIDGET_UPDATE";
    /**
     * Handled by onReceive as a background refresh: no click event, no "requestUpdate" flag, no
     * progress polling and no error dialogs.
     */
    public static final String SYNC_CLICKED_FORCE = "android.appwidget.action.APPWIDGET_UPDATE_FORCE";
    /**
     * Border thickness in dp; it is converted to pixels before it reaches the background drawing.
     */
    public static final int BORDER_WIDTH = 1;
    /**
     * Current arc length in degrees for buildProgress. It is static, so every widget instance
     * shares it and any widget's spinner frame advances it.
     */
    private static int angular = 0;

    @SuppressWarnings("deprecation")
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            requestDate(context, appWidgetId, true);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // SYNC_CLICKED equals the framework update action, so system update broadcasts also reach
        // this branch. The base class above has already routed those to onUpdate when they carry
        // the id array. Without a single EXTRA_APPWIDGET_ID they end at requestDate's invalid-id
        // check.
        if (SYNC_CLICKED.equalsIgnoreCase(intent.getAction())) {
            final Bundle extras = intent.getExtras();
            // A null bundle or a missing id gives INVALID_APPWIDGET_ID, which requestDate rejects.
            int appWidgetId = extras != null ? extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) : AppWidgetManager.INVALID_APPWIDGET_ID;
            requestDate(context, appWidgetId, false);
        } else if (SYNC_CLICKED_FORCE.equalsIgnoreCase(intent.getAction())) {
            final Bundle extras = intent.getExtras();
            int appWidgetId = extras != null ? extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) : AppWidgetManager.INVALID_APPWIDGET_ID;
            requestDate(context, appWidgetId, true);
        }
    }

    /**
     * Logs the text and shows a long Toast through a Handler bound to the main looper, so it can
     * be called from the report callback or any worker thread. The message's what value 1 only
     * triggers handleMessage, which ignores it.
     */
    static public void showMassage(final Context context, final String text) {
        System.out.println("showMassage: " + text);
        Handler h = new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message m) {
                        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                        toast.show();
                    }
                };
        h.obtainMessage (1).sendToTarget();
    }

    /**
     * Polls the "requestUpdate" flag while a foreground refresh runs, animating the spinner. Each
     * step runs in a new AsyncTask started from the previous task's doInBackground, sleeps 20 ms
     * and recurses with tick - 1. requestDate starts it at 1500, so the chain gives up after at
     * least 30 seconds (1500 × 20 ms). When the flag reads "false", the step does a full render
     * and stops; this is how the report callback ends the animation.
     */
    static private void loadTick(final Context context, final int appWidgetId, final int tick) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // A refresh that finished before this step began ends the chain here without
                // sleeping.
                if (WidgetConfigureActivity.loadField("requestUpdate", "false", context, appWidgetId).equals("false")) {
                    TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                    return null;
                }

                // On timeout the flag is cleared here, so later renders leave the updating state,
                // and the stored data is drawn again.
                if (tick <= 0) {
                    System.out.println("timeout");
                    System.out.println("appWidgetId: " + appWidgetId);
                    System.out.println("title: " + WidgetConfigureActivity.loadField("title", "", context, appWidgetId));
                    WidgetConfigureActivity.saveField("requestUpdate", "false", context, appWidgetId);
                    TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                    return null;
                }

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Checked again after the sleep because the callback may have cleared the flag
                // meanwhile; without it one more spinner frame would be drawn over a finished
                // render.
                if (WidgetConfigureActivity.loadField("requestUpdate", "false", context, appWidgetId).equals("false")) {
                    TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                    return null;
                }
                // Only the spinner bitmap and date text change here; each call to buildProgress
                // yields the next arc angle.
                updateProgress(context, AppWidgetManager.getInstance(context), appWidgetId);
                loadTick(context, appWidgetId, tick - 1);
                return null;
            }
        }.execute();
    }

    /**
     * Posts a notification that uses the ticker as both ticker and body text. The fixed id 0 makes
     * each call replace the previous notification. FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent made with request code 0.
     */
    static public void createInfoNotification(String ticker, Context context) {
        Intent intent = new Intent(context, TotalWidget.class);
        @SuppressWarnings("deprecation")
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ico48)
                .setAutoCancel(true)
                .setTicker(ticker)
                .setContentText(ticker)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle("CalmeLio Analytics Widget")
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }

    /**
     * Entry point for every refresh. It renders what is stored, then asks Reporting for one report
     * built from the widget's saved settings; the callback saves the response fields and renders
     * again. background false marks a user-started refresh: it logs a click event, shows the
     * spinner via "requestUpdate" and loadTick, and may show toasts or open the configure screen
     * on failure. background true does none of these.
     */
    public static void requestDate(final Context context, final int appWidgetId, final boolean background) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            System.out.println("invalid widget id = " + appWidgetId);
            return;
        }

        // Rendering first means the widget shows its stored data even when Reporting.get returns
        // null and no request is made.
        TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);

        System.out.println(":::" + context.getApplicationContext().getClass().getName());
        // The cast requires the application object to be an AnalyticsApp; its default tracker
        // sends the analytics events below.
        final AnalyticsApp application = (AnalyticsApp) context.getApplicationContext();
        System.out.println("+1");
        final Reporting reporting = Reporting.get(context);
        System.out.println("+2");

        if(!background) {
            application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Click")
                    .setAction("forceUpdate/" + WidgetConfigureActivity.loadField("axisY", "ga:users", context, appWidgetId))
                    .setLabel("Force update data")
                    .build());
        }

        // With a null Reporting nothing is requested, and the flag keeps whatever value it had.
        if (reporting != null) {
            if (!background) {
                // The flag is set before this render so updateAppWidget draws the updating layout.
                // It is also set before loadTick, so the chain's first check does not end it at
                // once.
                WidgetConfigureActivity.saveField("requestUpdate", "true", context, appWidgetId);
                TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                loadTick(context, appWidgetId, 1500);
            }

            System.out.println("reporting: " + reporting);
            System.out.println("appWidgetId: " + appWidgetId);
            System.out.println("title: " + WidgetConfigureActivity.loadField("title", "", context, appWidgetId));

            final Request request = new Request();
            // Defaults apply when a field was never saved: a 30DaysAgo to today range and the
            // views metric.
            request.setStartDate(WidgetConfigureActivity.loadField("startDate",
                    "30DaysAgo", context, appWidgetId));
            request.setEndDate(WidgetConfigureActivity.loadField("endDate",
                    "today", context, appWidgetId));
            request.setMetric(WidgetConfigureActivity.loadField("axisY", YouTubeAnalyticsApi.Metrics.VIEWS.value, context, appWidgetId));
            // An empty dimension; the callback reads the series and total straight off the
            // Response.
            request.setDimension("");

            request.setCumulativeMode(WidgetConfigureActivity.loadField("cumulativeMode",
                    "false", context, appWidgetId).equals("true"));

            List<Request> requests = new ArrayList<Request>();

            // Comparison defaults to on; updateAppWidget reads the same stored value to decide
            // whether to show the delta.
            final boolean comparisonMode = WidgetConfigureActivity.loadField("comparisonMode",
                    "true", context, appWidgetId).equals("true");
            if (comparisonMode) {
                // The comparison window defaults to 15DaysAgo through 08DaysAgo when not
                // configured.
                request.setComparisonStartDate(WidgetConfigureActivity.loadField("comparisonStartDate",
                        "15DaysAgo", context, appWidgetId));
                request.setComparisonEndDate(WidgetConfigureActivity.loadField("comparisonEndDate",
                        "08DaysAgo", context, appWidgetId));
            }

            requests.add(request);

            // Only one request is sent, so the callback reads just the first response. It may run
            // off the main thread, which is why its messages go through showMassage.
            reporting.loadReport(appWidgetId, requests, new Result<List<Response>>() {
                public void result(List<Response> responses) {
                    Response result = responses.get(0);
                    // On status 200 the series, total and value type are stored as strings for
                    // updateAppWidget to parse and format later.
                    if (result != null && result.getStatus() == 200) {
                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            WidgetConfigureActivity.saveField("data", result.getData(), context, appWidgetId);
                            WidgetConfigureActivity.saveField("total", "" + result.getTotal(), context, appWidgetId);
                            WidgetConfigureActivity.saveField("valueType", result.getValueType(), context, appWidgetId);
                            System.out.println("updateAppWidget: " + appWidgetId + "; data = " + result.getData());

                            // Comparison mode also stores the comparison series and total.
                            // updatedDate holds epoch milliseconds. Clearing "requestUpdate"
                            // before the final render makes that render show the total and makes
                            // loadTick stop at its next check.
                            if (comparisonMode) {
                                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                    WidgetConfigureActivity.saveField("requestUpdate", "false", context, appWidgetId);
                                    WidgetConfigureActivity.saveField("updatedDate", "" + new Date().getTime(), context, appWidgetId);
                                    WidgetConfigureActivity.saveField("comparisonData", result.getComparisonData(), context, appWidgetId);
                                    WidgetConfigureActivity.saveField("comparisonTotal", "" + result.getComparisonTotal(), context, appWidgetId);
                                    System.out.println("updateAppWidget: " + appWidgetId + "; comparisonData = " + result.getComparisonData());

                                    application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("Update")
                                            .setAction("Comparison/" + WidgetConfigureActivity.loadField("axisY", "ga:users", context, appWidgetId))
                                            .setLabel("Update data with comparison mode")
                                            .build());

                                    TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                                }
                            } else {
                                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                    application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("Update")
                                            .setAction("Single/" + WidgetConfigureActivity.loadField("axisY", "ga:users", context, appWidgetId))
                                            .setLabel("Update data with single mode")
                                            .build());
                                    WidgetConfigureActivity.saveField("updatedDate", "" + new Date().getTime(), context, appWidgetId);
                                    WidgetConfigureActivity.saveField("requestUpdate", "false", context, appWidgetId);
                                    TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                                }
                            }
                        } else {
                            WidgetConfigureActivity.saveField("requestUpdate", "false", context, appWidgetId);
                            TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                        }
                    } else if (result != null && result.getStatus() == 401) {
                        // On 401 the flag is cleared and the widget redrawn in both modes. Only a
                        // foreground refresh shows the authorization toast and opens the configure
                        // activity with the bad-request message. FLAG_ACTIVITY_NEW_TASK is needed
                        // because the activity starts from a non-activity context.
                        System.out.println("----401");
                        WidgetConfigureActivity.saveField("requestUpdate", "false", context, appWidgetId);
                        TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            if (!background) {
                                showMassage(context, context.getResources().getString(R.string.autorizationFailure));
                            }
                            final Intent intent = new Intent(context, TotalWidgetConfigureActivity.class);
                            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            intent.putExtra("message", context.getResources().getString(R.string.badRequest));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            WidgetConfigureActivity.saveField("requestUpdate", "false", context, appWidgetId);
                            TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                            if (!background) {
                                context.startActivity(intent);
                            }
                        }
                    } else if (result != null && result.getStatus() == 400) {
                        // On 400 a foreground refresh opens the configure screen with the
                        // bad-request message; a background refresh only clears the flag and
                        // redraws.
                        if (!background && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            final Intent intent = new Intent(context, TotalWidgetConfigureActivity.class);
                            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            intent.putExtra("message", context.getResources().getString(R.string.badRequest));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            WidgetConfigureActivity.saveField("requestUpdate", "false", context, appWidgetId);
                            TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                            if (!background) {
                                context.startActivity(intent);
                            }
                        } else {
                            WidgetConfigureActivity.saveField("requestUpdate", "false", context, appWidgetId);
                            TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                        }
                    } else {
                        // Any other status, or a null response, counts as a connection problem.
                        // The foreground toast appends the status when there is one, e.g. the
                        // connection text followed by ": 500".
                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            WidgetConfigureActivity.saveField("requestUpdate", "false", context, appWidgetId);
                            TotalWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                            System.out.println("network problem");
                            if (!background) {
                                showMassage(context,
                                        context.getResources().getString(R.string.connectionProblems)
                                        + (result != null ? ": " + result.getStatus() : ""));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Resizing changes the size options that updateAppWidget reads, so the widget is redrawn at
     * the new size without a new fetch.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        TotalWidget.updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the stored per-widget fields, so a later widget given the same id starts from
        // the defaults.
        for (int appWidgetId : appWidgetIds) {
            WidgetConfigureActivity.deleteField("title", context, appWidgetId);
            WidgetConfigureActivity.deleteField("img", context, appWidgetId);
            WidgetConfigureActivity.deleteField("title", context, appWidgetId);
            WidgetConfigureActivity.deleteField("bgColour", context, appWidgetId);
            WidgetConfigureActivity.deleteField("borderColor", context, appWidgetId);
            WidgetConfigureActivity.deleteField("mainTextColor", context, appWidgetId);
            WidgetConfigureActivity.deleteField("secondTextColor", context, appWidgetId);
            WidgetConfigureActivity.deleteField("lineColor", context, appWidgetId);
            WidgetConfigureActivity.deleteField("fillUnderlineSpace", context, appWidgetId);
            WidgetConfigureActivity.deleteField("drawLinePoints", context, appWidgetId);
            WidgetConfigureActivity.deleteField("startDate", context, appWidgetId);
            WidgetConfigureActivity.deleteField("endDate", context, appWidgetId);
            WidgetConfigureActivity.deleteField("comparisonStartDate", context, appWidgetId);
            WidgetConfigureActivity.deleteField("comparisonEndDate", context, appWidgetId);
            WidgetConfigureActivity.deleteField("comparisonMode", context, appWidgetId);
            WidgetConfigureActivity.deleteField("axisX", context, appWidgetId);
            WidgetConfigureActivity.deleteField("axisY", context, appWidgetId);
            WidgetConfigureActivity.deleteField("account", context, appWidgetId);
            WidgetConfigureActivity.deleteField("resource", context, appWidgetId);
            WidgetConfigureActivity.deleteField("view", context, appWidgetId);
            WidgetConfigureActivity.deleteField("showConfigButton", context, appWidgetId);
            WidgetConfigureActivity.deleteField("requestUpdate", context, appWidgetId);
            WidgetConfigureActivity.deleteField("data", context, appWidgetId);
            WidgetConfigureActivity.deleteField("comparisonData", context, appWidgetId);
            WidgetConfigureActivity.deleteField("total", context, appWidgetId);
            WidgetConfigureActivity.deleteField("valueType", context, appWidgetId);
            WidgetConfigureActivity.deleteField("smoothed", context, appWidgetId);
            WidgetConfigureActivity.deleteField("cumulativeMode", context, appWidgetId);
            WidgetConfigureActivity.deleteField("updatedDate", context, appWidgetId);
            WidgetConfigureActivity.deleteField("showTime", context, appWidgetId);
            WidgetConfigureActivity.deleteField("comparisonTotal", context, appWidgetId);
        }
    }

    /**
     * Converts dp to pixels with the display density; at density 2.0, 15 dp becomes 30 px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Lightweight frame used by loadTick. While the flag is "true" it puts a fresh spinner into
     * configImageView1 when the config button is shown, otherwise into configImageView3, which
     * updateAppWidget leaves visible only in that updating state. The date text becomes "...".
     * When not updating, it only redraws the configImageView1 bitmap.
     */
    static void updateProgress(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // "#AA000000" is the default when no colour was saved; Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        String secondTextColor = WidgetConfigureActivity.loadField("secondTextColor", "#AA000000", context, appWidgetId);
        boolean updating = WidgetConfigureActivity.loadField("requestUpdate", "false", context, appWidgetId)
                .equals("true");

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.total_widget);
        final boolean showConfigButton = WidgetConfigureActivity.loadField("showConfigButton", "false", context, appWidgetId)
                .equals("true");

        if (updating) {
            Bitmap bmp = buildProgress(context, secondTextColor);
            if (showConfigButton) {
                views.setImageViewBitmap(R.id.configImageView1, bmp);
            } else {
                views.setImageViewBitmap(R.id.configImageView3, bmp);
            }
            views.setTextViewText(R.id.updated_date, "...");
        } else {
            views.setImageViewBitmap(R.id.configImageView1, buildGear(context, secondTextColor));
        }
        // A partial update: the rest of the last full render stays on the widget.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Full render from stored fields only; it never fetches. It sizes a bitmap to the widget,
     * draws the background into it, formats the total by valueType, sets the delta and header
     * state, and wires the click intents. It then replaces the whole RemoteViews, so any view it
     * does not set falls back to the layout's defaults.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            System.out.println("skip invalid appWidgetId = " + appWidgetId);
            return;
        }

        // axisY defaults here to the total-subscribers metric, while requestDate defaults it to
        // views.
        final String metrics = WidgetConfigureActivity.loadField("axisY", YouTubeAnalyticsApi.Metrics.TOTAL_SUBSCRIBERS.value, context, appWidgetId);
        final List<Double> data = WidgetConfigureActivity.loadField("data", context, appWidgetId);
        final List<Double> comparisonData = WidgetConfigureActivity.loadField("comparisonData", context, appWidgetId);
        // "total" is stored as text such as "1234.0" and parsed back; "0" is used until the first
        // successful fetch.
        final Double total = Double.parseDouble(WidgetConfigureActivity.loadField("total", "0", context, appWidgetId));
        final String valueType = WidgetConfigureActivity.loadField("valueType", "", context, appWidgetId);
        final boolean showConfigButton = WidgetConfigureActivity.loadField("showConfigButton", "false", context, appWidgetId)
                .equals("true");

        int widthDp = 1;
        int heightDp = 1;

        // Size options exist only from API 16. Earlier versions keep 1 dp, which ends up as a 20
        // px bitmap and selects the narrow font sizes below.
        if (Build.VERSION.SDK_INT >= 16) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            int minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Landscape pairs the maximum width with the minimum height; portrait pairs the
            // minimum width with the maximum height.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                heightDp = minHeightDp;
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                widthDp = minWidthDp;
            }
        }

        int width = (int) dipToPixels(context, widthDp);
        int height = (int) dipToPixels(context, heightDp);

        // Bitmap.createBitmap throws on a zero or negative size, so 20 px is used instead.
        if (width <= 0) width = 20;
        if (height <= 0) height = 20;

        final String mainTextColor = WidgetConfigureActivity.loadField("mainTextColor", "#AA000000", context, appWidgetId);
        final String secondTextColor = WidgetConfigureActivity.loadField("secondTextColor", "#AA000000", context, appWidgetId);
        final String title = WidgetConfigureActivity.loadField("title", "", context, appWidgetId).trim();

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.total_widget);
        // A trailing space is added only when there is a title, so an empty title stays empty.
        views.setTextViewText(R.id.appwidget_text, title.isEmpty() ? title : title + " ");
        views.setTextColor(R.id.appwidget_text, Color.parseColor(mainTextColor));

        views.setInt(R.id.widgetWrapper, "setBackgroundResource", R.color.colorTransparent);

        views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);

        final Intent intent = new Intent(context, TotalWidgetConfigureActivity.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is the request code, which gives each widget its own PendingIntent. Extras
        // do not count when PendingIntents are matched, and with flags 0 a match keeps its old
        // extras, so a shared code would open the configure screen for one id from every widget.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);

        // The configure activity opens from the config image when that button is shown, otherwise
        // from the whole header.
        if (showConfigButton) {
            views.setOnClickPendingIntent(R.id.configImageView, pendingIntent);
        } else {
            views.setOnClickPendingIntent(R.id.widgetHeader, pendingIntent);
        }

        Intent intentSync = new Intent(context, TotalWidget.class);
        intentSync.setAction(SYNC_CLICKED);
        intentSync.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Tapping the rendered image sends SYNC_CLICKED back to this provider, which starts a
        // foreground refresh of this id; the per-id request code keeps each widget's id in its
        // extras.
        PendingIntent pendingIntentSync = PendingIntent.getBroadcast(context, appWidgetId, intentSync, 0);
        views.setOnClickPendingIntent(R.id.imageView1, pendingIntentSync);

        final boolean comparisonMode = WidgetConfigureActivity.loadField("comparisonMode",
                "true", context, appWidgetId).equals("true");

        // Full-size ARGB_8888 bitmap that receives only the background drawing; it is set into
        // imageView1 at the end.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // A border is drawn whenever the stored borderColor is non-empty; with no saved value the
        // default white border is used.
        Background.draw(canvas, new BackgroundConfig(
                width, height, 0, 0,
                !WidgetConfigureActivity.loadField("borderColor", "#FFFFFFFF", context, appWidgetId).isEmpty(),
                WidgetConfigureActivity.loadField("bgColour", "#90FFFFFF", context, appWidgetId),
                WidgetConfigureActivity.loadField("borderColor", "#FFFFFFFF", context, appWidgetId),
                dipToPixels(context, BORDER_WIDTH)
        ));

        // The flag is read once for this render and drives both the header images and the spinner
        // slot below.
        final boolean updating = WidgetConfigureActivity.loadField("requestUpdate", "false", context, appWidgetId)
                .equals("true");

        // Percentage change between the stored series; null when either series is missing or the
        // comparison sum is zero.
        Double deltaPercent = calcDeltaPercent(data, comparisonData);
        final String updatedDate = WidgetConfigureActivity.loadField("updatedDate", null, context, appWidgetId);
        views.setTextColor(R.id.updated_date, Color.parseColor(secondTextColor));
        if (WidgetConfigureActivity.loadField("showTime", "true", context, appWidgetId)
                .equals("true")) {
            views.setViewVisibility(R.id.updated_date, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.updated_date, View.GONE);
        }

        // updatedDate holds epoch milliseconds. An update from today shows only the time; an
        // update from another day shows the locale date plus the time.
        if (updatedDate != null) {
            Long value = new Long(updatedDate);
            Date updateDate = new Date(value);
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            if (DateUtils.isToday(updateDate.getTime())) {
                views.setTextViewText(R.id.updated_date, timeFormat.format(updateDate));
            } else {
                views.setTextViewText(R.id.updated_date, android.text.format.DateFormat.getDateFormat(context).format(updateDate) + " " + timeFormat.format(updateDate));
            }
        }
        String totalText;
        // INTEGER uses locale grouping, e.g. 12345 gives "12,345" in English locales. PERCENT
        // rounds to a whole number, e.g. 45.6 gives "46%".
        if (valueType.equals("INTEGER")) {
            totalText = NumberFormat.getInstance().format(total);
        } else if (valueType.equals("PERCENT")) {
            totalText = new DecimalFormat("##0").format(total) + "%";
        } else if (valueType.equals("SECONDS")) {
            // Seconds under 60 show as the number plus the sec string. Longer values show as
            // h:mm:ss, with the hours part dropped when it is zero: 3725 gives "1:02:05" and 125
            // gives "2:05".
            long longTotal = total.longValue();

            if (longTotal < 60) {
                totalText = longTotal + " " + context.getResources().getString(R.string.sec);
            } else {
                long hr = longTotal / 3600;
                long min = (longTotal % 3600) / 60;
                long sec = longTotal % 60;

                String hrTxt = "" + hr;
                hrTxt = hrTxt.equals("0") ? "" : hrTxt + ":";

                totalText = (hrTxt.isEmpty() ? "" + min : (min < 10 ? "0" + min : "" + min)) + ":";
                totalText = hrTxt + totalText + (sec < 10 ? "0" : "") + sec;
            }
        } else if (valueType.equals("MINUTES")) {
            // Minutes under 60 show as the number plus the min string. Longer values show as
            // hours:minutes followed by ":00": 135 gives "2:15:00" and 125 gives "2:05:00".
            if (total.intValue() < 60) {
                totalText = total.intValue() + " " + context.getResources().getString(R.string.min);
            } else {
                int hr = total.intValue() / 60;
                int min = total.intValue() % 60;

                String hrTxt = hr == 0 ? "0:" : hr + ":";

                totalText = hrTxt + (min < 10 && !hrTxt.isEmpty() ? "0" : "") + min + ":00";
            }
        } else if (valueType.equals("CURRENCY")) {
            // Currency, float and any unrecognised type all use two decimals, e.g. 3.14159 gives
            // "3.14".
            totalText = new DecimalFormat("##0.00").format(total);
        } else if (valueType.equals("FLOAT")) {
            totalText = new DecimalFormat("##0.00").format(total);
        } else {
            totalText = new DecimalFormat("##0.00").format(total);
        }

        String deltaTxt = "";
        // Without a delta, the triangle follows the sign of the total. With a delta it follows the
        // sign of the change, and the text shows only the magnitude: -12.4 gives "12%" with the
        // down triangle.
        boolean deltaGreen = total.doubleValue() >= 0;

        DecimalFormat fmt = new DecimalFormat("##0");

        if (deltaPercent != null) {
            deltaTxt = fmt.format(Math.abs(deltaPercent)) + "%";
            deltaGreen = deltaPercent >= 0;
        }

        views.setTextViewText(R.id.totalTextView, totalText);

        // Text size steps with the length of the formatted total, judged against widthDp, which is
        // in dp and is the maximum width in landscape. On a narrow widget "12,345" (6 characters)
        // gets size 16; on a wider one any text under 10 characters gets 25.
        if (widthDp <= 70) {
            if (totalText.length() < 4) {
                views.setFloat(R.id.totalTextView, "setTextSize", 25);
            } else if (totalText.length() < 6) {
                views.setFloat(R.id.totalTextView, "setTextSize", 20);
            } else if (totalText.length() < 7) {
                views.setFloat(R.id.totalTextView, "setTextSize", 16);
            } else if (totalText.length() < 8) {
                views.setFloat(R.id.totalTextView, "setTextSize", 14);
            } else {
                views.setFloat(R.id.totalTextView, "setTextSize", 12);
            }
        } else {
            if (totalText.length() < 10) {
                views.setFloat(R.id.totalTextView, "setTextSize", 25);
            } else {
                views.setFloat(R.id.totalTextView, "setTextSize", 20);
            }
        }

        views.setTextColor(R.id.totalTextView, Color.parseColor(mainTextColor));

        // Delta views stay hidden when comparison is off, or when the metric is one of the three
        // running totals.
        if (!comparisonMode || (metrics.equals(YouTubeAnalyticsApi.Metrics.TOTAL_SUBSCRIBERS.value)
                || metrics.equals(YouTubeAnalyticsApi.Metrics.TOTAL_VIEWS.value)
                || metrics.equals(YouTubeAnalyticsApi.Metrics.TOTAL_VIDEOS.value))) {
            views.setViewVisibility(R.id.deltaTriangleHigh, View.INVISIBLE);
            views.setViewVisibility(R.id.deltaTriangleLess, View.INVISIBLE);
            views.setViewVisibility(R.id.deltaTextView, View.INVISIBLE);
        } else {
            views.setTextColor(R.id.deltaTextView, Color.parseColor(secondTextColor));
            views.setTextViewText(R.id.deltaTextView, deltaTxt);
            views.setViewVisibility(R.id.deltaTextView, View.VISIBLE);

            if (deltaGreen) {
                views.setViewVisibility(R.id.deltaTriangleHigh, View.VISIBLE);
                views.setViewVisibility(R.id.deltaTriangleLess, View.INVISIBLE);
            } else {
                views.setViewVisibility(R.id.deltaTriangleHigh, View.INVISIBLE);
                views.setViewVisibility(R.id.deltaTriangleLess, View.VISIBLE);
            }
        }

        // configImageView3 is the spinner slot that updateProgress uses when the config button is
        // hidden; the block after this one can still hide it.
        if (updating) {
            views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
        } else {
            if (showConfigButton) {
                views.setImageViewBitmap(R.id.configImageView1, buildGear(context, secondTextColor));
                views.setViewVisibility(R.id.configImageView1, View.VISIBLE);
                views.setInt(R.id.widgetHeader, "setGravity", Gravity.LEFT);
                views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.configImageView1, View.GONE);
                views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
                views.setInt(R.id.widgetHeader, "setGravity", Gravity.CENTER);
            }
        }

        // This block overrides the visibility set above. configImageView3 stays visible only when
        // updating with the config button hidden, and then the total container is hidden so the
        // spinner takes its place. In every other case the total shows and configImageView3 is
        // gone.
        if (updating && !showConfigButton) {
            views.setViewVisibility(R.id.totalContainer, View.GONE);
        } else {
            views.setViewVisibility(R.id.totalContainer, View.VISIBLE);
            views.setViewVisibility(R.id.configImageView3, View.GONE);
        }

        // The background bitmap is set last, and the full view set then replaces everything
        // updateProgress changed partially.
        views.setImageViewBitmap(R.id.imageView1, output);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Draws one character from the bundled font asset into a square bitmap of 15 dp plus 2 px,
     * with its baseline at y = px. The typeface is loaded from the asset on every call. ARGB_4444
     * uses 2 bytes per pixel, half of ARGB_8888.
     */
    public static Bitmap buildGear(Context context, String colour) {
        int px = Math.round(dipToPixels(context, 15));

        Bitmap output = Bitmap.createBitmap(px + 2, px + 2, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/icomoon.ttf");

        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(tf);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor(colour));
        paint.setTextSize(px);
        paint.setTextAlign(Paint.Align.LEFT);

        canvas.drawText(Character.toString((char) Integer.parseInt("e994", 16)), 0, px, paint);

        return output;
    }

    /**
     * Draws one spinner frame: an open stroke arc, inset 2 dp inside a 15 dp square. Each call
     * adds 10 to the shared angular and wraps it to 10 once it passes 360, so the sweep runs 10,
     * 20, up to 360 degrees, a cycle of 36 frames.
     */
    public static Bitmap buildProgress(Context context, String colour) {
        int px = Math.round(dipToPixels(context, 15));

        Bitmap output = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        angular += 10;

        if (angular > 360) angular = 10;

        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dipToPixels(context, 2));
        paint.setColor(Color.parseColor(colour));
        paint.setTextSize(px);
        paint.setTextAlign(Paint.Align.CENTER);

        RectF oval = new RectF(dipToPixels(context, 2), dipToPixels(context, 2), px - dipToPixels(context, 2),
                px - dipToPixels(context, 2));
        // The start angle is angular - 200, so both the start and the sweep move from frame to
        // frame. At angular 10 the arc starts at -190 and sweeps 10 degrees; at 180 it starts at
        // -20 and sweeps 180.
        canvas.drawArc(oval, angular - 200, angular, false, paint);

        return output;
    }

    /**
     * Sums the first min(size) points of each series, so series of unequal length are compared
     * over the same count: 10 data points against 8 comparison points uses 8 of each. Returns null
     * when either list is null.
     */
    private static Double calcDeltaPercent(List<Double> data, List<Double> comparisonData) {
        if (data != null && comparisonData != null) {
            int count = Math.min(comparisonData.size(), data.size());
            Double total1 = 0.;
            Double total2 = 0.;

            for (int i = 0; i < count; i++) {
                total1 = total1 + data.get(i);
                total2 = total2 + comparisonData.get(i);
            }

            // Sums below 0.0009, negatives included, count as zero. A zero comparison sum then
            // returns null rather than dividing by zero.
            total2 = total2 < 0.0009 ? 0 : total2;
            total1 = total1 < 0.0009 ? 0 : total1;

            if (total2 == 0) {
                return null;
            }

            // Example: a data sum of 150 against a comparison sum of 120 gives (150 - 120) / 120 ×
            // 100 = 25.
            return (total1 - total2) / total2 * 100;
        }

        return null;
    }
}
