/*
 * Draws an icon's paths from their 24×24 viewport scaled to the view, filled and outlined in one
 * colour with a stroke of the given width in pixels, so word icons stay legible at every size.
 * While active it turns about its centre once a second, asking for a redraw every frame.
 */
package app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.View

class IconSpinnerView(ctx: Context, private val icon: PathHolder, private val stroke: Float, color: Int, private val active: Boolean) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL_AND_STROKE
        strokeJoin = Paint.Join.ROUND
        this.color = color
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        paint.strokeWidth = stroke * 24f / w
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        if (active) canvas.rotate(SystemClock.uptimeMillis() % 1000 * 0.36f, width / 2f, height / 2f)
        canvas.scale(width / 24f, height / 24f)
        for (p in icon.value as Array<*>) canvas.drawPath(p as Path, paint)
        canvas.restore()
        if (active) postInvalidateOnAnimation()
    }
}
