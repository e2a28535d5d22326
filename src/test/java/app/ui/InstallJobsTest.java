/*
 * Drives the store's install, update, uninstall and failure paths through its visible cards, and
 * calls the download, status-mapping, version and batch helpers directly. Card tests call start,
 * which resets the process through StoreFixture, adds installed packages to the package manager
 * shadow, launches the activity, approves the device and waits for a READY catalog. The helpers
 * find views by label or content description, climb to the card or to the clickable ancestor,
 * press it, and let StoreFixture.settle run the main looper until the work stops.
 * Device.installStatus is static and shared by every test, so tests that change it rely on the
 * reset in resetInstaller.
 */
package app.ui;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cyroza.geelystore.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import stub.Device;

/**
 * Each test runs on a landscape 1920 by 1080 dp screen with native graphics and with the
 * Device.Session and Device.Installer shadows, whose install outcome Device.installStatus sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Session.class, Device.Installer.class}, qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InstallJobsTest {
    // Set by start; tests that never call start leave it null and must not use card.
    MainActivity activity;

    @After
    public void resetInstaller() {
        // The failure test switches the installer to a storage failure, and because the field is
        // static, restoring success here keeps that from leaking into the next test.
        Device.installStatus = STATUS_SUCCESS;
    }

    /** Starts the store with packages ("name:versionCode") installed and its catalog approved and loaded. */
    void start(String... installed) throws Exception {
        // Order matters here: startApp resets the shared state before any package is added, the
        // activity launches before approve edits the registry entry for this screen's device code,
        // and reload then fetches the approved catalog.
        StoreFixture.startApp(StoreFixture.VIN, StoreFixture.server().checkUrl());
        // Each argument is split at the colon, so "com.demo.radio:2" installs com.demo.radio with
        // version code 2; an argument without a colon throws ArrayIndexOutOfBoundsException.
        for (String p : installed) install(p.split(":")[0], Integer.parseInt(p.split(":")[1]));
        activity = StoreFixture.launch().get();
        StoreFixture.approve();
        AppManager.reload();
        StoreFixture.settle();
        assertEquals(LoadState.READY, AppManager.state);
    }

    // Adds the package straight to the package manager shadow, so the store sees it as installed
    // without any install session.
    static void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(versionCode);
        shadowOf(AppManager.ctx.getPackageManager()).installPackage(info);
    }

    // Depth-first search for a visible view whose content description or LabelView text equals
    // text; an invisible view hides its whole subtree.
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Children are searched from last to first, so when two children match, the one added
        // later wins.
        if (view instanceof ViewGroup group) for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        // The ternary binds loosest, so this reads (description matches || (is a LabelView && its
        // text matches)) ? view : null.
        return text.equals(view.getContentDescription()) || view instanceof LabelView label && text.equals(label.text) ? view : null;
    }

    // Finds the label anywhere on screen and climbs until the parent is the CardGrid, so the
    // result is the whole card and later finds can be scoped to it; if the label is not visible,
    // find returns null and the loop throws NullPointerException.
    View card(String name) {
        View view = find(activity.getWindow().getDecorView(), name);
        while (!(view.getParent() instanceof CardGrid)) view = (View) view.getParent();
        return view;
    }

    // Labels are often not clickable themselves, so press climbs to the nearest clickable ancestor
    // before clicking.
    static void press(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    // settle waits until loads, queues, installs and icon fetches are done, so assertions after
    // tap see the finished result.
    static void tap(View scope, String text) throws InterruptedException {
        press(find(scope, text));
        StoreFixture.settle();
    }

    // Null means the package is not installed, as the uninstall test checks.
    static Integer version(String pkg) {
        return AppManager.ops.getVersionCode(pkg);
    }

    // Throws NoSuchElementException when the package is not in the loaded catalog.
    static PackageOp op(String pkg) {
        return AppManager.catalog.stream().filter(o -> o.packageName.equals(pkg)).findFirst().get();
    }

    @Test
    public void installingMapsInstallsItsDataAndBothOpen() throws Exception {
        start();
        // Installing maps also pulls in com.demo.mapdata, which the test expects at version 1 next
        // to maps at version 5.
        tap(card("Bản đồ"), "Cài đặt");
        assertEquals(Integer.valueOf(5), version("com.demo.maps"));
        assertEquals(Integer.valueOf(1), version("com.demo.mapdata"));
        assertNotNull(find(card("Bản đồ"), "Đã cài"));
        assertNotNull(find(card("Dữ liệu bản đồ"), "Đã cài"));
        tap(card("Bản đồ"), "Mở");
        assertEquals(new ComponentName("com.demo.maps", "com.demo.maps.MainActivity"), shadowOf(activity).getNextStartedActivity().getComponent());
        // The data package has no screen to start, so its open button answers with a toast instead
        // of starting an activity.
        tap(card("Dữ liệu bản đồ"), "Mở");
        assertEquals("Dữ liệu bản đồ không có màn hình để mở", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateInstallsTheCatalogVersion() throws Exception {
        // Installed code 2 against catalog code 3 makes the card offer an update; afterwards the
        // card reads as installed.
        start("com.demo.radio:2");
        tap(card("Đài FM"), "Cập nhật");
        assertEquals(Integer.valueOf(3), version("com.demo.radio"));
        assertNotNull(find(card("Đài FM"), "Đã cài"));
    }

    @Test
    public void updateAllUpdatesEachAppInTurn() throws Exception {
        start("com.demo.radio:2", "com.demo.music:1");
        // press does not settle, so the queue size of 2 is checked right after the click, before
        // any job runs.
        press(find(activity.getWindow().getDecorView(), "Cập nhật tất cả (2)"));
        assertEquals(2, AppManager.queueSize);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Set<Integer> seen = new HashSet<>();
        // Runs one main-looper task at a time, or sleeps while idle, and records queueIndex after
        // each step until queueSize reaches 0 or 60 seconds pass; with two apps queued, the index
        // must be seen at 1, at 2 and back at 0.
        for (long end = System.currentTimeMillis() + 60_000; AppManager.queueSize > 0 && System.currentTimeMillis() < end; seen.add(AppManager.queueIndex)) {
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
        }
        assertEquals(Set.of(0, 1, 2), seen);
        StoreFixture.settle();
        assertEquals(Integer.valueOf(3), version("com.demo.radio"));
        assertEquals(Integer.valueOf(7), version("com.demo.music"));
        assertEquals(0, AppManager.queueIndex);
        // Once both apps match the catalog, the update-all button with its count is gone.
        assertNull(find(activity.getWindow().getDecorView(), "Cập nhật tất cả (2)"));
    }

    @Test
    public void removeAsksFirstAndUninstallsOnlyWhenConfirmed() throws Exception {
        start("com.demo.radio:3");
        // The first removal is cancelled, so the dialog closes and radio stays at version 3; only
        // the second, confirmed removal uninstalls it.
        tap(card("Đài FM"), "Gỡ cài đặt");
        assertNotNull(find(PopupDialog.current, "Gỡ cài đặt Đài FM?"));
        tap(PopupDialog.current, "Huỷ");
        assertNull(PopupDialog.current);
        assertEquals(Integer.valueOf(3), version("com.demo.radio"));
        tap(card("Đài FM"), "Gỡ cài đặt");
        tap(PopupDialog.current, "Gỡ cài đặt");
        assertNull(version("com.demo.radio"));
        assertNotNull(find(card("Đài FM"), "Chưa cài"));
    }

    @Test
    public void failedInstallsShowTheirReasonAndTheCardRetries() throws Exception {
        start();
        // With the installer reporting a storage failure, the card shows the NO_SPACE message and
        // nothing is installed; switching back to success and tapping again retries from the same
        // card.
        Device.installStatus = STATUS_FAILURE_STORAGE;
        tap(card("Thời tiết"), "Cài đặt");
        assertNotNull(find(card("Thời tiết"), InstallError.NO_SPACE.message));
        assertNull(version("com.demo.weather"));
        Device.installStatus = STATUS_SUCCESS;
        tap(card("Thời tiết"), "Cài đặt");
        assertEquals(Integer.valueOf(2), version("com.demo.weather"));
        assertNotNull(find(card("Thời tiết"), "Đã cài"));
        // Notes fails as CORRUPT as served, and deleting the server's copy of its apk from the
        // work folder is what lets the retry install version 2.
        tap(card("Ghi chú"), "Cài đặt");
        assertNotNull(find(card("Ghi chú"), InstallError.CORRUPT.message));
        Files.delete(StoreFixture.work.resolve("files/com.demo.notes.apk"));
        tap(card("Ghi chú"), "Cài đặt");
        assertEquals(Integer.valueOf(2), version("com.demo.notes"));
        assertNotNull(find(card("Ghi chú"), "Đã cài"));
    }

    @Test
    public void lockedVipCardOnlyAnswersWithAToast() throws Exception {
        start();
        tap(card("Trợ lý VIP"), "Chỉ dành cho VIP");
        assertEquals("Trợ lý VIP chỉ dành cho xe VIP", ShadowToast.getTextOfLatestToast());
        // Pressing the locked VIP card only shows a toast: no status entry is created and nothing
        // is installed.
        assertFalse(AppManager.statuses.containsKey("com.demo.vip"));
        assertNull(version("com.demo.vip"));
    }

    static String sha(byte[] data) throws Exception {
        // Upper-case hex of the SHA-256 digest, the form downloadVerified is given here as the
        // expected hash.
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test
    public void downloadVerifiedKeepsOnlyAWholeMatchingFile() throws Exception {
        File file = new File(Files.createTempDirectory("dl").toFile(), "a.apk");
        // A bare op and a DOWNLOADING status for a.b give the progress callback something to
        // update without starting the app.
        PackageOp op = new PackageOp("A", "a.b", "1", 1, 5, "", null, null, null, null, null, null, false, null, false);
        ProgressCallback progress = new ProgressCallback(op, null, 0);
        AppManager.statuses.put("a.b", new AppState(InstallState.DOWNLOADING, null, 6));
        // data is 1 MiB plus 5 zero bytes, and over is the same with one more zero byte, so the
        // two digests differ.
        byte[] data = new byte[(1 << 20) + 5], over = Arrays.copyOf(data, data.length + 1);
        AppUtils.downloadVerified(new ByteArrayInputStream(data), file, 5, sha(data), progress);
        // Progress reaches the status through the main looper, so the looper is idled before the
        // check; updatedAt must end at the full byte count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(data.length, AppManager.statuses.get("a.b").updatedAt);
        assertEquals(data.length, file.length());
        // over is passed with its own matching hash, so this CORRUPT rejection does not come from
        // the digest; the file must be gone afterwards.
        assertEquals(InstallError.CORRUPT, assertThrows(InstallException.class,
                () -> AppUtils.downloadVerified(new ByteArrayInputStream(over), file, 5, sha(over), progress)).error);
        assertFalse(file.exists());
        // The right bytes with the wrong hash are also CORRUPT, and again no file is left.
        assertEquals(InstallError.CORRUPT, assertThrows(InstallException.class,
                () -> AppUtils.downloadVerified(new ByteArrayInputStream(data), file, 5, sha(over), progress)).error);
        assertFalse(file.exists());
        // The first read of this stream fails with an ENOSPC message; the test expects that to map
        // to NO_SPACE rather than CORRUPT, and expects the file to be removed.
        InputStream full = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("write failed: ENOSPC (No space left on device)");
            }
        };
        assertEquals(InstallError.NO_SPACE, assertThrows(InstallException.class,
                () -> AppUtils.downloadVerified(full, file, 5, sha(data), progress)).error);
        assertFalse(file.exists());
    }

    // Builds a result intent with status and message extras and maps it with UNINSTALL as the
    // fallback error.
    static InstallError status(int status, String message) {
        return AppInstaller.statusFromIntent(new Intent().putExtra(EXTRA_STATUS, status).putExtra(EXTRA_STATUS_MESSAGE, message), InstallError.UNINSTALL);
    }

    @Test
    public void installStatusesMapToTheirErrors() {
        // A signature message wins over the status code, so even STATUS_FAILURE_STORAGE maps to
        // SIGNATURE when the message names mismatched signatures. Without a message, incompatible
        // maps to SIGNATURE, storage maps to NO_SPACE and a plain failure maps to the fallback; an
        // intent with no status at all also yields the fallback.
        assertEquals(InstallError.SIGNATURE, status(STATUS_FAILURE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures differ"));
        assertEquals(InstallError.SIGNATURE, status(STATUS_FAILURE_STORAGE, "INSTALL_FAILED_SIGNATURES_DO_NOT_MATCH"));
        assertEquals(InstallError.SIGNATURE, status(STATUS_FAILURE_INCOMPATIBLE, null));
        assertEquals(InstallError.NO_SPACE, status(STATUS_FAILURE_STORAGE, null));
        assertEquals(InstallError.UNINSTALL, status(STATUS_FAILURE, null));
        assertEquals(InstallError.INSTALL, AppInstaller.statusFromIntent(new Intent(), InstallError.INSTALL));
    }

    @Test
    public void compareVersionReadsTheInstalledCode() throws Exception {
        start("com.demo.radio:2", "com.demo.music:9");
        // Radio at 2 is below the catalog, and music at 9 counts as current although the catalog
        // holds 7. Installing radio 3 makes it current without a reload, so the installed code is
        // read on each call.
        assertEquals(UpdateKind.UPDATE, AppManager.compareVersion(op("com.demo.radio")));
        assertEquals(UpdateKind.CURRENT, AppManager.compareVersion(op("com.demo.music")));
        assertEquals(UpdateKind.NOT_INSTALLED, AppManager.compareVersion(op("com.demo.maps")));
        install("com.demo.radio", 3);
        assertEquals(UpdateKind.CURRENT, AppManager.compareVersion(op("com.demo.radio")));
    }

    @Test
    public void prepareBatchAddsMissingRequirementsOnce() throws Exception {
        start();
        PackageOp maps = op("com.demo.maps"), data = op("com.demo.mapdata");
        // The missing requirement comes first and is marked WAITING. A second call returns null
        // while both apps have statuses. Dropping the status of maps yields maps alone, as does
        // clearing all statuses once mapdata is installed. The locked VIP app gives null and gets
        // no status.
        assertEquals(List.of(data, maps), AppManager.prepareBatch(maps));
        assertEquals(InstallState.WAITING, AppManager.statuses.get("com.demo.mapdata").status);
        assertNull(AppManager.prepareBatch(maps));
        AppManager.statuses.remove("com.demo.maps");
        assertEquals(List.of(maps), AppManager.prepareBatch(maps));
        AppManager.statuses.clear();
        install("com.demo.mapdata", 1);
        assertEquals(List.of(maps), AppManager.prepareBatch(maps));
        assertNull(AppManager.prepareBatch(op("com.demo.vip")));
        assertFalse(AppManager.statuses.containsKey("com.demo.vip"));
    }
}
