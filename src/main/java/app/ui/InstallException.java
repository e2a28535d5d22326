/*
 * Carries an InstallError out of a download or install step.
 */
package app.ui;

public final class InstallException extends Exception {
    public final InstallError error;

    public InstallException(InstallError error) {
        super(error.name());
        this.error = error;
    }
}
