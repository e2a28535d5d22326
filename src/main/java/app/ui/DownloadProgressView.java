/*
 * Draws a package operation's progress: a status label on the left, a right-aligned percent and
 * size readout while downloading, and a 12-pixel rounded bar between y 44 and 56. During a
 * download the bar fills in proportion to updatedAt over the model's size. In every other status
 * an eased segment sweeps across the track, and each draw schedules the next frame.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.PathInterpolator;

public final class DownloadProgressView extends View {
    public final PackageOp model;
    public final AppState state;
    public final Paint trackPaint;
    public final Paint textPaint;
    public final Paint fillPaint;
    public final Paint gradientPaint;
    public final Path barPath;
    public final RectF barRect;
    public final PathInterpolator interpolator;

    public DownloadProgressView(Context context, PackageOp packageOp, AppState appState) {
        super(context);
        this.model = packageOp;
        this.state = appState;
        this.trackPaint = UiStyles.createTextPaint(20.0f, 500, UiStyles.pickColor(4293455608L, 4279180077L), false);
        this.textPaint = UiStyles.createTextPaint(20.0f, 500, UiStyles.pickColor(4288918730L, 4283589242L), true);
        Paint paint = new Paint(1);
        paint.setColor(UiStyles.pickColor(4280562765L, 4292666348L));
        this.fillPaint = paint;
        this.gradientPaint = new Paint(1);
        this.barPath = new Path();
        this.barRect = new RectF();
        // A symmetric ease-in, ease-out curve for the indeterminate sweep.
        this.interpolator = new PathInterpolator(0.42f, 0.0f, 0.58f, 1.0f);
    }

    public final void drawBar(Canvas canvas, float startX, float endX) {
        // The gradient's end is pushed at least one pixel past its start so a zero-length bar
        // never gives it coincident points; the rect itself still spans startX to endX.
        Shader linearGradient = new LinearGradient(startX, 0.0f, endX < startX + 1.0f ? startX + 1.0f : endX, 0.0f, -14126892, -13315175, Shader.TileMode.CLAMP);
        this.gradientPaint.setShader(linearGradient);
        canvas.drawRoundRect(startX, 44.0f, endX, 56.0f, 6.0f, 6.0f, this.gradientPaint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        String statusText;
        Intrinsics.checkNotNullParameter(canvas, "c");
        float width = getWidth();
        float computeOffset = AppUtils.computeOffset(8.0f, 28.0f, 20.0f);
        int ordinal = this.state.status.ordinal();
        // Every status past ordinal 2 shares the last label.
        if (ordinal == 0) {
            statusText = "\u0110ang ch\u1edd\u2026";
        } else if (ordinal == 1) {
            statusText = "\u0110ang t\u1ea3i\u2026";
        } else if (ordinal == 2) {
            statusText = "\u0110ang c\u00e0i\u2026";
        } else {
            statusText = "\u0110ang g\u1ee1\u2026";
        }
        canvas.drawText(statusText, 0.0f, computeOffset, this.trackPaint);
        if (this.state.status == InstallState.DOWNLOADING) {
            // The percent is floored before going to RangesKt.coerceAtMost, so 512 of 2048 gives 25.
            String progressText = RangesKt.coerceAtMost((int) Math.floor(this.state.updatedAt * 100.0d / this.model.size), 100) + "% \u00b7 " + AppUtils.formatMegabytes(this.state.updatedAt) + " / " + AppUtils.formatMegabytes(this.model.size);
            // Subtracting the measured width right-aligns the text at the view's edge.
            canvas.drawText(progressText, width - this.textPaint.measureText(progressText), computeOffset, this.textPaint);
        }
        this.barRect.set(0.0f, 44.0f, width, 56.0f);
        canvas.drawRoundRect(this.barRect, 6.0f, 6.0f, this.fillPaint);
        this.barPath.reset();
        this.barPath.addRoundRect(this.barRect, 6.0f, 6.0f, Path.Direction.CW);
        canvas.save();
        // Clipping to the track keeps the sweeping segment inside the rounded ends.
        canvas.clipPath(this.barPath);
        if (this.state.status == InstallState.DOWNLOADING) {
            drawBar(canvas, 0.0f, (width * RangesKt.coerceAtMost((int) Math.floor(this.state.updatedAt * 100.0d / this.model.size), 100)) / 100.0f);
        } else {
            // Position within an 1100 ms cycle, from 0 up to just under 1.
            float uptimeMillis = ((float) (SystemClock.uptimeMillis() % 1100)) / 1100.0f;
            // The segment's left edge moves from -0.4 to 1.0 of the width, so it enters and leaves
            // fully hidden; at width 200 and eased value 0.5 it spans 60 to 140.
            float interpolation = ((this.interpolator.getInterpolation(uptimeMillis) * 1.4f) * width) + ((-0.4f) * width);
            drawBar(canvas, interpolation, (0.4f * width) + interpolation);
            // Requests the next frame so the sweep keeps moving without outside calls.
            postInvalidateOnAnimation();
        }
        canvas.restore();
    }
}
