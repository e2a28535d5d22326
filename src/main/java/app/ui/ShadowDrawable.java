/*
 * Renders a rounded-rectangle background into an offscreen bitmap, then draws that bitmap at the
 * bounds origin. The fill is a solid color or an angled linear gradient, with inner shadows and an
 * optional one-pixel border on top. onBoundsChange must run first: it records width and height,
 * builds the fill, clip and per-shadow paths, and empties both caches, while draw only reads those
 * paths. Two bitmaps are cached, one for the default look and one for the pressed look, and
 * onStateChange flips the pressed flag and invalidates without discarding either bitmap.
 */
package app.ui;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.PathInterpolator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class ShadowDrawable extends Drawable {
    public final float cornerRadius;
    public final boolean hasBorder;
    /**
     * Fill used while pressed; it also decides isStateful, so null turns the pressed look off
     * entirely.
     */
    public final Object stateColor;
    /**
     * Either an Integer color or a GradientSpec; any other type gets shadows and border drawn over
     * no fill.
     */
    public final Object defaultColor;
    public final int borderColor;
    /**
     * One shadow per entry, and shadowPaths holds the matching path at the same index.
     */
    public final List<ShadowSpec> insets;
    /**
     * Zero until onBoundsChange runs, which makes draw return without drawing before bounds are
     * set.
     */
    public float width;
    public float height;
    public final Paint fillPaint;
    public final Paint borderPaint;
    /**
     * Shaders depend on the current size, so onBoundsChange clears this map.
     */
    public final HashMap<GradientSpec, Shader> gradientCache;
    public final Path fillPath;
    public final Path clipPath;
    public final ArrayList<Path> shadowPaths;
    /**
     * Index 0 holds the default rendering and index 1 the pressed one; both are reset to null on
     * every bounds change.
     */
    public final Bitmap[] bitmapCache;
    public final Paint bitmapPaint;
    public boolean pressed;

    public ShadowDrawable(Object color, float cornerRadius, int borderColor, List<ShadowSpec> insets, Integer stateColor, int defaultsMask) {
        // Bits of defaultsMask select the default value for an omitted argument.
        if ((defaultsMask & 4) != 0) borderColor = 0;
        if ((defaultsMask & 16) != 0) insets = CollectionsKt.emptyList();
        if ((defaultsMask & 32) != 0) stateColor = null;
        Intrinsics.checkNotNullParameter(insets, "insets");
        this.cornerRadius = cornerRadius;
        // A zero borderColor means no border stroke and no one-pixel inset of the clip path.
        this.hasBorder = borderColor != 0;
        this.stateColor = stateColor;
        this.defaultColor = color;
        this.borderColor = borderColor;
        this.insets = insets;
        this.fillPaint = new Paint(1);
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);
        this.borderPaint = paint;
        this.gradientCache = new HashMap<>();
        this.fillPath = new Path();
        this.clipPath = new Path();
        this.shadowPaths = new ArrayList<>();
        this.bitmapCache = new Bitmap[2];
        this.bitmapPaint = new Paint(2);
    }

    @Override
    public final void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "c");
        float drawWidth = this.width;
        if (drawWidth < 1.0f) return;
        float drawHeight = this.height;
        if (drawHeight < 1.0f) return;
        // Slot 1 caches the pressed look, slot 0 the default one.
        int cacheIndex = (this.pressed && this.stateColor != null) ? 1 : 0;
        Bitmap bitmap = this.bitmapCache[cacheIndex];
        if (bitmap == null) {
            // The int casts truncate, so a 10.7 by 20.9 area gives a 10 by 20 bitmap.
            bitmap = Bitmap.createBitmap((int) drawWidth, (int) drawHeight, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);
            bitmapCanvas.save();
            Object fill = (this.pressed && this.stateColor != null) ? this.stateColor : this.defaultColor;
            if (fill instanceof Integer) {
                this.fillPaint.setShader(null);
                this.fillPaint.setColor(((Number) fill).intValue());
                bitmapCanvas.drawPath(this.fillPath, this.fillPaint);
            } else if (fill instanceof GradientSpec) {
                HashMap<GradientSpec, Shader> hashMap = this.gradientCache;
                GradientSpec gradientSpec = (GradientSpec) fill;
                Shader shader = hashMap.get(gradientSpec);
                if (shader == null) {
                    float gradientWidth = this.width;
                    float gradientHeight = this.height;
                    // The gradient runs along the angle's direction through the center, and extent
                    // is the box's length projected onto that direction, so the end colors reach
                    // opposite corners. For angle 90 on a 200 by 100 box, sin is 1 and cos about
                    // 0, extent is 200, and the line runs from (0,50) to (200,50); for angle 0 it
                    // runs from (100,100) up to (100,0).
                    double radians = Math.toRadians(gradientSpec.angle);
                    float sin = (float) Math.sin(radians);
                    float cos = -((float) Math.cos(radians));
                    float extent = Math.abs(gradientWidth * sin) + Math.abs(gradientHeight * cos);
                    float centerX = gradientWidth / 2;
                    float centerY = gradientHeight / 2;
                    float halfDx = (sin * extent) / 2.0f;
                    float halfDy = (cos * extent) / 2.0f;
                    shader = new LinearGradient(centerX - halfDx, centerY - halfDy, centerX + halfDx, centerY + halfDy, gradientSpec.colors, gradientSpec.stops, Shader.TileMode.CLAMP);
                    hashMap.put(gradientSpec, shader);
                }
                this.fillPaint.setShader(shader);
                // Paint alpha scales shader output, so an opaque color keeps the gradient at full
                // strength.
                this.fillPaint.setColor(0xFF000000);
                bitmapCanvas.drawPath(this.fillPath, this.fillPaint);
            }
            // Removes the gradient so the shadow colors set below draw as plain colors.
            this.fillPaint.setShader(null);
            List<ShadowSpec> list = this.insets;
            int size = list.size();
            int shadowIndex = 0;
            while (shadowIndex < size) {
                ShadowSpec shadowSpec = list.get(shadowIndex);
                int shadowColor = shadowSpec.color;
                float dy = shadowSpec.dy;
                this.fillPaint.setColor(shadowColor);
                // A zero dy draws the precomputed band as a hard edge; otherwise the path is
                // blurred through a shadow layer and clipped to the rounded inner area.
                if (dy == 0.0f) {
                    bitmapCanvas.drawPath(this.shadowPaths.get(shadowIndex), this.fillPaint);
                } else {
                    bitmapCanvas.save();
                    bitmapCanvas.clipPath(this.clipPath);
                    // Reads the shared interpolator; the value is not used here.
                    PathInterpolator interpolator = UiStyles.decelerate;
                    // Blur radius grows with dy: dy 4 gives (2 - 0.5) / 0.57735, about 2.6, while
                    // dy 1 or less falls back to the 0.1 floor.
                    this.fillPaint.setShadowLayer(Math.max(0.1f, ((dy / 2.0f) - 0.5f) / 0.57735f), 0, 0, shadowSpec.color);
                    bitmapCanvas.drawPath(this.shadowPaths.get(shadowIndex), this.fillPaint);
                    // Cleared so later zero-dy shadows on the same paint draw without blur.
                    this.fillPaint.clearShadowLayer();
                    bitmapCanvas.restore();
                }
                shadowIndex++;
            }
            if (this.hasBorder && Color.alpha(this.borderColor) != 0) {
                this.borderPaint.setColor(this.borderColor);
                // Insetting by half the 1.0 stroke width keeps the whole stroke inside the bitmap,
                // and the radius shrinks by the same half pixel to follow the fill's curve.
                bitmapCanvas.drawRoundRect(0.5f, 0.5f, this.width - 0.5f, this.height - 0.5f, this.cornerRadius - 0.5f, this.cornerRadius - 0.5f, this.borderPaint);
            }
            bitmapCanvas.restore();
            bitmap.prepareToDraw();
            // Stored only once drawing is complete; it stays in use until the next bounds change.
            this.bitmapCache[cacheIndex] = bitmap;
        }
        canvas.drawBitmap(bitmap, getBounds().left, getBounds().top, this.bitmapPaint);
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final boolean isStateful() {
        // Drawables without a pressed color report no interest in state changes.
        return this.stateColor != null;
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        Intrinsics.checkNotNullParameter(bounds, "b");
        this.width = bounds.width();
        this.height = bounds.height();
        // Existing shaders were built for the old size.
        this.gradientCache.clear();
        this.fillPath.reset();
        this.fillPath.addRoundRect(0.0f, 0.0f, this.width, this.height, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        // With a border the clip area sits one pixel inside the edge and its radius shrinks by
        // one, floored at zero, so radius 0.5 gives 0.
        float inset = this.hasBorder ? 1.0f : 0.0f;
        float max = Math.max(0.0f, this.cornerRadius - inset);
        this.clipPath.reset();
        this.clipPath.addRoundRect(inset, inset, this.width - inset, this.height - inset, max, max, Path.Direction.CW);
        this.shadowPaths.clear();
        for (ShadowSpec shadowSpec : this.insets) {
            Path shifted = new Path(this.clipPath);
            // Each shadow's source shape is the clip path moved down by the spec's dx; subtracting
            // it below leaves the band that the shift uncovers.
            shifted.offset(0.0f, shadowSpec.dx);
            Path shadowPath = new Path();
            if (shadowSpec.dy == 0.0f) {
                shadowPath.set(this.clipPath);
            } else {
                // A rect reaching 60 beyond the bounds puts the blurred shape's outer edge far
                // outside the clip, so only the inner blur shows.
                shadowPath.addRect(-60.0f, -60.0f, this.width + 60.0f, this.height + 60.0f, Path.Direction.CW);
            }
            shadowPath.op(shifted, Path.Op.DIFFERENCE);
            this.shadowPaths.add(shadowPath);
        }
        // Drops both cached bitmaps so draw rebuilds them at the new size.
        Arrays.fill(this.bitmapCache, 0, this.bitmapCache.length, (Object) null);
    }

    @Override
    public final boolean onStateChange(int[] state) {
        boolean isPressed;
        Intrinsics.checkNotNullParameter(state, "state");
        // Scans the state array for 16842919; index stays -1 when it is absent.
        int length = state.length;
        int index = 0;
        while (true) {
            if (index >= length) {
                index = -1;
                break;
            }
            if (16842919 == state[index]) {
                break;
            }
            index++;
        }
        if (index >= 0) {
            isPressed = true;
        } else {
            isPressed = false;
        }
        // Returning false when nothing changed avoids a redraw; the cached bitmap for the other
        // look is reused if it exists.
        if (isPressed == this.pressed) {
            return false;
        }
        this.pressed = isPressed;
        invalidateSelf();
        return true;
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        return -3;
    }
}
