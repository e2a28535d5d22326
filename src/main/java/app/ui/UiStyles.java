/*
 * Shared drawing helpers: a decelerating interpolator, color choice driven by
 * AppUtils.useAltGradient, ARGB packing from a fractional alpha, and text paints using Inter
 * typefaces that are loaded from assets and cached by weight.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.animation.PathInterpolator;

import java.util.HashMap;

public abstract class UiStyles {
    public static final PathInterpolator decelerate = new PathInterpolator(0.25f, 1.0f, 0.5f, 1.0f);

    public static final int pickColor(long color, long altColor) {
        // The long arguments are narrowed to int, keeping their low 32 bits as the packed color.
        return (int) (AppUtils.useAltGradient ? altColor : color);
    }

    public static final int argbWithAlpha(int red, int green, int blue, float alpha) {
        // Alpha is a fraction, so 0.5 becomes 127.5 before it passes through MathKt.roundToInt.
        return Color.argb(MathKt.roundToInt(alpha * 255), red, green, blue);
    }

    public static final Paint createTextPaint(float textSize, int weight, int color, boolean tabularNumbers) {
        Paint paint = new Paint(193);
        HashMap cache = AssetRegistry.cacheMap;
        Integer key = weight;
        // The cache is keyed by the raw weight, so unlisted weights such as 400 each load Regular
        // and each get their own entry.
        Typeface typefaceFromAsset = (Typeface) cache.get(key);
        String str = "Regular";
        if (typefaceFromAsset == null) {
            switch (weight) {
                case 300:
                    str = "Light";
                    break;
                case 500:
                    str = "Medium";
                    break;
                case 600:
                    str = "SemiBold";
                    break;
                case 700:
                    str = "Bold";
                    break;
            }
            AssetManager assetManager = AssetRegistry.assetManager;
            if (assetManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("assets");
                // Reaching this throws a NullPointerException, so no paint is built without an
                // asset manager.
                throw null;
            }
            typefaceFromAsset = Typeface.createFromAsset(assetManager, "fonts/Inter-" + str + ".ttf");
            Intrinsics.checkNotNullExpressionValue(typefaceFromAsset, "createFromAsset(...)");
            cache.put(key, typefaceFromAsset);
        }
        paint.setTypeface(typefaceFromAsset);
        paint.setTextSize(textSize);
        paint.setColor(color);
        if (tabularNumbers) {
            // Requests equal-width digits so changing numbers don't shift the text.
            paint.setFontFeatureSettings("'tnum'");
        }
        return paint;
    }
}
