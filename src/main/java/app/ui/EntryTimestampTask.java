/*
 * Records a time on a package's AppState in AppManager.statuses, if an entry exists. It then
 * always posts a kind-0 ViewInvalidateTask to the main handler so that the package's row is
 * redrawn.
 */
package app.ui;

public final class EntryTimestampTask implements Runnable {
    public final PackageOp entry;
    public final long time;

    public EntryTimestampTask(PackageOp entry, long time) {
        this.entry = entry;
        this.time = time;
    }

    @Override
    public final void run() {
        AppState state = (AppState) AppManager.statuses.get(this.entry.packageName);
        if (state != null) {
            state.updatedAt = this.time;
        }
        AppManager manager = AppManager.INSTANCE;
        AppManager.mainHandler.post(new ViewInvalidateTask(this.entry.packageName, 0));
    }
}
