/*
 * Application-wide holder for OAuth sign-in and token refresh, used by the widget configure
 * screens and by Reporting. youTubeSignIn builds an AppAuth authorization request whose result
 * returns to the configure activity for the widget type. That activity passes the result intent to
 * handleAuthorizationResponse, which exchanges the code for tokens, keeps the AuthState in
 * authStatesMap by widget id and persists it with WidgetConfigureActivity.saveField.
 * doOperationWithFreshToken later looks that state up (memory, then the widget's stored JSON, then
 * the shared -1 entry) and passes an access token or null to a callback. All of these share one
 * lazily created AuthorizationService, which is disposed and recreated on demand.
 */
package org.calmelio.ytanalytics;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class AnalyticsApp extends Application {

    // The authorization service.
    private AuthorizationService authorizationService;

    /**
     * Only used as the context when youTubeSignIn has to create the authorization service;
     * setCurrentActivity must be called before sign-in, and an already existing service ignores
     * the context.
     */
    private Activity currentActivity;

    // The saved state.
    private Map<Integer, AuthState> authStatesMap = new HashMap<>();

    /**
     * Read-only analytics and YouTube data access plus basic profile and email, all requested in
     * one authorization.
     */
    private static final String[] SCOPES = {
            "https://www.googleapis.com/auth/yt-analytics.readonly",
            "https://www.googleapis.com/auth/youtube.readonly",
            "https://www.googleapis.com/auth/userinfo.profile",
            "https://www.googleapis.com/auth/userinfo.email"
    };


    // The GoogleAnalytics object, used for initializing the SDK.
    private static Tracker sTracker;
    private static GoogleAnalytics sAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("+++++++++++++++++++++++++++++ create app ++++++++++++++++++++++++++");
        // Must run before getDefaultTracker, which builds its tracker from this instance.
        sAnalytics = GoogleAnalytics.getInstance(this);
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     *
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // The tracker is created once and then reused; the method is synchronized so concurrent
        // first calls cannot build two trackers.
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);

            sTracker.enableAutoActivityTracking(true);

        }
        return sTracker;
    }

    /**
     * Starts the browser authorization for one widget; the outcome arrives later as an intent to
     * the matching configure activity, not as a return value.
     */
    public void youTubeSignIn(int widgetId, String widgetType) {
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
                Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"), // authorization endpoint
                Uri.parse("https://www.googleapis.com/oauth2/v4/token")); // token endpoint


        // Custom-scheme redirect that the authorization server sends the browser back to after
        // consent.
        Uri redirectUri = Uri.parse("org.calmelio.ytanalytics:/oauth2callback");
        // Response type CODE means the result carries an authorization code, which
        // handleAuthorizationResponse later exchanges for tokens.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                serviceConfiguration,
                "YOUR_CLIENT_ID.apps.googleusercontent.com",
                ResponseTypeValues.CODE,
                redirectUri);
        builder.setScopes(SCOPES);

        AuthorizationRequest request = builder.build();

        Class clazz;
        // "barChart" selects the bar chart screen and "totalWidget" the total screen; any other
        // value, including null, falls through to the line chart screen.
        if ("barChart".equals(widgetType)) {
            clazz = BarChartWidgetConfigureActivity.class;

        } else if ("totalWidget".equals(widgetType)) {
            clazz = TotalWidgetConfigureActivity.class;
        } else {
            clazz = LineChartWidgetConfigureActivity.class;
        }
        Intent intent = new Intent(this, clazz);
        // The action marks the intent as carrying an authorization result so the receiving
        // activity can tell it apart from a normal launch.
        intent.setAction("org.calmelio.ytanalytics.HANDLE_AUTHORIZATION_RESPONSE");
        // Brings an existing instance of the configure activity to the front instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The widget id travels with the result so handleAuthorizationResponse stores tokens under
        // the right widget.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Using the request's hash as the request code gives distinct requests distinct
        // PendingIntents instead of one reused entry.
        PendingIntent postAuthorizationIntent = PendingIntent.getActivity(
                this, request.hashCode(), intent, 0);

        try {
            getAuthorizationService(currentActivity).performAuthorizationRequest(
                    request, postAuthorizationIntent);

        } catch (android.util.AndroidRuntimeException e) {
            // A failure to launch the flow is only printed, so no result intent ever arrives for
            // this widget.
            e.printStackTrace();
        }
    }

    /**
     * Stores a fresh AuthState for the widget, replacing any older one, even when the intent
     * carries an error. Only when an authorization response is present does it exchange the code;
     * on success it updates that state, saves its JSON under "AUTH_STATE" and calls the callback.
     * On cancellation, error or a failed exchange the callback is never called.
     */
    public void handleAuthorizationResponse(final int widgetId, Intent intent,
                                            final AnalyticsApp.ResponseCallback<TokenResponse> callback) {
        final AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(intent);
        AuthorizationException error = AuthorizationException.fromIntent(intent);
        // Built from whichever of response and error the intent holds.
        AuthState authState = new AuthState(authResponse, error);
        authStatesMap.put(widgetId, authState);

        if (authResponse != null) {
            final AuthorizationService authService = getAuthorizationService(this);
            authService.performTokenRequest(
                    authResponse.createTokenExchangeRequest(),
                    new AuthorizationService.TokenResponseCallback() {
                        @Override
                        public void onTokenRequestCompleted(
                                @Nullable TokenResponse tokenResponse,
                                @Nullable AuthorizationException authException) {
                            // A failed exchange is dropped without notice; the callback runs only
                            // for a non-null token response.
                            if (authException == null) {
                                if (tokenResponse != null) {
                                    // The state is looked up again by widget id when the exchange
                                    // completes, not captured from the outer scope.
                                    AuthState authState = authStatesMap.get(widgetId);
                                    authState.update(tokenResponse, null);
                                    // Persisting the JSON lets doOperationWithFreshToken rebuild
                                    // the state after authStatesMap is lost.
                                    WidgetConfigureActivity.saveField("AUTH_STATE", authState.jsonSerializeString(),
                                            getApplicationContext(), widgetId);
                                    callback.execute(tokenResponse);
                                }
                            }
                        }
                    });
        }
        // Runs right after the token request is issued; the next getAuthorizationService call
        // creates a new service.
        disposeAuthorizationService();
    }

    /**
     * An IllegalArgumentException from dispose is only printed; the field is nulled in both cases
     * so a later call builds a new service.
     */
    private void disposeAuthorizationService() {
        if (authorizationService != null) {
            try {
                authorizationService.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            authorizationService = null;
        }
    }

    /**
     * Looks up state in this order: the in-memory map, the widget's saved "AUTH_STATE", and, only
     * when that is empty and "LOGOUT" is not "true", the entry saved under id -1. Example: widget
     * 7 with nothing saved and no logout uses the -1 state; after resetAuthState(7) the map holds
     * null, the saved string is empty and the fallback is skipped, so the callback gets null.
     */
    public void doOperationWithFreshToken(final int widgetId, final ResponseCallback<String> callback) {
        String authState = WidgetConfigureActivity.loadField("AUTH_STATE", "", getApplicationContext(), widgetId);
        // "LOGOUT" is set to "true" by resetAuthState and keeps a logged-out widget from
        // inheriting the shared -1 account.
        if (!"true".equals(WidgetConfigureActivity.loadField("LOGOUT", "",
                getApplicationContext(), widgetId)) && authState.isEmpty()) {
            authState = WidgetConfigureActivity.loadField("AUTH_STATE", "", getApplicationContext(), -1);
        }

        // In-memory state wins over the stored JSON, which is parsed only when the map has nothing
        // for this widget.
        AuthState authStateInstance = authStatesMap.get(widgetId);
        if (authStateInstance == null && !authState.equals("")) {
            try {
                // A malformed JSON string leaves the instance null.
                authStateInstance = AuthState.jsonDeserialize(authState);
            } catch (JSONException e) {
                // the callback is invoked below with null
                e.printStackTrace();
            }
        }
        if (authStateInstance != null) {
            try {
                // AppAuth refreshes the token first if it has expired. The exception argument is
                // not checked, so callers see only the token, which is null when the refresh
                // failed.
                authStateInstance.performActionWithFreshTokens(getAuthorizationService(this), new AuthState.AuthStateAction() {
                    @Override
                    public void execute(@Nullable String accessToken, @Nullable String idToken, @Nullable AuthorizationException ex) {
                        callback.execute(accessToken);
                        disposeAuthorizationService();
                    }
                });
            } catch (Exception e) {
                // A synchronous failure is reported the same way as a missing token.
                callback.execute(null);
            }
        } else {
            callback.execute(null);
        }

    }

    /**
     * Creates the shared service on first use; the context argument matters only then.
     */
    public AuthorizationService getAuthorizationService(Context context) {
        if (authorizationService == null) {
            authorizationService = new AuthorizationService(context);
        }
        return authorizationService;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Clears the stored token and channel fields and marks the widget logged out, which blocks the
     * -1 fallback in doOperationWithFreshToken and in Reporting's channel lookup.
     */
    public void resetAuthState(int widgetId) {
        WidgetConfigureActivity.saveField("AUTH_STATE", "",
                getApplicationContext(), widgetId);
        WidgetConfigureActivity.saveField("channelId", "",
                getApplicationContext(), widgetId);
        WidgetConfigureActivity.saveField("channelImageUrl", "",
                getApplicationContext(), widgetId);
        WidgetConfigureActivity.saveField("channelTitle", "",
                getApplicationContext(), widgetId);
        WidgetConfigureActivity.saveField("LOGOUT", "true",
                getApplicationContext(), widgetId);
        // A null entry makes the map lookup fail, so doOperationWithFreshToken falls through to
        // the now empty stored string.
        authStatesMap.put(widgetId, null);
    }

    /**
     * Single-method callback used for token and token-response delivery.
     */
    public interface ResponseCallback<T> {
        void execute(T data);
    }
}
