/*
 * Two callbacks chosen by kind. Kind 0 reports a download's bytes for its entry (first) to the main
 * thread; kind 1 is a confirm button: it dismisses its dialog (first) and runs its
 * UninstallAction (second).
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ProgressCallback implements Function0<Object> {
    public final Object first;
    public final Object second;
    public final int kind;

    public ProgressCallback(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    public void onProgress(long bytes) {
        AppManager.mainHandler.post(new EntryTimestampTask((PackageOp) first, bytes));
    }

    @Override
    public Object invoke() {
        ((PopupDialog) first).dismiss();
        ((UninstallAction) second).perform();
        return Unit.INSTANCE;
    }
}
