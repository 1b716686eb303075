/*
 * Shows a help dialog that renders a bundled HTML page in a WebView with JavaScript on. It picks a
 * Russian page when the chosen locale is Russian and the default page otherwise. The OK button has
 * an empty listener, so clicking it only dismisses the dialog.
 */
package org.calmelio.ytanalytics.dialog.help;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import java.util.Locale;

import org.calmelio.ytanalytics.R;

public class CreateAnalyticsAccountHelpDialog {

    public static void show(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        LayoutInflater inflater = LayoutInflater.from(context);

        View dynamicFields = inflater.inflate(R.layout.create_google_analytics_account_help, null);
        WebView webView = (WebView) dynamicFields.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        Locale locale = null;

        // On Android N and later the locale list is scanned for the first English or Russian
        // entry. If none matches, the loop leaves the last entry in place, so [de, fr] ends on fr
        // and loads the default page, while [de, ru, en] stops at ru.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (int i = 0; i < context.getResources().getConfiguration().getLocales().size(); i++) {
                locale = context.getResources().getConfiguration().getLocales().get(i);
                if(locale.getLanguage().equalsIgnoreCase("en") || locale.getLanguage().equalsIgnoreCase("ru")) {
                    break;
                }
            }
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        webView.loadUrl("file:///android_asset/html/create_google_analytics_account"
                + (locale != null && locale.getLanguage() != null
                   && locale.getLanguage().equalsIgnoreCase("ru") ? "_ru" :  "")
                + ".html");

        builder.setView(dynamicFields);
        builder.show();
    }
}
