/*
 * Holds static helpers for the UI: a size-limited, SHA-256-checked copy of a stream into a file, a
 * megabyte formatter, a parser that turns SVG-style path strings into Android Path objects, a
 * vertical offset calculation and a choice between two gradients. The gradient constants are
 * shared GradientSpec instances. pickGradient reads the mutable static flag useAltGradient, so
 * whoever last set that flag decides which spec later callers get. The helpers share no other
 * state and can be called in any order.
 */
package app.ui;

import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import android.content.res.AssetManager;
import android.graphics.Path;
import android.view.animation.PathInterpolator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public abstract class AppUtils {
    /**
     * Mutable global switch read by pickGradient: true selects gradientLight, and false, the
     * default, selects gradientDeepGreen.
     */
    public static boolean useAltGradient;

    /**
     * Each three-stop spec places its middle colour at 48% of the gradient length.
     */
    public static final GradientSpec gradientGreen = new GradientSpec(145, new int[]{-14930621, -15392201, -15721426}, new float[]{0f, 0.48f, 1f});
    public static final GradientSpec gradientPale = new GradientSpec(145, new int[]{-1, -262914, -657157}, new float[]{0f, 0.48f, 1f});
    public static final GradientSpec gradientDeepGreen = new GradientSpec(160, new int[]{-14008230, -14798776, -15259843}, new float[]{0f, 0.48f, 1f});
    public static final GradientSpec gradientLight = new GradientSpec(160, new int[]{-1, -1117449, -1774862}, new float[]{0f, 0.48f, 1f});
    /**
     * The two-colour specs pass null instead of a stops array, so any reader of stops must handle
     * null.
     */
    public static final GradientSpec gradientTealPair = new GradientSpec(145, new int[]{-14394808, -15385806}, null);
    public static final GradientSpec gradientGreyPair = new GradientSpec(145, new int[]{-2294553, -4458544}, null);
    public static final GradientSpec gradientBluePair = new GradientSpec(145, new int[]{-10601186, -12769515}, null);
    public static final GradientSpec gradientOrangePair = new GradientSpec(145, new int[]{-4651, -75862}, null);
    public static final GradientSpec gradientAmber = new GradientSpec(145, new int[]{0xFF5C3A14, 0xFF3B2410}, null);
    public static final GradientSpec gradientSkyPair = new GradientSpec(145, new int[]{-10860014, -12963828}, null);
    public static final GradientSpec gradientYellowPair = new GradientSpec(145, new int[]{-67133, -137590}, null);
    /**
     * Unlike the other three-stop specs, this one places its middle colour at 60% rather than 48%.
     */
    public static final GradientSpec gradientGreenTriple = new GradientSpec(145, new int[]{-14126892, -14522678, -15183961}, new float[]{0f, 0.6f, 1f});

    // Copies the stream into the file while hashing it; the file is removed when the size or SHA-256 does not match.
    public static void downloadVerified(InputStream input, File output, long maxBytes, String expectedSha256, ProgressCallback callback) throws InstallException, IOException, NoSuchAlgorithmException {
        // The digest is created before the outer try, so an unavailable algorithm throws without
        // opening or deleting output.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            // Opening the file is inside the outer try, so a failure to create it also deletes
            // output and goes through the ENOSPC check.
            FileOutputStream out = new FileOutputStream(output);
            try {
                // Each 64 KiB chunk is hashed and then written, so the digest covers exactly the
                // bytes written to the file.
                byte[] buf = new byte[65536];
                long total = 0L;
                while (true) {
                    int n = input.read(buf);
                    if (n < 0) {
                        break;
                    }
                    digest.update(buf, 0, n);
                    out.write(buf, 0, n);
                    total += (long) n;
                    // The limit allows 1 MiB of slack above maxBytes: with maxBytes 5,000,000 the
                    // copy aborts once more than 6,048,576 bytes have arrived. The check runs
                    // after the write, so the file can briefly exceed the limit by up to one
                    // buffer before the outer catch deletes it.
                    if (total > maxBytes + 1048576) {
                        throw new InstallException(InstallError.CORRUPT);
                    }
                    // Progress is reported with the running byte total after each chunk, on the
                    // calling thread.
                    callback.onProgress(total);
                }
            } catch (Throwable t) {
                // On any failure inside the loop, the stream and the throwable are passed to
                // CloseableKt.closeFinally before rethrowing; the outer catch then deletes the file.
                CloseableKt.closeFinally(out, t);
                throw t;
            }
            // The stream is closed before the hash is compared, so on a mismatch the file is
            // already closed when the outer catch deletes it.
            out.close();
            String actual = ArraysKt.joinToString(digest.digest(), "", "", "", -1, "", new TlsSocketFactoryProvider(1));
            // Lower-casing uses Locale.ROOT, so the device locale cannot change letters of the
            // expected hash before the exact equals check.
            String lowerCase = expectedSha256.toLowerCase(Locale.ROOT);
            if (actual.equals(lowerCase)) {
                return;
            }
            // A hash mismatch gives the same CORRUPT error as an oversized stream.
            throw new InstallException(InstallError.CORRUPT);
        } catch (Exception e) {
            output.delete();
            if (e instanceof IOException) {
                String message = e.getMessage();
                // A null message is replaced by an empty string, so StringsKt.contains never receives null.
                if (message == null) {
                    message = "";
                }
                if (StringsKt.contains(message, "ENOSPC", false)) {
                    throw new InstallException(InstallError.NO_SPACE);
                }
            }
            // All other exceptions, including InstallException, are rethrown unchanged.
            throw e;
        }
    }

    /**
     * Divides by 1,048,576, so megabytes here are binary. Sizes under 10 MiB get one decimal and
     * larger ones none: 5,242,880 bytes gives "5.0 MB" and 15,728,640 gives "15 MB". Locale.US
     * keeps the decimal separator a dot.
     */
    public static final String formatMegabytes(long bytes) {
        String pattern = bytes < 10485760 ? "%.1f MB" : "%.0f MB";
        return String.format(Locale.US, pattern, Arrays.copyOf(new Object[]{Double.valueOf(bytes / 1048576.0d)}, 1));
    }

    // Parses SVG path data strings into Paths.
    public static final PathHolder parsePaths(String... pathData) {
        // One Path is produced per input string, in the same order; an empty argument list yields
        // a holder with an empty array.
        ArrayList result = new ArrayList(pathData.length);
        for (String data : pathData) {
            Regex pair = PathDataParser.pair;
            Path path = new Path();
            // cursor.element is the index of the next unread character of data.
            Ref.IntRef cursor = new Ref.IntRef();
            // Holds the command of the last processed segment; S and T use it to decide whether to
            // reflect the last control point.
            char previous = ' ';
            // Starting with M means data that begins with numbers is read as an initial move.
            char command = 'M';
            // x,y is the current point. startX,startY is the start of the current subpath,
            // restored by Z. controlX,controlY is the last cubic's second control point or the
            // last quadratic control point.
            float x = 0.0f;
            float y = 0.0f;
            float startX = 0.0f;
            float startY = 0.0f;
            float controlX = 0.0f;
            float controlY = 0.0f;
            while (true) {
                PathDataParser.skipSeparators(data, cursor);
                // Parsing of this string ends when only separators remain.
                if (cursor.element >= data.length()) {
                    break;
                }
                // When no letter is found, the previous command repeats, so "L 1 2 3 4" draws two
                // lines.
                if (Character.isLetter(data.charAt(cursor.element))) {
                    command = data.charAt(cursor.element++);
                }
                // lower-case commands take coordinates relative to the current point
                boolean relative = Character.isLowerCase(command);
                // Offsets are taken once per segment, so every coordinate of a relative segment is
                // measured from the point where that segment starts.
                float offsetX = relative ? x : 0.0f;
                float offsetY = relative ? y : 0.0f;
                switch (Character.toUpperCase(command)) {
                    case 'A': {
                        float rawRadiusX = PathDataParser.readFloat(data, cursor);
                        float rawRadiusY = PathDataParser.readFloat(data, cursor);
                        float rotation = PathDataParser.readFloat(data, cursor);
                        PathDataParser.skipSeparators(data, cursor);
                        // Each flag is a single character read right after any separators, so a
                        // compact form such as "011" gives largeArc false and sweep true; any
                        // character other than '1' counts as false.
                        boolean largeArc = data.charAt(cursor.element++) == '1';
                        PathDataParser.skipSeparators(data, cursor);
                        boolean sweep = data.charAt(cursor.element++) == '1';
                        float endX = PathDataParser.readFloat(data, cursor) + offsetX;
                        float endY = PathDataParser.readFloat(data, cursor) + offsetY;
                        // An arc whose end point equals the current point draws nothing, but the
                        // current point is still moved to the end below.
                        if (x != endX || y != endY) {
                            // The radii sit in Ref.DoubleRef holders because they may be scaled below and
                            // are then passed to arcX and arcY.
                            Ref.DoubleRef radiusX = new Ref.DoubleRef();
                            radiusX.element = Math.abs(rawRadiusX);
                            Ref.DoubleRef radiusY = new Ref.DoubleRef();
                            double absRadiusY = radiusY.element = Math.abs(rawRadiusY);
                            // A zero radius turns the arc into a straight line to the end point.
                            if (radiusX.element == 0.0 || absRadiusY == 0.0) {
                                path.lineTo(endX, endY);
                            } else {
                                // endpoint to centre conversion, then cubic segments of at most a quarter turn
                                double angle = Math.toRadians(rotation);
                                double cos = Math.cos(angle);
                                double sin = Math.sin(angle);
                                // Half the chord from the end point to the start point, then
                                // rotated by the negative rotation into the ellipse's own axes.
                                double halfDx = (x - endX) / 2.0;
                                double halfDy = (y - endY) / 2.0;
                                double rotatedX = sin * halfDy + cos * halfDx;
                                double rotatedY = cos * halfDy + -sin * halfDx;
                                double startRadiusX = radiusX.element;
                                double startRadiusY = radiusY.element;
                                // lambda > 1 means the ellipse cannot span the chord. For radii
                                // 1,1 from 0,0 to 4,0, lambda is 4, so both radii double to 2;
                                // root then becomes 0 and the centre is the midpoint 2,0, giving a
                                // half circle.
                                double lambda = rotatedY * rotatedY / (startRadiusY * startRadiusY) + rotatedX * rotatedX / (startRadiusX * startRadiusX);
                                if (lambda > 1.0) {
                                    // radii too small to reach the end point are scaled up
                                    double grow = Math.sqrt(lambda);
                                    radiusX.element *= grow;
                                    radiusY.element *= grow;
                                }
                                double radiusXSquared = radiusX.element * radiusX.element;
                                double scaledRadiusY = radiusY.element;
                                double termX = radiusXSquared * rotatedY * rotatedY;
                                double termY = scaledRadiusY * scaledRadiusY * rotatedX * rotatedX;
                                // Math.max clamps small negative values from rounding, which occur
                                // after scaling, when the numerator should be exactly zero.
                                double root = Math.sqrt(Math.max(0.0, (radiusXSquared * scaledRadiusY * scaledRadiusY - termX - termY) / (termY + termX)));
                                // The sign chosen by comparing the two flags selects which of the
                                // two possible centres is used.
                                if (largeArc == sweep) {
                                    root = -root;
                                }
                                double finalRadiusX = radiusX.element;
                                double finalRadiusY = radiusY.element;
                                double rotatedCenterX = root * finalRadiusX * rotatedY / finalRadiusY;
                                double rotatedCenterY = -root * finalRadiusY * rotatedX / finalRadiusX;
                                double centerX = (x + endX) / 2.0 + (cos * rotatedCenterX - sin * rotatedCenterY);
                                double centerY = (y + endY) / 2.0 + (cos * rotatedCenterY + sin * rotatedCenterX);
                                double startVectorX = (rotatedX - rotatedCenterX) / finalRadiusX;
                                double startVectorY = (rotatedY - rotatedCenterY) / finalRadiusY;
                                double endVectorX = (-rotatedX - rotatedCenterX) / finalRadiusX;
                                double endVectorY = (-rotatedY - rotatedCenterY) / finalRadiusY;
                                double startAngle = Math.atan2(startVectorY, startVectorX);
                                // The signed angle from the start vector to the end vector, taken
                                // from atan2 of their cross and dot products, lies in (-pi, pi].
                                double sweepAngle = Math.atan2(startVectorX * endVectorY - startVectorY * endVectorX, startVectorY * endVectorY + startVectorX * endVectorX);
                                // Adding or subtracting a full turn forces the sign to match the
                                // sweep flag; this is how a large arc gets a sweep beyond pi.
                                if (!sweep && sweepAngle > 0.0) {
                                    sweepAngle -= 2 * Math.PI;
                                } else if (sweep && sweepAngle < 0.0) {
                                    sweepAngle += 2 * Math.PI;
                                }
                                // One cubic is used per started quarter turn: a sweep of 3 radians
                                // needs ceil(3 / 1.5708) = 2 segments of 1.5 radians each.
                                int segments = Math.max(1, (int) Math.ceil(Math.abs(sweepAngle) / (Math.PI / 2)));
                                double step = sweepAngle / segments;
                                // The distance of the control points along the tangent on the unit
                                // circle, for a segment of angle step, is (4/3)·tan(step/4).
                                double handle = Math.tan(step / 4) * (4.0 / 3.0);
                                for (int i = 0; i < segments; i++) {
                                    double cos1 = Math.cos(startAngle);
                                    double sin1 = Math.sin(startAngle);
                                    startAngle += step;
                                    double cos2 = Math.cos(startAngle);
                                    double sin2 = Math.sin(startAngle);
                                    // Unit-circle control points: the first moves the segment
                                    // start along its tangent, the second moves the segment end
                                    // back along its tangent. arcX and arcY then map these into
                                    // path coordinates using the centre, radii and rotation.
                                    double unitY1 = cos1 * handle + sin1;
                                    double unitY2 = sin2 - handle * cos2;
                                    double unitX1 = cos1 - handle * sin1;
                                    float control1X = PathDataParser.arcX(centerX, radiusX, cos, radiusY, sin, unitX1, unitY1);
                                    float control1Y = PathDataParser.arcY(centerY, radiusX, sin, radiusY, cos, unitX1, unitY1);
                                    double unitX2 = handle * sin2 + cos2;
                                    path.cubicTo(control1X, control1Y,
                                            PathDataParser.arcX(centerX, radiusX, cos, radiusY, sin, unitX2, unitY2),
                                            PathDataParser.arcY(centerY, radiusX, sin, radiusY, cos, unitX2, unitY2),
                                            PathDataParser.arcX(centerX, radiusX, cos, radiusY, sin, cos2, sin2),
                                            PathDataParser.arcY(centerY, radiusX, sin, radiusY, cos, cos2, sin2));
                                }
                            }
                        }
                        y = endY;
                        x = endX;
                        break;
                    }
                    case 'C': {
                        float control1X = PathDataParser.readFloat(data, cursor) + offsetX;
                        float control1Y = PathDataParser.readFloat(data, cursor) + offsetY;
                        // The second control point is kept so that a following S can reflect it.
                        controlX = PathDataParser.readFloat(data, cursor) + offsetX;
                        controlY = PathDataParser.readFloat(data, cursor) + offsetY;
                        float endX = offsetX + PathDataParser.readFloat(data, cursor);
                        float endY = offsetY + PathDataParser.readFloat(data, cursor);
                        path.cubicTo(control1X, control1Y, controlX, controlY, endX, endY);
                        x = endX;
                        y = endY;
                        break;
                    }
                    // H and V change one coordinate and keep the other.
                    case 'H':
                        x = PathDataParser.readFloat(data, cursor) + offsetX;
                        path.lineTo(x, y);
                        break;
                    case 'Q':
                        // The control point is kept so that a following T can reflect it.
                        controlX = PathDataParser.readFloat(data, cursor) + offsetX;
                        controlY = PathDataParser.readFloat(data, cursor) + offsetY;
                        x = PathDataParser.readFloat(data, cursor) + offsetX;
                        y = PathDataParser.readFloat(data, cursor) + offsetY;
                        path.quadTo(controlX, controlY, x, y);
                        break;
                    case 'V':
                        y = PathDataParser.readFloat(data, cursor) + offsetY;
                        path.lineTo(x, y);
                        break;
                    case 'Z':
                        // Closing moves the current point back to the subpath start recorded by
                        // the last M.
                        path.close();
                        x = startX;
                        y = startY;
                        break;
                    case 'L':
                        x = PathDataParser.readFloat(data, cursor) + offsetX;
                        y = PathDataParser.readFloat(data, cursor) + offsetY;
                        path.lineTo(x, y);
                        break;
                    case 'M':
                        x = PathDataParser.readFloat(data, cursor) + offsetX;
                        y = PathDataParser.readFloat(data, cursor) + offsetY;
                        path.moveTo(x, y);
                        // further coordinate pairs after a move are line segments
                        command = relative ? 'l' : 'L';
                        startX = x;
                        startY = y;
                        break;
                    case 'S': {
                        // the first control point mirrors the previous cubic's second one
                        if (StringsKt.contains("CcSs", previous, false)) {
                            x = 2 * x - controlX;
                        }
                        if (StringsKt.contains("CcSs", previous, false)) {
                            y = 2 * y - controlY;
                        }
                        // The new second control point replaces the old one for the next S.
                        controlX = PathDataParser.readFloat(data, cursor) + offsetX;
                        controlY = PathDataParser.readFloat(data, cursor) + offsetY;
                        float endX = offsetX + PathDataParser.readFloat(data, cursor);
                        float endY = offsetY + PathDataParser.readFloat(data, cursor);
                        path.cubicTo(x, y, controlX, controlY, endX, endY);
                        x = endX;
                        y = endY;
                        break;
                    }
                    case 'T': {
                        // the control point mirrors the previous quadratic's one
                        if (StringsKt.contains("QqTt", previous, false)) {
                            x = 2 * x - controlX;
                        }
                        if (StringsKt.contains("QqTt", previous, false)) {
                            y = 2 * y - controlY;
                        }
                        float endX = PathDataParser.readFloat(data, cursor) + offsetX;
                        float endY = PathDataParser.readFloat(data, cursor) + offsetY;
                        path.quadTo(x, y, endX, endY);
                        // The control point actually used is stored, so a chain of T commands
                        // keeps reflecting.
                        controlX = x;
                        controlY = y;
                        x = endX;
                        y = endY;
                        break;
                    }
                    default:
                        break;
                }
                // previous is stored after the switch, so it holds the command as M may have
                // rewritten it.
                previous = command;
            }
            result.add(path);
        }
        // The list is copied into an array and wrapped, so the holder built here always has a
        // Path[] as its value.
        Path[] array = (Path[]) result.toArray(new Path[0]);
        return new PathHolder(Arrays.copyOf(array, array.length));
    }

    // 1984 and 494 are font metrics in 2048 units, scaled to the given size
    public static final float computeOffset(float scale, float base, float extent) {
        AssetManager assetManager = AssetRegistry.assetManager;
        // top and bottom are each rounded to whole units before they are combined; an extent of
        // 2048 gives 1984 and 494.
        int top = Math.round(1984.0f * extent / 2048.0f);
        int bottom = Math.round(extent * 494.0f / 2048.0f);
        float topValue = top;
        // Centres the top-plus-bottom height within base, rounding the leftover half down, then
        // adds top and scale. With scale 0, base 3000 and extent 2048: floor((3000 - 1984 - 494) /
        // 2) + 1984 = 261 + 1984 = 2245.
        return scale + (float) Math.floor((base - topValue - bottom) / 2.0f) + topValue;
    }

    /**
     * Reads useAltGradient on every call, so the result follows the latest value of the flag; both
     * results are shared instances whose arrays can still be modified.
     */
    public static GradientSpec pickGradient() {
        PathInterpolator interpolator = UiStyles.decelerate;
        return useAltGradient ? gradientLight : gradientDeepGreen;
    }
}
