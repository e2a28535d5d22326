/*
 * A callback that dismisses its owning PopupDialog whatever kind it was built with.
 */
package app.ui;

/** Callback that dismisses its {@link PopupDialog}. */
public final class DeferredAction implements l.a_2 {
    public final int kind;
    public final PopupDialog owner;

    public DeferredAction(final PopupDialog owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object a() {
        // Every kind takes the same path: the owner is dismissed, then g.d_2.c is returned.
        switch (kind) {
            case 0 -> owner.dismiss();
            case 1 -> owner.dismiss();
            default -> owner.dismiss();
        }
        return g.d_2.c;
    }
}
