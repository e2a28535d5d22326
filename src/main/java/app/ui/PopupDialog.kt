/*
 * Builds a modal dialog. The view itself is a full-screen dimmed overlay that dismisses on tap,
 * and it holds a 960-wide panel (sub) with an icon, a title and a close button. Callers fill sub,
 * for example with addParagraphs and makeButton, and then call show with the content height. show
 * centres the panel in the activity's content view, and the companion's current field keeps at
 * most one dialog attached.
 */
package app.ui

import app.ui.AppUtils.gradientGreen as SOLID_GREEN_STEPS
import app.ui.AppUtils.gradientGreenTriple
import app.ui.AppUtils.gradientPale as SOLID_PAL_STEPS
import app.ui.AppUtils.pickGradient
import app.ui.AppUtils.useAltGradient
import app.ui.GlowStyles.edgeGlow as GLOW_EDGE
import app.ui.GlowStyles.innerGlow as GLOW_INNER
import app.ui.GlowStyles.sheen as GLOW_BRIGHT_EDGE
import app.ui.UiStyles.argbWithAlpha
import app.ui.UiStyles.createTextPaint
import app.ui.UiStyles.pickColor as themeColor
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cyroza.geelystore.MainActivity

internal class PopupDialog(
    ctx: MainActivity,
    icon: PathHolder,
    title: String
) : AbsLayout(ctx) {
    @JvmField val sub: AbsLayout
    private val context: Context
    @JvmField val designWidth = 960f
    /**
     * Text width inside the panel: 960 - 2*32 = 896.
     */
    private val inner get() = designWidth - 32f * 2

    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
        // Clears the shared slot only while it still points here, so dismissing an old dialog does
        // not forget a newer one.
        if (current === this) current = null
    }

    companion object {
        @JvmField var current: PopupDialog? = null

        fun show(dialog: PopupDialog, contentHeight: Float) {
            // Needs a dialog built with an activity and a content root that is already laid out,
            // because the root's size fixes the centre. A 1920×1080 root with height 400 puts the
            // panel at (480, 340), and its width stays the 960 set in init.
            val activity = dialog.context as Activity
            val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
            val pW = dialog.designWidth
            val lp = dialog.sub.layoutParams as AbsLayoutParams
            lp.x = (root.width  - pW)          / 2f
            lp.y = (root.height - contentHeight) / 2f
            lp.h = contentHeight
            // Runs before current is reassigned, so the old dialog's dismiss finds itself as
            // current and clears it.
            current?.dismiss()
            root.addView(dialog, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            current = dialog
        }

        fun makeButton(dialog: PopupDialog, label: String, style: Int): PressableView {
            val ctx = dialog.context
            return PressableView(ctx).apply {
                var labelColor: Int
                // Styles 0 and 1 use fixed looks. Any other value uses pickGradient, with a glow
                // chosen by useAltGradient.
                if (style == 0) {
                    labelColor = 0xFFF5F9FF.toInt()
                    background = ShadowDrawable(gradientGreenTriple, 14f, themeColor(0xFF659BDB, 0xFF6F9FE0), null, null, 56)
                } else if (style == 1) {
                    labelColor = themeColor(0xFFFCA5A5, 0xFFB91C1C)
                    background = ShadowDrawable(themeColor(0xFF4A1D24, 0xFFFEE2E2), 14f, themeColor(0xFF7F2A33, 0xFFFCA5A5), null, themeColor(0xFF6B222B, 0xFFFECACA), 24)
                } else {
                    val gradient = pickGradient()
                    val glow = if (useAltGradient) GLOW_INNER else GLOW_EDGE
                    labelColor = themeColor(0xFFE8EEF8, 0xFF0F1B2D)
                    background = ShadowDrawable(gradient, 14f, 0, glow, themeColor(0xFF27395A, 0xFFDCE6F2), 12)
                }
                // The label fills a 180×60 box, so the button should be placed at that size.
                addPositioned(LabelView(ctx, label, 19f, 600, labelColor, 0f, 192), 0f, 0f, 180f, 60f)
            }
        }

        /**
         * Word-wraps each paragraph to the inner width and adds one label per line to the dialog body,
         * starting below the title. Returns the y reached after the last line.
         */
        fun addParagraphs(dialog: PopupDialog, paragraphs: List<String>): Float {
            val measurePaint = createTextPaint(19f, 400, 0, false)
            // Starts at 92, below the title, which ends at 60. Paragraphs are 14 apart and lines
            // are 30 apart.
            var y = 92f
            paragraphs.forEachIndexed { index, paragraph ->
                if (index > 0) y += 14f
                val maxWidth = dialog.inner
                val lines = ArrayList<String>()
                var current = ""
                for (word in paragraph.split(" ")) {
                    val candidate = if (current.isEmpty()) word else "$current $word"
                    // Greedy wrap: a word moves to a new line only if the line already holds text.
                    // A word wider than 896 therefore still gets a line of its own.
                    if (current.isNotEmpty() && measurePaint.measureText(candidate) > maxWidth) {
                        lines.add(current)
                        current = word
                        continue
                    }
                    current = candidate
                }
                // An empty paragraph adds no lines but still adds the 14 gap. Two paragraphs of
                // one and two lines return 92+30+14+60=196.
                if (current.isNotEmpty()) lines.add(current)
                for (line in lines) {
                    dialog.sub.addPositioned(
                        LabelView(dialog.context, line, 19f, 400, themeColor(0xFFE8EEF8, 0xFF0F1B2D), 28f, 160),
                        32f, y, dialog.inner, 28f
                    )
                    y += 30f
                }
            }
            return y
        }
    }

    init {
        this.context = ctx
        val root = this
        root.setBackground(ColorDrawable(argbWithAlpha(0, 0, 0, 0.6f)))
        root.setClickable(true)
        root.setOnClickListener(View.OnClickListener { dismiss() })
        val dlgW  = designWidth
        val pad   = 32f
        val iconSz = 28f

        // ── A-Frame: sub là child trực tiếp của root, tự position bằng absX/absY ──
        val dlgSub = AbsLayout(ctx)
        dlgSub.setBackground(ShadowDrawable(if (useAltGradient) SOLID_PAL_STEPS else SOLID_GREEN_STEPS, 24f, themeColor(0xFF3B506A, 0xFFCBD5E1), if (useAltGradient) emptyList() else GLOW_BRIGHT_EDGE, null, 40))
        // Clickable so that taps inside the panel are consumed and don't reach the overlay's
        // dismiss listener.
        dlgSub.setClickable(true)
        // The panel has height 0 until show sets its x, y and h.
        root.addPositioned(dlgSub, 0f, 0f, dlgW, 0f)

        val iconView = IconSpinnerView(ctx, icon, 1.75f, themeColor(0xFFE8EEF8, 0xFF0F1B2D), active = false)
        dlgSub.addPositioned(iconView, pad, pad - 2f, iconSz, iconSz)
        val labelAbsX = pad + iconSz + 12f
        dlgSub.addPositioned(LabelView(ctx, title, 24f, 600, themeColor(0xFFE8EEF8, 0xFF0F1B2D), pad, 160), labelAbsX, pad - 4f, 760f, 32f)

        val dlgClose = PressableView(ctx)
        dlgClose.setBackground(ShadowDrawable(pickGradient(), 18f, Color.TRANSPARENT, if (useAltGradient) GLOW_INNER else GLOW_EDGE, themeColor(0xFF27395A, 0xFFDCE6F2), 12))
        dlgClose.addPositioned(LabelView(ctx, "×", 34f, 300, themeColor(0xFFD6E0EE, 0xFF334155), 0f, 192), 0f, 0f, 64f, 52f)
        dlgClose.setContentDescription("Đóng")
        // 960 - 32 - 64 = 864, which puts the close button's right edge at the panel's right
        // padding.
        val closeAbsX = dlgW - pad - 64f
        dlgSub.addPositioned(dlgClose, closeAbsX, pad - 12f, 64f, 52f)
        dlgClose.setOnClickListener(View.OnClickListener { dismiss() })

        sub = dlgSub
    }
}
