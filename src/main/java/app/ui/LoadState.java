/*
 * Lists six load states whose declaration order fixes their ordinals.
 */
package app.ui;

public enum LoadState {
    LOADING,
    READY,
    ERROR,
    NO_VIN,
    UNREGISTERED,
    PENDING
}
