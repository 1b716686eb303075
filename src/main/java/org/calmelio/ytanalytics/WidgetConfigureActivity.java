/*
 * Lets the user set up one home-screen widget, and also acts as the key-value store that widgets
 * and other classes read and write by widget id. onCreate reads the widget id, binds the views,
 * fills the metric and period lists and shows the saved values. It then either completes a sign-in
 * redirect or fetches a fresh token; both paths end in loadChannel, which asks the YouTube Data
 * API for the signed-in channel and saves it. save requires a channel and checks that a new widget
 * is allowed, writes every field, copies the account to id -1, asks the widget's provider to
 * refresh and returns RESULT_OK.
 */
package org.calmelio.ytanalytics;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.openid.appauth.TokenResponse;

import org.calmelio.ytanalytics.YouTubeAnalyticsApi.Dimension;
import org.calmelio.ytanalytics.YouTubeAnalyticsApi.MetricGroups;
import org.calmelio.ytanalytics.YouTubeAnalyticsApi.Metrics;
import org.calmelio.ytanalytics.dialog.help.CreateAnalyticsAccountHelpDialog;
import org.calmelio.ytanalytics.fields.ColorField;
import org.calmelio.ytanalytics.fields.ComboBoxField;
import org.calmelio.ytanalytics.fields.DynamicDate;
import org.calmelio.ytanalytics.fields.TextField;
import org.calmelio.ytanalytics.fields.YouTubeChannelField;
import org.calmelio.ytanalytics.utils.WidgetCounter;
import org.calmelio.ytanalytics.widget.BarChartWidget;
import org.calmelio.ytanalytics.widget.LineChartWidget;
import org.calmelio.ytanalytics.widget.TotalWidget;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configure screen of a widget, and the per-widget storage that the whole app uses: each field
 * is kept in SharedPreferences under its widget id, and widget id -1 holds the shared fallback
 * account. The subclasses set widgetType before calling onCreate.
 */
public abstract class WidgetConfigureActivity extends Activity {

    private static final String PREFS_NAME = "org.calmelio.ytanalytics.WidgetFields";
    /**
     * Intent action that marks a launch as the sign-in redirect; both onCreate and onNewIntent
     * test for it.
     */
    static final String HANDLE_AUTHORIZATION_RESPONSE = "org.calmelio.ytanalytics.HANDLE_AUTHORIZATION_RESPONSE";

    /**
     * Read by showSavedFields for the total-widget defaults, by channelField, and by save to pick
     * which provider refreshes. Only "totalWidget" and "barChart" are tested for; any other value
     * is handled as a line chart.
     */
    protected String widgetType;
    protected List<ComboBoxField.Item> metrics = new ArrayList<>();

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, and then onCreate
     * finishes early with app never set.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private AnalyticsApp app;

    private TextView messageText;
    private TextField titleField;
    private YouTubeChannelField channelField;
    private ComboBoxField metricField;
    protected ComboBoxField axisXSpinner;
    private DynamicDate startDateField;
    private DynamicDate endDateField;
    private Switch comparisonModeSwitch;
    private DynamicDate comparisonStartDateField;
    private DynamicDate comparisonEndDateField;
    protected View cumulativeModeDivider;
    protected Switch cumulativeMode;
    private ColorField bgColourField;
    private ColorField borderColorField;
    private ColorField mainTextColorField;
    private ColorField secondTextColorField;
    protected ColorField lineColorImageView;
    protected Switch fillUnderlineSpaceWidgetSwitch;
    protected Switch drawLinePointsWidgetSwitch;
    protected Switch smoothedSwitch;
    private Switch showConfigButtonSwitch;
    private Switch showTimeSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Backing out of the screen cancels the widget placement.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // The views are bound before the id check, since the subclasses hide some of them after
        // this method returns.
        setContentView(getView());
        bindViews();
        // Without a widget id no field can be keyed, so the screen closes with the RESULT_CANCELED
        // already set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // app is assigned only after the id check and is needed by the token calls at the end of
        // onCreate and by handleAuthorization.
        app = (AnalyticsApp) getApplication();
        app.setCurrentActivity(this);
        Reporting.get(this);
        Reporting.loadVIP();

