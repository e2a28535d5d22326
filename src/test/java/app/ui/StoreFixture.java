package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyroza.geelystore.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Stream;

import stub.CheckServer;
import stub.Device;

/**
 * Starts the store as stub.StoreStart does, against the check server stand-in run in this JVM
 * (one per sandbox, its certificate trusted through the JVM's trust store). Test classes using it
 * carry @LazyApplication(ON), @GraphicsMode(NATIVE) and the Device shadows in @Config.
 */
public final class StoreFixture {
    public static final String VIN = "LB37622Z1PX000123";
    static CheckServer server;
    static Path work;

    /** A fresh server work folder copied from stubs/server, so each test edits its own registry. */
    public static synchronized CheckServer server() throws Exception {
        if (server != null) server.stop();
        // The app keeps the trust it set up first, as a device does, so the server keeps its key.
        Path old = work;
        work = Files.createTempDirectory("check-server");
        if (old != null) try (Stream<Path> files = Files.walk(old)) {
            for (String key : new String[]{"server.p12", "truststore.p12"}) Files.copy(old.resolve(key), work.resolve(key));
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        server = CheckServer.start(Paths.get("stubs/server"), work, 0);
        Path trust = CheckServer.trustStore(work);
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return server;
    }

    /** Clears what the process keeps between tests, sets the car's VIN and check URL, starts App. */
    public static void startApp(String vin, String checkUrl) {
        AppManager.state = LoadState.LOADING;
        AppManager.catalog = new ArrayList<>();
        AppManager.statuses.clear();
        AppManager.apps.clear();
        AppManager.ready = false;
        AppManager.vin = null;
        AppManager.blockReason = null;
        AppManager.queueIndex = 0;
        AppManager.queueSize = 0;
        AssetRegistry.assetManager = null;
        DeviceKey.Companion.setDevicePrivateKey(null);
        if (vin != null) ShadowSystemProperties.override("sys.ecarx.vin", vin);
        ShadowSystemProperties.override("persist.store.check_url", checkUrl);
        Device.register();
        RuntimeEnvironment.getApplication();
    }

    public static ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Approves this screen's pending device code in the server's registry. */
    public static void approve() throws Exception {
        Path registry = work.resolve("registry.json");
        String code = DeviceKey.Companion.getFingerprint().substring(0, 8);
        Files.writeString(registry, Files.readString(registry).replace("\"" + code + "\": \"pending\"", "\"" + code + "\": \"approved\""));
    }

    /** Runs the main looper until no load, queue, install or icon fetch is under way. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = AppManager.state == LoadState.LOADING || AppManager.queueSize > 0 || !ImageCache.pending.isEmpty();
            for (AppState state : AppManager.statuses.values()) busy |= state.status != InstallState.FAILED && state.status != InstallState.WAITING;
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }
}
