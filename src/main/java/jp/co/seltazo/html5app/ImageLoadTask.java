package jp.co.seltazo.html5app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a list row's picture from its URL, then shows it in place of the row's progress bar, if
 * the row still shows that URL (rows are reused while scrolling).
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView image;
    private final ProgressBar bar;
    private String url;

    public ImageLoadTask(ImageView image, ProgressBar bar) {
        this.image = image;
        this.bar = bar;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        url = urls[0];
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null || !url.equals(image.getTag())) {
            return;
        }
        image.setImageBitmap(bitmap);
        image.setVisibility(View.VISIBLE);
        bar.setVisibility(View.GONE);
    }
}
