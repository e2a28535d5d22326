/*
 * The store's shared state and the steps that change it. The catalog, the load state and the
 * install statuses live here and are changed on the main thread; reload starts a catalog load on
 * its own thread, and installs run one batch at a time on executor. notifyChanged rebuilds every
 * started screen. checkVin asks the check server, whose address is the persist.store.check_url
 * system property, for the car's catalog.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.Pair;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppManager {
    public static final AppManager INSTANCE = new AppManager();
    public static Context ctx;
    public static AppInstaller ops;
    public static LoadState state = LoadState.LOADING;
    public static List<PackageOp> catalog = new ArrayList<>();
    /** Package name to its install activity; a package with none is idle. */
    public static final HashMap<String, AppState> statuses = new HashMap<>();
    /** True while the catalog on screen is the saved copy from an earlier load. */
    public static boolean ready;
    public static long lastSavedAt;
    public static String vin;
    /** The device answer of the last check: pending, approved, revoked, clash or none. */
    public static String blockReason;
    /** Update all: the zero-based index of the app being updated, of queueSize. */
    public static int queueIndex;
    public static int queueSize;
    public static final ArrayList<ScreenHost> apps = new ArrayList<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void reload() {
        state = LoadState.LOADING;
        notifyChanged();
        new Thread(new ReloadTask(3), "reload").start();
    }

    public static void notifyChanged() {
        mainHandler.post(new ViewInvalidateTask(null, 0));
    }

    public static UpdateKind compareVersion(PackageOp op) {
        Integer installed = ops.getVersionCode(op.packageName);
        if (installed == null) return UpdateKind.NOT_INSTALLED;
        return installed < op.versionCode ? UpdateKind.UPDATE : UpdateKind.CURRENT;
    }

    /** Installed apps with a newer catalog version; VIP apps are never updated by the store. */
    public static ArrayList<PackageOp> getUpdates() {
        ArrayList<PackageOp> updates = new ArrayList<>();
        for (PackageOp op : catalog) {
            if (!op.isVip() && compareVersion(op) == UpdateKind.UPDATE) updates.add(op);
        }
        return updates;
    }

    /**
     * Puts the app, after the packages it requires that are not installed, into WAITING. Entries
     * that already have a status, and VIP entries, are left out; null when nothing is left.
     */
    public static ArrayList<PackageOp> prepareBatch(PackageOp op) {
        ArrayList<PackageOp> batch = new ArrayList<>();
        for (String required : op.requires) {
            for (PackageOp entry : catalog) {
                if (entry.packageName.equals(required) && compareVersion(entry) == UpdateKind.NOT_INSTALLED) batch.add(entry);
            }
        }
        batch.add(op);
        batch.removeIf(entry -> entry.isVip() || statuses.containsKey(entry.packageName));
        if (batch.isEmpty()) return null;
        for (PackageOp entry : batch) statuses.put(entry.packageName, new AppState(InstallState.WAITING, null, 6));
        notifyChanged();
        return batch;
    }

    /** Hands the entries still WAITING, such as downloads the network cut off, to the executor again. */
    public static void downloadPending() {
        ArrayList<PackageOp> waiting = new ArrayList<>();
        for (PackageOp op : catalog) {
            AppState status = statuses.get(op.packageName);
            if (status != null && status.status == InstallState.WAITING) waiting.add(op);
        }
        if (!waiting.isEmpty()) executor.execute(new InstallBatchTask(waiting, 1));
    }

    /**
     * Downloads, verifies and installs each WAITING app in turn, off the main thread. A download
     * that fails for the network leaves the app WAITING; any other failure stores it FAILED.
     */
    public static void installAll(List<PackageOp> list) {
        for (PackageOp op : list) {
            AppState current = statuses.get(op.packageName);
            if (current == null || current.status != InstallState.WAITING) continue;
            mainHandler.post(new StateUpdateTask(op, 0));
            File apk = new File(ctx.getFilesDir(), op.packageName + ".apk");
            AppState result;
            try {
                HttpURLConnection conn = NetUtil.INSTANCE.openConnection2(op.apk, 30000);
                try {
                    if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
                    AppUtils.downloadVerified(conn.getInputStream(), apk, op.size, op.sha256, new ProgressCallback(op, null, 0));
                } finally {
                    conn.disconnect();
                }
                mainHandler.post(new StateUpdateTask(op, 2));
                InstallError error;
                try {
                    error = ops.installApk(apk, op.packageName);
                } catch (IOException e) {
                    error = InstallError.INSTALL;
                }
                if (error == null) new InstallBatchTask(new ArrayList<>(Collections.singletonList(op)), 0).run();
                result = error == null ? null : new AppState(InstallState.FAILED, error, 2);
            } catch (InstallException e) {
                result = new AppState(InstallState.FAILED, e.error, 2);
            } catch (Exception e) {
                result = new AppState(InstallState.WAITING, null, 6);
            } finally {
                apk.delete();
            }
            mainHandler.post(new ImageLoadTask(result, op.packageName));
        }
    }

    /** Sends the VIN with this screen's signed device check; returns the check response text. */
    public static String checkVin(String vin) throws Exception {
        String app = ctx.getPackageName();
        JSONObject device = DeviceKey.deviceInstance.buildSignedCheck(ctx, vin, app);
        if (device == null) throw new IOException("no device key");
        String url = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class)
                .invoke(null, "persist.store.check_url", "https://directory.example/api/v2/check");
        HttpURLConnection conn = NetUtil.INSTANCE.openConnection2(url, 15000);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(new JSONObject().put("vin", vin).put("app", app).put("device", device).toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != 200) throw new IOException("check answered " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** The list ReloadTask saved with its time, or null when there is none or it does not parse. */
    public static Pair<Long, List<PackageOp>> readCache() {
        try {
            JSONObject saved = new JSONObject(Files.readString(new File(ctx.getFilesDir(), "apps-cache-v2.json").toPath()));
            return new Pair<>(saved.getLong("savedAt"), AppListParser.parseApps(saved.getString("text")));
        } catch (Exception e) {
            return null;
        }
    }
}
