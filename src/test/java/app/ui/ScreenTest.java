/*
 * Checks what the store screen shows and how it reacts, plus the path-data and label code it draws
 * with. shown flattens the visible labels and descriptions of a subtree in depth-first order, find
 * returns the first visible view matching a predicate, testing parents before children, and click
 * presses the first PressableView whose subtree shows a given text. Screen tests start the app
 * through StoreFixture, either against the check server with an approved catalog or against the
 * OFFLINE address; the parser tests call PathDataParser and AppUtils directly.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.cyroza.geelystore.MainActivity;

import kotlin.jvm.internal.Ref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stub.CheckServer;
import stub.Device;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Session.class, Device.Installer.class}, qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScreenTest {
    /** Refused at once; plain http leaves NetUtil's TLS setup to the check server tests. */
    static final String OFFLINE = "http://localhost:1/api/v2/check";

    /** Label texts and content descriptions of the visible views under v, depth first. */
    static List<String> shown(View v) {
        List<String> out = new ArrayList<>();
        // An invisible view contributes nothing, not even from its children.
        if (v.getVisibility() != View.VISIBLE) return out;
        // A view with both a description and LabelView text lists the description first.
        if (v.getContentDescription() != null) out.add(v.getContentDescription().toString());
        if (v instanceof LabelView l) out.add(l.text);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) out.addAll(shown(g.getChildAt(i)));
        return out;
    }

    // Pre-order search: a parent is tested before its children, so when both match, the parent is
    // returned.
    static View find(View v, Predicate<View> p) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            View found = find(g.getChildAt(i), p);
            if (found != null) return found;
        }
        return null;
    }

    static void click(View screen, String text) {
        // Because find tests outer views first, the outermost visible PressableView showing the
        // text gets the click; if none shows it, find returns null and this throws
        // NullPointerException.
        find(screen, v -> v instanceof PressableView && shown(v).contains(text)).performClick();
    }

    @Test
    public void approvedCatalogShowsItsCardsAndTheHeaderButtonsWork() throws Exception {
        CheckServer server = StoreFixture.server();
        StoreFixture.startApp(StoreFixture.VIN, server.checkUrl());
        // Music and radio are installed at version code 3, which the expected cards below read as
        // one app behind the catalog and one current app.
        for (String name : List.of("com.demo.music", "com.demo.radio")) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.setLongVersionCode(3);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        ActivityController<MainActivity> controller = StoreFixture.launch();
        StoreFixture.approve();
        AppManager.reload();
        StoreFixture.settle();
        View screen = controller.get().getWindow().getDecorView();
        // The first visible CardGrid; each of its children is one card.
        ViewGroup grid = (ViewGroup) find(screen, CardGrid.class::isInstance);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            List<String> card = shown(grid.getChildAt(i));
            // Drops the third and fourth entries of each card's list before joining, so the
            // comparison skips them.
            card.subList(2, 4).clear();
            cards.add(String.join("|", card));
        }
        // Cards follow catalog order, and their status, name and buttons change with installed
        // state and the VIP lock.
        assertEquals(List.of("Chưa cài|Bản đồ|Cài đặt", "Chưa cài|Dữ liệu bản đồ|Cài đặt", "Đã cài|Đài FM|Mở|Gỡ cài đặt",
                "Có bản mới|Âm nhạc|Cập nhật|Mở|Gỡ cài đặt", "Chưa cài|Ghi chú|Cài đặt", "VIP|Trợ lý VIP|Chỉ dành cho VIP",
                "Chưa cài|Thời tiết|Cài đặt"), cards);
        // The count in the update-all label is 1 because only music is behind the catalog.
        assertTrue(shown(screen).contains("Cập nhật tất cả (1)"));
        assertTrue(shown(screen).contains("Không có Wi-Fi"));
        // Refresh sets the state to LOADING at once, and settle then waits for READY.
        click(screen, "Làm mới danh sách");
        assertEquals(LoadState.LOADING, AppManager.state);
        StoreFixture.settle();
        assertEquals(LoadState.READY, AppManager.state);
        click(screen, "Cài đặt Wi-Fi");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void nightModeSwitchesTheTheme() throws Exception {
        StoreFixture.startApp(StoreFixture.VIN, OFFLINE);
        ActivityController<MainActivity> controller = StoreFixture.launch();
        View window = controller.get().getWindow().getDecorView();
        // useAltGradient and the window background both follow the night qualifier; a
        // configuration change after adding +night sets the flag to false and switches the
        // background to the second colour.
        assertTrue(AppUtils.useAltGradient);
        assertEquals(0xFFEEF2F7, ((ColorDrawable) window.getBackground()).getColor());
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange(new Configuration(controller.get().getResources().getConfiguration()));
        assertFalse(AppUtils.useAltGradient);
        assertEquals(0xFF05090F, ((ColorDrawable) window.getBackground()).getColor());
    }

    @Test
    public void readFloatSplitsNumbersAtSignsDotsAndSeparators() {
        // Traced, this reads "1.5", then ".5" because a second dot starts a new number, then "1",
        // then "-2" because the sign ends the number before it, then "1e2" as 100. Spaces and
        // commas are skipped before "-.5E-1", which is -0.05, then come "+3" and "2". The last
        // number stops before the trailing "e", which has no digits, so the cursor ends one short
        // of the string's length.
        String data = "1.5.5 1-2,1e2 , -.5E-1+3 2e";
        Ref.IntRef cursor = new Ref.IntRef();
        for (float want : new float[]{1.5f, .5f, 1, -2, 100, -.05f, 3, 2}) assertEquals(want, PathDataParser.readFloat(data, cursor), 1e-6f);
        assertEquals(data.length() - 1, cursor.element);
    }

    static void bounds(float[] want, String... data) {
        // parsePaths hands its paths back in .value, and every path built from the given strings
        // must have the expected bounds.
        for (Path path : (Path[]) AppUtils.parsePaths(data).value) {
            RectF r = new RectF();
            // Android's computeBounds measures control points, so the curve bounds below include
            // them.
            path.computeBounds(r, true);
            assertArrayEquals(want, new float[]{r.left, r.top, r.right, r.bottom}, 1e-3f);
        }
    }

    @Test
    public void pathCommandsDrawTheirSegments() {
        // An absolute lineto, a relative lineto and an implicit lineto after a moveto all give the
        // same segment from (10,20) to (30,40).
        bounds(new float[]{10, 20, 30, 40}, "M10 20 L30 40", "m10 20 l20 20", "M10,20 30,40");
        // H and V, then relative h and v, walk through (0,0), (50,0), (50,20), (40,20) and
        // (40,30).
        bounds(new float[]{0, 0, 50, 30}, "M0 0 H50 V20 h-10 v10");
        // After Z the pen is back at the subpath start (5,5), so the relative l10 10 ends at
        // (15,15).
        bounds(new float[]{5, 5, 15, 15}, "M5 5 L15 5 15 15 Z l10 10", "M5 5 h10 v10 z L15 15");
        // S reflects the previous second control point (10,10) about (10,0) to (10,-10), which
        // gives the top of -10; the right edge of 30 comes from the control point of S, though the
        // curve itself ends at 20.
        bounds(new float[]{0, -10, 30, 10}, "M0 0 C0 10 10 10 10 0 S30 0 20 0", "M0 0 c0 10 10 10 10 0 s20 0 10 0");
        // T reflects the control point (5,10) about (10,0) to (15,-10), so the bounds span -10 to
        // 10.
        bounds(new float[]{0, -10, 20, 10}, "M0 0 Q5 10 10 0 T20 0", "M0 0 q5 10 10 0 t10 0");
        // Sweep flag 1 bends the half circle up to -10. The relative a1 1 radius is too small for
        // a chord 20 wide, so it is scaled up to 10 and draws the same arc.
        bounds(new float[]{0, -10, 20, 0}, "M0 0 A10 10 0 0 1 20 0", "M0 0 a1 1 0 0 1 20 0");
        // Sweep flag 0 bends the arc down to +10, and a zero radius draws a straight line to
        // (20,10).
        bounds(new float[]{0, 0, 20, 10}, "M0 0 A10 10 0 0 0 20 0", "M0 0 A0 5 0 0 0 20 10");
        // The large-arc flag picks three quarters of the circle centred at (10,0), which reaches x
        // 20 and y -10 and 10.
        bounds(new float[]{0, -10, 20, 10}, "M0 0 A10 10 0 1 1 10 10");
    }

    /** The rightmost and lowest drawn pixel of a label laid out w by h. */
    static int[] ink(LabelView label, int w, int h) {
        label.layout(0, 0, w, h);
        // The bitmap is larger than the laid-out label, so ink drawn past the label's bounds is
        // still counted.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        label.draw(new Canvas(bitmap));
        int[] pixels = new int[400 * 200], max = {-1, -1};
        bitmap.getPixels(pixels, 0, 400, 0, 0, 400, 200);
        for (int i = 0; i < pixels.length; i++) {
            // i % 400 is the column and i / 400 is the row; with no ink the result stays {-1,-1}.
            if (pixels[i] != 0) max = new int[]{Math.max(max[0], i % 400), Math.max(max[1], i / 400)};
        }
        return max;
    }

    @Test
    public void labelsCutOneLineOrWrapToMaxLines() throws Exception {
        StoreFixture.startApp(StoreFixture.VIN, OFFLINE);
        StoreFixture.settle();
        // startApp clears the asset manager, so it is set again before any label is built.
        AssetRegistry.assetManager = RuntimeEnvironment.getApplication().getAssets();
        String text = "Dẫn đường và tìm địa điểm trên toàn quốc";
        // Only the last constructor argument differs between these two labels: with 0x20 the ink
        // runs past x 150, beyond the 100-pixel width, and with 0xA0 it stays inside.
        assertTrue(ink(new LabelView(RuntimeEnvironment.getApplication(), text, 20, 400, -1, 0, 0x20), 100, 30)[0] > 150);
        assertTrue(ink(new LabelView(RuntimeEnvironment.getApplication(), text, 20, 400, -1, 0, 0xA0), 100, 30)[0] < 100);
        // The wrapping label's ink stays left of x 100, and its lowest pixel lies between rows 30
        // and 60, below the 30-pixel height used for the single-line labels.
        int[] wrapped = ink(new LabelView(RuntimeEnvironment.getApplication(), text, 20, -1, 26, 2), 100, 200);
        assertTrue(wrapped[0] < 100 && wrapped[1] > 30 && wrapped[1] < 60);
    }
}
