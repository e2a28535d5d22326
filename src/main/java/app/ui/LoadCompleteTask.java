/*
 * Applies the result of a catalog load to AppManager's static state when run. A null item list
 * sets the state to ERROR and leaves the previous catalog, ready flag and timestamp untouched. In
 * both cases it then calls notifyChanged, followed by downloadPending.
 */
package app.ui;

import java.util.List;

public final class LoadCompleteTask implements Runnable {
    public final boolean ready;
    public final List items;
    public final long timestamp;

    public LoadCompleteTask(List items, boolean ready, long timestamp) {
        this.items = items;
        this.ready = ready;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        List entries = this.items;
        AppManager.state = entries != null ? LoadState.READY : LoadState.ERROR;
        if (entries != null) {
            AppManager.catalog = entries;
            AppManager.ready = this.ready;
            AppManager.lastSavedAt = this.timestamp;
        }
        AppManager manager = AppManager.INSTANCE;
        AppManager.notifyChanged();
        AppManager.downloadPending();
    }
}
