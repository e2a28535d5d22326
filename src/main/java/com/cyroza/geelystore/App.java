/*
 * Sets the shared AppManager context and its AppInstaller when the process starts, before the
 * first reload, so later components find them already set.
 */
package com.cyroza.geelystore;

import app.ui.AppInstaller;
import app.ui.AppManager;

import android.app.Application;
import android.content.Context;

public final class App extends Application {
	@Override
	public final void onCreate() {
		super.onCreate();
		final AppManager mgr = AppManager.INSTANCE;
		final Context ctx = getApplicationContext();
		AppManager.ctx = ctx;
		AppManager.ops = new AppInstaller(ctx);
		mgr.reload();
	}
}
