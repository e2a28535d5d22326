/*
 * Plain value holder for a gradient's angle, its colours and its stop positions; stops may be
 * null.
 */
package app.ui;

public final class GradientSpec {
    public final float angle;
    public final int[] colors;
    public final float[] stops;

    public GradientSpec(float angle, int[] colors, float[] stops) {
        this.angle = angle;
        this.colors = colors;
        this.stops = stops;
    }
}
