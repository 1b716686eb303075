/*
 * Drives a home-screen widget that draws a line chart of one analytics metric, with an optional
 * comparison period, a total and a percent change. onUpdate, the tap broadcast and the force
 * broadcast all lead to requestDate. requestDate first renders cached values and then asks
 * Reporting for a report, and its callback saves the result per widget and renders again. All
 * state lives in per-widget fields read and written through LineChartWidgetConfigureActivity. A
 * tap sets the requestUpdate field true, and loadTick keeps redrawing a spinner through
 * updateProgress until the callback or the tick budget sets it false. updateAppWidget is the full
 * render: it sizes a bitmap to the widget, draws the background and lines, formats the total by
 * value type and wires the click targets.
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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.calmelio.ytanalytics.AnalyticsApp;
import org.calmelio.ytanalytics.LineChartWidgetConfigureActivity;
import org.calmelio.ytanalytics.R;
import org.calmelio.ytanalytics.Reporting;
import org.calmelio.ytanalytics.WidgetConfigureActivity;
import org.calmelio.ytanalytics.YouTubeAnalyticsApi;
import org.calmelio.ytanalytics.background.Background;
import org.calmelio.ytanalytics.background.BackgroundConfig;
import org.calmelio.ytanalytics.chart.LineChartConfig;
import org.calmelio.ytanalytics.chart.LineChartModel;
import org.calmelio.ytanalytics.chart.LineChartUtils;

/**
 * The provider keeps no per-instance state; every method works only from the context and widget id
 * it is given, apart from the static spinner angle.
 */
public class LineChartWidget extends AppWidgetProvider {

    /**
     * This is the same string as the system's periodic update action, so system update broadcasts
     * also land in this branch. They carry EXTRA_APPWIDGET_IDS and no single EXTRA_APPWIDGET_ID,
     * so the id resolves to INVALID_APPWIDGET_ID and requestDate returns at once. The real system
     * refresh reaches onUpdate through super.onReceive.
     */
    public static final String SYNC_CLICKED = "android.appwidget.action.APPWIDGET_UPDATE";
    /**
     * Custom action handled in onReceive like a tap but with background true, so it refreshes
     * without a click event, without the spinner, and without toasts or the configure screen on
     * errors.
     */
    public static final String SYNC_CLICKED_FORCE = "android.appwidget.action.APPWIDGET_UPDATE_FORCE";
    /**
     * Margins in dp around the plotted area, converted with dipToPixels at draw time; at density
     * 2.0 the top and bottom margins take 48 and 52 px of the bitmap height.
     */
    public static final int LINE_MARGIN_TOP = 24;
    public static final int LINE_MARGIN_BOTTOM = 26;
    public static final int LINE_MARGIN_LEFT = 5;
    public static final int LINE_MARGIN_RIGHT = 5;
    /**
     * Line stroke width and point size in dp, passed to both the main and the comparison line.
     */
    public static final int LINE_WIDTH = 2;
    public static final float POINT_SIZE = 2.5F;

    /**
     * Border width in dp for the background drawn by Background.draw.
     */
    public static final int BORDER_WIDTH = 1;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets a background refresh: a cached render first, then a report load without the
        // click event or spinner.
        for (int appWidgetId : appWidgetIds) {
            requestDate(context, appWidgetId, true);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class runs first and dispatches the standard callbacks, including onUpdate for
        // system update broadcasts, before the custom actions are checked.
        super.onReceive(context, intent);

        // A tap on the chart image arrives here carrying the widget id that updateAppWidget put
        // into its PendingIntent; background false makes the load visible to the user.
        if (SYNC_CLICKED.equalsIgnoreCase(intent.getAction())) {
            Bundle extras = intent.getExtras();
            int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            if (extras != null) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            requestDate(context, mAppWidgetId, false);
        } else if(SYNC_CLICKED_FORCE.equalsIgnoreCase(intent.getAction())) {
            Bundle extras = intent.getExtras();
            int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            if (extras != null) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            requestDate(context, mAppWidgetId, true);
        }
    }


