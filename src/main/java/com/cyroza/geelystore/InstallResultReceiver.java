/*
 * Turns PackageInstaller status broadcasts into hand-offs to threads waiting on an install or
 * uninstall result. Each broadcast carries an int "token" extra, which is looked up in the static
 * pendingResults map to find a SynchronousQueue registered by the waiting side. A broadcast asking
 * for user action first opens the confirmation screen, then is handed off like any other result.
 * Broadcasts with no registered queue are dropped.
 */
package com.cyroza.geelystore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public final class InstallResultReceiver extends BroadcastReceiver {
	/**
	 * Maps an Integer token to a SynchronousQueue; a broadcast reaches a waiter only while a queue
	 * is registered under its token.
	 */
	public static final ConcurrentHashMap pendingResults = new ConcurrentHashMap();

	@Override
	public final void onReceive(final Context c, final Intent i) {
		try {
			// A broadcast with no status extra is treated as STATUS_FAILURE.
			final int status = i.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_FAILURE);
			final ConcurrentHashMap pendingResults = InstallResultReceiver.pendingResults;
			// Intents without a "token" extra look up -1, so they are delivered only if something
			// registered -1.
			final int defaultToken = -1;
			if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
				final Intent conf = i.getParcelableExtra(Intent.EXTRA_INTENT);
				if (conf == null) return;
				final PackageManager pm = c.getPackageManager();
				final int defaultFlag = 0;
				final ResolveInfo info = pm.resolveActivity(conf, defaultFlag);
				// Only launch the confirmation screen when it belongs to a system app
				final boolean inTarget = info != null && info.activityInfo != null && (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
				// If the confirmation activity does not resolve to a system app, it is not
				// started, but the intent is still forwarded below.
				if (inTarget) c.startActivity(conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				final int token = i.getIntExtra("token", defaultToken);
				final SynchronousQueue q = (SynchronousQueue) pendingResults.get(token);
				if (q == null) return;
				// offer waits up to one second for a thread blocked on the queue; if none takes
				// it, the intent is silently lost.
				q.offer(i, 1L, TimeUnit.SECONDS);
				return;
			}
			final int token = i.getIntExtra("token", defaultToken);
			final SynchronousQueue q = (SynchronousQueue) pendingResults.get(token);
			if (q == null) return;
			q.offer(i, 1L, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			// offer() is interruptible; pass the interrupt on unchecked
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
		throw (T) t;
	}
}
