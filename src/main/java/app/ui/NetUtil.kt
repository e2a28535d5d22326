/*
 * Opens HTTP(S) connections with a fixed 10-second connect timeout and a read timeout chosen by
 * the caller. HTTPS connections get a socket factory built lazily from R.raw.isrgrootx1 on first
 * use.
 */
package app.ui

import javax.net.ssl.SSLSocketFactory
import com.cyroza.geelystore.R
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal object NetUtil {
    private val sslSocketFactory = lazy(TlsSocketFactoryProvider(R.raw.isrgrootx1))

    fun openConnection2(url: String, timeoutMs: Int): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection) conn.sslSocketFactory = sslSocketFactory.value as SSLSocketFactory
        conn.connectTimeout = 10_000
        conn.readTimeout = timeoutMs
        return conn
    }
}
