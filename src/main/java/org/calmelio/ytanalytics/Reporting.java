/*
 * Fetches YouTube Analytics figures for a widget and reduces them to a total per range. loadReport
 * passes the first Request to getReport, which asks AnalyticsApp.doOperationWithFreshToken for a
 * token. It then, on a new thread, resolves the channel id, queries YouTubeAnalyticsApi for a
 * single count or a timeline plus an optional comparison timeline, and hands a one-element
 * Response list with a status code to the Result callback. The application context stored by get
 * and the vip text filled by loadVIP and read by isVIP are shared static state, so get must have
 * been called before getReport.
 */
package org.calmelio.ytanalytics;

import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.calmelio.ytanalytics.fields.DynamicDate;

public class Reporting {

    /**
     * Attempts 0 through 5 run, six tries in all; a call with attempt 6 returns without calling
     * the callback.
     */
    private static final int MAX_ATTEMPTS_COUNT = 5;

    /**
     * Set by the constructor on the first get call; later calls return the same instance and their
     * context argument is ignored.
     */
    private static Context context;
    private static Reporting INSTANCE;
    /**
     * Raw downloaded text, empty until loadVIP succeeds; isVIP searches it as one string.
     */
    private static String vip = "";

    public static Reporting get(Context context) {
        if(INSTANCE == null) {
            INSTANCE = new Reporting(context);
        }
        return INSTANCE;
    }

    private Reporting(Context appContext) {
        Reporting.context = appContext;
    }

    /**
     * Downloads the list on a background task, only while vip is still empty. Only an HTTP 200
     * body is stored; any other status or exception leaves vip unchanged, with exceptions just
     * printed.
     */
    public static void loadVIP() {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    if(vip.isEmpty()) {
                        URL url = new URL("https://vip-list.example/free.txt");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");

                        int httpCode = connection.getResponseCode();
                        if (httpCode == 200) {
                            try (InputStream body = connection.getInputStream()) {
                                String text = toStr(body);
                                // A read that fails partway gives null: the list stays empty.
                                if (text != null) {
                                    vip = text;
                                }
                            }
                            System.out.println("vip: " + vip);
                        }
                        connection.disconnect();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

        }.execute();
    }

    /**
     * Case-insensitive substring test of the trimmed id against the whole text, not a per-line
     * match. Example: vip "ABC\nDEF" and channelId " bc " gives "bc", which "abc\ndef" contains,
     * so the result is true. Null or blank ids always return false.
     */
    public static boolean isVIP(String channelId) {
        if(channelId == null || channelId.trim().isEmpty()) {
            return false;
        }
        if(vip.toLowerCase().contains(channelId.toLowerCase().trim())) {
            return true;
        }
        return false;
    }

