/*
 * Wraps either a Path array or a regex Matcher in a single Object field, so readers must check its
 * type before casting.
 */
package app.ui;

import android.graphics.Path;

import java.util.regex.Matcher;

public final class PathHolder {
    public final Object value; // either a Path[] array or a Matcher

    public PathHolder(Path... paths) {
        this.value = paths;
    }

    /**
     * The input string is accepted but not kept.
     */
    public PathHolder(Matcher matcher, String input) {
        this.value = matcher;
    }
}
