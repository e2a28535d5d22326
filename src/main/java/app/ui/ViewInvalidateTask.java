/*
 * For kind 0, refreshes every activity in AppManager.apps: with a package name it invalidates only
 * that package's row, and with a null key it rebuilds the whole screen. Any other kind only stores
 * key as AppManager.vin.
 */
package app.ui;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import android.view.View;

import com.cyroza.geelystore.MainActivity;

public final class ViewInvalidateTask implements Runnable {
    public final int kind;
    public final String key;

    public ViewInvalidateTask(String key, int kind) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
            // Iterates over CollectionsKt.toList applied to AppManager.apps; each item must be a MainActivity,
            // or the cast throws.
            for (Object item : CollectionsKt.toList(AppManager.apps)) {
                MainActivity activity = (MainActivity) (ScreenHost) item;
                String packageName = this.key;
                if (packageName != null) {
                    AppUpdateView screen = activity.screen;
                    if (screen != null) {
                        View row = (View) screen.rowsByPackage.get(packageName);
                        // A package with no row on a screen is skipped.
                        if (row != null) {
                            row.invalidate();
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("screen");
                        throw null;
                    }
                } else {
                    AppUpdateView screen2 = activity.screen;
                    if (screen2 != null) {
                        screen2.rebuildContent();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("screen");
                        throw null;
                    }
                }
            }
            return;
            default:
            AppManager.vin = this.key;
            return;
        }
    }
}
