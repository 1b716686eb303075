/*
 * Header view that shows the signed-in user's name, email and a round profile picture, with a
 * spinner menu whose only real entry signs out. The constructor inflates login_form, binds its
 * children by index and shows a default user drawable. setPhoto downloads an image from a URL on
 * an AsyncTask, while setBase64 decodes text that is already Base64 on the calling thread. Both
 * post a circularly cropped bitmap to the photo view. Each download's Base64 text is stored in a
 * static field shared by all instances, which getBase64Img returns.
 */
package org.calmelio.ytanalytics.forms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.calmelio.ytanalytics.R;
import org.calmelio.ytanalytics.adapter.MenuSpinnerAdapter;

public class LoginFormView extends RelativeLayout {
    private RelativeLayout container;
    private TextView displayName;
    private TextView email;
    private ImageView photo;
    private Spinner menu;
    private final TextView textView3;
    /**
     * Static, so it holds the most recent download from any LoginFormView and stays null until one
     * finishes.
     */
    private static String base64Img;
    private LogoutListener logoutListener;
    /**
     * Written by both setPhoto and setBase64; a posted runnable reads this field when it runs, not
     * when it is posted, so it shows whichever decode finished last.
     */
    private Bitmap bitmap;

    public LoginFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.login_form, this, true);

        // Index order in login_form must be: name, email, photo, spinner, then the tappable text
        // at 0 to 4.
        container = (RelativeLayout) this.getChildAt(0);
        displayName = (TextView) container.getChildAt(0);
        email = (TextView) container.getChildAt(1);
        photo = (ImageView) container.getChildAt(2);
        menu = (Spinner) container.getChildAt(3);
        textView3 = (TextView) container.getChildAt(4);

        String signOut = context.getResources().getString(R.string.signOut);
        // The blank first entry is the resting selection; the entry at position 1 is the sign-out
        // choice.
        ArrayAdapter<String> adapter = new MenuSpinnerAdapter<String>(getContext(), android.R.layout.simple_list_item_1, Arrays.asList("", signOut));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        menu.setAdapter(adapter);

        // Tapping this text opens the spinner's dropdown, so the spinner itself needs no visible
        // face.
        textView3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performClick();
            }
        });
        menu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long id) {
                System.out.println("onItemSelected");
                // With no listener registered, picking sign out only resets the selection.
                if (pos == 1 && logoutListener!=null){
                    logoutListener.onLogout();
                }
                // Returning to 0 lets a later choice of sign out fire again, since Spinner only
                // reports a selection that differs from the current one.
                menu.setSelection(0);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                System.out.println("onNothingSelected");
            }
        });

        menu.setSelection(0);
        photo.setImageBitmap(getEmptyBitmap());
    }
    public void setDisplayName(String newLabel) {
        displayName.setText(newLabel);
    }

    public void setEmail(String newValue) {
        email.setText(newValue);
    }
    public void setPhoto(final String photoUrl) {
        System.out.println("=========== setPhoto "+photoUrl);
        if (photoUrl!=null && !photoUrl.isEmpty()){
            // The network read runs off the UI thread; the view is only touched through
            // photo.post.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    try {
                        // The downloaded bytes go through getBase64, which also fills the static
                        // base64Img, and are decoded back here.
                        byte[] decode = Base64.decode(getBase64(photoUrl), Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                        // Bytes that are no image decode to null and leave the current image.
                        if (bitmap == null) {
                            return null;
                        }
                        photo.post(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("=========== set setImageBitmap");
                                photo.setImageBitmap(getCroppedBitmap(bitmap));
                            }
                        });

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();

        } else {
            System.out.println("=========== set getEmptyBitmap");
            // A null or empty URL resets to the default drawable right away, on the caller's
            // thread.
            photo.setImageBitmap(getEmptyBitmap());
        }
    }

    public Bitmap getCroppedBitmap(Bitmap bmp) {
        // Output has the source's size and starts fully transparent in ARGB_8888.
        Bitmap output = Bitmap.createBitmap(bmp.getWidth(),
                bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The circle is centred with radius width/2. For a 100x150 bitmap it is centred at (50,75)
        // with radius 50, so bands 25 pixels high at top and bottom stay transparent.
        canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2, bmp.getWidth() / 2, paint);
        // SRC_IN keeps source pixels only where the circle was drawn, so the photo appears inside
        // the circle and clear outside it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);
        return output;
    }

    public Bitmap getEmptyBitmap(){
        return BitmapFactory.decodeResource(getResources(), R.drawable.user);
    }


    /**
     * Reads the whole response in 1024-byte chunks until read returns -1, then encodes it with
     * Base64.DEFAULT. The result is stored in the static base64Img as well as returned.
     */
    private static String getBase64(String url) throws IOException {
        URL imageUrl = new URL(url);
        InputStream in = null;
        ByteArrayOutputStream out = null;

        try {
            in = imageUrl.openConnection().getInputStream();
            out = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int n;

            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }

            base64Img = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);

            return base64Img;
        }
        finally {
            // The streams are closed in finally, so they are released even when opening or reading
            // throws.
            if (out != null) { out.close(); }
            if (in != null) { in.close(); }
        }
    }

    /**
     * Returns the last downloaded image from any instance, or null if none has finished.
     */
    public String getBase64Img(){
        return base64Img;
    }

    public void setLogoutListener(LogoutListener logoutListener) {
        this.logoutListener = logoutListener;
    }

    public interface LogoutListener {
        void onLogout();
    }

    /**
     * Decodes on the calling thread. Null, or bytes that are no image, leave the current image
     * unchanged.
     */
    public void setBase64(String base64Img) {
        if (base64Img!=null){
            // Unlike setPhoto, the decode runs on the calling thread.
            byte[] decode = Base64.decode(base64Img, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            if (bitmap == null) {
                return;
            }
            photo.post(new Runnable() {
                @Override
                public void run() {
                    photo.setImageBitmap(getCroppedBitmap(bitmap));
                }
            });
        }

    }
}