    /**
     * Shows a long toast on the main thread, so it can be called off the main thread. A Handler
     * bound to the main looper receives a message and makes the toast inside handleMessage.
     */
    public static void showMassage(final Context context, final String text){
        System.out.println("showMassage: "+ text);
        Handler mainHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message inputMessage) {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        };
        // The message carries no data; sending it only schedules handleMessage on the main looper.
        Message message = mainHandler.obtainMessage(1);
        message.sendToTarget();
    }
    /**
     * Animates the refresh spinner as a chain of AsyncTasks, one per tick. Each tick checks
     * requestUpdate, sleeps about 20 ms, checks again, redraws the spinner with updateProgress and
     * then starts the next tick with j - 1. requestDate starts it with 1500, so the sleeps alone
     * take at least about 30 seconds before j reaches 0.
     */
    private static void loadTick(final Context context, final int mAppWidgetId, final int j) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // requestUpdate becomes false when the report callback finishes, so a full render
                // here replaces the spinner with the final state and ends the chain.
                String requestUpdate = LineChartWidgetConfigureActivity.loadField("requestUpdate", "false", context, mAppWidgetId);
                if(requestUpdate.equals("false")) {
                    // update cancel
                    updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                    return null;
                }
                // Tick budget used up: the flag is cleared here, so the widget leaves the loading
                // state even if no response ever arrived.
                if(j <= 0){
                    LineChartWidgetConfigureActivity.saveField("requestUpdate", "false", context, mAppWidgetId);
                    updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                    return null;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Read again after the sleep so a load that finished meanwhile ends the chain with
                // a full render instead of one more spinner frame.
                requestUpdate = LineChartWidgetConfigureActivity.loadField("requestUpdate", "false", context, mAppWidgetId);
                if(requestUpdate.equals("false")) {
                    // update cancel
                    updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                    return null;
                }
                updateProgress(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                // Each step is a new task rather than a loop iteration, and each step does one
                // sleep, so j counts the remaining frames.
                loadTick(context, mAppWidgetId, j - 1);
                return null;
            }
        }.execute();

    }


    /**
     * Current spinner angle in degrees, shared by all widgets in the process and stepped only by
     * buildProgress; it cycles 10, 20, up to 360, then back to 10.
     */
    private static int angular = 0;

    /**
     * Renders the cached state first, then loads fresh data. background false means the user
     * tapped the chart. In that case a click is tracked, the spinner runs, and on 400 or 401 the
     * configure screen opens. INVALID_APPWIDGET_ID is rejected.
     */
    public static void requestDate(final Context context, final int mAppWidgetId, final boolean background) {
        if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            System.out.println("invalid widget id = " + mAppWidgetId);
            return;
        }
        // Renders the cached state at once, so the widget reflects its current settings even if
        // the load below fails.
        updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
        System.out.println(":::" + context.getApplicationContext().getClass().getName());
        // The cast requires the application class to be AnalyticsApp, which supplies the tracker
        // used for the click and update events.
        final AnalyticsApp app = (AnalyticsApp) context.getApplicationContext();
        System.out.println("+1");
        Reporting reporting = Reporting.get(context);
        System.out.println("+2");

        // The click event is sent before the Reporting null check, so a tap is counted even when
        // no report can be requested.
        if(!background) {
            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Click")
                    .setAction("forceUpdate/"+LineChartWidgetConfigureActivity.loadField("axisY",
                            "ga:users", context, mAppWidgetId))
                    .setLabel("Force update data")
                    .build());
        }
        // Without a Reporting instance nothing is loaded and requestUpdate is left unchanged, so
        // the spinner never starts.
        if(reporting == null) {
            return;
        }

        if(!background) {
            // The flag is saved before rendering and before loadTick because both read it from
            // storage. The render then shows the loading layout, and without the flag the first
            // tick would cancel at once.
            LineChartWidgetConfigureActivity.saveField("requestUpdate", "true", context, mAppWidgetId);
            updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
            loadTick(context, mAppWidgetId, 1500);
        }

        // The request is built from the saved per-widget fields, and each default applies when a
        // field was never saved. axisY selects the metric and axisX the dimension.
        Reporting.Request r = new Reporting.Request();
        r.setStartDate(LineChartWidgetConfigureActivity.loadField("startDate", "30DaysAgo", context, mAppWidgetId));
        r.setEndDate(LineChartWidgetConfigureActivity.loadField("endDate", "today", context, mAppWidgetId));
        r.setMetric(LineChartWidgetConfigureActivity.loadField("axisY", YouTubeAnalyticsApi.Metrics.VIEWS.value, context, mAppWidgetId));
        r.setDimension(LineChartWidgetConfigureActivity.loadField("axisX", YouTubeAnalyticsApi.Dimension.DAY.value, context, mAppWidgetId));
        // Only the exact string true enables a boolean setting; any other saved value reads as
        // false.
        r.setCumulativeMode(WidgetConfigureActivity.loadField("cumulativeMode", "false", context, mAppWidgetId).equals("true"));
        List<Reporting.Request> requests = new ArrayList<Reporting.Request>();
        // comparisonMode defaults to true, so a widget without saved settings also asks for a
        // comparison period.
        final boolean comparisonMode = LineChartWidgetConfigureActivity.loadField("comparisonMode", "true", context, mAppWidgetId).equals("true");
        if(comparisonMode) {
            r.setComparisonStartDate(LineChartWidgetConfigureActivity.loadField("comparisonStartDate", "15DaysAgo", context, mAppWidgetId));
            r.setComparisonEndDate(LineChartWidgetConfigureActivity.loadField("comparisonEndDate", "08DaysAgo", context, mAppWidgetId));
        }
        requests.add(r);
        // Only one request is sent, so the callback reads only the first response in the list.
        reporting.loadReport(mAppWidgetId, requests, new Reporting.Result<List<Reporting.Response>>() {
            @Override
            public void result(List<Reporting.Response> responses) {
                final Reporting.Response response = responses.get(0);
                // Status 200: data, total and valueType are saved first, then the flag and update
                // time, and only then is the widget rendered, so the render sees a complete set of
                // fields.
                if(response != null && response.getStatus() == 200) {
                    if(mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

                        LineChartWidgetConfigureActivity.saveField("data", response.getData(), context, mAppWidgetId);
                        LineChartWidgetConfigureActivity.saveField("total", ""+response.getTotal(), context, mAppWidgetId);
                        LineChartWidgetConfigureActivity.saveField("valueType", response.getValueType(), context, mAppWidgetId);
                        System.out.println("updateAppWidget: " + mAppWidgetId + "; data = " + response.getData());
                        // In comparison mode the comparison series and its total are cached too.
                        // In single mode the old comparisonData stays in storage, but
                        // updateAppWidget draws it and shows the delta only when comparisonMode is
                        // true.
                        if (comparisonMode) {
                            // save comparison data
                            if(mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                // Clearing the flag here also lets the running loadTick chain see
                                // it on its next check and stop with a full render.
                                LineChartWidgetConfigureActivity.saveField("requestUpdate", "false", context, mAppWidgetId);
                                LineChartWidgetConfigureActivity.saveField("updatedDate", ""+new Date().getTime(), context, mAppWidgetId);
                                LineChartWidgetConfigureActivity.saveField("comparisonData", response.getComparisonData(), context, mAppWidgetId);
                                LineChartWidgetConfigureActivity.saveField("comparisonTotal", ""+response.getComparisonTotal(), context, mAppWidgetId);
                                System.out.println("updateAppWidget: " + mAppWidgetId + "; comparisonData = " + response.getComparisonData());
                                app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Update")
                                        .setAction("Comparison/"+LineChartWidgetConfigureActivity.loadField("axisY",
                                                "ga:users", context, mAppWidgetId))
                                        .setLabel("Update data with comparison mode")
                                        .build());
                                updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                            }
                        } else {
                            if(mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Update")
                                        .setAction("Single/"+LineChartWidgetConfigureActivity.loadField("axisY",
                                                "ga:users", context, mAppWidgetId))
                                        .setLabel("Update data with single mode")
                                        .build());
                                LineChartWidgetConfigureActivity.saveField("updatedDate", ""+new Date().getTime(), context, mAppWidgetId);
                                LineChartWidgetConfigureActivity.saveField("requestUpdate", "false", context, mAppWidgetId);
                                updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                            }

                        }
                    }else {
                        LineChartWidgetConfigureActivity.saveField("requestUpdate", "false", context, mAppWidgetId);
                        updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                    }
                } else if(response != null && response.getStatus() == 401) {
                    System.out.println("----401");
                    LineChartWidgetConfigureActivity.saveField("requestUpdate", "false", context, mAppWidgetId);
                    updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                    if(mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        if(!background) {
                            showMassage(context, context.getResources().getString(R.string.autorizationFailure));
                        }
                        // start configure activity
                        Intent intent = new Intent(context, LineChartWidgetConfigureActivity.class);
                        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                        intent.putExtra("message",  context.getResources().getString(R.string.badRequest));
                        // NEW_TASK is required to start an activity from a non-activity context
                        // such as a broadcast receiver's.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LineChartWidgetConfigureActivity.saveField("requestUpdate", "false", context, mAppWidgetId);
                        updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                        if(!background) {
                            context.startActivity(intent);
                        }

                    }
                } else if(response != null && response.getStatus() == 400) {
                    if(!background && mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        // start chart widget configure activity
                        Intent intent = new Intent(context, LineChartWidgetConfigureActivity.class);
                        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                        intent.putExtra("message",  context.getResources().getString(R.string.badRequest));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LineChartWidgetConfigureActivity.saveField("requestUpdate", "false", context, mAppWidgetId);
                        updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                        if(!background) {
                            context.startActivity(intent);
                        }
                    } else {
                        LineChartWidgetConfigureActivity.saveField("requestUpdate", "false", context, mAppWidgetId);
                        updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                    }

                }else {
                    if(mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        // network problem
                        LineChartWidgetConfigureActivity.saveField("requestUpdate", "false", context, mAppWidgetId);
                        updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                        System.out.println("network problem");
                        if(!background) {
                            showMassage(context, context.getResources().getString(R.string.connectionProblems));
                        }
                    }
                }
            }
        });
    }

    /**
     * Resizing re-renders from the cache without a network call, so the bitmap is redrawn at the
     * new size.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }


    /**
     * Removes the stored settings and cached data of each deleted widget, so a later widget with
     * the same id does not pick them up.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            LineChartWidgetConfigureActivity.deleteField("title", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("img", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("title", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("bgColour", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("borderColor", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("mainTextColor", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("secondTextColor", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("lineColor", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("fillUnderlineSpace", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("drawLinePoints", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("startDate", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("endDate", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("comparisonStartDate", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("comparisonEndDate", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("comparisonMode", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("axisX", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("axisY", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("account", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("resource", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("view", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("showConfigButton", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("requestUpdate", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("data", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("comparisonData", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("total", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("valueType", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("smoothed", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("cumulativeMode", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("updatedDate", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("showTime", context, appWidgetId);
            LineChartWidgetConfigureActivity.deleteField("comparisonTotal", context, appWidgetId);
        }
    }

    /**
     * Converts dp to pixels with the current display density; at density 2.0, 15 dp gives 30.0 px.
     * Callers truncate or round the float themselves.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Draws one spinner frame without touching the chart. While requestUpdate is true the spinner
     * goes into configImageView1 when the config button is shown, or configImageView3 when it is
     * not, and the update time reads "...". When the flag is false, the gear returns to
     * configImageView1.
     */
    static void updateProgress(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String secondTextColor = LineChartWidgetConfigureActivity.loadField("secondTextColor", "#AA000000", context, appWidgetId);
        boolean requestUpdate = LineChartWidgetConfigureActivity.loadField("requestUpdate", "false", context, appWidgetId).equals("true");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.line_chart_widget);
        // update button
        boolean showConfigButton = WidgetConfigureActivity.loadField("showConfigButton", "true", context, appWidgetId).equals("true");


        if(requestUpdate) {
            // Each call advances the shared spinner angle by 10 degrees, so repeated ticks animate
            // it.
            Bitmap progress = buildProgress(context, secondTextColor);
            if(showConfigButton) {
                views.setImageViewBitmap(R.id.configImageView1, progress);
            } else {
                views.setImageViewBitmap(R.id.configImageView3, progress);
            }

            views.setTextViewText(R.id.updated_date, "...");
        } else {
            Bitmap button = buildGear(context, secondTextColor);
            views.setImageViewBitmap(R.id.configImageView1, button);
        }
        // A partial update: the rest of the last full render stays on the widget.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Full render from the stored fields only: it never loads data, so it can run as often as
     * needed. It builds a fresh RemoteViews, draws the chart into one bitmap and replaces the
     * whole widget.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            System.out.println("skip invalid appWidgetId = "+appWidgetId);
            return;
        }
        // The cached series are null when nothing was saved yet, and every use below checks for
        // null first.
        List<Double> data = LineChartWidgetConfigureActivity.loadField("data", context, appWidgetId);
        List<Double> comparisonData = LineChartWidgetConfigureActivity.loadField("comparisonData", context, appWidgetId);
        // total defaults to 0 until a load succeeds, so the text shows zero formatted by
        // valueType.
        final Double total = Double.parseDouble(LineChartWidgetConfigureActivity.loadField("total", "0", context, appWidgetId));
        final String valueType = LineChartWidgetConfigureActivity.loadField("valueType", "", context, appWidgetId);

        int width = 1;
        int height = 1;
        // Widget options exist from API 16; before that the size stays 1 by 1 dp. The option sizes
        // are in dp: landscape pairs the max width with the min height, and portrait pairs the min
        // width with the max height.
        if(Build.VERSION.SDK_INT >= 16) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

            if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                height = minHeight;
            } else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = minWidth;
            }
        }

        // A zero size would make createBitmap throw, so 20 px is used instead, for example when
        // the options bundle holds no size yet.
        int wdp = (int) dipToPixels(context, width);
        int hdp = (int) dipToPixels(context, height);
        if(wdp <= 0) {
            wdp = 20;
        }
        if(hdp <= 0) {
            hdp = 20;
        }
        String mainTextColor = LineChartWidgetConfigureActivity.loadField("mainTextColor", "#AA000000", context, appWidgetId);
        String secondTextColor = LineChartWidgetConfigureActivity.loadField("secondTextColor", "#AA000000", context, appWidgetId);
        String title = LineChartWidgetConfigureActivity.loadField("title", "", context, appWidgetId);
        boolean showConfigButton = WidgetConfigureActivity.loadField("showConfigButton", "true", context, appWidgetId).equals("true");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.line_chart_widget);
        // A non-empty title gets a trailing space to separate it from what follows in the header.
        views.setTextViewText(R.id.appwidget_text, title.isEmpty() ? title : (title+" "));
        views.setTextColor(R.id.appwidget_text, Color.parseColor(mainTextColor));
        // Make the widget base layout background transparent
        views.setInt(R.id.widgetWrapper,"setBackgroundResource", R.color.colorTransparent);

        views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);

        Intent configIntent = new Intent(context, LineChartWidgetConfigureActivity.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is the request code, so each widget gets its own PendingIntent with its
        // own id extra instead of sharing one.
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, 0);
        // With the config button shown, only the gear opens the configure screen; without it, the
        // whole header does.
        if(showConfigButton) {
            views.setOnClickPendingIntent(R.id.configImageView, configPendingIntent);
        } else {
            views.setOnClickPendingIntent(R.id.widgetHeader, configPendingIntent);
        }

        boolean showTime = WidgetConfigureActivity.loadField("showTime", "true", context, appWidgetId).equals("true");
        if(showTime) {
            views.setViewVisibility(R.id.updated_date, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.updated_date, View.GONE);
        }

        // Tapping the chart image sends SYNC_CLICKED back to this provider with the widget id, and
        // onReceive turns it into a foreground refresh.
        Intent intent = new Intent(context, LineChartWidget.class);
        intent.setAction(SYNC_CLICKED);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
        views.setOnClickPendingIntent(R.id.imageView1, pendingIntent);



        final boolean comparisonMode = LineChartWidgetConfigureActivity.loadField("comparisonMode", "true", context, appWidgetId).equals("true");
        // ARGB_8888 keeps the alpha channel, so the translucent background and fills survive.
        final Bitmap bitmap = Bitmap.createBitmap(wdp, hdp, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // borderColor is read twice: an empty value turns the border off, and any other value is
        // its colour.
        Background.draw(canvas, new BackgroundConfig(wdp, hdp, 0, 0, !LineChartWidgetConfigureActivity.loadField("borderColor", "#FFFFFFFF", context, appWidgetId).isEmpty(),
                LineChartWidgetConfigureActivity.loadField("bgColour", "#90FFFFFF", context, appWidgetId),
                LineChartWidgetConfigureActivity.loadField("borderColor", "#FFFFFFFF", context, appWidgetId),
                dipToPixels(context, BORDER_WIDTH)));
        // The shared max puts both lines on one vertical scale. It is taken before normalizeSize,
        // because the padded nulls would break Collections.max and the sums in calcDeltaPercent.
        Double comparisonMax = comparisonData == null || comparisonData.isEmpty() ? 0d : Collections.max(comparisonData);
        Double dataMax = data == null || data.isEmpty() ? 0d : Collections.max(data);
        Double max = dataMax;
        if(comparisonMode) {
            max = Math.max(comparisonMax, dataMax);
        }
        // draw line chart
        final boolean requestUpdate = LineChartWidgetConfigureActivity.loadField("requestUpdate", "false", context, appWidgetId).equals("true");
        boolean smoothed = LineChartWidgetConfigureActivity.loadField("smoothed", "false", context, appWidgetId).equals("true");
        Double deltaPersent = calcDeltaPercent(data, comparisonData, LineChartWidgetConfigureActivity.loadField("cumulativeMode", "false", context, appWidgetId).equals("true"));
        // Both lists are padded to the longer length so index i lines up in both series. For
        // example, 30 data points and 8 comparison points give 22 nulls appended to the comparison
        // list, while data is already long enough.
        comparisonData = normalizeSize(comparisonData, Math.max(comparisonData == null ? 0 : comparisonData.size(), data == null ? 0 : data.size()), comparisonMode);
        data = normalizeSize(data, Math.max(comparisonData == null ? 0 : comparisonData.size(), data == null ? 0 : data.size()), comparisonMode);
        if(comparisonMode) {
            if(comparisonData != null && !comparisonData.isEmpty()) {
                String lineColor = LineChartWidgetConfigureActivity.loadField("lineColor", "#08FF0000", context, appWidgetId);
                // The comparison line reuses the main line colour with its alpha pair swapped for
                // 40, so #FFFF0000 yields alpha #FF and becomes #40FF0000. This needs the colour
                // in #AARRGGBB form.
                String alpha = "#" + lineColor.substring(1, 3);
                lineColor = lineColor.replace(alpha, "#40");
                // Drawn before the main line so the main line lies on top, and it is never given
                // line points.
                LineChartUtils.draw(canvas,
                        new LineChartModel(comparisonData, max),
                        new LineChartConfig(wdp - (dipToPixels(context, LINE_MARGIN_LEFT) + dipToPixels(context, LINE_MARGIN_RIGHT)),
                                hdp - (dipToPixels(context, LINE_MARGIN_TOP) + dipToPixels(context, LINE_MARGIN_BOTTOM)),
                                dipToPixels(context, LINE_MARGIN_LEFT), dipToPixels(context, LINE_MARGIN_TOP),
                                LineChartWidgetConfigureActivity.loadField("fillUnderlineSpace", "true", context, appWidgetId).equals("true"),
                                false,
                                lineColor,
                                dipToPixels(context, LINE_WIDTH),
                                dipToPixels(context, POINT_SIZE),
                                false,
                                smoothed));
            }
        }
        if(data != null && !data.isEmpty()) {
            // Same plot area as the comparison line: the bitmap size minus the dp margins, offset
            // by the left and top margins. At density 2.0 a 500 by 300 px bitmap gives 480 by 200
            // px starting at (10, 48).
            LineChartUtils.draw(canvas,
                    new LineChartModel(data, max),
                    new LineChartConfig(wdp - (dipToPixels(context, LINE_MARGIN_LEFT) + dipToPixels(context, LINE_MARGIN_RIGHT)),
                            hdp - (dipToPixels(context, LINE_MARGIN_TOP) + dipToPixels(context, LINE_MARGIN_BOTTOM)),
                            dipToPixels(context, LINE_MARGIN_LEFT), dipToPixels(context, LINE_MARGIN_TOP),
                            LineChartWidgetConfigureActivity.loadField("fillUnderlineSpace", "true", context, appWidgetId).equals("true"),
                            LineChartWidgetConfigureActivity.loadField("drawLinePoints", "false", context, appWidgetId).equals("true"),
                            LineChartWidgetConfigureActivity.loadField("lineColor", "#FFFF0000", context, appWidgetId),
                            dipToPixels(context, LINE_WIDTH),
                            dipToPixels(context, POINT_SIZE),
                            false,
                            smoothed));
        }
        // date of update
        String d = LineChartWidgetConfigureActivity.loadField("updatedDate", null, context, appWidgetId);
        views.setTextColor(R.id.updated_date, Color.parseColor(secondTextColor));
        // updatedDate holds epoch milliseconds as text. A time from today shows only the time, and
        // older ones add the short date, both in the user's locale format. With no saved value the
        // view keeps the layout's text.
        if(d != null) {
            Long updatedDateMills = new Long(d);
            Date date = new Date(updatedDateMills);

            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            if(DateUtils.isToday(date.getTime())) {
                views.setTextViewText(R.id.updated_date, timeFormat.format(date));
            } else {
                views.setTextViewText(R.id.updated_date, android.text.format.DateFormat.getDateFormat(context).format(date) + " " + timeFormat.format(date));
            }
        }

        // data
        String totalStr = "";
        // valueType comes from the last successful response and picks the format; unknown or empty
        // types fall through to two decimals.
        if(valueType.equals("INTEGER")) {
            totalStr = NumberFormat.getInstance().format(total);
        } else if(valueType.equals("PERCENT")) {
            totalStr = new DecimalFormat("##0").format(total)+"%";
        } else if(valueType.equals("SECONDS")) {
            //          1:02:03
            if(total.longValue() < 60) {
                totalStr = total.longValue() + " " +context.getResources().getString(R.string.sec);
            } else {
                long hours = total.longValue() / 3600;
                long seconds = total.longValue() % 3600;
                long minutes = seconds / 60;
                seconds = seconds % 60;
                totalStr = (""+hours).equals("0") ? "" : (hours + ":");
                totalStr = totalStr+(totalStr.isEmpty() ?  minutes : ( minutes < 10 ? "0" + minutes : minutes)) + ":";
                totalStr = totalStr+(( seconds < 10  ? "0" : "") + seconds);
            }

        } else if(valueType.equals("MINUTES")) {
            //          1:02:00
            if(total.intValue() < 60) {
                totalStr = total.intValue() + " " +context.getResources().getString(R.string.min);
            } else {
                int hours = total.intValue() / 60;
                int minutes = total.intValue() % 60;
                totalStr = hours == 0 ? "0:" : (hours + ":");
                totalStr += (minutes < 10 && !totalStr.isEmpty() ? "0" : "") + minutes;
                totalStr += ":"+"00";
            }
        } else if(valueType.equals("CURRENCY")) {
            totalStr = new DecimalFormat("##0.00").format(total);
        }else if(valueType.equals("FLOAT")) {
            totalStr = new DecimalFormat("##0.00").format(total);
        } else {
            totalStr = new DecimalFormat("##0.00").format(total);
        }

        String deltaStr = "";
        DecimalFormat df = new DecimalFormat("##0");
        // Without a delta the arrow follows the sign of the total. With one, it follows the sign
        // of the delta, and the text shows the absolute value rounded to whole percent, so -12.6
        // shows 13% with the down arrow.
        boolean isIncreased = total >= 0;
        if(deltaPersent != null) {
            deltaStr = df.format(Math.abs(deltaPersent))+"%";
            isIncreased = deltaPersent >= 0;
        }
        views.setTextViewText(R.id.totalTextView, totalStr);
        views.setTextColor(R.id.totalTextView, Color.parseColor(mainTextColor));
        // The delta text and arrows appear only in comparison mode; otherwise all three are
        // hidden.
        if(comparisonMode) {
            views.setTextColor(R.id.deltaTextView, Color.parseColor(secondTextColor));
            views.setTextViewText(R.id.deltaTextView, deltaStr);
            views.setViewVisibility(R.id.deltaTextView, View.VISIBLE);
            if(isIncreased) {
                views.setViewVisibility(R.id.deltaTriangleHigh, View.VISIBLE);
                views.setViewVisibility(R.id.deltaTriangleLess, View.INVISIBLE);
            } else {
                views.setViewVisibility(R.id.deltaTriangleHigh, View.INVISIBLE);
                views.setViewVisibility(R.id.deltaTriangleLess, View.VISIBLE);
            }
        } else {
            views.setViewVisibility(R.id.deltaTriangleHigh, View.INVISIBLE);
            views.setViewVisibility(R.id.deltaTriangleLess, View.INVISIBLE);
            views.setViewVisibility(R.id.deltaTextView, View.INVISIBLE);
        }


        // configImageView3 stays visible only while loading with the config button hidden, because
        // the next block hides it in every other case. In that same case the total container is
        // removed; otherwise it is shown.
        if(requestUpdate) {
            views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
        } else if(showConfigButton){
            // gear button
            Bitmap gear = buildGear(context, secondTextColor);
            views.setImageViewBitmap(R.id.configImageView1, gear);
            views.setViewVisibility(R.id.configImageView1, View.VISIBLE);
            views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.configImageView1, View.GONE);
            views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
        }

        if(requestUpdate && !showConfigButton) {
            views.setViewVisibility(R.id.totalContainer, View.GONE);
        } else {
            views.setViewVisibility(R.id.totalContainer, View.VISIBLE);
            views.setViewVisibility(R.id.configImageView3, View.GONE);
        }

        views.setImageViewBitmap(R.id.imageView1, bitmap);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Draws one icon-font glyph at 15 dp in the secondary text colour. The hex string is parsed
     * into a single char and drawn from the asset font with its baseline at gearSize, inside a
     * bitmap 2 px larger than the text size. The font is loaded from assets on every call.
     */
    public static Bitmap buildGear(Context context, String secondTextColor) {
        int gearSize = Math.round(dipToPixels(context, 15));

        Bitmap result = Bitmap.createBitmap(gearSize+2, gearSize+2, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(result);
        Paint circlePaint = new Paint();
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "font/icomoon.ttf");
        circlePaint.setAntiAlias(true);
        circlePaint.setSubpixelText(true);
        circlePaint.setTypeface(typeface);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.parseColor(secondTextColor));
        circlePaint.setTextSize(gearSize);
        circlePaint.setTextAlign(Paint.Align.LEFT);
        String gearUnicode = "e994";
        String strCode = Character.toString((char) Integer.parseInt(gearUnicode, 16));
        canvas.drawText(strCode, 0, gearSize, circlePaint);

        return result;
    }



    /**
     * Draws one spinner frame: an arc inset 2 dp inside a 15 dp square and stroked 2 dp wide. It
     * starts at angular - 200 degrees and sweeps angular degrees, so with angular 100 it runs from
     * -100 to 0; each step moves both ends, which makes the animation.
     */
    public static Bitmap buildProgress(Context context, String secondTextColor) {
        int w = Math.round(dipToPixels(context, 15));
        int h = Math.round(dipToPixels(context, 15));
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(result);
        // advance the spinner angle on every frame
        angular += 10;
        // Wraps past 360 back to 10 rather than 0, so the sweep is never zero.
        if(angular > 360) {
            angular = 10;
        }

        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setSubpixelText(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(dipToPixels(context, 2));
        circlePaint.setColor(Color.parseColor(secondTextColor));
        circlePaint.setTextSize(w);
        circlePaint.setTextAlign(Paint.Align.CENTER);

        RectF oval = new RectF();
        oval.left = dipToPixels(context, 2);
        oval.top = dipToPixels(context, 2);
        oval.right = w - dipToPixels(context, 2);
        oval.bottom = h - dipToPixels(context, 2);
        canvas.drawArc(oval, angular - 200, angular,false, circlePaint);

        return result;
    }

    /**
     * Percentage change of the current period against the comparison period, using only the first
     * minDays entries of each. With cumulativeMode set, the last overlapping values are compared,
     * since cumulative series already hold running totals. Otherwise the overlapping values are
     * summed; sums of 150 against 100 give 50.0. Returns null when either list is missing or empty,
     * or when the comparison value is zero.
     */
    private static Double calcDeltaPercent(List<Double> data, List<Double> comparisonData, boolean cumulativeMode) {
        if(data == null || comparisonData == null) {
            return null;
        }
        int minDays = Math.min(data.size(), comparisonData.size());
        if(minDays == 0) {
            return null;
        }
        Double dataVal = 0d;
        Double comparisonDataVal = 0d;
        // For example, data [10, 25, 40] and comparison [5, 20] give minDays 2, so 25 is compared
        // with 20, a change of 25.0.
        if(cumulativeMode) {
            dataVal = data.get(minDays - 1);
            comparisonDataVal = comparisonData.get(minDays - 1);
        } else {
            for (int i = 0; i < minDays; i++) {
                dataVal += data.get(i);
                comparisonDataVal += comparisonData.get(i);
            }
        }
        // Values below 0.0009, negatives included, count as zero. A near-zero comparison therefore
        // returns null instead of a huge percentage, and a zero current value gives -100.
        if(dataVal < 0.0009) {
            dataVal = 0D;
        }
        if(comparisonDataVal < 0.0009) {
            comparisonDataVal = 0D;
        }
        if(comparisonDataVal == 0d) {
            return null;
        }
        return ((dataVal - comparisonDataVal) / comparisonDataVal) * 100;
    }

    /**
     * Pads data with nulls up to size, but only in comparison mode. The list is changed in place,
     * so it must be mutable. The same reference is returned, and null stays null.
     */
    private static List<Double> normalizeSize(List<Double> data, int size, boolean  comparisonMode) {
        if(comparisonMode) {
            // add NULLs to make align data
            if(data != null && data.size() < size) {
                // The nulls go at the end: a list of 8 with size 30 gains 22 nulls at indexes 8 to
                // 29.
                int nullCount = size-data.size();
                for(int i = 0; i < nullCount; i++) {
                    data.add(null);
                }
            }
        }
        return data;
    }

}
