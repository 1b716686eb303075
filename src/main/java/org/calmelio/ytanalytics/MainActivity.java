/*
 * Start screen that shows a bundled HTML page in a WebView, choosing the Russian page when the
 * preferred supported language is Russian. Its add button ends the activity with RESULT_OK and an
 * invalid widget id, while leaving by back keeps the initial RESULT_CANCELED.
 */
package org.calmelio.ytanalytics;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import java.util.Locale;

public class MainActivity extends Activity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_window);

        webView = (WebView) findViewById(R.id.web_view);

        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultValue = new Intent();
                // INVALID_APPWIDGET_ID tells the receiver that no real widget was configured here.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                setResult(RESULT_OK, resultValue);
                finish();
                // Also finishes any activity this one started with request code 0.
                finishActivity(0);
            }
        });

        // JavaScript is enabled for the bundled page.
        webView.getSettings().setJavaScriptEnabled(true);

        Locale locale = null;
        // On API 24 and later the locale list is scanned in order and the first English or Russian
        // entry wins; for a list of German, Russian, English that is Russian. With neither present
        // locale stays null and the English page loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (int i = 0; i < getResources().getConfiguration().getLocales().size(); i++) {
                Locale rLocale = getResources().getConfiguration().getLocales().get(i);
                if (rLocale.getLanguage().equalsIgnoreCase("en") ||
                        rLocale.getLanguage().equalsIgnoreCase("ru")) {
                    locale = rLocale;
                    break;
                }
            }
        } else {
            // Older versions only have the single primary locale.
            locale = getResources().getConfiguration().locale;
        }
        String additionalName = "";
        if(locale != null && locale.getLanguage() != null && locale.getLanguage().equalsIgnoreCase("ru")) {
            additionalName = "_ru";
        }
        // Loads main.html, or main_ru.html for Russian, from the app's assets.
        webView.loadUrl("file:///android_asset/html/main" + additionalName + ".html");


    }

    @Override
    protected void onPause() {
        // Pausing the WebView with the activity stops its page activity while hidden.
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        webView.onResume();
        super.onResume();
    }
}
