/*
 * One listener class with two click behaviors, chosen by kind when it is built.
 */
package app.ui;

import kotlin.jvm.functions.Function0;
import android.view.View;

/**
 * Click listener dispatching on {@code kind}: 0 dismisses a {@link PopupDialog},
 * anything else runs a callback.
 */
public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickListener(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(final View view) {
        // Kind 0 needs a PopupDialog target and any other kind needs a Function0, or the cast throws
        // ClassCastException on click.
        switch (kind) {
            case 0 -> ((PopupDialog) target).dismiss();
            default -> ((Function0) target).invoke();
        }
    }
}
