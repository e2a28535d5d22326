/*
 * Runs on the main thread. Kind 0 marks the app UNINSTALLING and hands the uninstall to the
 * executor. Kind 1 is one step of update all: it prepares the app's batch and returns it.
 */
package app.ui;

import java.util.ArrayList;

public final class UninstallAction {
    public final PackageOp op;
    public final int kind;

    public UninstallAction(PackageOp op, int kind) {
        this.op = op;
        this.kind = kind;
    }

    public ArrayList<PackageOp> perform() {
        if (kind == 1) return AppManager.prepareBatch(op);
        AppManager.statuses.put(op.packageName, new AppState(InstallState.UNINSTALLING, null, 6));
        AppManager.notifyChanged();
        AppManager.executor.execute(new StateUpdateTask(op, 1));
        return null;
    }
}
