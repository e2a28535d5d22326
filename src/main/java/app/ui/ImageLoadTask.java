/*
 * A Runnable whose behaviour is chosen by kind, with first and second as untyped payloads whose
 * types depend on kind. Kind 0 loads an image URL into a file in ImageCache.cacheDir, reusing an
 * existing file, decodes it and posts a BitmapCacheTask with the bitmap or null to the main
 * handler. Kind 1 stores or removes a package's AppState in AppManager.statuses. Kind 2 replaces
 * the catalog from a check result and sets a load state. Any other kind scrolls a ScrollView to a
 * view's offset. Kinds 1 and 2 end with notifyChanged.
 */
package app.ui;

import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

public final class ImageLoadTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * The parameter order is second before first; swapping them makes the casts in run fail.
     */
    public ImageLoadTask(Object second, Object first, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    /**
     * Fixes kind 1: first is the state to store, or null to remove the entry, and second is the
     * package name.
     */
    public ImageLoadTask(AppState appState, String packageName) {
        this.kind = 1;
        this.first = appState;
        this.second = packageName;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            try {
                String url = (String) this.second;
                InvalidateCallback callback = (InvalidateCallback) this.first;
                File dir = ImageCache.cacheDir;
                if (dir != null) {
                    Bitmap bitmap = null;
                    // cache files are named after the SHA-1 of the URL
                    String name = ArraysKt.joinToString(MessageDigest.getInstance("SHA-1").digest(url.getBytes(Charsets.UTF_8)), "", "", "", -1, "", new TlsSocketFactoryProvider(2));
                    File file = new File(dir, name);
                    // An existing file is reused without checking its content; only a missing file
                    // is fetched.
                    boolean cached = file.exists();
                    if (!cached) {
                        try {
                            HttpURLConnection connection = NetUtil.INSTANCE.openConnection2(url, 10000);
                            boolean saved = false;
                            try {
                                // Only a 200 response is written. Any other status leaves cached
                                // false, so no bitmap is decoded.
                                if (connection.getResponseCode() == 200) {
                                    try (FileOutputStream stream = new FileOutputStream(file);
                                         InputStream input = connection.getInputStream()) {
                                        // try-with-resources closes both streams before saved is
                                        // set, so a failure during the copy never marks the file
                                        // as saved.
                                        ByteStreamsKt.copyTo(input, stream, 8192);
                                    }
                                    saved = true;
                                }
                            } finally {
                                // The connection is released whether or not the copy succeeded.
                                connection.disconnect();
                            }
                            cached = saved;
                        } catch (Exception e) {
                            file.delete();
                        }
                    }
                    if (cached) {
                        // decodeFile returns null for data it cannot decode, and that null is
                        // posted like a failed download.
                        bitmap = BitmapFactory.decodeFile(file.getPath());
                    }
                    // A BitmapCacheTask is posted in every outcome, so the URL is always removed
                    // from ImageCache.pending on the main thread.
                    ImageCache.mainHandler.post(new BitmapCacheTask(url, bitmap, callback, 0));
                    return;
                }
                // A null cacheDir is reported through Intrinsics.throwUninitializedPropertyAccessException with the field name, after which
                // null is thrown.
                Intrinsics.throwUninitializedPropertyAccessException("dir");
                throw null;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
            case 1:
            AppState state = (AppState) this.first;
            String packageName = (String) this.second;
            if (state == null) {
                AppManager.statuses.remove(packageName);
            } else {
                AppManager.statuses.put(packageName, state);
            }
            AppManager.notifyChanged();
            return;
            case 2:
            CheckResult result = (CheckResult) this.second;
            LoadState errorState = (LoadState) this.first;
            // Only the apps list is taken from the check result; ready is cleared and the given
            // state is set.
            AppManager.catalog = result.apps;
            AppManager.ready = false;
            AppManager.state = errorState;
            AppManager.notifyChanged();
            return;
            default:
            ((ScrollView) this.second).scrollTo(0, ((AppUpdateView) this.first).scrollOffset);
            return;
        }
    }

    // Rethrows checked exceptions unchanged from run().
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
