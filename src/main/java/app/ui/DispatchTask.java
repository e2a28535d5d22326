/*
 * Either copies the device field of a check result into AppManager.blockReason (kind 0) or rebuilds an
 * AppUpdateView's content (any other kind); the payload's type depends on kind.
 */
package app.ui;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object payload;

    public DispatchTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            AppManager.blockReason = ((CheckResult) this.payload).device;
            return;
            default:
            ((AppUpdateView) this.payload).rebuildContent();
            return;
        }
    }
}
