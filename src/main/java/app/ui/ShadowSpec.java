/*
 * One inner shadow of a ShadowDrawable: dx shifts the inner shape down, dy is the blur (0 draws a
 * hard band) and color is its colour.
 */
package app.ui;

public final class ShadowSpec {
    public final float dx;
    public final float dy;
    public final int color;

    public ShadowSpec(float dx, float dy, int color) {
        this.dx = dx;
        this.dy = dy;
        this.color = color;
    }
}
