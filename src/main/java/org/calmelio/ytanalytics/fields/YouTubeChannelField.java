/*
 * Shows either a signed-in account form with the channel's title and thumbnail, or a sign-in form,
 * depending on the channel last passed to setChannel. The sign-in button saves the widget type
 * under the widget id and asks the application to start YouTube sign-in. Logging out from the
 * account view clears the display and resets the application's auth state for that widget.
 * setWidgetType and setWidgetId should be called before the user taps either control, because both
 * values are read only at click time.
 */
package org.calmelio.ytanalytics.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.google.api.services.youtube.model.Channel;

import org.calmelio.ytanalytics.AnalyticsApp;
import org.calmelio.ytanalytics.R;
import org.calmelio.ytanalytics.WidgetConfigureActivity;
import org.calmelio.ytanalytics.forms.LoginFormView;

public class YouTubeChannelField extends RelativeLayout {
    private RelativeLayout container;
    private TextView textView;
    private SignInButton signInButton;

    private LinearLayout accountForm;
    private LoginFormView accountView;

    private GridLayout signInForm;

    private Channel channel;
    private String widgetType;
    /**
     * Stays -1 until setWidgetId is called, and that -1 is what sign-in and logout pass to the
     * application before then.
     */
    private int widgetId=-1;

    private AnalyticsApp app;

    public YouTubeChannelField(Context context, AttributeSet attrs){
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.channel_field, this, true);
        // Children are read by position from the channel_field layout: the account form first,
        // then the sign-in grid holding the button and a text view.
        container=(RelativeLayout)getChildAt(0);

        accountForm=(LinearLayout)container.getChildAt(0);
        accountView=(LoginFormView)accountForm.getChildAt(0);

        signInForm=(GridLayout)container.getChildAt(1);
        signInButton=(SignInButton)signInForm.getChildAt(0);
        textView=(TextView)signInForm.getChildAt(1);

        // The field starts with no channel, so only the sign-in form is visible.
        reset();

        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectChannel();
            }
        });

        accountView.setLogoutListener(new LoginFormView.LogoutListener() {
            @Override
            public void onLogout() {
                logout();
            }
        });

        // The listeners read app only when clicked, so assigning it after they are attached is
        // enough.
        app = (AnalyticsApp) getContext().getApplicationContext();
    }

    private void logout(){
        reset();
        app.resetAuthState(widgetId);
    }

    private void selectChannel(){
        // The widget type is saved before sign-in starts, keyed by widget id.
        WidgetConfigureActivity.saveField("WIDGET_TYPE", widgetType, getContext(), widgetId);
        app.youTubeSignIn(widgetId, widgetType);
    }

    public void reset(){
        setChannel(null);
    }

    public void setChannel(Channel channel){
        // The channel is stored even when it fails the title check below, so getChannel can return
        // it while the sign-in form is shown.
        this.channel=channel;

        // The null checks run before any dereference. A channel with an empty localized title
        // falls through to the sign-in form.
        if (channel!= null && channel.getSnippet()!=null && !channel.getSnippet().getLocalized().getTitle().isEmpty()){

            String title= channel.getSnippet().getLocalized().getTitle();

            accountView.setDisplayName(title);
            accountForm.setVisibility(View.VISIBLE);
            signInForm.setVisibility(View.GONE);

            // The photo comes from the URL of the default thumbnail.
            accountView.setPhoto(channel.getSnippet().getThumbnails().getDefault().getUrl());
        } else {
            accountForm.setVisibility(View.GONE);
            signInForm.setVisibility(View.VISIBLE);
        }
    }

    public Channel getChannel(){
        return this.channel;
    }

    public void setWidgetType(String widgetType){
        this.widgetType=widgetType;
    }

    public void setWidgetId(int widgetId){
        this.widgetId=widgetId;
    }
}
