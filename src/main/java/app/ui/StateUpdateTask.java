/*
 * Changes one package's entry in AppManager.statuses according to an action code. Action 0 marks
 * the package DOWNLOADING and notifies listeners. Action 1 runs the uninstall and posts the
 * outcome to the main handler as an ImageLoadTask, which stores a FAILED state or removes the
 * entry. Any other code switches an existing entry to INSTALLING.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class StateUpdateTask implements Runnable {
    public final int action;
    public final PackageOp target;

    public StateUpdateTask(PackageOp target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        AppState state;
        switch (this.action) {
            case 0:
                AppManager.statuses.put(this.target.packageName, new AppState(InstallState.DOWNLOADING, null, 6));
                AppManager.notifyChanged();
                return;
            case 1:
                String packageName = this.target.packageName;
                AppInstaller appInstaller = AppManager.ops;
                // With no installer set, Intrinsics.throwUninitializedPropertyAccessException is called with the field name and null is thrown,
                // which raises a NullPointerException if that call returns.
                if (appInstaller == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ops");
                    throw null;
                }
                InstallError uninstall;
                try {
                    uninstall = appInstaller.uninstall(packageName);
                } catch (InterruptedException e) {
                    uninstall = InstallError.UNINSTALL;
                }
                AppManager manager = AppManager.INSTANCE;
                if (uninstall != null) {
                    state = new AppState(InstallState.FAILED, uninstall, 2);
                } else {
                    state = null;
                }
                // The outcome is posted to mainHandler instead of being written here; a null state
                // there removes the package's entry.
                AppManager.mainHandler.post(new ImageLoadTask(state, packageName));
                return;
            default:
                // An absent entry stays absent, but listeners are still notified.
                AppState appState = (AppState) AppManager.statuses.get(this.target.packageName);
                if (appState != null) {
                    appState.status = InstallState.INSTALLING;
                }
                AppManager.notifyChanged();
                return;
        }
    }
}
