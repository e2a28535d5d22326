/*
 * A card button of AppUpdateView, chosen by code: 0, 5 and 7 install or update the app, 1 and 3
 * open it, 2 and 4 ask to uninstall it, 6 answers the locked VIP button.
 */
package app.ui;

import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActionRunnable implements Function0<Object> {
    public final AppUpdateView view;
    public final PackageOp op;
    public final int code;

    public ActionRunnable(AppUpdateView view, PackageOp op, int code) {
        this.view = view;
        this.op = op;
        this.code = code;
    }

    @Override
    public Object invoke() {
        ScreenHost host = view.mainActivity;
        switch (code) {
            case 1, 3 -> host.openApp(op);
            case 2, 4 -> host.confirmUninstall(op);
            case 6 -> Toast.makeText(view.getContext(), op.name + " chỉ dành cho xe VIP", Toast.LENGTH_SHORT).show();
            default -> host.retryDevice(op);
        }
        return Unit.INSTANCE;
    }
}
