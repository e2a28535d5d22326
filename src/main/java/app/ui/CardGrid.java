/*
 * The card grid inside the list's ScrollView: an AbsLayout whose height is its content height
 * rather than the (unbounded) height the scroll view offers.
 */
package app.ui;

import android.content.Context;

public final class CardGrid extends AbsLayout {
    private final int contentHeight;

    public CardGrid(Context ctx, int contentHeight) {
        super(ctx);
        this.contentHeight = contentHeight;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), contentHeight);
    }
}