    /**
     * Reads the whole stream into memory and decodes it with the platform default charset; an
     * IOException yields null.
     */
    public static String toStr(InputStream inputStream) {
        String str = null;
        try {
            str = new String(ByteStreams.toByteArray(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }

    public static List<Double> data = new ArrayList<>();

    /**
     * Result of one report. Status 200 means the figures are valid; 402 that a fetched list came
     * back null; 401 that no channel id is stored; 404 that a channel exists but no token was
     * obtained; 403 that fetching threw. On failures the lists are null, the totals 0 and
     * valueType empty.
     */
    public static class Response {
        private int status;
        private List<Double> data;
        List<Double> comparisonData;
        private Double total;
        private Double comparisonTotal;
        /**
         * Taken from the metric's dataType so the widget knows how to format values.
         */
        private String valueType;
        Response(int status, List<Double> data, List<Double> comparisonData, Double total, Double comparisonTotal, Double min, Double max, String valueType) {
            this.status = status;
            this.data = data;
            this.comparisonData = comparisonData;
            this.total = total;
            this.comparisonTotal = comparisonTotal;
            this.valueType = valueType;
        }

        public int getStatus() {
            return status;
        }

        public List<Double> getData() {
            return data;
        }

        public Double getTotal() {
            return total;
        }

        public String getValueType() {
            return valueType;
        }

        public List<Double> getComparisonData() {
            return comparisonData;
        }

        public Double getComparisonTotal() {
            return comparisonTotal;
        }
    }

    /**
     * Parameters of one report. Fields default to empty strings; an empty comparison start or end
     * date means no comparison range.
     */
    public static class Request {
        private String viewId = "";
        private String startDate = "";
        private String endDate = "";
        private String comparisonStartDate = "";
        private String comparisonEndDate = "";
        private String metric = "";
        private String dimension = "";
        private boolean cumulativeMode = false;

        public Request() {
        }

        public Request(String viewId, String startDate, String endDate,
                       String comparisonStartDate, String comparisonEndDate,
                       String metric, String dimension, boolean cumulativeMode) {
            this.viewId = viewId;
            this.startDate = startDate;
            this.endDate = endDate;
            this.comparisonStartDate = comparisonStartDate;
            this.comparisonEndDate = comparisonEndDate;
            this.metric = metric;
            this.dimension = dimension;
            this.cumulativeMode = cumulativeMode;
        }

        public String getViewId() {
            return viewId;
        }

        public String getStartDate() {
            return startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public String getMetric() {
            return metric;
        }

        public void setMetric(String metric) {
            this.metric = metric;
        }

        public String getDimension() {
            return dimension;
        }

        public void setDimension(String dimension) {
            this.dimension = dimension;
        }

        public String getComparisonStartDate() {
            return comparisonStartDate;
        }

        public void setComparisonStartDate(String comparisonStartDate) {
            this.comparisonStartDate = comparisonStartDate;
        }

        public String getComparisonEndDate() {
            return comparisonEndDate;
        }

        public void setComparisonEndDate(String comparisonEndDate) {
            this.comparisonEndDate = comparisonEndDate;
        }

        @Override
        public String toString() {

            // The dimensions block is added only for a non-empty dimension.
            String dimensionStr = !(getDimension() == null || getDimension().isEmpty()) ? ",\n" +
                    "      \"dimensions\":\n" +
                    "      [\n" +
                    "        {\"name\": \"" + getDimension() + "\"}\n" +
                    "      ]\n" : "";
            String dateRanges = "{\"startDate\": \"" + getStartDate() + "\", \"endDate\": \"" + getEndDate() + "\"}\n";
            // A second date range is added only when both comparison dates are non-empty.
            if(!comparisonStartDate.isEmpty() && !comparisonEndDate.isEmpty()) {
                dateRanges+= ",{\"startDate\": \"" + getComparisonStartDate() + "\", \"endDate\": \"" + getComparisonEndDate() + "\"}\n";
            }
            // For metric "m" without dimension or comparison this yields {"viewId": ...,
            // "dateRanges": [one range], "metrics": [{"expression": "m"}]}; values are inserted
            // exactly as stored.
            String requestString = "{\n" +
                    "      \"viewId\": \"" + getViewId() + "\",\n" +
                    "      \"dateRanges\": [" +
                    dateRanges + "],\n" +
                    "      \"metrics\": [{\"expression\": \"" + getMetric() + "\"}]" + dimensionStr + "    }\n";

            return requestString;
        }

        public boolean isCumulativeMode() {
            return cumulativeMode;
        }

        public void setCumulativeMode(boolean cumulativeMode) {
            this.cumulativeMode = cumulativeMode;
        }
    }

    /**
     * Starts at attempt 0; only the list's first request is used, and an empty list makes
     * requests.get(0) throw.
     */
    public void loadReport(int widgetId, List<Request> requests, Result<List<Response>> callback) {
        System.out.println("---1");
        getReport(widgetId, requests, callback, 0);
    }

    public interface Result<T> {
        void result(T data);
    }

    /**
     * Gets a fresh token, then does the network work on a new thread and calls the callback
     * exactly once per successful attempt, with a BadTokenException leading to a delayed retry
     * instead. The callback therefore runs on that worker thread.
     */
    public static void getReport(final int widgetId,
                                 final List<Request> requests,
                                 final Result<List<Response>> callback,
                                 final int attempt) {
        if(attempt > MAX_ATTEMPTS_COUNT) {
            return;
        }

        // Any further requests in the list are ignored.
        final Request request = requests.get(0);
        ((AnalyticsApp) context.getApplicationContext()).
                doOperationWithFreshToken(widgetId, new AnalyticsApp.ResponseCallback<String>() {
            @Override
            public void execute(final String authToken) {
                // The API calls run on a new thread, not on the thread that delivered the token.
                final Thread t = new Thread() {
                    @Override
                    public synchronized void run() {

                        // Same fallback as for the token: the shared -1 channel is used only when
                        // the widget has none and is not logged out.
                        String channelId = WidgetConfigureActivity.loadField("channelId", "",
                                Reporting.context.getApplicationContext(), widgetId);
                        if(!"true".equals(WidgetConfigureActivity.loadField("LOGOUT", "",
                                Reporting.context.getApplicationContext(), widgetId)) && channelId.isEmpty()) {
                            channelId = WidgetConfigureActivity.loadField("channelId", "",
                                    Reporting.context.getApplicationContext(), -1);
                        }

                        // Both a channel id and a token are needed; otherwise the failure branch
                        // below chooses 401 or 404.
                        if (!"".equals(channelId) && authToken != null) {
                            try {
                                // request
                                YouTubeAnalyticsApi youTubeAnalyticsApi = new YouTubeAnalyticsApi(Reporting.context, authToken);

                                // Each date goes through getDate, including empty comparison
                                // dates, which are parsed even when no comparison is requested.
                                Date startDate = getDate(request.getStartDate());
                                Date endDate = getDate(request.getEndDate());
                                Date comparisonStartDate = getDate(request.getComparisonStartDate());
                                Date comparisonEndDate = getDate(request.getComparisonEndDate());
                                int statusCode;

                                String metricStr = request.metric;
                                YouTubeAnalyticsApi.Metrics metric = YouTubeAnalyticsApi.Metrics.of(metricStr);
                                if (metric == null) {
                                    // Answered as a failure (403) below.
                                    throw new IllegalArgumentException("Unknown metric: " + metricStr);
                                }
                                List<Double> data = Collections.emptyList();
                                List<Double> comparisonData = Collections.emptyList();
                                double sum = 0;
                                double comparisonSum = 0;
                                double min = 0;
                                double max = 0;
                                // Total metrics yield one number from getCount wrapped in a
                                // one-element list and never a comparison. A null count fails on
                                // unboxing and ends up as a 403 response.
                                if(metric.group == YouTubeAnalyticsApi.MetricGroups.TOTAL_METRICS) {
                                    Long count = youTubeAnalyticsApi.getCount(metric);
                                    data = new ArrayList<>();
                                    data.add((double) count);
                                } else {
                                    data = youTubeAnalyticsApi.getTimeline(YouTubeAnalyticsApi.Dimension.of(request.dimension),
                                            metric, startDate, endDate, request.isCumulativeMode());
                                    // Without both comparison dates comparisonData stays an empty
                                    // list, not null, so the status can still reach 200.
                                    if (!"".equals(request.comparisonStartDate) && !"".equals(request.comparisonEndDate)) {
                                        comparisonData = youTubeAnalyticsApi.getTimeline(YouTubeAnalyticsApi.Dimension.of(request.dimension),
                                                YouTubeAnalyticsApi.Metrics.of(request.metric), comparisonStartDate, comparisonEndDate, request.isCumulativeMode());
                                    }
                                }
                                List<Response> responses = new ArrayList<>();
                                // Stays 402 when either list came back null.
                                statusCode = 402;

                                if(data != null && comparisonData != null) {
                                    statusCode = 200;
                                    // In cumulative mode the last value of a cumulativable series
                                    // is already its running total. Example: data [3,5,9] and
                                    // comparison [1,4] give sum 9, comparisonSum 4, max 9 and min
                                    // min(3,1)=1.
                                    if (request.isCumulativeMode() && metric.cumulativable) {
                                        if(!data.isEmpty()) {
                                            sum = data.get(data.size() - 1);
                                        } else {
                                            sum = 0;
                                        }
                                        if(!comparisonData.isEmpty()) {
                                            comparisonSum = comparisonData.get(comparisonData.size() -1);
                                        } else {
                                            comparisonSum = 0;
                                        }
                                        max = Math.max(sum, comparisonSum);
                                        if(!data.isEmpty() && !comparisonData.isEmpty()) {
                                            min = Math.min(data.get(0), comparisonData.get(0));
                                        }

                                    } else {
                                        // make sum via total sum
                                        for (double count : data) {
                                            // min and max start at 0, so min is never above 0 and
                                            // max never below 0. Example: data [2,4,6] with no
                                            // comparison gives sum 12, min 0, max 6.
                                            sum += count;
                                            min = Math.min(min, count);
                                            max = Math.max(max, count);
                                        }
                                        for (double count : comparisonData) {
                                            comparisonSum += count;
                                            min = Math.min(min, count);
                                            max = Math.max(max, count);
                                        }
                                        // Non-cumulativable metrics report the mean per list
                                        // instead: 12 over 3 values becomes 4.
                                        if (!metric.cumulativable) {
                                            if (!data.isEmpty()) {
                                                sum /= data.size();
                                            }
                                            if (!comparisonData.isEmpty()) {
                                                comparisonSum /= comparisonData.size();
                                            }
                                        }
                                    }
                                }
                                // Always a single response, whatever the number of requests.
                                responses.add(new Response(statusCode, data, comparisonData, sum, comparisonSum, min, max, metric.dataType));
                                callback.result(responses);
                            } catch (Exception e) {
                                // A BadTokenException waits one second on this worker thread and
                                // reruns getReport with attempt+1, which fetches a fresh token
                                // again; only the final attempt reports to the callback.
                                if (e instanceof WindowManager.BadTokenException) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                    getReport(widgetId,
                                            requests,
                                            callback, attempt + 1);
                                } else {
                                    // Every other failure, including an unknown metric, is
                                    // reported as 403 with null lists.
                                    Response response = new Response(403, null, null, 0d, 0d, 0d, 0d, "");
                                    List<Response> responses = new ArrayList<>();
                                    responses.add(response);
                                    callback.result(responses);
                                }
                            }
                        } else {
                            // 404 when a channel is known but the token is null, 401 when no
                            // channel id is stored.
                            int statusCode = !"".equals(channelId) ? 404 : 401;
                            Response response = new Response(statusCode, null, null, 0d, 0d, 0d, 0d, "");
                            List<Response> responses = new ArrayList<>();
                            responses.add(response);
                            callback.result(responses);
                        }
                    }
                };
                t.start();
            }
        });
    }

    /**
     * Tries the yyyy-MM-dd format first with a new formatter per call; any string it cannot parse
     * is handed to DynamicDate.calcDateFromStrng, whose result is returned as is.
     */
    private static Date getDate(String dateStr) {
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
        } catch (ParseException e) {
            date = DynamicDate.calcDateFromStrng(dateStr);
        }
        return date;
    }
}
