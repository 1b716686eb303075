/*
 * Keeps a home-screen widget that fetches one analytics report for each widget instance and draws
 * it as a bar chart bitmap, with a formatted total and a percentage change. Every setting, fetched
 * value and status flag of a widget is a string field stored under its widget id through saveField
 * and loadField. requestDate fetches data and writes it back to those fields, and updateAppWidget
 * rebuilds the whole widget from them on every render. While a fetch is in flight the
 * "requestUpdate" field is "true": loadTick repaints a spinner through updateProgress until the
 * fetch callback clears the flag or the ticks run out, and then a full render follows. A tap on
 * the chart broadcasts SYNC_CLICKED back to onReceive, and a tap on the config icon or header
 * opens the configure activity.
 */
package org.calmelio.ytanalytics.widget;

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
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.calmelio.ytanalytics.AnalyticsApp;
import org.calmelio.ytanalytics.BarChartWidgetConfigureActivity;
import org.calmelio.ytanalytics.R;
import org.calmelio.ytanalytics.Reporting;
import org.calmelio.ytanalytics.YouTubeAnalyticsApi;
import org.calmelio.ytanalytics.background.Background;
import org.calmelio.ytanalytics.background.BackgroundConfig;
import org.calmelio.ytanalytics.chart.BarChartConfig;
import org.calmelio.ytanalytics.chart.BarChartUtils;
import org.calmelio.ytanalytics.chart.LineChartModel;

import static org.calmelio.ytanalytics.WidgetConfigureActivity.deleteField;
import static org.calmelio.ytanalytics.WidgetConfigureActivity.loadField;
import static org.calmelio.ytanalytics.WidgetConfigureActivity.saveField;

public class BarChartWidget extends AppWidgetProvider {

    /**
     * Action put on the chart's tap intent; onReceive treats it as a foreground request with
     * tracking, spinner, toasts and the configure screen on errors.
     */
    public static final String SYNC_CLICKED = "android.appwidget.action.APPWIDGET_UPDATE";
    /**
     * Handled as a background request, so it gets none of the tracking event, spinner, toast or
     * configure activity that a SYNC_CLICKED tap gets.
     */
    public static final String SYNC_CLICKED_FORCE = "android.appwidget.action.APPWIDGET_UPDATE_FORCE";
    /**
     * Margins in dp between the bitmap edge and the plot area, converted with dipToPixels. For
     * example, on a 500 px wide bitmap at density 2.0, the plot is 500 - (10 + 10) = 480 px wide
     * and starts 10 px from the left.
     */
    public static final int LINE_MARGIN_TOP = 24;
    public static final int LINE_MARGIN_BOTTOM = 26;
    public static final int LINE_MARGIN_LEFT = 5;
    public static final int LINE_MARGIN_RIGHT = 5;
    /**
     * Border, bar line and point sizes, also in dp and converted to pixels before drawing.
     */
    public static final int BORDER_WIDTH = 1;
    public static final int LINE_WIDTH = 2;
    public static final float POINT_SIZE = 2.5f;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            requestDate(context,appWidgetId,true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // A system update broadcast also matches here. It carries only EXTRA_APPWIDGET_IDS, so the
        // id read below is INVALID_APPWIDGET_ID and requestDate returns at once. Only the
        // chart tap, which sets EXTRA_APPWIDGET_ID, gets through as a foreground request.
        if (SYNC_CLICKED.equalsIgnoreCase(intent.getAction())) {
            // The id comes from the single EXTRA_APPWIDGET_ID extra that updateAppWidget puts on
            // the chart's tap intent.
            Bundle extras = intent.getExtras();
            int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            if (extras != null)
                mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            requestDate(context,mAppWidgetId,false);
        }else if (SYNC_CLICKED_FORCE.equalsIgnoreCase(intent.getAction())){
            Bundle extras = intent.getExtras();
            int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            if (extras != null)
                mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            requestDate(context,mAppWidgetId,true);
        }

    }


