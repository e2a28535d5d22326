/*
 * Places children at absolute float boxes kept in AbsLayoutParams: addPositioned records the box,
 * onMeasure turns it into an exact pixel size, and onLayout puts the child at its rounded origin
 * with that size. The container takes whatever sizes its measure specs carry. Clipping is off, so
 * children may draw outside it.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt

open class AbsLayout(ctx: Context) : ViewGroup(ctx) {
    init { clipChildren = false }

    /**
     * A-Frame style: child có thể chồng lấn và nằm ngoài root rect.
     * Vị trí quyết định bởi absX/absY/absW/absH.
     */
    fun addPositioned(child: View, absX: Float, absY: Float, absW: Float, absH: Float) {
        val lp = AbsLayoutParams(0, 0).apply {
            x = absX; y = absY; w = absW; h = absH
        }
        addView(child, lp)
    }

    override fun onMeasure(widthSize2: Int, heightSize: Int) {
        val wMeas = MeasureSpec.getSize(widthSize2)
        val hMeas = MeasureSpec.getSize(heightSize)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // Every child that is not GONE must carry AbsLayoutParams, otherwise this cast throws.
            val lp = child.layoutParams as AbsLayoutParams
            // The size is the difference of the rounded edges rather than the rounded width, so
            // boxes that share an edge meet without a gap. For example, x=10.4 and w=20.4 give
            // 31-10=21.
            val cw = (lp.x + lp.w).roundToInt() - lp.x.roundToInt()
            val ch = (lp.y + lp.h).roundToInt() - lp.y.roundToInt()
            child.measure(
                MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY)
            )
        }
        setMeasuredDimension(wMeas, hMeas)
    }

    final override fun shouldDelayChildPressedState(): Boolean {
        return false
    }

    final override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as AbsLayoutParams
            val left = lp.x.roundToInt()
            val top = lp.y.roundToInt()
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }
}
