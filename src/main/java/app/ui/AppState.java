/*
 * The install activity recorded for one package: its state, the error of a failed run and, while
 * downloading, the bytes received so far (updatedAt). Bit 4 of defaultsMask leaves the error unset.
 */
package app.ui;

public final class AppState {
    public InstallState status;
    public InstallError error;
    public long updatedAt;

    public AppState(InstallState status, InstallError error, int defaultsMask) {
        this.status = status;
        this.error = (defaultsMask & 4) != 0 ? null : error;
    }
}
