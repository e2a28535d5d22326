/*
 * Number reading and arc point helpers for AppUtils.parsePaths. The cursor holders carry the
 * read position through the parse; readFloat and skipSeparators move it forward.
 */
package app.ui;

import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;

public abstract class PathDataParser {
    /**
     * Matches two numbers in a row, each optionally signed, with a decimal part and an exponent,
     * joined by whitespace or commas, as in "3.5,-2e1".
     */
    public static final Regex pair = new Regex("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?[\\s,]+[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    /**
     * Stops at the first other character or at the end, so a trailing comma or space leaves the
     * cursor at data.length().
     */
    public static void skipSeparators(String data, Ref.IntRef cursor) {
        while (cursor.element < data.length() && (Character.isWhitespace(data.charAt(cursor.element)) || data.charAt(cursor.element) == ',')) {
            cursor.element++;
        }
    }

    // A sign or a second '.' starts the next number, so "1.5.5" reads 1.5 then .5 and "1-2" reads 1 then -2.
    public static float readFloat(String data, Ref.IntRef cursor) {
        skipSeparators(data, cursor);
        int start = cursor.element;
        int i = start;
        int n = data.length();
        if (i < n && (data.charAt(i) == '-' || data.charAt(i) == '+')) i++;
        i = digits(data, i);
        if (i < n && data.charAt(i) == '.') i = digits(data, i + 1);
        // An 'e' is taken as an exponent only when a digit follows it, after an optional sign:
        // "2e-3" reads 0.002, while in "1e" the cursor stops before the 'e' and 1 is read.
        if (i < n && (data.charAt(i) == 'e' || data.charAt(i) == 'E')) {
            int e = i + 1;
            if (e < n && (data.charAt(e) == '-' || data.charAt(e) == '+')) e++;
            if (e < n && Character.isDigit(data.charAt(e))) i = digits(data, e);
        }
        cursor.element = i;
        // When neither a digit nor a '.' is at the cursor, the text is empty or just a sign, and
        // Float.parseFloat throws NumberFormatException.
        return Float.parseFloat(data.substring(start, i));
    }

    private static int digits(String data, int i) {
        while (i < data.length() && Character.isDigit(data.charAt(i))) i++;
        return i;
    }

    /**
     * The ellipse point at unit coordinates (ux, uy), with the radii rotated by the angle whose
     * cos and sin are given. With cos 1 and sin 0 it is simply centerX + rx·ux.
     */
    public static float arcX(double centerX, Ref.DoubleRef radiusX, double cos, Ref.DoubleRef radiusY, double sin, double ux, double uy) {
        return (float) (centerX + radiusX.element * cos * ux - radiusY.element * sin * uy);
    }

    public static float arcY(double centerY, Ref.DoubleRef radiusX, double sin, Ref.DoubleRef radiusY, double cos, double ux, double uy) {
        return (float) (centerY + radiusX.element * sin * ux + radiusY.element * cos * uy);
    }
}
