/*
 * The activity that hosts an AppUpdateView and carries out its card actions.
 */
package app.ui;

public interface ScreenHost {
    void retryDevice(PackageOp app);

    void openApp(PackageOp app);

    void confirmUninstall(PackageOp app);
}
