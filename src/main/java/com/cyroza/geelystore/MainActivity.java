/*
 * Main screen of the store: hosts an AppUpdateView and routes its actions (retry, open, uninstall)
 * to the shared AppManager state. Lifecycle callbacks keep AppManager.apps, the Wi-Fi receiver and
 * the night-mode theme in step with visibility, and onResume triggers pending downloads and
 * conditional reloads. Reloads depend on AppManager.state, so refreshIfReady and the "reload"
 * extra both avoid restarting while a load is in progress.
 */
package com.cyroza.geelystore;

import app.ui.PackageOp;
import app.ui.AppManager;
import app.ui.AppState;
import app.ui.AppUpdateView;
import app.ui.AppUtils;
import app.ui.AssetRegistry;
import app.ui.ClickListener;
import app.ui.DeferredAction;
import app.ui.ImageCache;
import app.ui.Icons;
import app.ui.InstallState;
import app.ui.LoadState;
import app.ui.InstallBatchTask;
import app.ui.PopupDialog;
import app.ui.ProgressCallback;
import app.ui.ScreenHost;
import app.ui.UiStyles;
import app.ui.UninstallAction;
import app.ui.WifiStateReceiver;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class MainActivity extends Activity implements ScreenHost {
	public static final int defaultFlag = 0;

	public AppUpdateView screen;
	public Boolean isLightMode;
	public final WifiStateReceiver wifiReceiver = new WifiStateReceiver(this);

	// Reload from a failed or blocked state, or from READY when AppManager.ready is set
	public static void refreshIfReady() {
		final Set blocked = SetsKt.setOf(new LoadState[] { LoadState.ERROR, LoadState.NO_VIN, LoadState.UNREGISTERED, LoadState.PENDING });
		// Example: state READY with AppManager.ready false, or state LOADING, returns without
		// reloading; ERROR always reloads.
		if (!(blocked.contains(AppManager.state) || AppManager.state == LoadState.READY && AppManager.ready)) return;
		AppManager.reload();
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keep the screen on while this activity is visible
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Stash the AssetManager for use outside the activity
		AssetRegistry.assetManager = getAssets();
		// Directory for cached icons
		ImageCache.cacheDir = new File(getFilesDir(), "icons");
		ImageCache.cacheDir.mkdirs();
		// The screen must exist before applyNightMode, which calls screen.rebuildContent on its
		// first run.
		screen = new AppUpdateView(this, this);
		applyNightMode(); // sets isLightMode, then rebuilds content via rebuildContent()
		setContentView(screen);
	}

	@Override
	public final void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public final void onResume() {
		super.onResume();
		screen.rebuildContent();
		// Runs on every resume, so pending downloads restart whenever the user returns to the
		// screen.
		AppManager.downloadPending();
		// Reload once when launched with the "reload" extra, unless a load is already running
		if (getIntent().getBooleanExtra("reload", false)) {
			// Removing the extra makes the reload one-shot; onNewIntent stores a fresh intent, so
			// a new launch with the extra triggers it again.
			getIntent().removeExtra("reload");
			if (AppManager.state != LoadState.LOADING) {
				AppManager.reload();
			}
		}
		refreshIfReady();
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Registration here is undone in onStop, so AppManager.apps holds this activity only while
		// it is started.
		AppManager.apps.add(this);
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	@Override
	public final void onStop() {
		// Unregister before super.onStop, mirroring the order used in onStart.
		unregisterReceiver(wifiReceiver);
		AppManager.apps.remove(this);
		super.onStop();
	}

	@Override
	public final void onBackPressed() {
		final PopupDialog current = PopupDialog.current;
		// Back first closes an attached popup and only leaves the activity when none is showing.
		if (current != null && current.isAttachedToWindow()) {
			current.dismiss();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public final void onConfigurationChanged(final Configuration c) {
		super.onConfigurationChanged(c);
		applyNightMode();
	}

	// Re-evaluate night mode: theme colours + repaint only when the flag actually flipped.
	public final void applyNightMode() {
		final int flag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		final Boolean light = Boolean.valueOf(flag != Configuration.UI_MODE_NIGHT_YES);
		// isLightMode starts null, so the first call never matches and always applies the theme.
		if (light.equals(isLightMode)) return;
		isLightMode = light;
		AppUtils.useAltGradient = isLightMode;
		getWindow().setBackgroundDrawable(new ColorDrawable(UiStyles.pickColor(0xFF05090FL, 0xFFEEF2F7L)));
		getWindow().setNavigationBarColor(UiStyles.pickColor(0xFF05090FL, 0xFFEEF2F7L));
		screen.rebuildContent();
	}

	// --- action helpers invoked from AppUpdateView ---

	// Clear a FAILED status and queue the app again
	public final void retryDevice(final PackageOp app) {
		final HashMap statuses = AppManager.statuses;
		final AppState cur = (AppState) statuses.get(app.packageName);
		// A missing status reads as null, so only an existing FAILED entry is cleared before
		// re-queuing.
		if ((cur != null ? cur.status : null) == InstallState.FAILED) {
			statuses.remove(app.packageName);
			AppManager.notifyChanged();
		}
		// A null batch means there is nothing to run; otherwise the work is handed to
		// AppManager.executor.
		final ArrayList batch = AppManager.prepareBatch(app);
		if (batch == null) return;
		AppManager.executor.execute(new InstallBatchTask(batch, 1));
	}

	public final void openApp(final PackageOp app) {
		// No launch intent means the package has no launchable activity, so a toast is shown
		// instead.
		final Intent intent = AppManager.ops.packageManager.getLaunchIntentForPackage(app.packageName);
		if (intent == null) {
			Toast.makeText(this, app.name + " kh\u00f4ng c\u00f3 m\u00e0n h\u00ecnh \u0111\u1ec3 m\u1edf", Toast.LENGTH_SHORT).show();
			return;
		}
		startActivity(intent);
	}

	// Confirm and run an app uninstall
	public final void confirmUninstall(final PackageOp app) {
		final String title = "G\u1ee1 c\u00e0i \u0111\u1eb7t " + app.name + "?";
		final List lines = CollectionsKt.listOf("\u1ee8ng d\u1ee5ng v\u00e0 d\u1eef li\u1ec7u c\u1ee7a n\u00f3 s\u1ebd b\u1ecb xo\u00e1 kh\u1ecfi m\u00e0n h\u00ecnh xe.");
		final UninstallAction uninstall = new UninstallAction(app, 0);
		final PopupDialog dialog = new PopupDialog(this, Icons.uninstall, title);
		// Buttons sit 24 px below the measured body text.
		final float bodyTop = PopupDialog.Companion.addParagraphs(dialog, lines) + 24.0F;
		final View cancel = PopupDialog.Companion.makeButton(dialog, "Hu\u1ef7", 2);
		final float right = dialog.designWidth - 32.0F;
		// Buttons are 180x60, right-aligned with a 32 px margin. For a width of 600, right is 568,
		// so cancel starts at x 388 and confirm at 192, leaving a 16 px gap.
		dialog.sub.addPositioned(cancel, right - 180.0F, bodyTop, 180.0F, 60.0F);
		final DeferredAction cancelAction = new DeferredAction(dialog, 2);
		cancel.setOnClickListener(new ClickListener(1, cancelAction));
		final View confirm = PopupDialog.Companion.makeButton(dialog, "G\u1ee1 c\u00e0i \u0111\u1eb7t", 1);
		dialog.sub.addPositioned(confirm, right - 360.0F - 16.0F, bodyTop, 180.0F, 60.0F);
		final ProgressCallback confirmAction = new ProgressCallback(dialog, uninstall, 1);
		confirm.setOnClickListener(new ClickListener(1, confirmAction));
		// The final height adds the 60 px button row and a 32 px bottom margin below bodyTop.
		PopupDialog.Companion.show(dialog, bodyTop + 60.0F + 32.0F);
	}
}
