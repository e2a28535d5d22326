/*
 * Applies one of three batch actions to a list of apps, chosen by mode. Mode 0 sets app-op modes,
 * grants runtime permissions and adds battery whitelist entries. Mode 1 hands the list to
 * AppManager.installAll. Any other value removes each app on the main thread, waits for the result,
 * installs the list it returns, and posts progress and finish steps. The task blocks on a latch,
 * so it must run off the main thread.
 */
package app.ui

import android.content.pm.PackageManager
import android.os.IBinder
import android.os.UserHandle
import android.util.Log
import java.util.concurrent.CountDownLatch

/** Runs package setup, install or reinstall for a batch of apps. */
class InstallBatchTask(val items: ArrayList<PackageOp>, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> for (item in items) {
                val pkg = item.packageName
                AppManager.ops.grantAppOps(pkg, item.allowOps, 0)
                AppManager.ops.grantAppOps(pkg, item.ignoreOps, 1)
                val ops = AppManager.ops
                val perms = item.permissions
                if (perms.isNotEmpty()) {
                    try {
                        // The hidden grant method is reached by reflection. One failing grant ends
                        // the remaining grants for this app only. Short names get a prefix, so
                        // CAMERA becomes android.permission.CAMERA.
                        val grant = PackageManager::class.java.getMethod(
                            "grantRuntimePermission",
                            String::class.java,
                            String::class.java,
                            UserHandle::class.java,
                        )
                        val user = android.os.Process.myUserHandle()
                        for (perm in perms) {
                            grant.invoke(ops.packageManager, pkg, "android.permission.$perm", user)
                        }
                    } catch (e: Exception) {
                        Log.w("PackageOps", "grantPermissions $pkg $perms failed", e)
                    }
                }
                if (item.whitelistBattery) {
                    try {
                        // Reaches the deviceidle service through hidden APIs. A failure is only
                        // logged and the loop moves on.
                        val binder = Class.forName("android.os.ServiceManager")
                            .getMethod("getService", String::class.java)
                            .invoke(null, "deviceidle") as IBinder
                        val controller = Class.forName("android.os.IDeviceIdleController\$Stub")
                            .getMethod("asInterface", IBinder::class.java)
                            .invoke(null, binder)
                        controller.javaClass.getMethod("addPowerSaveWhitelistApp", String::class.java)
                            .invoke(controller, pkg)
                    } catch (e: Exception) {
                        Log.w("PackageOps", "whitelistBattery $pkg failed", e)
                    }
                }
            }
            1 -> AppManager.installAll(items)
            else -> {
                for (p in items) {
                    // Удаление идёт на главном потоке; ждём его результат и ставим возвращённый список.
                    val doUninstall = UninstallAction(p, 1)
                    // holder receives the main-thread result. latch.await blocks this thread until
                    // the posted task counts the latch down.
                    val holder = arrayOfNulls<Any>(1)
                    val latch = CountDownLatch(1)
                    AppManager.mainHandler.post(BitmapCacheTask(holder, doUninstall, latch, 1))
                    latch.await()
                    (holder[0] as List<PackageOp>?)?.let { AppManager.installAll(it) }
                    // ReloadTask(0) raises the retry count once per app; ReloadTask(1) after the
                    // loop resets both counters.
                    AppManager.mainHandler.post(ReloadTask(0))
                }
                AppManager.mainHandler.post(ReloadTask(1))
            }
        }
    }
}
