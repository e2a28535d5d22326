/*
 * A clickable layout that slides one pixel down while pressed and eases back on release.
 */
package app.ui;

import android.content.Context;

/** Moves down slightly while pressed. */
public final class PressableView extends AbsLayout {
    public PressableView(final Context ctx) {
        super(ctx);
        setClickable(true);
    }

    @Override
    public void setPressed(final boolean pressed) {
        // Animating only on a real change stops repeated calls with the same state from restarting
        // the 180 ms animation.
        final boolean changed = isPressed() != pressed;
        super.setPressed(pressed);
        if (changed) {
            animate().translationY(pressed ? 1f : 0f).setDuration(180)
                    .setInterpolator(UiStyles.decelerate);
        }
    }
}
