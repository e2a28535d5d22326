/*
 * Carries out one step of the catalog flow, chosen by mode. Mode 0 counts a retry, 1 resets the
 * counters, 2 starts pending downloads, 3 finds the VIN and loads its catalog, and any other value
 * records NO_VIN. Mode 3 blocks for up to about 28 seconds, so it runs off the main thread. It
 * reports only by posting further tasks to AppManager.mainHandler, including ReloadTask(4) for the
 * NO_VIN case. Each state change ends in notifyChanged.
 */
package app.ui

import android.os.IBinder
import org.json.JSONObject
import java.io.File

/** Runs one step of the catalog load, chosen by mode. */
class ReloadTask(val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                AppManager.queueIndex++; AppManager.notifyChanged()
            }

            1 -> {
                AppManager.queueIndex = 0
                AppManager.queueSize = 0
                AppManager.notifyChanged()
            }

            2 -> AppManager.downloadPending()
            3 -> {
                val handler = AppManager.mainHandler
                var vin: String? = null
                // Each of up to 15 attempts tries the car property service, then the sys.ecarx.vin
                // property, then normalizeVin of an empty string. With 14 pauses of 2 s, waiting
                // tops out at 28 s.
                for (attempt in 0 until 15) {
                    // A missing service or any reflection error gives null here instead of ending
                    // the loop.
                    val raw = runCatching {
                        val b = Class.forName("android.os.ServiceManager").getMethod(
                            "getService", String::class.java,
                        )
                            .invoke(null, "car_service") as IBinder
                        val car = Class.forName("android.car.ICar\$Stub")
                            .getMethod(
                                "asInterface", IBinder::class.java,
                            ).invoke(null, b)!!
                        val bp = car.javaClass.getMethod("getCarService", String::class.java)
                        (bp.invoke(car, "property") as IBinder)
                            .let { pb ->
                                val ic = Class.forName("android.car.hardware.property.ICarProperty\$Stub")
                                    .getMethod(
                                        "asInterface", IBinder::class.java,
                                    ).invoke(null, pb)!!
                                // Area 0 is passed with the property id. A missing or non-String
                                // value becomes null.
                                val cp = ic.javaClass.getMethod("getProperty", Int::class.java, Int::class.java)
                                    .invoke(
                                        ic,
                                        554733617,
                                        0,
                                    )
                                cp?.javaClass?.getMethod("getValue")?.invoke(cp) as? String
                            }
                    }.getOrNull()
                    vin = DeviceInfo.normalizeVin(raw)
                    if (vin == null) vin = DeviceInfo.normalizeVin(
                        runCatching { Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, "sys.ecarx.vin") as? String }.getOrNull(),
                    )
                    if (vin == null) vin = DeviceInfo.normalizeVin("")
                    if (vin != null) break
                    // No pause follows the last attempt.
                    if (attempt < 14) Thread.sleep(2000)
                }
                // The VIN result is posted even when null, before any catalog step.
                handler.post(ViewInvalidateTask(vin, 1))
                if (vin == null) {
                    // Нет VIN: берём кэш каталога, если он есть, иначе состояние NO_VIN.
                    val vinCache = AppManager.readCache()
                    if (vinCache != null) handler.post(LoadCompleteTask(vinCache.second, true, vinCache.first))
                    else handler.post(ReloadTask(4))
                } else {
                    var raw: String? = null
                    var check: CheckResult? = null
                    // A network or parse failure leaves check null, and the last branch handles it
                    // like a missing answer.
                    try {
                        raw = AppManager.checkVin(vin)
                        check = AppListParser.parseCheckResult(raw)
                    } catch (_: Exception) {
                    }
                    if (check != null) handler.post(DispatchTask(0, check))
                    // Only a registered result rewrites the cache, as JSON holding savedAt in
                    // milliseconds and the raw response. A write failure is ignored and the fresh
                    // list still loads.
                    if (check != null && check.registered) {
                        val text = raw!!
                        try {
                            File(AppManager.ctx.filesDir, "apps-cache-v2.json")
                                .writeText(JSONObject().put("savedAt", System.currentTimeMillis()).put("text", text).toString(), Charsets.UTF_8)
                        } catch (_: Exception) {
                        }
                        handler.post(LoadCompleteTask(check.apps, false, System.currentTimeMillis()))
                    } else if (check != null) {
                        // Не зарегистрировано: удалить кэш и передать результат в UI.
                        File(AppManager.ctx.filesDir, "apps-cache-v2.json").delete()
                        // check.car chooses PENDING over UNREGISTERED.
                        handler.post(ImageLoadTask(check, if (check.car) LoadState.PENDING else LoadState.UNREGISTERED, 2))
                    } else {
                        // With no answer, the saved cache is shown, flagged true and with its
                        // stored time. Without a cache, a null list with time 0 is posted.
                        val vinCache = AppManager.readCache()
                        if (vinCache != null) handler.post(LoadCompleteTask(vinCache.second, true, vinCache.first))
                        else handler.post(LoadCompleteTask(null, false, 0))
                    }
                }
            }

            else -> {
                // VIN не найден и кэша нет.
                AppManager.state = LoadState.NO_VIN
                AppManager.notifyChanged()
            }
        }
    }
}
