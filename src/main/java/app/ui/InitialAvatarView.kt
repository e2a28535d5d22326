/*
 * Draws an avatar clipped to a rounded rectangle. It takes the bitmap from ImageCache when one is
 * there, and otherwise paints a gradient tile with a centred initial. Loading starts from onDraw
 * itself, and the callback only invalidates the view, so the picture appears on a later draw.
 */
package app.ui

import app.ui.AppUtils.computeOffset
import app.ui.UiStyles.createTextPaint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Avatar: the image at [url] once loaded, otherwise a gradient rounded rect with the first letter of [letter]. */
internal class InitialAvatarView(
    context: Context,
    private val url: String,
    private val letter: String
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val path = Path()
    private val rect = RectF()
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        rect.set(0f, 0f, w, h)
        path.reset(); path.addRoundRect(rect, 16f, 16f, Path.Direction.CW)
        canvas.save(); canvas.clipPath(path)
        val avatarUrl = url
        val onLoaded = { invalidate() }
        // Only the call whose pending.add returns true submits a load, so repeated draws before
        // the image arrives don't queue duplicates. An empty url skips the cache entirely.
        val bmp: Bitmap? = if (avatarUrl.isNotEmpty()) {
            // served from memory, otherwise queued once for loading in the background
            ImageCache.bitmaps[avatarUrl] as Bitmap? ?: run {
                if (ImageCache.pending.add(avatarUrl)) {
                    ImageCache.executor.execute { ImageCache.load(avatarUrl, onLoaded) }
                }
                null
            }
        } else null
        if (bmp != null) {
            canvas.drawBitmap(bmp, null, rect, paint)
        } else {
            // fallback gradient + initial
            val angle = 145f
            val rad = Math.toRadians(angle.toDouble())
            // The 145° angle is measured clockwise from straight up. projSpan is the rect's extent
            // along that direction, so the gradient ends reach opposite corners: for 100×100,
            // dx≈0.57, dy≈0.82 and the span is about 139.
            val dx = sin(rad).toFloat(); val dy = -cos(rad).toFloat()
            val projSpan = abs(w * dx) + abs(h * dy)
            val cx = w / 2f; val cy = h / 2f
            val shader = LinearGradient(
                cx - dx * projSpan / 2, cy - dy * projSpan / 2,
                cx + dx * projSpan / 2, cy + dy * projSpan / 2,
                intArrayOf(0xFF_28_70_D4.toInt(), 0xFF_18_4F_A7.toInt()),
                null, Shader.TileMode.CLAMP
            )
            paint.shader = shader
            canvas.drawRect(rect, paint)
            // Cleared because the same paint draws the bitmap on other frames.
            paint.shader = null
            // An empty letter shows "?".
            val ch = letter.firstOrNull()?.toString()?.uppercase() ?: "?"
            val tp = createTextPaint(30f, 600, Color.WHITE, false)
            val tw = tp.measureText(ch)
            canvas.drawText(ch, (w - tw) / 2f, computeOffset(0f, h, 30f), tp)
        }
        canvas.restore()
    }
}
