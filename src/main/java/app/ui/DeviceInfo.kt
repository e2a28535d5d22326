/*
 * Reads device details and returns null or an empty string instead of throwing.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

internal object DeviceInfo {
    private val vinPattern = Regex("[A-HJ-NPR-Z0-9]{17}")

    @JvmStatic
    fun normalizeVin(input: String?): String? {
        // Null input gives null. Otherwise the trimmed, uppercased text must be exactly 17
        // characters drawn from digits and from letters other than I, O and Q, or the result is
        // null.
        val s = (input ?: return null).trim().uppercase(Locale.ROOT)
        return vinPattern.matches(s).takeIf { it }?.let { s }
    }

    @SuppressLint("MissingPermission")
    @JvmStatic
    fun wifiSsid(ctx: Context): String {
        return try {
            val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val raw = wifi.getConnectionInfo()?.getSSID()
            // Gives "" when Wi-Fi is off, when no SSID is reported, or when the SSID equals
            // the platform's "<unknown ssid>" in any letter case. Surrounding quotes are stripped,
            // so a quoted "Home" becomes Home.
            raw?.takeIf { wifi.isWifiEnabled }?.takeIf {
                !it.equals(
                    "<unknown ssid>",
                    ignoreCase = true
                )
            }
                ?.let { if (it.length >= 2 && it.startsWith("\"") && it.endsWith("\"")) it.substring(1, it.length - 1) else it }
                ?: ""
        } catch (e: Throwable) {
            ""
        }
    }

    @JvmStatic
    fun localIpAddress(): String {
        return try {
            // Takes the first IPv4 address, in enumeration order, from an interface that is up, is
            // not loopback, and has a name starting with wlan or eth.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter {
                    it.isUp && !it.isLoopback && (it.getName()
                        .startsWith("wlan") || it.getName().startsWith("eth"))
                }
                .flatMap { Collections.list(it.getInetAddresses()) }
                .firstOrNull { it is Inet4Address }
                ?.hostAddress ?: ""
        } catch (e: Throwable) {
            ""
        }
    }
}
