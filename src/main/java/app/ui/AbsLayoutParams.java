/*
 * Layout params of AbsLayout: the child's float box in the parent's pixels.
 */
package app.ui;

import android.view.ViewGroup;

public final class AbsLayoutParams extends ViewGroup.LayoutParams {
    public float x;
    public float y;
    public float w;
    public float h;

    public AbsLayoutParams(int width, int height) {
        super(width, height);
    }
}
