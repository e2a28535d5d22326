/*
 * Draws one text. The single-line form follows flags: bit 0x20 keeps it to the left (else it is
 * centred) and bit 0x80 cuts it with "…" to the width; a zero lineHeight centres it in the view's
 * height, otherwise a lineHeight box centred in the view holds it. The wrapping form breaks words
 * into at most maxLines lines of lineHeight from the top, cutting the last with "…".
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public final class LabelView extends View {
    public final String text;
    private final float size;
    private final float lineHeight;
    private final int flags;
    private final int maxLines;
    private final Paint paint;

    public LabelView(Context ctx, String text, float size, int weight, int color, float lineHeight, int flags) {
        this(ctx, text, size, weight, color, lineHeight, flags, 0);
    }

    public LabelView(Context ctx, String text, float size, int color, float lineHeight, int maxLines) {
        this(ctx, text, size, 400, color, lineHeight, 0x20, maxLines);
    }

    private LabelView(Context ctx, String text, float size, int weight, int color, float lineHeight, int flags, int maxLines) {
        super(ctx);
        this.text = text;
        this.size = size;
        this.lineHeight = lineHeight;
        this.flags = flags;
        this.maxLines = maxLines;
        this.paint = UiStyles.createTextPaint(size, weight, color, false);
    }

    // The longest start of s that fits w with "…" appended, or s itself when it fits.
    private String fit(String s, float w) {
        if (paint.measureText(s) <= w) return s;
        int n = paint.breakText(s, true, Math.max(0.0f, w - paint.measureText("…")), null);
        return s.substring(0, n).trim() + "…";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        if (maxLines > 0) {
            String rest = text.trim();
            for (int i = 0; i < maxLines && !rest.isEmpty(); i++) {
                String line;
                if (i == maxLines - 1) {
                    line = fit(rest, w);
                    rest = "";
                } else {
                    int n = Math.max(1, paint.breakText(rest, true, w, null));
                    int space = rest.lastIndexOf(' ', n);
                    if (n < rest.length() && space > 0) n = space;
                    line = rest.substring(0, n);
                    rest = rest.substring(n).trim();
                }
                canvas.drawText(line, 0.0f, AppUtils.computeOffset(i * lineHeight, lineHeight, size), paint);
            }
            return;
        }
        String line = (flags & 0x80) != 0 ? fit(text, w) : text;
        float x = (flags & 0x20) != 0 ? 0.0f : (w - paint.measureText(line)) / 2.0f;
        float h = getHeight();
        float y = lineHeight == 0.0f ? AppUtils.computeOffset(0.0f, h, size) : AppUtils.computeOffset((h - lineHeight) / 2.0f, lineHeight, size);
        canvas.drawText(line, x, y, paint);
    }
}
