/*
 * How a catalog entry compares with the installed package; ordinal 0 is not installed.
 */
package app.ui;

public enum UpdateKind {
    NOT_INSTALLED, UPDATE, CURRENT
}
