/*
 * Downloads a bitmap in the background like its parent, but sets it as a menu item's icon instead
 * of an image view and keeps the drawable in cachedImage.
 */
package com.calravo.mazelmatch;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import java.lang.ref.WeakReference;

public class IconDownloaderTask extends ImageDownloaderTask {
    public Drawable cachedImage;
    private final WeakReference<MenuItem> menuViewReference;

    public IconDownloaderTask(MenuItem menuView) {
        // The parent is given no view; onPostExecute is overridden below, so that reference is not
        // read.
        super(null);
        menuViewReference = new WeakReference<MenuItem>(menuView);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled or failed download leaves the current icon and cachedImage unchanged.
        if (isCancelled()) {
            bitmap = null;
        }

        if (menuViewReference != null) {
            MenuItem menuView = menuViewReference.get();
            if (menuView != null) {
                if (bitmap != null) {
                    cachedImage = new BitmapDrawable(bitmap);
                    menuView.setIcon(cachedImage);
                }
            }
        }
    }
}
