/*
 * Shared static state for image loading: a cache directory that starts out null, a map from URL to
 * bitmap, the set of URLs being fetched, a two-thread pool for fetches and a handler on the main
 * looper for results.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ImageCache {
    public static File cacheDir;
    public static final HashMap bitmaps = new HashMap();
    public final static HashSet pending = new HashSet();
    public final static ExecutorService executor = Executors.newFixedThreadPool(2);
    public final static Handler mainHandler = new Handler(Looper.getMainLooper());

    // Runs on executor: fetches or reuses the file for url and posts the result to the main thread.
    public static void load(String url, InvalidateCallback callback) {
        new ImageLoadTask(url, callback, 0).run();
    }
}
