/*
 * On a Wi-Fi state change, redraws the screen's header, reloads where MainActivity.refreshIfReady
 * allows, and resumes downloads that wait for the network.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyroza.geelystore.MainActivity;

public final class WifiStateReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public WifiStateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity.screen != null) activity.screen.rebuildContent();
        MainActivity.refreshIfReady();
        AppManager.mainHandler.post(new ReloadTask(2));
    }
}
