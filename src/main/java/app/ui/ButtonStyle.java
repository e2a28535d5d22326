/*
 * Button looks for buildActionRow; the declaration order fixes the ordinals it switches on.
 */
package app.ui;

public enum ButtonStyle {
    PRIMARY, CONTROL, DANGER
}
