/*
 * A Runnable with two roles chosen by kind. Kind 0 finishes an image load on the main thread: it
 * removes the URL from ImageCache.pending and, only when a bitmap arrived, stores it in
 * ImageCache.bitmaps and calls the callback. Any other kind runs an UninstallAction, puts its
 * result into slot 0 of the caller's array and counts down the latch. A thread waiting on that
 * latch can read the result once await returns.
 */
package app.ui;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

public final class BitmapCacheTask implements Runnable {
    public final int kind;
    public final Serializable key;
    public final Object bitmap;
    public final Object listener;

    public BitmapCacheTask(Serializable key, Object bitmap, Object listener, int kind) {
        this.kind = kind;
        this.key = key;
        this.bitmap = bitmap;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String url = (String) this.key;
                Bitmap bitmap = (Bitmap) this.bitmap;
                InvalidateCallback callback = (InvalidateCallback) this.listener;
                // Removing the URL even on failure lets a later request retry it; the callback is
                // not called for failures.
                ImageCache.pending.remove(url);
                if (bitmap != null) {
                    ImageCache.bitmaps.put(url, bitmap);
                    callback.onLoaded();
                }   break;
            default:
            Object[] holder = (Object[]) this.key;
            UninstallAction action = (UninstallAction) this.bitmap;
            CountDownLatch latch = (CountDownLatch) this.listener;
            holder[0] = action.perform();
            latch.countDown();
        }
    }
}
