/*
 * Loads one image from a URL into an ImageView on a background thread, sending the stored session
 * value as the Cookie header. onPreExecute paints a grey placeholder, doInBackground fetches and
 * decodes the bitmap, and onPostExecute shows either the bitmap or a cancel icon when decoding
 * failed or an exception was caught.
 */
package com.synetia.mc.API;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.synetia.mc.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadImageWithCookieTask extends AsyncTask<String, Void, Bitmap> {

    ImageView bmImage;
    Context mContext;

    public DownloadImageWithCookieTask(ImageView bmImage, Context c) {
        this.bmImage = bmImage;
        mContext = c;
    }

    private final static String TAG = "DownloadImageWithCookieTask";



    /** The grey background shows while the image loads; views are changed on the main thread only. */
    protected void onPreExecute() {
        bmImage.setImageResource(R.color.graybackground);
    }

    protected Bitmap doInBackground(String... urls) {
        // Only the first URL passed to execute is used; any further ones are ignored.
        String urldisplay = urls[0];
        Bitmap bitmap = null;

        CookieManager cookieManager = CookieManager.getInstance();
        // Clears every cookie held by the WebView cookie store before the request, which sets its
        // Cookie header by hand from MCAPIService instead.
        cookieManager.removeAllCookie();


        try {
            URL url = new URL(urldisplay);
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            Log.i(TAG, "setting cookie");
            urlConnection.setRequestProperty("Cookie", MCAPIService.currentSessionID);
            InputStream in = urlConnection.getInputStream();
            // decodeStream returns null for data it cannot decode, which reaches onPostExecute the
            // same way as a caught exception.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        if (result == null) {
            Log.e(TAG, "error loading bitmap");
            bmImage.setImageResource(R.drawable.ic_action_cancel);
        }
        else
            bmImage.setImageBitmap(result);
    }
}
