/*
 * Placeholder icons in a 24×24 viewport, one solid shape each; the caller colours them. The
 * buttons without a label (the header's reload, a card's small open and remove buttons) carry a
 * short word instead (refreshWord, openWord, trash), made from the app font, so Icons must be
 * first touched after AssetRegistry.assetManager is set.
 */
package app.ui;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public abstract class Icons {
    public static final PathHolder logo = AppUtils.parsePaths("M12 2a10 10 0 1 1 0 20a10 10 0 1 1 0-20z");
    public static final PathHolder refresh = AppUtils.parsePaths("M12 4V1L7 5.5 12 10V7a5 5 0 1 1-5 5H4a8 8 0 1 0 8-8z");
    public static final PathHolder refreshWord = word("Mới");
    public static final PathHolder download = AppUtils.parsePaths("M9 2h6v9h5l-8 10-8-10h5z");
    public static final PathHolder wifi = AppUtils.parsePaths("M1 9a16 16 0 0 1 22 0L12 21z");
    public static final PathHolder warning = AppUtils.parsePaths("M12 2L23 21H1z");
    public static final PathHolder alert = AppUtils.parsePaths("M8 2h8l6 6v8l-6 6H8l-6-6V8z");
    public static final PathHolder inbox = AppUtils.parsePaths("M2 6h20v13H2z");
    public static final PathHolder lock = AppUtils.parsePaths("M8 4h8a4 4 0 0 1 4 4v8a4 4 0 0 1-4 4H8a4 4 0 0 1-4-4V8a4 4 0 0 1 4-4z");
    public static final PathHolder open = AppUtils.parsePaths("M3 9h10V3l9 9-9 9v-6H3z");
    public static final PathHolder openWord = word("Mở");
    public static final PathHolder trash = word("Gỡ");
    public static final PathHolder uninstall = AppUtils.parsePaths("M12 1L23 12L12 23L1 12z");

    // The word's outline in the light weight (the icon's stroke thickens it), fitted to 20×20.
    private static PathHolder word(String text) {
        Paint paint = UiStyles.createTextPaint(24.0f, 300, 0, false);
        Path path = new Path();
        paint.getTextPath(text, 0, text.length(), 0.0f, 0.0f, path);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(bounds, new RectF(2.0f, 2.0f, 22.0f, 22.0f), Matrix.ScaleToFit.CENTER);
        path.transform(matrix);
        return new PathHolder(path);
    }
}
