/*
 * The store's start. Android is not on this machine, so Robolectric hosts the app, and this class
 * plays the car's part and no more: it sets the VIN (sys.ecarx.vin), the check server's address
 * (persist.store.check_url), the Wi-Fi connection and the packages already installed, registers
 * the device stand-ins, then lets Robolectric create App from the manifest and launch MainActivity.
 * Once the main looper has idled until the work has ended it writes the window as a PNG and prints
 * what the screen shows. Then it carries out the user's steps, given as arguments or one per line
 * on standard input: "tap <text>" or "tap <card name>/<text>", "back", "night", "day",
 * "shot <png>", each followed by the screen again.
 * Environment: VIN, CHECK_URL, WIFI, INSTALLED (package:versionCode,...), NIGHT=1, PNG.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.ui.AppManager;
import app.ui.AppState;
import app.ui.AppUpdateView;
import app.ui.CardGrid;
import app.ui.DownloadProgressView;
import app.ui.ImageCache;
import app.ui.InstallState;
import app.ui.LabelView;
import app.ui.LoadState;
import app.ui.PressableView;
import app.ui.QrCodeView;

import com.cyroza.geelystore.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Session.class, Device.Installer.class}, qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreStart {
    ActivityController<MainActivity> controller;
    String shownToast;
    String shownProgress = "";

    public static void main(String[] args) {
        System.setProperty("store.steps", String.join("\n", args));
        for (Failure failure : new JUnitCore().run(StoreStart.class).getFailures()) {
            System.err.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    @Test
    public void run() throws Exception {
        // The VIN and the check address are written over system properties here, taken from VIN
        // and CHECK_URL or from fixed fallbacks, where on the car they come as the system sets
        // them.
        ShadowSystemProperties.override("sys.ecarx.vin", env("VIN", "LB37622Z1PX000123"));
        ShadowSystemProperties.override("persist.store.check_url", env("CHECK_URL", "https://localhost:8443/api/v2/check"));
        if (env("NIGHT", "0").equals("1")) RuntimeEnvironment.setQualifiers("+night");
        Device.register();
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Only the SSID is set on the Wi-Fi connection info; every other field keeps what
        // ShadowWifiInfo.newInstance gives.
        shadowOf(wifi).setSSID(env("WIFI", "Xe-WiFi"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        for (String entry : env("INSTALLED", "").split(",")) {
            if (entry.isBlank()) continue;
            // Each installed package is a bare PackageInfo with only a name, a version code and a
            // versionName built as "cũ " plus that code, unlike a real install, whose versionName
            // comes from its own manifest and which carries an APK and ApplicationInfo.
            PackageInfo info = new PackageInfo();
            info.packageName = entry.split(":")[0];
            info.setLongVersionCode(Long.parseLong(entry.split(":")[1]));
            info.versionName = "cũ " + entry.split(":")[1];
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        show();
        String steps = System.getProperty("store.steps", "");
        if (steps.isEmpty()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.out.println("(steps: tap <text> | tap <card>/<text> | back | night | day | shot <png>; end with Ctrl-D)");
            for (String line; (line = reader.readLine()) != null; ) step(line.trim());
            return;
        }
        for (String line : steps.split("\n")) step(line.trim());
    }

    void step(String line) throws Exception {
        if (line.isEmpty()) return;
        System.out.println("> " + line);
        MainActivity activity = controller.get();
        if (line.startsWith("tap ")) {
            String target = line.substring(4);
            View scope = activity.getWindow().getDecorView();
            if (target.contains("/")) {
                scope = find(scope, target.substring(0, target.indexOf('/')), false);
                while (scope != null && !(scope.getParent() instanceof CardGrid)) scope = scope.getParent() instanceof View parent ? parent : null;
                target = target.substring(target.indexOf('/') + 1);
            }
            View button = scope == null ? null : find(scope, target, true);
            if (button == null) {
                System.out.println("no button " + line.substring(4));
                return;
            }
            button.performClick();
        } else if (line.equals("back")) {
            activity.onBackPressed();
        } else if (line.equals("night") || line.equals("day")) {
            RuntimeEnvironment.setQualifiers(line.equals("night") ? "+night" : "+notnight");
            controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        } else if (line.startsWith("shot ")) {
            png(line.substring(5));
            return;
        }
        show();
    }

    /** The view showing text: a clickable one when clickable is set, else the label itself. */
    static View find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup group) {
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text, clickable);
                if (found != null) return found;
            }
        }
        boolean shows = text.equals(view.getContentDescription()) || (view instanceof LabelView label && text.equals(label.text));
        if (!shows) return null;
        while (clickable && view != null && !view.isClickable()) view = view.getParent() instanceof View parent ? parent : null;
        return view;
    }

    /** Runs the main looper task by task until nothing is loading, queued or being installed. */
    void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 20 && System.currentTimeMillis() < end) {
            boolean busy = !looper.isIdle() || AppManager.state == LoadState.LOADING || AppManager.queueSize > 0 || !ImageCache.pending.isEmpty();
            for (AppState state : AppManager.statuses.values()) busy |= state.status != InstallState.FAILED;
            if (looper.isIdle()) Thread.sleep(20);
            else looper.runOneTask();
            quiet = busy ? 0 : quiet + 1;
            String progress = AppManager.queueSize > 0 ? "Đang cập nhật " + (AppManager.queueIndex + 1) + "/" + AppManager.queueSize + " " : "";
            for (var status : AppManager.statuses.entrySet()) progress += status.getKey() + " " + status.getValue().status + " ";
            if (AppManager.queueIndex < Math.max(1, AppManager.queueSize) && !progress.isEmpty() && !progress.equals(shownProgress)) System.out.println("... " + progress);
            shownProgress = progress;
        }
    }

    void show() throws Exception {
        // Drawing starts the icon loads, so the screen is drawn, settled and drawn again.
        settle();
        png(env("PNG", "target/screen.png"));
        settle();
        MainActivity activity = controller.get();
        png(env("PNG", "target/screen.png"));
        System.out.println("state: " + AppManager.state + (AppManager.ready ? " (saved list)" : ""));
        List<String> screen = new ArrayList<>();
        List<String> cards = new ArrayList<>();
        describe(activity.getWindow().getDecorView(), screen, cards);
        System.out.println("screen: " + String.join(" | ", screen));
        for (String card : cards) System.out.println("card: " + card);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(shownToast)) System.out.println("toast: " + toast);
        shownToast = toast;
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction() + " " + started.getComponent());
        }
    }

    static void describe(View view, List<String> out, List<String> cards) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof LabelView label) {
            out.add(label.text);
        } else if (view instanceof QrCodeView) {
            out.add("[QR]");
        } else if (view instanceof DownloadProgressView progress) {
            out.add("[" + progress.state.status + (progress.state.status == InstallState.DOWNLOADING ? " " + progress.state.updatedAt + " B" : "") + "]");
        } else if (view instanceof PressableView button) {
            List<String> inner = new ArrayList<>();
            describeChildren(button, inner, cards);
            if (inner.isEmpty() && button.getContentDescription() != null) inner.add(button.getContentDescription().toString());
            out.add("[" + String.join(" ", inner) + "]");
        } else if (view instanceof CardGrid grid) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                List<String> card = new ArrayList<>();
                describe(grid.getChildAt(i), card, cards);
                cards.add(String.join(" | ", card));
            }
        } else if (view instanceof ViewGroup group) {
            describeChildren(group, out, cards);
        }
    }

    static void describeChildren(ViewGroup group, List<String> out, List<String> cards) {
        for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out, cards);
    }

    void png(String path) throws Exception {
        View window = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
