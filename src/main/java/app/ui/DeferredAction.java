/*
 * A callback that dismisses its owning PopupDialog whatever kind it was built with.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Callback that dismisses its {@link PopupDialog}. */
public final class DeferredAction implements Function0<Object> {
    public final int kind;
    public final PopupDialog owner;

    public DeferredAction(final PopupDialog owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        // Every kind takes the same path: the owner is dismissed, then Unit.INSTANCE is returned.
        switch (kind) {
            case 0 -> owner.dismiss();
            case 1 -> owner.dismiss();
            default -> owner.dismiss();
        }
        return Unit.INSTANCE;
    }
}
