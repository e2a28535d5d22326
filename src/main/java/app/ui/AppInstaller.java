/*
 * Installs and uninstalls packages through PackageInstaller, turning the status broadcast that
 * arrives later into a blocking call. installApk streams an apk into a session, and uninstall
 * draws a token from the shared counter. Both hand awaitInstallResult a launcher that starts the
 * operation with an IntentSender. awaitInstallResult parks a queue in
 * InstallResultReceiver.pendingResults under the token and waits, and statusFromIntent maps any
 * failure intent to an InstallError. Installs key that map by session id and uninstalls by
 * requestCounter. Helpers also read version codes and set app-op modes by reflection.
 */
package app.ui;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cyroza.geelystore.InstallResultReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/** Package install/uninstall helpers. */
public final class AppInstaller {

    public final Context context;
    public final PackageManager packageManager;

    public AppInstaller(final Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Reads EXTRA_STATUS, which is -1 when absent, and the status message, with a null message
     * replaced by an empty string. A match on either signature marker, or
     * STATUS_FAILURE_INCOMPATIBLE, gives SIGNATURE. Otherwise STATUS_FAILURE_STORAGE gives
     * NO_SPACE, and every other status returns the caller's fallback.
     */
    public static InstallError statusFromIntent(final Intent intent, final InstallError fallback) {
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        final String message = Objects.requireNonNullElse(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), "");
        return StringsKt.contains(message, "UPDATE_INCOMPATIBLE", false)
                || StringsKt.contains(message, "SIGNATURES_DO_NOT_MATCH", false) || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
                ? InstallError.SIGNATURE : status == PackageInstaller.STATUS_FAILURE_STORAGE
                ? InstallError.NO_SPACE : fallback;
    }

    /**
     * Returns null when the archive cannot be parsed. The long version code is narrowed to int, so
     * only its low 32 bits survive, e.g. 0x100000005 becomes 5.
     */
    public Pair parseApkInfo(final File apk) {
        final String path = apk.getPath();
        final PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);
        return packageInfo == null ? null
                : new Pair(packageInfo.packageName, (int) packageInfo.getLongVersionCode());
    }

    /** Returns null on success or pending user action, otherwise the intent carrying the failure status. */
    public Intent awaitInstallResult(final int token, final Function1 launcher) throws InterruptedException {
        // The queue is registered before the launcher runs, so a broadcast that arrives right
        // after commit already has a slot waiting.
        final SynchronousQueue<Intent> pending = new SynchronousQueue<>();
        InstallResultReceiver.pendingResults.put(token, pending);
        try {
            final Intent broadcast = new Intent(context, InstallResultReceiver.class).putExtra("token", token);
            // The token doubles as the PendingIntent request code, which keeps concurrent requests
            // distinct, and FLAG_UPDATE_CURRENT refreshes the extras when a token is reused.
            final IntentSender sender = PendingIntent.getBroadcast(context, token, broadcast,
                            PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
            launcher.invoke(sender);
            // After five minutes with no result, a synthesized STATUS_FAILURE intent is returned,
            // which statusFromIntent then maps to the caller's fallback.
            final Intent result = pending.poll(5, TimeUnit.MINUTES);
            if (result == null) return new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            final int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
            // Pending user action counts as done, so the method returns without waiting for the
            // user's decision.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION
                    || status == PackageInstaller.STATUS_SUCCESS) return null;
            return result;
        } finally {
            // The entry is removed on every exit, including timeout and interruption.
            InstallResultReceiver.pendingResults.remove(token);
        }
    }

    public void grantAppOps(final String packageName, final List<String> names, final int mode) {
        // An empty list returns at once, without a PackageManager lookup.
        if (names.isEmpty()) return;
        try {
            final ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            final AppOpsManager opsManager = context.getSystemService(AppOpsManager.class);
            // setMode with an (int, int, String, int) signature is looked up once and invoked for
            // each name with the op code, the app's uid, the package and the mode.
            final Method setMode = AppOpsManager.class.getMethod("setMode", int.class, int.class,
                    String.class, int.class);
            for (final var name : names) {
                final AppOpsManager appOpsManager;
                // A name such as ACTIVATE_VPN is read as the static int field OP_ACTIVATE_VPN.
                final var appOpsField = AppOpsManager.class.getField("OP_" + name);
                appOpsManager = opsManager;
                setMode.invoke(appOpsManager, appOpsField.getInt(null), info.uid, packageName, mode);
            }
        } catch (Exception e) {
            // Every failure is only logged, from an unknown package to a missing field. Because
            // the loop sits inside the try, names after the failing one are not applied.
            Log.w("PackageOps", "grantAppOps " + packageName + " " + names + " failed", e);
        }
    }

    /**
     * Installs {@code apk} and blocks until the result arrives. Returns null on success,
     * or the error to report: {@link InstallError#NO_SPACE}, {@link InstallError#SIGNATURE},
     * or {@link InstallError#INSTALL}.
     */
    public InstallError installApk(final File apk, final String packageName) throws IOException {
        // INSTALL is the result whenever anything after session creation throws.
        var fail = InstallError.INSTALL;
        final var packageInstaller = packageManager.getPackageInstaller();
        final var params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        // createSession sits outside the try, so its IOException reaches the caller and leaves no
        // session to abandon.
        final var sessionId = packageInstaller.createSession(params);
        try (final var session = packageInstaller.openSession(sessionId)) {
            // The whole file is written as one entry named base.apk, with its exact length
            // declared up front.
            try (final var out = session.openWrite("base.apk", 0, apk.length())) {
                try (final var in = new FileInputStream(apk)) {
                    ByteStreamsKt.copyTo(in, out, 8192);
                }
                // fsync runs before the stream closes, so the bytes are persisted before commit.
                session.fsync(out);
            }
            // Commit happens inside the launcher, which runs only after awaitInstallResult has
            // registered its queue under the session id.
            final var intent = awaitInstallResult(sessionId, sender -> {
                session.commit((IntentSender) sender);
                return Unit.INSTANCE;
            });
            // A null intent means success or pending user action and yields null. Otherwise the
            // status is mapped with INSTALL as the fallback.
            return intent != null ? statusFromIntent(intent, fail) : null;
        } catch (final Exception e) {
            // Any exception, including interruption while waiting, abandons the session and falls
            // through to return INSTALL.
            packageInstaller.abandonSession(sessionId);
        }
        return fail;
    }

    /**
     * Returns null when the package is not installed. The version code is narrowed to int as in
     * parseApkInfo.
     */
    public Integer getVersionCode(final String packageName) {
        final PackageInfo pi;
        try {
            pi = packageManager.getPackageInfo(packageName, 0);
            return (int) pi.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public InstallError uninstall(final String packageName) throws InterruptedException {
        final int token;
        // The lock keeps concurrent uninstalls from drawing the same token.
        synchronized (lock) {
            token = requestCounter++;
        }
        final var intent = awaitInstallResult(token, sender -> {
            packageManager.getPackageInstaller().uninstall(packageName, (IntentSender) sender);
            return Unit.INSTANCE;
        });
        if (intent == null) {
            return null;
        } else {
            // A failure without a signature or storage status reports UNINSTALL.
            return statusFromIntent(intent, InstallError.UNINSTALL);
        }
    }

    /** Guards {@link #requestCounter}. */
    public static final DeviceKey lock = new DeviceKey();
    /**
     * Each uninstall takes the current value and increments it.
     */
    public static int requestCounter = 100_000;
}