        // The channel field is given the widget's id and type before any channel is shown in it.
        channelField.setWidgetId(appWidgetId);
        channelField.setWidgetType(widgetType);
        // Both value lists are filled before showSavedFields, which then sets the saved metric and
        // period on these same fields.
        initMetrics();
        List<ComboBoxField.Item> periods = new ArrayList<>();
        // The X axis offers only the day and month dimensions, and their value strings are what
        // gets stored under axisX.
        periods.add(new ComboBoxField.Item(Dimension.DAY.value, s(R.string.day)));
        periods.add(new ComboBoxField.Item(Dimension.MONTH.value, s(R.string.month)));
        axisXSpinner.setValues(periods);
        showSavedFields();

        // Refresh errors open this screen with a "message" extra; RefreshErrorsTest expects the
        // badRequest text there. It is shown above the form.
        String message = getIntent().getStringExtra("message");
        if (message != null) {
            showMessage(message);
        }

        findViewById(R.id.helpLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateAnalyticsAccountHelpDialog.show(WidgetConfigureActivity.this);
            }
        });
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // A launch by the sign-in redirect finishes the authorization. Any other launch asks for a
        // fresh token for this widget, and loads the channel only when a non-null token comes
        // back.
        if (HANDLE_AUTHORIZATION_RESPONSE.equals(getIntent().getAction())) {
            handleAuthorization(getIntent());
        } else {
            app.doOperationWithFreshToken(appWidgetId, new AnalyticsApp.ResponseCallback<String>() {
                @Override
                public void execute(String accessToken) {
                    if (accessToken != null) {
                        loadChannel(accessToken);
                    }
                }
            });
        }
    }

    /**
     * The sign-in redirect comes back here when this screen is already open (youTubeSignIn starts
     * it with FLAG_ACTIVITY_REORDER_TO_FRONT).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the redirect rather than the intent of the
        // first launch.
        setIntent(intent);
        if (HANDLE_AUTHORIZATION_RESPONSE.equals(intent.getAction())) {
            handleAuthorization(intent);
        }
    }

    /**
     * Layout resource of the subclass; it must hold every id that bindViews looks up.
     */
    protected abstract int getView();

    protected String s(int id) {
        return getString(id);
    }

    /**
     * Hands the metric list to the metric field. A subclass may fill the list first (the total
     * widget puts in its total metrics); an empty list gets every other group of metrics, each
     * after its group header.
     */
    protected void initMetrics() {
        // Example: when the list is empty, each group other than TOTAL_METRICS adds a header item,
        // whose value and label are both the group's name and whose third argument is true. One
        // item per metric follows it, with the metric's value, name and description. A non-empty
        // list from a subclass is passed on untouched.
        if (metrics.isEmpty()) {
            for (Map.Entry<MetricGroups, Set<Metrics>> group : Metrics.getGroupedMetrics().entrySet()) {
                if (group.getKey() == MetricGroups.TOTAL_METRICS) {
                    continue;
                }
                metrics.add(new ComboBoxField.Item(s(group.getKey().nameId), s(group.getKey().nameId), true));
                for (Metrics metric : group.getValue()) {
                    metrics.add(new ComboBoxField.Item(metric.value, s(metric.nameId), s(metric.descriptionId)));
                }
            }
        }
        metricField.setValues(metrics);
    }

    /**
     * The casts need each id in the layout to be of the named view type; otherwise a
     * ClassCastException ends onCreate.
     */
    private void bindViews() {
        messageText = (TextView) findViewById(R.id.messageText);
        titleField = (TextField) findViewById(R.id.titleField);
        channelField = (YouTubeChannelField) findViewById(R.id.channelField);
        metricField = (ComboBoxField) findViewById(R.id.metricField);
        axisXSpinner = (ComboBoxField) findViewById(R.id.axisXSpinner);
        startDateField = (DynamicDate) findViewById(R.id.startDateField);
        endDateField = (DynamicDate) findViewById(R.id.endDateField);
        comparisonModeSwitch = (Switch) findViewById(R.id.comparisonModeSwitch);
        comparisonStartDateField = (DynamicDate) findViewById(R.id.comparisonStartDateField);
        comparisonEndDateField = (DynamicDate) findViewById(R.id.comparisonEndDateField);
        cumulativeModeDivider = findViewById(R.id.cumulativeModeDivider);
        cumulativeMode = (Switch) findViewById(R.id.cumulativeModeSwitch);
        bgColourField = (ColorField) findViewById(R.id.bgColourField);
        borderColorField = (ColorField) findViewById(R.id.borderColorField);
        mainTextColorField = (ColorField) findViewById(R.id.mainTextColorField);
        secondTextColorField = (ColorField) findViewById(R.id.secondTextColorField);
        lineColorImageView = (ColorField) findViewById(R.id.lineColorImageView);
        fillUnderlineSpaceWidgetSwitch = (Switch) findViewById(R.id.fillUnderlineSpaceSwitch);
        drawLinePointsWidgetSwitch = (Switch) findViewById(R.id.drawLinePointsSwitch);
        smoothedSwitch = (Switch) findViewById(R.id.smoothedSwitch);
        showConfigButtonSwitch = (Switch) findViewById(R.id.showConfigButtonSwitch);
        showTimeSwitch = (Switch) findViewById(R.id.showTimeSwitch);
    }

    /**
     * Each field shows the saved value, or the default that the widgets read when none is saved.
     */
    private void showSavedFields() {
        // The total widget has its own defaults: TOTAL_SUBSCRIBERS as the metric and the config
        // button hidden. Every other type starts on VIEWS with the button shown.
        boolean total = "totalWidget".equals(widgetType);
        titleField.setText(field("title", ""));
        metricField.setValue(field("axisY", total ? Metrics.TOTAL_SUBSCRIBERS.value : Metrics.VIEWS.value));
        axisXSpinner.setValue(field("axisX", Dimension.DAY.value));
        startDateField.setDate(field("startDate", "30DaysAgo"));
        endDateField.setDate(field("endDate", "today"));
        // Switches are stored as the strings "true" and "false". The comparison is case-sensitive,
        // so any other stored string, such as "TRUE", reads as off.
        comparisonModeSwitch.setChecked(field("comparisonMode", "true").equals("true"));
        comparisonStartDateField.setDate(field("comparisonStartDate", "15DaysAgo"));
        comparisonEndDateField.setDate(field("comparisonEndDate", "08DaysAgo"));
        cumulativeMode.setChecked(field("cumulativeMode", "false").equals("true"));
        // The colour defaults are #AARRGGBB strings, the form that Color.parseColor reads.
        bgColourField.setColor(field("bgColour", "#90FFFFFF"));
        borderColorField.setColor(field("borderColor", "#FFFFFFFF"));
        mainTextColorField.setColor(field("mainTextColor", "#AA000000"));
        secondTextColorField.setColor(field("secondTextColor", "#AA000000"));
        lineColorImageView.setColor(field("lineColor", "#FFFF0000"));
        fillUnderlineSpaceWidgetSwitch.setChecked(field("fillUnderlineSpace", "true").equals("true"));
        drawLinePointsWidgetSwitch.setChecked(field("drawLinePoints", "false").equals("true"));
        smoothedSwitch.setChecked(field("smoothed", "false").equals("true"));
        showConfigButtonSwitch.setChecked(field("showConfigButton", total ? "false" : "true").equals("true"));
        showTimeSwitch.setChecked(field("showTime", "true").equals("true"));
    }

    /**
     * Reads only under this widget's id; the shared account at -1 is not consulted here.
     */
    private String field(String key, String defaultValue) {
        return loadField(key, defaultValue, this, appWidgetId);
    }

    private void showMessage(String message) {
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * app completes the exchange for this widget id, and the access token of the response is then
     * used to load the channel.
     */
    private void handleAuthorization(Intent intent) {
        app.handleAuthorizationResponse(appWidgetId, intent, new AnalyticsApp.ResponseCallback<TokenResponse>() {
            @Override
            public void execute(TokenResponse tokenResponse) {
                loadChannel(tokenResponse.accessToken);
            }
        });
    }

    /**
     * Asks the YouTube Data API for the token's channel off the UI thread, stores it for the widget
     * and shows it.
     */
    private void loadChannel(final String accessToken) {
        // The network call and the saves run on the background thread, and only setChannel runs on
        // the UI thread in onPostExecute. Because it saves before returning, the channel is stored
        // whatever happens to the screen afterwards.
        new AsyncTask<Void, Void, Channel>() {
            @Override
            protected Channel doInBackground(Void... params) {
                try {
                    YouTube youtube = new YouTube.Builder(YouTubeAnalyticsApi.HTTP_TRANSPORT, YouTubeAnalyticsApi.JSON_FACTORY, null)
                            .setApplicationName("play-console-analytics").build();
                    // Only the snippet part is requested; it carries the title and thumbnails read
                    // below. setMine limits the list to the token's own channels.
                    YouTube.Channels.List request = youtube.channels().list(Collections.singletonList("snippet"));
                    request.setMine(true);
                    request.setOauthToken(accessToken);
                    ChannelListResponse response = request.execute();
                    // No channel for the account, or any exception (network, a missing snippet or
                    // thumbnail), gives null, and onPostExecute then leaves the field as it was.
                    if (response.getItems() == null || response.getItems().isEmpty()) {
                        return null;
                    }
                    // Only the first channel of the response is used.
                    Channel channel = response.getItems().get(0);
                    saveField("channelId", channel.getId(), WidgetConfigureActivity.this, appWidgetId);
                    saveField("channelTitle", channel.getSnippet().getTitle(), WidgetConfigureActivity.this, appWidgetId);
                    saveField("channelImageUrl", channel.getSnippet().getThumbnails().getDefault().getUrl(),
                            WidgetConfigureActivity.this, appWidgetId);
                    saveField("LOGOUT", "", WidgetConfigureActivity.this, appWidgetId);
                    return channel;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Channel channel) {
                if (channel != null) {
                    channelField.setChannel(channel);
                }
            }
        }.execute();
    }

    private void save() {
        Channel channel = channelField.getChannel();
        if (channel == null) {
            showMessage(s(R.string.noChannel));
            return;
        }
        // A widget counts as new until its first save, because save always writes a title, even an
        // empty one, and nothing else here writes that key.
        boolean isNew = loadField("title", null, this, appWidgetId) == null;
        // A new widget is refused when WidgetCounter disallows another and the channel is not VIP;
        // editing an existing widget skips this check.
        if (isNew && !WidgetCounter.isAllowedNew(this) && !Reporting.isVIP(channel.getId())) {
            showMessage(s(R.string.notAllowedNew));
            return;
        }

        // null text is stored as "" so that the title key exists after the first save, which the
        // isNew check relies on.
        saveField("title", titleField.getText() == null ? "" : titleField.getText(), this, appWidgetId);
        saveField("axisY", metricField.getValue(), this, appWidgetId);
        saveField("axisX", axisXSpinner.getValue(), this, appWidgetId);
        saveField("startDate", startDateField.getDate(), this, appWidgetId);
        saveField("endDate", endDateField.getDate(), this, appWidgetId);
        saveField("comparisonMode", "" + comparisonModeSwitch.isChecked(), this, appWidgetId);
        saveField("comparisonStartDate", comparisonStartDateField.getDate(), this, appWidgetId);
        saveField("comparisonEndDate", comparisonEndDateField.getDate(), this, appWidgetId);
        saveField("cumulativeMode", "" + cumulativeMode.isChecked(), this, appWidgetId);
        saveField("bgColour", bgColourField.getColor(), this, appWidgetId);
        saveField("borderColor", borderColorField.getColor(), this, appWidgetId);
        saveField("mainTextColor", mainTextColorField.getColor(), this, appWidgetId);
        saveField("secondTextColor", secondTextColorField.getColor(), this, appWidgetId);
        saveField("lineColor", lineColorImageView.getColor(), this, appWidgetId);
        saveField("fillUnderlineSpace", "" + fillUnderlineSpaceWidgetSwitch.isChecked(), this, appWidgetId);
        saveField("drawLinePoints", "" + drawLinePointsWidgetSwitch.isChecked(), this, appWidgetId);
        saveField("smoothed", "" + smoothedSwitch.isChecked(), this, appWidgetId);
        saveField("showConfigButton", "" + showConfigButtonSwitch.isChecked(), this, appWidgetId);
        saveField("showTime", "" + showTimeSwitch.isChecked(), this, appWidgetId);
        // The account becomes the shared fallback that AnalyticsApp and Reporting read under -1.
        for (String key : new String[]{"AUTH_STATE", "channelId", "channelTitle", "channelImageUrl"}) {
            String value = loadField(key, "", this, appWidgetId);
            // Only non-empty values are copied, so a key this widget lacks leaves the shared value
            // at -1 as it was.
            if (!value.isEmpty()) {
                saveField(key, value, this, -1);
            }
        }

        // All fields are committed before this point, so the refresh reads the new values. Any
        // type other than barChart or totalWidget refreshes as a line chart.
        if ("barChart".equals(widgetType)) {
            BarChartWidget.requestDate(this, appWidgetId, true);
        } else if ("totalWidget".equals(widgetType)) {
            TotalWidget.requestDate(this, appWidgetId, true);
        } else {
            LineChartWidget.requestDate(this, appWidgetId, true);
        }

        // RESULT_OK with the widget id tells the host to keep the widget; leaving any other way
        // keeps RESULT_CANCELED.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * One private preferences file holds the fields of every widget and of the shared -1 account.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String prefKey(String key, int appWidgetId) {
        // Example: key "title" for widget 12 becomes "12_title", and for the shared account it
        // becomes "-1_title".
        return appWidgetId + "_" + key;
    }

    public static void saveField(String key, String value, Context context, int appWidgetId) {
        // commit writes synchronously, so a loadField right after, as in save's copy to -1, sees
        // the value.
        prefs(context).edit().putString(prefKey(key, appWidgetId), value).commit();
    }

    /**
     * Stores the list as a JSON array; null elements stay null.
     */
    public static void saveField(String key, List<Double> value, Context context, int appWidgetId) {
        // A null list removes the key, so the list form of loadField returns null for it
        // afterwards.
        if (value == null) {
            deleteField(key, context, appWidgetId);
            return;
        }
        JSONArray array = new JSONArray();
        for (Double item : value) {
            // JSONObject.NULL keeps a gap in its place. Example: [1.5, null, 2.0] loads back as a
            // list of three with null in the middle.
            array.put(item == null ? JSONObject.NULL : item);
        }
        saveField(key, array.toString(), context, appWidgetId);
    }

    /**
     * Returns defaultValue when nothing is stored under the key for this widget.
     */
    public static String loadField(String key, String defaultValue, Context context, int appWidgetId) {
        return prefs(context).getString(prefKey(key, appWidgetId), defaultValue);
    }

    /**
     * Returns a fresh mutable list each time, or null when no list is stored.
     */
    public static List<Double> loadField(String key, Context context, int appWidgetId) {
        // A missing key gives null. So does stored text that is not a JSON array, or one with an
        // element that cannot be read as a number: getDouble then throws and the whole list is
        // dropped.
        String stored = loadField(key, null, context, appWidgetId);
        if (stored == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(stored);
            List<Double> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(array.isNull(i) ? null : array.getDouble(i));
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteField(String key, Context context, int appWidgetId) {
        // Once the key is removed, the String loadField returns its default and the list loadField
        // returns null.
        prefs(context).edit().remove(prefKey(key, appWidgetId)).commit();
    }
}
