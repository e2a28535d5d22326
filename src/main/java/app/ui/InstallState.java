/*
 * Lists the states an app entry can be in, failure included.
 */
package app.ui;

public enum InstallState {
    WAITING, DOWNLOADING, INSTALLING, UNINSTALLING, FAILED
}
