/*
 * Called on the main thread once an image has been stored in ImageCache.
 */
package app.ui;

public interface InvalidateCallback {
    void onLoaded();
}