    /**
     * Shows a long toast with the text. Posting to a handler on the main looper lets callers on
     * worker or callback threads show it, because a toast must be shown from a looper thread.
     */
    static public void showMassage(final Context context, final String text) {
        System.out.println("showMassage: "+text);
        Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        };
        // The message number is not read; any message sent to this handler shows the toast.
        mHandler.obtainMessage(1).sendToTarget();
    }

    /**
     * Current arc angle of the spinner. It is static, so every widget in the process shares one
     * rotation; buildProgress moves it forward by 10 on each call.
     */
    private static int angular;

    // Redraws the progress indicator every 20 ms until the update finishes or the ticks run out.
    private static void loadTick(final Context context, final int appWidgetId, final int iterations){
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                // The fetch callback has already cleared the flag, so the spinner stops and a full
                // render replaces it.
                if (loadField("requestUpdate", "false" , context, appWidgetId).equals("false")){
                    updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                    return null;
                }
                // The tick budget is spent. With the 1500 ticks that requestDate passes, this
                // happens after at least 1500 × 20 ms = 30 s. Clearing the flag here keeps the
                // widget from staying in the loading state when no callback ever arrives.
                if (iterations<=0){
                    saveField("requestUpdate","false",context, appWidgetId);
                    updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                    return null;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked again after the sleep, because the callback may have cleared the flag
                // meanwhile. That fetch then gets a full render instead of one more spinner frame.
                if (loadField("requestUpdate", "false" , context, appWidgetId).equals("false")){
                    updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                    return null;
                }
                updateProgress(context, AppWidgetManager.getInstance(context), appWidgetId);
                // Each tick starts a fresh task with one fewer iteration, so the chain ends at
                // zero at the latest.
                loadTick(context, appWidgetId, iterations-1);
                return null;
            }
        };
        task.execute();

    }

    /**
     * Starts a report fetch for one widget, with the query built from its stored fields. The
     * result is written back to those fields and the widget is re-rendered. When background is
     * false the request also sends a tracking event, shows a spinner, and may show a toast or open
     * the configure activity on failure. When background is true all of these are skipped.
     */
    public static void requestDate(final Context context, final int appWidgetId, final boolean background) {
        // Intents without an id yield INVALID_APPWIDGET_ID.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            System.out.println("invalid widget id = "+appWidgetId);
            return;
        }
        // Renders the stored data at once, so the widget shows its last state even if no fetch
        // follows.
        updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
        System.out.println(":::"+context.getApplicationContext().getClass().getName());

        final AnalyticsApp app = (AnalyticsApp) context.getApplicationContext();
        System.out.println("+1");
        final Reporting reporting = Reporting.get(context);
        System.out.println("+2");


        if(!background){
            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Click")
                    .setAction("forceUpdate/"+loadField("axisY","ga:users", context, appWidgetId))
                    .setLabel("Force update data")
                    .build());
        }


        // With no Reporting instance nothing is fetched, and the first render above is the only
        // change.
        if (reporting != null) {
            if(!background) {
                // The flag is saved before the render and before the ticks start. updateAppWidget
                // and loadTick both read it back from storage to choose the loading layout.
                saveField("requestUpdate", "true", context, appWidgetId);
                updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                loadTick(context,appWidgetId,1500);

            }
            // A single request goes out, so the callback reads its answer at index 0.
            List<Reporting.Request> requests = new ArrayList<>();
            Reporting.Request request = new Reporting.Request();
            // Each missing field falls back to its default. For example, a widget with no saved
            // dates asks for "30DaysAgo" to "today", and the comparison range defaults to
            // "15DaysAgo" to "08DaysAgo".
            request.setStartDate(loadField("startDate", "30DaysAgo", context, appWidgetId));
            request.setEndDate(loadField("endDate", "today", context, appWidgetId));
            request.setMetric(loadField("axisY", YouTubeAnalyticsApi.Metrics.VIEWS.value, context, appWidgetId));
            request.setDimension(loadField("axisX", YouTubeAnalyticsApi.Dimension.DAY.value, context, appWidgetId));
            request.setCumulativeMode(loadField("cumulativeMode", "false", context, appWidgetId).equals("true"));
            // Comparison mode is on unless the field holds a value other than "true". It is read
            // once here and then captured by the callback.
            boolean comparisonMode = loadField("comparisonMode", "true", context, appWidgetId).equals("true");
            if (comparisonMode) {
                request.setComparisonStartDate(loadField("comparisonStartDate", "15DaysAgo", context, appWidgetId));
                request.setComparisonEndDate(loadField("comparisonEndDate", "08DaysAgo", context, appWidgetId));
            }
            requests.add(request);
            // The callback handles four cases. Status 200 stores the results. Status 401 reports
            // an authorization failure. Status 400 sends the user to the configure screen. Any
            // other status, or a null response, is treated as a connection problem. Each branch
            // clears "requestUpdate" and renders again, which also stops loadTick at its next
            // check.
            reporting.loadReport(appWidgetId, requests, new Reporting.Result<List<Reporting.Response>>() {
                @Override
                public void result(List<Reporting.Response> responses) {
                    Reporting.Response response = responses.get(0);
                    if (response != null &&  response.getStatus() == 200) {
                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            // The fields are overwritten with the newest results, and each later
                            // updateAppWidget reads them back.
                            saveField("data", response.getData(), context, appWidgetId);
                            saveField("total", response.getTotal() + "", context, appWidgetId);
                            saveField("valueType", response.getValueType(), context, appWidgetId);
                            System.out.println("updateAppWidget: " + appWidgetId + "; data = " + response.getData());
                            // In comparison mode the comparison series and total are saved next to
                            // the main data. The tracking action names the mode and the stored
                            // Y-axis metric.
                            if(comparisonMode) {
                                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                    saveField("requestUpdate","false",context, appWidgetId);
                                    // The fetch time in epoch milliseconds; updateAppWidget
                                    // formats it as the "updated" label.
                                    saveField("updatedDate", new Date().getTime() + "", context, appWidgetId);
                                    saveField("comparisonData", response.getComparisonData(), context, appWidgetId);
                                    saveField("comparisonTotal", response.getComparisonTotal() + "", context, appWidgetId);
                                    System.out.println("updateAppWidget: " + appWidgetId + "; comparisonData = " + response.getComparisonData());
                                    app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                                                    .setCategory("Update")
                                                    .setAction("Comparison/"+loadField("axisY","ga:users", context, appWidgetId))
                                                    .setLabel("Update data with comparison mode")
                                                    .build());

                                    updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                                }
                            }else {
                                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                    app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("Update")
                                            .setAction("Single/"+loadField("axisY","ga:users", context, appWidgetId))
                                            .setLabel("Update data with single mode")
                                            .build());

                                    // Single mode leaves any earlier comparisonData fields as they
                                    // are. updateAppWidget still loads them, but draws them only
                                    // when comparison mode is on.
                                    saveField("updatedDate", new Date().getTime() + "", context, appWidgetId);
                                    saveField("requestUpdate", "false", context, appWidgetId);
                                    updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                                }

                            }
                        }else{
                            saveField("requestUpdate", "false", context, appWidgetId);
                            updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                        }
                    } else if (response != null && response.getStatus() == 401) {
                        System.out.println("----401");

                        saveField("requestUpdate", "false", context, appWidgetId);
                        updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            if (!background) {
                                BarChartWidget.showMassage(context, context.getResources().getString(R.string.autorizationFailure));
                            }

                            final Intent intent = new Intent(context, BarChartWidgetConfigureActivity.class);
                            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            intent.putExtra("message", context.getResources().getString(R.string.badRequest));
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from a non-activity context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            saveField("requestUpdate", "false", context, appWidgetId);
                            updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                            if (!background) {
                                context.startActivity(intent);
                            }

                        }
                    } else if (response != null && response.getStatus() == 400) {
                        if (!background && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            final Intent intent = new Intent(context, BarChartWidgetConfigureActivity.class);
                            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            intent.putExtra("message", context.getResources().getString(R.string.badRequest));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            saveField("requestUpdate", "false", context, appWidgetId);
                            updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                            if (!background) {
                                context.startActivity(intent);
                            }

                        } else {
                            saveField("requestUpdate", "false", context, appWidgetId);
                            updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                        }

                    } else {
                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

                            saveField("requestUpdate", "false", context, appWidgetId);
                            updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                            System.out.println("network problem");
                            if (!background) {
                                BarChartWidget.showMassage(context, context.getResources().getString(R.string.connectionProblems));
                            }
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // The chart bitmap is sized from these options, so a resize needs a fresh render.
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the stored fields of each deleted widget so that nothing is left under its id.
        for (int appWidgetId : appWidgetIds) {
            deleteField("title", context, appWidgetId);
            deleteField("img", context, appWidgetId);
            deleteField("title", context, appWidgetId);
            deleteField("bgColour", context, appWidgetId);
            deleteField("borderColor", context, appWidgetId);
            deleteField("mainTextColor", context, appWidgetId);
            deleteField("secondTextColor", context, appWidgetId);
            deleteField("lineColor", context, appWidgetId);
            deleteField("fillUnderlineSpace", context, appWidgetId);
            deleteField("drawLinePoints", context, appWidgetId);
            deleteField("startDate", context, appWidgetId);
            deleteField("endDate", context, appWidgetId);
            deleteField("comparisonStartDate", context, appWidgetId);
            deleteField("comparisonEndDate", context, appWidgetId);
            deleteField("comparisonMode", context, appWidgetId);
            deleteField("axisX", context, appWidgetId);
            deleteField("axisY", context, appWidgetId);
            deleteField("account", context, appWidgetId);
            deleteField("resource", context, appWidgetId);
            deleteField("view", context, appWidgetId);
            deleteField("showConfigButton", context, appWidgetId);
            deleteField("requestUpdate", context, appWidgetId);
            deleteField("data",context, appWidgetId);
            deleteField("comparisonData",context, appWidgetId);
            deleteField("total",context, appWidgetId);
            deleteField("valueType",context, appWidgetId);
            deleteField("smoothed",context, appWidgetId);
            deleteField("cumulativeMode", context, appWidgetId);
            deleteField("updatedDate", context, appWidgetId);
            deleteField("showTime", context, appWidgetId);
            deleteField("comparisonTotal", context, appWidgetId);
        }
    }

    /**
     * Converts dp to pixels with the display density. For example, 24 dp at density 2.0 gives 48
     * px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }


    /**
     * Redraws only the loading indicator. The spinner frame goes into configImageView1 when the
     * config button is shown and into configImageView3 when it is hidden. Once the flag is false,
     * the icon from buildGear goes into configImageView1.
     */
    static void updateProgress(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String color = loadField("secondTextColor", "#AA000000", context, appWidgetId);
        boolean requestUpdate = loadField("requestUpdate", "false", context, appWidgetId).equals("true");
        final RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.line_chart_widget);

        boolean showConfigButton = loadField("showConfigButton", "true", context, appWidgetId).equals("true");
        if (requestUpdate) {
            Bitmap progress = buildProgress(context, color);
            if (showConfigButton) {
                views.setImageViewBitmap(R.id.configImageView1, progress);
            } else {
                views.setImageViewBitmap(R.id.configImageView3, progress);
            }
            // The "updated" label shows "..." while a fetch runs, until the next full render sets
            // the time again.
            views.setTextViewText(R.id.updated_date, "...");
        } else {
            Bitmap gear = buildGear(context, color);
            views.setImageViewBitmap(R.id.configImageView1, gear);
        }
        // A partial update: the rest of the last full render stays on the widget.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Builds the full RemoteViews from the stored fields: the title, click intents, a chart bitmap
     * sized to the widget, the update time, the formatted total and the delta arrow. It then
     * replaces the widget's views. It has no network access and can be called at any time to
     * redraw.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            System.out.println("skip invalid appWidgetId = "+appWidgetId);
            return;
        }

        // The stored series may be null when nothing has been fetched yet, and each later step
        // checks for this.
        List<Double> data = loadField("data", context,appWidgetId);
        List<Double> comparisonData = loadField("comparisonData",context,appWidgetId);

        // With no stored total the value is "0", so the parse does not fail on a new widget.
        Double total = Double.parseDouble(loadField("total", "0",context, appWidgetId));
        String valueType = loadField("valueType", "",context, appWidgetId);

        int widthDp = 1;
        int heightDp = 1;
        // Below API 16 there are no size options, and the dp values stay at 1.
        if (Build.VERSION.SDK_INT >= 16) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            // Options are in dp. Portrait pairs the minimum width with the maximum height, and
            // landscape the maximum width with the minimum height.
            int minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                heightDp = minHeightDp;
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                widthDp = minWidthDp;
            }

        }

        // For example, portrait with a minimum width of 250 dp and a maximum height of 180 dp
        // gives a 500 × 360 px bitmap at density 2.0.
        int width = (int) dipToPixels(context, widthDp);
        int height = (int) dipToPixels(context, heightDp);
        // Options that report 0 give a 0 px size. Bitmap.createBitmap does not accept that, so a
        // 20 px side is used instead.
        if (width <= 0) {
            width = 20;
        }
        if (height <= 0) {
            height = 20;
        }

        String mainTextColor = loadField("mainTextColor", "#AA000000", context, appWidgetId);
        String secondTextColor = loadField("secondTextColor", "#AA000000", context, appWidgetId);
        String title = loadField("title", "",context, appWidgetId);


        boolean showConfigButton = loadField("showConfigButton", "true",context, appWidgetId).equals("true");


        final RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.line_chart_widget);
        // A trailing space is added only to a non-empty title.
        views.setTextViewText(R.id.appwidget_text, (title.isEmpty() ? title : (title + " ")));
        views.setTextColor(R.id.appwidget_text, Color.parseColor(mainTextColor));


        views.setInt(R.id.widgetWrapper,"setBackgroundResource",R.color.colorTransparent);
        views.setViewVisibility(R.id.progressBar2, ProgressBar.INVISIBLE);
        final Intent intent = new Intent(context, BarChartWidgetConfigureActivity.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // The widget id as request code keeps the pending intents of different widgets apart.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);
        // The configure activity opens from the gear icon when it is shown, and from the whole
        // header otherwise.
        if (showConfigButton) {
            views.setOnClickPendingIntent(R.id.configImageView, pendingIntent);
        } else {
            views.setOnClickPendingIntent(R.id.widgetHeader, pendingIntent);
        }
        if(loadField("showTime", "true", context, appWidgetId).equals("true")) {
            views.setViewVisibility(R.id.updated_date, ImageView.VISIBLE);
        }else{
            views.setViewVisibility(R.id.updated_date, ImageView.GONE);
        }


        // A tap on the chart comes back to onReceive as SYNC_CLICKED, carrying this widget's id,
        // and starts a foreground fetch.
        Intent intentSync = new Intent(context, BarChartWidget.class);
        intentSync.setAction(SYNC_CLICKED);
        intentSync.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        final PendingIntent pendingIntentSync = PendingIntent.getBroadcast(context, appWidgetId, intentSync, 0);
        views.setOnClickPendingIntent(R.id.imageView1, pendingIntentSync);


        boolean comparisonMode =loadField("comparisonMode", "true",context, appWidgetId).equals("true");


        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The border is drawn only when the stored border colour is non-empty. The same field then
        // also supplies the border colour.
        Background.draw(canvas,new BackgroundConfig(
                width,
                height,
                0,
                0,
                !loadField("borderColor", "#FFFFFFFF", context, appWidgetId).isEmpty(),
                loadField("bgColour", "#90FFFFFF", context, appWidgetId),
                loadField("borderColor", "#FFFFFFFF", context, appWidgetId),
                dipToPixels(context, BORDER_WIDTH)));


        // In comparison mode both series share the larger maximum as their scale. For example,
        // data [3, 5] with comparison [4, 8] draws both against 8, so the bars can be compared.
        Double comparisonMaxValue = (comparisonData != null && !comparisonData.isEmpty()) ? Collections.max(comparisonData) : 0d;
        Double maxValue = (data != null && !data.isEmpty()) ? Collections.max(data) : 0d;
        if(comparisonMode) {
            maxValue = Math.max(comparisonMaxValue, maxValue);
        }

        boolean requestUpdate = loadField("requestUpdate", "false",context, appWidgetId).equals("true");
        boolean smoothed = loadField("smoothed", "false", context, appWidgetId).equals("true");


        // The delta is computed before padding. Its sum loop unboxes every element, and a padded
        // null would throw.
        Double deltaPercent = calcDeltaPercent(data,comparisonData);
        // Pads the shorter series with nulls to the longer length, in place. For example, 30 data
        // points against 8 comparison points add 22 nulls to the comparison list, so both span the
        // same slots.
        comparisonData=normalizeSize(comparisonData, Math.max(comparisonData == null ? 0 : comparisonData.size(),data == null ? 0 : data.size()),comparisonMode);
        data=normalizeSize(data, Math.max(comparisonData == null ? 0 : comparisonData.size(),data == null ? 0 : data.size()),comparisonMode);
        if(comparisonMode && comparisonData != null && !comparisonData.isEmpty()) {
            String color = loadField("lineColor", "#08FF0000", context, appWidgetId);
            // Replaces the two alpha digits of an #AARRGGBB colour with 80, so the comparison bars
            // are half transparent. For example, the default "#08FF0000" becomes "#80FF0000".
            color = color.replace("#"+color.substring(1,3),"#80");
            // The comparison series is drawn first, so the current series paints over it.
            BarChartUtils.draw(canvas, new LineChartModel(comparisonData, maxValue),
                    new BarChartConfig(
                            width -
                                    (dipToPixels(context, LINE_MARGIN_LEFT) + dipToPixels(context, LINE_MARGIN_RIGHT)),
                            height -
                                    (dipToPixels(context, LINE_MARGIN_TOP) + dipToPixels(context, LINE_MARGIN_BOTTOM)),
                            dipToPixels(context, LINE_MARGIN_LEFT),
                            dipToPixels(context, LINE_MARGIN_TOP),
                            color,
                            dipToPixels(context, LINE_WIDTH),
                            dipToPixels(context, POINT_SIZE),
                            true,
                            !comparisonMode
                    ));
        }

        // Uses the same plot area and maxValue as the comparison bars, so the two series line up
        // slot for slot.
        if (data != null && !data.isEmpty()) {
            BarChartUtils.draw(canvas, new LineChartModel(data, maxValue),
                    new BarChartConfig(
                            width -
                                    (dipToPixels(context, LINE_MARGIN_LEFT) + dipToPixels(context, LINE_MARGIN_RIGHT)),
                            height -
                                    (dipToPixels(context, LINE_MARGIN_TOP) + dipToPixels(context, LINE_MARGIN_BOTTOM)),
                            dipToPixels(context, LINE_MARGIN_LEFT),
                            dipToPixels(context, LINE_MARGIN_TOP),
                            loadField("lineColor", "#FFFF0000", context, appWidgetId),
                            dipToPixels(context, LINE_WIDTH),
                            dipToPixels(context, POINT_SIZE),
                            false,
                            !comparisonMode
                    ));
        }



        // A null default means a widget that was never fetched keeps the layout's own text in the
        // "updated" label.
        String updatedDate = loadField("updatedDate", null, context, appWidgetId);

        views.setTextColor(R.id.updated_date, Color.parseColor(secondTextColor));
        if (updatedDate != null) {
            Long millis = new Long(updatedDate);
            final Date date = new Date(millis);
            java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
            // Today's updates show only the time in the device's time format. Older updates add
            // the device's date format in front.
            if (DateUtils.isToday(date.getTime())) {
                views.setTextViewText(R.id.updated_date, df.format(date));
            } else {
                views.setTextViewText(R.id.updated_date, ((android.text.format.DateFormat.getDateFormat(context).format(date)) + " " + df.format(date)));
            }
        }


        String totalText = "";
        // The stored valueType chooses the format. Unknown or empty types use two decimals, like
        // CURRENCY and FLOAT.
        if (valueType.equals("INTEGER")) {
            totalText = NumberFormat.getInstance().format(total);
        } else if (valueType.equals("PERCENT")) {
            // Rounds to a whole number. For example, a total of 12.6 shows as "13%".
            DecimalFormat df = new DecimalFormat("##0");
            totalText = df.format(total) + "%";
        } else if (valueType.equals("SECONDS")) {
            // Seconds become h:mm:ss, or m:ss without hours. For example, 3725 gives h=1, m=2,
            // s=5, which is "1:02:05". A value of 125 gives "2:05", and 45 gives "45" followed by
            // the seconds label.
            long t = total.longValue();
            if (t < 60) {
                totalText = t + " " + context.getResources().getString(R.string.sec);
            } else {
                long h = t / 3600;
                long mm = t % 3600;
                long m = mm / 60;
                long s = mm % 60;

                String hh = h + "";
                hh = (hh.equals("0") ? "" : (hh + ":"));
                hh += (hh.isEmpty() ? (m + "") : (((m < 10) ? ("0" + m) : (m + "")))) + ":";
                hh += (s < 10 ? "0" : "") + "" + s;

                totalText = hh;
            }
        } else if (valueType.equals("MINUTES")) {
            // Minutes become h:mm:00. For example, 125 gives "2:05:00", and 59 gives "59" followed
            // by the minutes label. The hours prefix is never empty, so minutes below 10 always
            // get a leading zero.
            if (total.intValue() < 60) {
                totalText = total.intValue() + " " + context.getResources().getString(R.string.min);
            } else {
                int h = total.intValue() / 60;
                int m = total.intValue() % 60;
                String hh = (h == 0 ? "0:" : (h + ":"));
                hh += (m < 10 && !hh.isEmpty() ? "0":"") + m + ":00";

                totalText = hh;
            }
        } else if (valueType.equals("CURRENCY")) {
            totalText = new DecimalFormat("##0.00").format(total);
        } else if (valueType.equals("FLOAT")) {
            totalText = new DecimalFormat("##0.00").format(total);
        } else {
            DecimalFormat df = new DecimalFormat("##0.00");
            totalText = df.format(total);
        }
        // With no delta, the arrow follows the sign of the total. A computed delta overrides this
        // below.
        boolean higher = total >= 0;

        DecimalFormat df = new DecimalFormat("##0");
        String delta = "";
        if (deltaPercent != null) {
            // Only the size of the change is shown, rounded to a whole percent, and the arrow
            // gives the direction. For example, -24.6 shows as "25%" with the down arrow.
            delta = df.format(Math.abs(deltaPercent)) + "%";
            higher = deltaPercent >= 0;
        }
        views.setTextViewText(R.id.totalTextView, totalText);
        views.setTextColor(R.id.totalTextView, Color.parseColor(mainTextColor));


        // In single mode the delta text and both arrows are hidden.
        if (comparisonMode){
            views.setTextColor(R.id.deltaTextView, Color.parseColor(secondTextColor));
            views.setTextViewText(R.id.deltaTextView, delta);
            views.setViewVisibility(R.id.deltaTextView, ImageView.VISIBLE);
            if(higher) {
                views.setViewVisibility(R.id.deltaTriangleHigh, ImageView.VISIBLE);
                views.setViewVisibility(R.id.deltaTriangleLess, ImageView.INVISIBLE);
            }else{
                views.setViewVisibility(R.id.deltaTriangleHigh, ImageView.INVISIBLE);
                views.setViewVisibility(R.id.deltaTriangleLess, ImageView.VISIBLE);
            }
        }else{
            views.setViewVisibility(R.id.deltaTriangleHigh, ImageView.INVISIBLE);
            views.setViewVisibility(R.id.deltaTriangleLess, ImageView.INVISIBLE);
            views.setViewVisibility(R.id.deltaTextView, ImageView.INVISIBLE);
        }

        // During a fetch configImageView1 is left alone here, so updateProgress controls it.
        // Otherwise the gear is drawn again, or hidden when the config button is off.
        if (requestUpdate) {
            views.setViewVisibility(R.id.configImageView3, ImageView.VISIBLE);
        } else {
            if (showConfigButton) {
                Bitmap gear = buildGear(context, secondTextColor);
                views.setImageViewBitmap(R.id.configImageView1, gear);
                views.setViewVisibility(R.id.configImageView1, ImageView.VISIBLE);
                views.setViewVisibility(R.id.configImageView3, ImageView.VISIBLE);
            } else {
                views.setViewVisibility(R.id.configImageView1, ImageView.GONE);
                views.setViewVisibility(R.id.configImageView3, ImageView.VISIBLE);
            }
        }

        // This overrides the earlier visibility of configImageView3. It stays visible only when a
        // fetch runs with the config button hidden, and then it takes the place of the total,
        // which is where updateProgress draws the spinner.
        if (requestUpdate && !showConfigButton) {
            views.setViewVisibility(R.id.totalContainer, ImageView.GONE);
        } else {
            views.setViewVisibility(R.id.totalContainer, ImageView.VISIBLE);
            views.setViewVisibility(R.id.configImageView3, ImageView.GONE);
        }

        views.setImageViewBitmap(R.id.imageView1, bitmap);

        // A full update: this replaces every view the earlier partial updates had set.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Draws one glyph from the bundled icon font, in the given colour, into a square bitmap. The
     * side is 15 dp plus 2 px, for example 47 × 47 px at density 3.0. The glyph's baseline sits at
     * y = h.
     */
    public static Bitmap buildGear(Context context, String color) {
        int h = Math.round(dipToPixels(context, 15));
        Bitmap b = Bitmap.createBitmap(h + 2, h + 2, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(b);
        Paint p = new Paint();

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/icomoon.ttf");

        p.setAntiAlias(true);
        p.setSubpixelText(true);
        p.setTypeface(tf);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.parseColor(color));
        p.setTextSize(h);
        p.setTextAlign(Paint.Align.LEFT);
        // The glyph is chosen by its hexadecimal code point in the icon font.
        c.drawText(Character.toString((char) Integer.parseInt("e994", 16)), 0, h, p);
        return b;
    }

    /**
     * Draws one spinner frame as an open arc in the given colour. Each call advances the shared
     * angle, so calls that follow each other make the arc turn.
     */
    public static Bitmap buildProgress(Context context, String color) {
        int h = Math.round(dipToPixels(context, 15));
        Bitmap b = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(b);
        // The angle steps by 10 and goes back to 10 once it passes 360, so it stays in the range
        // 10 to 360.
        angular = angular + 10;
        if(angular>360) {angular = 10;}

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setSubpixelText(true);
        p.setStyle(Paint.Style.STROKE);
        float strokeWidth = dipToPixels(context, 2);
        p.setStrokeWidth(strokeWidth);
        p.setColor(Color.parseColor(color));
        p.setTextSize(h);
        p.setTextAlign(Paint.Align.CENTER);
        // The 2 dp inset on each side keeps the stroke inside the bitmap.
        RectF oval = new RectF(dipToPixels(context, 2), dipToPixels(context, 2), h-dipToPixels(context, 2), h-dipToPixels(context, 2));
        // Start angle and sweep both follow the shared angle. For example, at 100 the arc starts
        // at -100 degrees and sweeps 100 degrees, so it grows as it turns.
        c.drawArc(oval,  angular-200, angular, false, p);
        return b;
    }


    /**
     * Returns the change of the data sum against the comparison sum, in percent. It returns null
     * when either list is null or the comparison sum counts as zero, and the caller then shows no
     * delta. For example, sums of 150 and 120 give 25.0.
     */
    private static Double calcDeltaPercent(List<Double> data, List<Double> comparisonData){
        if(data == null || comparisonData == null){
            return null;
        }
        Double dataTotal = 0d;
        Double comparisonDataTotal = 0d;
        // Only the shared prefix is summed, so extra points in the longer series do not count.
        int len = Math.min(data.size(), comparisonData.size());
        for(int i=0; i<len;i++){
            dataTotal += data.get(i);
            comparisonDataTotal+= comparisonData.get(i);
        }
        // Sums below 0.0009, negative ones included, count as zero. A near-zero comparison
        // therefore gives no delta instead of a huge percentage.
        if(dataTotal<0.0009){
            dataTotal = 0d;
        }
        if(comparisonDataTotal<0.0009){
            comparisonDataTotal = 0d;
        }

        if(comparisonDataTotal == 0d){
            return null;
        }

        return ((dataTotal  - comparisonDataTotal) / comparisonDataTotal) * 100;
    }

    private static List<Double> normalizeSize(List<Double> data, int size, boolean comparisonMode) {
        // The list is padded in place, only in comparison mode and only when it is shorter than
        // size. A null list is returned as null.
        if(comparisonMode && data !=null && data.size()<size){
            int gap = size - data.size();
            for(int i=0;i<gap;i++){
                data.add(null);
            }
        }
        return data;
    }

}
