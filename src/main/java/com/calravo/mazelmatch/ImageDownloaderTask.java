/*
 * Runs the download on a background thread and holds the target ImageView only through a weak
 * reference, so a view that was collected before the download ends is skipped. A download that
 * fails, is cancelled or returns a non-200 status shows a placeholder drawable instead.
 */
package com.calravo.mazelmatch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

////////////////////////////////////////////////////////////////////////////////
// Downloads an image in the background and shows it in the given view
////////////////////////////////////////////////////////////////////////////////
class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;

    public ImageDownloaderTask(ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first parameter is used, as the image URL.
        return downloadBitmap(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();

            if (imageView != null) {
                if (bitmap != null) {
                    // A downloaded image is fitted inside the view and centered on a black
                    // background.
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setBackgroundColor(Color.BLACK);

                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageDrawable(imageView.getContext().getResources()
                            .getDrawable(R.drawable.placeholder));
                }
            }
        }
    }

    private Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            // Reading the response code sends the request; any status other than 200 returns null
            // and ends in the placeholder.
            int statusCode = urlConnection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                // decodeStream returns null for data it cannot decode, and onPostExecute then
                // shows the placeholder.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                return bitmap;
            }
        } catch (Exception e) {
            // Any failure is only logged, and the method falls through to return null.
            Log.w("ImageDownloader", "Error downloading image from " + url);
        } finally {
            // The finally block disconnects on every path, including the early returns.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
