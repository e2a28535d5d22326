/*
 * A header or message button of AppUpdateView, chosen by code: 0 and 1 retry and 2 reloads the
 * catalog, 3 updates every app that has an update, 4 opens the system's Wi-Fi settings.
 */
package app.ui;

import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AppAction implements Function0<Object> {
    public final AppUpdateView view;
    public final int code;

    public AppAction(AppUpdateView view, int code) {
        this.view = view;
        this.code = code;
    }

    @Override
    public Object invoke() {
        switch (code) {
            case 3 -> {
                ArrayList<PackageOp> updates = AppManager.getUpdates();
                if (updates.isEmpty()) break;
                AppManager.queueIndex = 0;
                AppManager.queueSize = updates.size();
                AppManager.notifyChanged();
                AppManager.executor.execute(new InstallBatchTask(updates, 2));
            }
            case 4 -> view.getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            default -> AppManager.reload();
        }
        return Unit.INSTANCE;
    }
}
