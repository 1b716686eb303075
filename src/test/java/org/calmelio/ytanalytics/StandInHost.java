package org.calmelio.ytanalytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.calmelio.ytanalytics.fields.ComboBoxField;
import org.calmelio.ytanalytics.fields.TextField;
import org.calmelio.ytanalytics.fields.YouTubeChannelField;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.YouTubeStandIn;

/**
 * The host's part in the tests: starts the stand-in, plays the browser of the sign-in flow, and
 * places widgets as a home screen would.
 */
final class StandInHost {

    private StandInHost() {
    }

    /**
     * Starts the stand-in and gives the app's context. Reporting keeps the first context it is
     * given for the process, so each test, a new app, starts it anew.
     */
    static Context context() throws Exception {
        YouTubeStandIn.start();
        java.lang.reflect.Field instance = Reporting.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        return RuntimeEnvironment.getApplication();
    }

    /** Registers a browser with the package manager, so that AppAuth can start its request. */
    static void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature("0102")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
        ComponentName component = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Places a widget of the provider's kind and opens its configure screen, as a home screen does.
     */
    static <T extends WidgetConfigureActivity> ActivityController<T> placeWidget(
            Class<? extends AppWidgetProvider> provider, Class<T> configureScreen, int layout) {
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(provider, layout);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(configureScreen, intent).setup();
    }

    /**
     * Places a widget through its configure screen: the sign-in, the metric, save. Waits for the
     * first load that the save starts and gives the widget id.
     */
    static int placeAndSave(Class<? extends AppWidgetProvider> provider,
                            Class<? extends WidgetConfigureActivity> configureScreen, int layout, String metric)
            throws Exception {
        final ActivityController<? extends WidgetConfigureActivity> screen = placeWidget(provider, configureScreen, layout);
        signIn(screen);
        final int id = screen.get().getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        ((ComboBoxField) screen.get().findViewById(R.id.metricField)).setValue(metric);
        ((TextField) screen.get().findViewById(R.id.titleField)).setText("My " + metric);
        screen.get().findViewById(R.id.saveButton).performClick();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return WidgetConfigureActivity.loadField("updatedDate", null, screen.get(), id) != null;
            }
        });
        return id;
    }

    /**
     * Taps the sign-in button and plays the browser: follows the authorization request at the
     * stand-in and hands its redirect back to the app, then waits for the channel to show.
     */
    static void signIn(ActivityController<? extends WidgetConfigureActivity> screen) throws Exception {
        installBrowser();
        Activity activity = screen.get();
        ViewGroup channel = (ViewGroup) activity.findViewById(R.id.channelField);
        ViewGroup signInForm = (ViewGroup) ((ViewGroup) channel.getChildAt(0)).getChildAt(1);
        // SignInButton hands the click listener to the button inside it.
        ((ViewGroup) signInForm.getChildAt(0)).getChildAt(0).performClick();

        Intent management = shadowOf(activity).getNextStartedActivity();
        ActivityController<AuthorizationManagementActivity> manager =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, management).setup();
        Intent browser = shadowOf(manager.get()).getNextStartedActivity();

        HttpURLConnection connection = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();

        Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup().get();
        manager.newIntent(shadowOf(receiver).getNextStartedActivity()).resume();
        screen.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return ((YouTubeChannelField) activity.findViewById(R.id.channelField))
                        .getChannel() != null;
            }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the loads that the app started have drawn their last frame: the report threads,
     * then the spinner's frames (twice, as a running frame may queue one more). A frame begun
     * before a test's next step would otherwise land after it.
     */
    static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(Reporting.class.getName())) {
                thread.join(20000);
            }
        }
        for (int i = 0; i < 2; i++) {
            final CountDownLatch frames = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    frames.countDown();
                }
            });
            frames.await(20, TimeUnit.SECONDS);
        }
        idle();
    }

    interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(Condition condition) throws InterruptedException {
        waitFor(condition, 20000);
    }

    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
