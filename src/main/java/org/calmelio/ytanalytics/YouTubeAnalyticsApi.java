/*
 * Fetches channel figures from YouTube for the widgets. getTimeline asks the Analytics reports API
 * for one metric over a date range, by day or by month, and createResultList turns the returned
 * rows into one value per period, filling gaps with zero and optionally keeping running totals.
 * getCount reads a current total from the Data API's channel statistics. Both methods return null
 * when the device is offline, and they turn a missing token or any request or parsing failure into
 * BadTokenException. The nested enums hold the API names, display string resources and date
 * formats that the requests use and that are used to match response rows.
 */
package org.calmelio.ytanalytics;

import static org.calmelio.ytanalytics.YouTubeAnalyticsApi.MetricGroups.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager.BadTokenException;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelStatistics;
import com.google.api.services.youtubeAnalytics.v2.YouTubeAnalytics;
import com.google.api.services.youtubeAnalytics.v2.model.QueryResponse;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YouTubeAnalyticsApi {

    /**
     * Shared by every client built in this class; the builders pass no request initializer, so the
     * token is supplied per request through setOauthToken.
     */
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    static final JsonFactory JSON_FACTORY = new JacksonFactory();

    private final Context context;
    private String token;

    YouTubeAnalyticsApi(Context context, String token) {
        this.context = context;
        this.token = token;
    }

    /**
     * Returns null when offline and throws BadTokenException for an empty token or any failure
     * while querying or building the list, including a parse error from createResultList.
     */
    List<Double> getTimeline(Dimension timePeriod, Metrics metric, Date fromDate, Date toDate, boolean isCumulative) throws BadTokenException {
        if (!isOnline()) {
            return null;
        }
        if (token == null || token.isEmpty()) {
            throw new BadTokenException();
        }
        YouTubeAnalytics youtubeAnalytics;
        if (timePeriod == null) {
            timePeriod = Dimension.DAY;
        }
        youtubeAnalytics = new YouTubeAnalytics.Builder(HTTP_TRANSPORT, JSON_FACTORY, null).setApplicationName("play-console-analytics").build();

        YouTubeAnalytics.Reports.Query analyticsQuery;
        try {
            analyticsQuery = youtubeAnalytics.reports().query();
            analyticsQuery.setIds("channel==MINE");
            // For MONTH the request format fixes the day to 01, so any day of a month is sent as
            // that month's first day; DAY sends the date as is.
            analyticsQuery.setStartDate(timePeriod.requestDateFormat.format(fromDate));
            analyticsQuery.setEndDate(timePeriod.requestDateFormat.format(toDate));
            analyticsQuery.setMetrics(metric.value);
            analyticsQuery.setOauthToken(token);
            // The dimension makes each response row start with a day or month label, which
            // createResultList uses as the lookup key.
            analyticsQuery.setDimensions(timePeriod.value);

            return createResultList(timePeriod, fromDate, toDate, analyticsQuery.execute(), isCumulative);
        } catch (Exception e) {
            throw new BadTokenException();
        }
    }

    /**
     * Returns null when offline, when metric is null or when it is outside the total group, so
     * only the three total metrics reach the request.
     */
    Long getCount(Metrics metric) throws BadTokenException {
        if (!isOnline() || metric == null || !MetricGroups.TOTAL_METRICS.equals(metric.group)) {
            return null;
        }
        if (token == null || token.isEmpty()) {
            throw new BadTokenException();
        }
        YouTube youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, null).setApplicationName("play-console-analytics").build();
        YouTube.Channels.List channelsList;
        try {
            // Asks only for the statistics part of the token owner's channels; setMine restricts
            // the list to that account.
            channelsList = youtube.channels().list(Collections.singletonList("statistics"));
            channelsList.setMine(true);
            channelsList.setOauthToken(token);
            ChannelListResponse channels = channelsList.execute();
            // No channel for the account gives null rather than an exception.
            if (channels.getItems().isEmpty()) {
                return null;
            }
            Channel channel = channels.getItems().get(0);
            ChannelStatistics statistics = channel.getStatistics();
            if (Metrics.TOTAL_SUBSCRIBERS.equals(metric)) {
                return statistics.getSubscriberCount().longValue();
            }
            if (Metrics.TOTAL_VIDEOS.equals(metric)) {
                return statistics.getVideoCount().longValue();
            }
            // The only total metric left at this point is TOTAL_VIEWS.
            return statistics.getViewCount().longValue();
        } catch (Exception e) {
            throw new BadTokenException();
        }
    }

    /**
     * Each row's first column is a period label and its second a number, read as BigDecimal. The
     * method walks from the start of the first period up to the end, capped three days before now,
     * adding one value per step. It adds 0 where no row matched, so the list length equals the
     * number of periods rather than the number of rows. With isCumulative, the values become
     * running sums: for example, [2, 0, 5] becomes [2, 2, 7].
     */
    private List<Double> createResultList(Dimension timePeriod, Date startDate, Date endDate, QueryResponse rs, boolean isCumulative) throws ParseException {
        Map<String, Double> resultMap = new HashMap<>();
        if (rs.getRows() != null) {
            for (List<Object> row : rs.getRows()) {
                Double val = ((BigDecimal) row.get(1)).doubleValue();
                String key = row.get(0).toString();
                resultMap.put(key, val);
            }
        }

        Calendar startCal = Calendar.getInstance();
        // Steps from the start of the first period, as the request sends it, so the end's own day
        // or month is reached whatever the start's day of month or time of day.
        startCal.setTime(timePeriod.requestDateFormat.parse(timePeriod.requestDateFormat.format(startDate)));
        Calendar endCal = Calendar.getInstance();
        // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, which still fits in an int, so the product
        // does not overflow before it is subtracted.
        Date youtubeBugBoundaryDate = new Date(System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000);
        // Whichever is earlier of the requested end and now minus three days becomes the last
        // period included.
        endCal.setTime(youtubeBugBoundaryDate.before(endDate) ? youtubeBugBoundaryDate : endDate);

        List<Double> resultList = new ArrayList<>();
        Date d;
        // Inclusive of the end: startCal sits at the start of a period and endCal is inside its
        // last period, so that period is still visited.
        while (!startCal.after(endCal)) {
            d = startCal.getTime();
            // The response format gives yyyy-MM for months and yyyy-MM-dd for days, the form the
            // row labels are keyed by.
            Double val = resultMap.get(timePeriod.responseDateFormat.format(d));
            if (val != null) {
                resultList.add(val);
            } else {
                resultList.add(0d);
            }
            startCal.add(timePeriod.timePeriod, 1);
        }
        // When the capped end falls before the start, for example a range lying wholly within the
        // last three days, callers still get one zero value.
        if (resultList.isEmpty()) {
            resultList.add(0d);
        }
        if (isCumulative) {
            for (int i = 1; i < resultList.size(); i++) {
                // Each element adds the previous element, which has already been summed, so one
                // forward pass gives running totals.
                resultList.set(i, resultList.get(i - 1) + resultList.get(i));
            }
        }
        return resultList;
    }

    /**
     * A network that is still connecting counts as online; no active network means offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Groups metrics for display; nameId is the string resource of the group's heading. getCount
     * accepts only TOTAL_METRICS.
     */
    enum MetricGroups {
        TOTAL_METRICS(R.string.ya_total_metrics),
        VIEW_METRICS(R.string.ya_g_viewMetrics),
        WATCH_TIME_METRICS(R.string.ya_g_watchTimeMetrics),
        ENGAGEMENT_METRICS(R.string.ya_g_engagementMetrics),
        PLAYLIST_METRICS(R.string.ya_g_playlistMetrics),
        ANNOTATIONS_METRICS(R.string.ya_g_annotationsMetrics),
        CARD_METRICS(R.string.ya_g_cardMetrics),
        AUDIENCE_RETENTION_METRICS(R.string.ya_g_audienceRetentionMetrics),
        ESTIMATED_REVENUE_METRICS(R.string.ya_g_estimatedRevenueMetrics),
        AD_PERFORMANCE_METRICS(R.string.ya_g_adPerformanceMetrics);

        public final int nameId;

        MetricGroups(int nameId) {
            this.nameId = nameId;
        }
    }

    /**
     * value is the name sent to the Analytics API, or for the total group the channel statistics
     * field that getCount reads. The five-argument constructor sets cumulativable to true.
     */
    public enum Metrics {
        VIEWS("views", "INTEGER", VIEW_METRICS, R.string.ya_views, R.string.ya_d_views),
        RED_VIEWS("redViews", "INTEGER", VIEW_METRICS, R.string.ya_red_views, R.string.ya_d_red_views),
        ESTIMATED_MINUTES_WATCHED("estimatedMinutesWatched", "MINUTES", WATCH_TIME_METRICS, R.string.ya_estimatedMinutesWatched, R.string.ya_d_estimatedMinutesWatched),
        ESTIMATED_RED_MINUTES_WATCHED("estimatedRedMinutesWatched", "MINUTES", WATCH_TIME_METRICS, R.string.ya_estimatedRedMinutesWatched, R.string.ya_d_estimatedRedMinutesWatched),
        AVERAGE_VIEW_DURATION("averageViewDuration", "SECONDS", WATCH_TIME_METRICS, R.string.ya_averageViewDuration, R.string.ya_d_averageViewDuration, false),
        AVERAGE_VIEW_PERCENTAGE("averageViewPercentage", "PERCENT", WATCH_TIME_METRICS, R.string.ya_averageViewPercentage, R.string.ya_d_averageViewPercentage, false),
        COMMENTS("comments", "INTEGER", ENGAGEMENT_METRICS, R.string.ya_comments, R.string.ya_d_comments),
        LIKES("likes", "INTEGER", ENGAGEMENT_METRICS, R.string.ya_likes, R.string.ya_d_likes),
        DISLIKES("dislikes", "INTEGER", ENGAGEMENT_METRICS, R.string.ya_dislikes, R.string.ya_d_dislikes),
        SHARES("shares", "INTEGER", ENGAGEMENT_METRICS, R.string.ya_shares, R.string.ya_d_shares),
        SUBSCRIBERS_GAINED("subscribersGained", "INTEGER", ENGAGEMENT_METRICS, R.string.ya_subscribersGained, R.string.ya_d_subscribersGained),
        SUBSCRIBERS_LOST("subscribersLost", "INTEGER", ENGAGEMENT_METRICS, R.string.ya_subscribersLost, R.string.ya_d_subscribersLost),
        VIDEOS_ADDED_TO_PLAYLISTS("videosAddedToPlaylists", "INTEGER", ENGAGEMENT_METRICS, R.string.ya_videosAddedToPlaylists, R.string.ya_d_videosAddedToPlaylists),
        VIDEOS_REMOVED_FROM_PLAYLISTS("videosRemovedFromPlaylists", "INTEGER", ENGAGEMENT_METRICS, R.string.ya_videosRemovedFromPlaylists, R.string.ya_d_videosRemovedFromPlaylists),
        ANNOTATION_IMPRESSIONS("annotationImpressions", "INTEGER", ANNOTATIONS_METRICS, R.string.ya_annotationImpressions, R.string.ya_d_annotationImpressions),
        ANNOTATION_CLICKABLE_IMPRESSIONS("annotationClickableImpressions", "INTEGER", ANNOTATIONS_METRICS, R.string.ya_annotationClickableImpressions, R.string.ya_d_annotationClickableImpressions),
        ANNOTATION_CLICKS("annotationClicks", "INTEGER", ANNOTATIONS_METRICS, R.string.ya_annotationClicks, R.string.ya_d_annotationClicks),
        ANNOTATION_CLICK_THROUGH_RATE("annotationClickThroughRate", "FLOAT", ANNOTATIONS_METRICS, R.string.ya_annotationClickThroughRate, R.string.ya_d_annotationClickThroughRate),
        ANNOTATION_CLOSABLE_IMPRESSIONS("annotationClosableImpressions", "INTEGER", ANNOTATIONS_METRICS, R.string.ya_annotationClosableImpressions, R.string.ya_d_annotationClosableImpressions),
        ANNOTATION_CLOSES("annotationCloses", "INTEGER", ANNOTATIONS_METRICS, R.string.ya_annotationCloses, R.string.ya_d_annotationCloses),
        ANNOTATION_CLOSE_RATE("annotationCloseRate", "FLOAT", ANNOTATIONS_METRICS, R.string.ya_annotationCloseRate, R.string.ya_d_annotationCloseRate),
        CARD_IMPRESSIONS("cardImpressions", "INTEGER", CARD_METRICS, R.string.ya_cardImpressions, R.string.ya_d_cardImpressions),
        CARD_CLICKS("cardClicks", "INTEGER", CARD_METRICS, R.string.ya_cardClicks, R.string.ya_d_cardClicks),
        CARD_CLICK_RATE("cardClickRate", "FLOAT", CARD_METRICS, R.string.ya_cardClickRate, R.string.ya_d_cardClickRate),
        CARD_TEASER_IMPRESSIONS("cardTeaserImpressions", "INTEGER", CARD_METRICS, R.string.ya_cardTeaserImpressions, R.string.ya_d_cardTeaserImpressions),
        CARD_TEASER_CLICKS("cardTeaserClicks", "INTEGER", CARD_METRICS, R.string.ya_cardTeaserClicks, R.string.ya_d_cardTeaserClicks),
        CARD_TEASER_CLICK_RATE("cardTeaserClickRate", "FLOAT", CARD_METRICS, R.string.ya_cardTeaserClickRate, R.string.ya_d_cardTeaserClickRate),
        TOTAL_SUBSCRIBERS("subscriberCount", "INTEGER", TOTAL_METRICS, R.string.ya_subscriberCount, R.string.ya_d_subscriberCount),
        TOTAL_VIEWS("viewCount", "INTEGER", TOTAL_METRICS, R.string.ya_viewCount, R.string.ya_d_viewsCount),
        TOTAL_VIDEOS("videoCount", "INTEGER", TOTAL_METRICS, R.string.ya_videoCount, R.string.ya_d_videoCount);

        public final String value;
        public final String dataType;
        public final MetricGroups group;
        public final int nameId;
        public final int descriptionId;
        /**
         * False only for AVERAGE_VIEW_DURATION and AVERAGE_VIEW_PERCENTAGE, which are averages
         * rather than counts that can be summed.
         */
        public final boolean cumulativable;

        Metrics(String value, String dataType, MetricGroups group, int nameId, int descriptionId, boolean cumulativable) {
            this.value = value;
            this.dataType = dataType;
            this.group = group;
            this.nameId = nameId;
            this.descriptionId = descriptionId;
            this.cumulativable = cumulativable;
        }

        Metrics(String value, String dataType, MetricGroups group, int nameId, int descriptionId) {
            this(value, dataType, group, nameId, descriptionId, true);
        }

        /**
         * Linear search on value; an unknown or null value returns null.
         */
        public static Metrics of(String value) {
            for(Metrics m : values()) {
                if (m.value.equals(value)) {
                    return m;
                }
            }
            return null;
        }

        /**
         * The LinkedHashMap and LinkedHashSet keep declaration order, so VIEW_METRICS comes first
         * and TOTAL_METRICS last. Groups with no metric, such as PLAYLIST_METRICS and
         * AD_PERFORMANCE_METRICS, are absent from the map.
         */
        public static Map<MetricGroups, Set<Metrics>> getGroupedMetrics() {
            Map<MetricGroups, Set<Metrics>> result = new LinkedHashMap<>();
            for (Metrics m : values()) {
                Set<YouTubeAnalyticsApi.Metrics> set = result.get(m.group);
                if (set == null) {
                    set = new LinkedHashSet<>();
                    result.put(m.group, set);
                }
                set.add(m);
            }
            return result;
        }
    }

    /**
     * value is the Analytics dimension name. requestDateFormat formats the query dates and cuts
     * the start back to its period. responseDateFormat matches the row labels, and timePeriod is
     * the Calendar field stepped by one for each period.
     */
    public enum Dimension {
        DAY("day", new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("yyyy-MM-dd"), Calendar.DAY_OF_MONTH),
        MONTH("month", new SimpleDateFormat("yyyy-MM-01"), new SimpleDateFormat("yyyy-MM"), Calendar.MONTH);

        public final String value;
        public final SimpleDateFormat requestDateFormat;
        public final SimpleDateFormat responseDateFormat;
        public final int timePeriod;

        Dimension(String value, SimpleDateFormat requestDateFormat, SimpleDateFormat responseDateFormat, int timePeriod) {
            this.value = value;
            this.requestDateFormat = requestDateFormat;
            this.responseDateFormat = responseDateFormat;
            this.timePeriod = timePeriod;
        }

        /**
         * Returns null when no dimension has this value; getTimeline then falls back to DAY.
         */
        public static Dimension of(String value) {
            for(Dimension d : values()) {
                if (d.value.equals(value)) {
                    return d;
                }
            }
            return null;
        }
    }
}
