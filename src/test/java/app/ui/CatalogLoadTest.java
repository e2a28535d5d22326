/*
 * Robolectric tests that run the store against a stub check server and a stubbed device. They
 * cover a registered car that moves from pending to ready once it is approved, and the state,
 * banner and cache that each check answer leads to, including a stopped server and a corrupt
 * cache. They also check the entries the catalog parser drops. Reloads finish on their own thread,
 * so each one is followed by StoreFixture.settle() before its result is asserted.
 */
package app.ui;

import static app.ui.ScreenTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import stub.CheckServer;
import stub.Device;

/**
 * The device session and installer are replaced by stubs. The screen is a landscape 1920×1080 at
 * mdpi, and native graphics lets the views really draw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Session.class, Device.Installer.class}, qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CatalogLoadTest {
    @Test
    public void registeredCarLoadsItsCatalogOnceTheScreenIsApproved() throws Exception {
        CheckServer server = StoreFixture.server();
        StoreFixture.startApp(StoreFixture.VIN, server.checkUrl());
        StoreFixture.launch();
        assertEquals(LoadState.PENDING, AppManager.state);
        assertEquals("pending", AppManager.blockReason);
        StoreFixture.approve();
        // Approval alone changes nothing on screen; only a new reload asks the check server again.
        AppManager.reload();
        StoreFixture.settle();
        assertEquals(LoadState.READY, AppManager.state);
        assertEquals(7, AppManager.catalog.size());
        assertTrue(new File(AppManager.ctx.getFilesDir(), "apps-cache-v2.json").exists());
    }

    // A reload followed by settle, then the load state it must end in.
    static void reload(LoadState expected) throws InterruptedException {
        AppManager.reload();
        StoreFixture.settle();
        assertEquals(expected, AppManager.state);
    }

    // Replaces every registry value that reads "from" in the `": "from"` form, so in this fixture
    // it switches the single device's approval answer.
    static void setDevice(String from, String to) throws Exception {
        Path registry = StoreFixture.work.resolve("registry.json");
        Files.writeString(registry, Files.readString(registry).replace("\": \"" + from + "\"", "\": \"" + to + "\""));
    }

    @Test
    public void eachCheckAnswerLeadsToItsStateAndCache() throws Exception {
        String unknown = "WDB12345678901234";
        CheckServer server = StoreFixture.server();
        StoreFixture.startApp(unknown, server.checkUrl());
        View screen = StoreFixture.launch().get().getWindow().getDecorView();
        assertEquals(LoadState.UNREGISTERED, AppManager.state);
        assertTrue(shown(screen).contains("VIN: " + unknown));
        assertNotNull(ScreenTest.find(screen, QrCodeView.class::isInstance));
        // From here on the car reports the registered VIN, so the next check answers pending
        // instead of unregistered.
        ShadowSystemProperties.override("sys.ecarx.vin", StoreFixture.VIN);
        reload(LoadState.PENDING);
        assertTrue(shown(screen).contains("Mã thiết bị: " + DeviceKey.Companion.getFingerprint().substring(0, 8)));
        StoreFixture.approve();
        reload(LoadState.READY);
        File cache = new File(AppManager.ctx.getFilesDir(), "apps-cache-v2.json");
        assertTrue(cache.exists());
        setDevice("approved", "revoked");
        reload(LoadState.PENDING);
        assertEquals("revoked", AppManager.blockReason);
        // A revoked answer removes the saved catalog, so a revoked car cannot fall back to it.
        assertFalse(cache.exists());
        setDevice("revoked", "approved");
        reload(LoadState.READY);
        // With the server down, the reload falls back to the cache saved by the last approved
        // load. The state stays READY, ready is set and the banner says the new list could not be
        // loaded.
        server.stop();
        reload(LoadState.READY);
        assertTrue(AppManager.ready);
        assertEquals(7, AppManager.catalog.size());
        assertTrue(shown(screen).stream().anyMatch(t -> t.startsWith("Không tải được danh sách mới")));
        // A cache that does not parse makes readCache return null, so the failed reload has
        // nothing to fall back on and ends in ERROR.
        Files.writeString(cache.toPath(), "{");
        reload(LoadState.ERROR);
        new ReloadTask(4).run();
        StoreFixture.settle();
        assertEquals(LoadState.NO_VIN, AppManager.state);
        assertTrue(shown(screen).contains("Chưa đọc được số VIN của xe"));
    }

    static JSONObject entry(JSONObject base, Object... pairs) throws JSONException {
        // Copies base through its JSON text so that each variant leaves ok untouched; pairs
        // alternate key and value.
        JSONObject entry = new JSONObject(base == null ? "{}" : base.toString());
        for (int i = 0; i < pairs.length; i += 2) entry.put((String) pairs[i], pairs[i + 1]);
        return entry;
    }

    @Test
    public void parserDropsInvalidEntries() throws Exception {
        JSONObject ok = entry(null, "package", "a.ok", "versionCode", 1, "size", 9, "apk", "https://h/a.apk", "sha256", "AB".repeat(32),
                "requires", new JSONArray(List.of("b.ok", "bad name", "a.ok", "b.ok")));
        // Each variant breaks one rule: a plain http apk, a short sha256, a fractional
        // versionCode, and a second "a.ok" whose versionCode is 2. That second "a.ok" is dropped
        // and the first, with versionCode 1, is kept. The VIP entry is kept even with a null apk,
        // which becomes "".
        JSONArray apps = new JSONArray(List.of(ok, entry(ok, "package", "b.http", "apk", "http://h/b.apk"),
                entry(ok, "package", "c.sha", "sha256", "ab12"), entry(ok, "package", "d.code", "versionCode", 1.5),
                entry(ok, "versionCode", 2), entry(ok, "package", "e.vip", "vip", true, "apk", null)));
        List<PackageOp> parsed = AppListParser.parseCheckResult(new JSONObject().put("registered", true).put("apps", apps).toString()).apps;
        assertEquals(List.of("a.ok", "e.vip"), parsed.stream().map(op -> op.packageName).toList());
        assertEquals(1, parsed.get(0).versionCode);
        assertEquals(List.of("b.ok"), parsed.get(0).requires);
        assertEquals("", parsed.get(1).apk);
        // A result without "registered" is rejected as a whole rather than read as unregistered.
        assertThrows(JSONException.class, () -> AppListParser.parseCheckResult("{\"apps\": []}"));
    }
}
