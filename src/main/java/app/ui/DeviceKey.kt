/*
 * Keeps one RSA device key per install, held in the Android Keystore or, when the Keystore cannot
 * generate one, in a PKCS#8 file in the app's files directory, and publishes its modulus, exponent
 * and SHA-256 fingerprint through companion fields. buildSignedCheck loads that key on first use,
 * raises a counter stored in shared preferences and signs a check record. buildPackKey adds to
 * that record the public half of a separate file-based wrap key, signed by the device key.
 * decryptWrapped later uses the wrap key to recover a 32-byte package key sent back under
 * RSA-OAEP.
 */
package app.ui

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.RSAPrivateKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/** VIP: ключ устройства (Android Keystore или файл) + подпись чеков/пакет-ключа + ключ-обёртка для ключа пакета. */
class DeviceKey {
    companion object {
        /**
         * Null until ensureDeviceKey or loadKeyFile has run; buildSignedCheck tests it to decide
         * whether the key still has to be loaded.
         */
        var devicePrivateKey: PrivateKey? = null
        /**
         * Lowercase hex of the modulus with no leading zeros, because BigInteger.toString(16)
         * drops them.
         */
        var modulusHex = ""
        /**
         * toInt keeps only the low 32 bits, which is enough for the exponent 65537 used by the
         * file keys.
         */
        var exponent = 0

        /**
         * Volatile so that a fingerprint written on one thread is seen by readers on another.
         */
        @Volatile
        var fingerprint = ""
        /**
         * Filled once by loadWrapKey and returned directly on every later call.
         */
        var wrapPrivateKey: PrivateKey? = null
        /**
         * The two instances give separate monitors for the synchronized methods; buildPackKey
         * loads the wrap key through wrapInstance.
         */
        @JvmField
        val deviceInstance = DeviceKey()
        @JvmField
        val wrapInstance = DeviceKey()

        /** Loads the device key from the key file or the Keystore; generates it when missing or when regenerate is set. */
        fun ensureDeviceKey(context: Context, regenerate: Boolean) {
            val alias = "${context.packageName}.license-device"
            val legacy = File(context.filesDir, "device-key.p8")
            // Deleting the file first means a regenerate never reuses the old file key.
            if (regenerate) legacy.delete()
            // An existing file key wins over any Keystore entry, so once the fallback has been
            // used the Keystore is not read again unless regenerate removes the file.
            if (legacy.exists()) {
                loadKeyFile(legacy)
                return
            }
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (regenerate && ks.containsAlias(alias)) ks.deleteEntry(alias)
            // If the alias exists and regenerate is false, generation is skipped and the stored
            // entry is read below.
            if (!ks.containsAlias(alias)) {
                try {
                    // The Keystore key may sign with PKCS#1 v1.5 SHA-256, which sign uses, and
                    // decrypt with OAEP. The returned pair is discarded because the entry is read
                    // back by alias.
                    runKeyGeneration {
                        KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").run {
                            initialize(
                                KeyGenParameterSpec.Builder(
                                    alias,
                                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_DECRYPT,
                                ).run {
                                    setKeySize(2048); setDigests(KeyProperties.DIGEST_SHA256)
                                    setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                                    setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                                    build()
                                },
                            )
                            generateKeyPair()
                        }
                    }
                } catch (e: Throwable) {
                    // keystore can't make a key -> plain RSA key file inside app-dir.
                    Log.w("DeviceKey", "keystore cannot make a key, using a file key", e)
                    // Same 2048-bit size with exponent F4 (65537). Only the PKCS#8 private
                    // encoding is written; loadKeyFile rebuilds the public values from it.
                    runKeyGeneration {
                        KeyPairGenerator.getInstance("RSA").run {
                            initialize(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                            val gen = generateKeyPair()
                            legacy.writeBytes(gen.private.encoded)
                            gen
                        }
                    }
                    // Returning here skips the Keystore read, because no entry exists under the
                    // alias.
                    loadKeyFile(legacy)
                    return
                }
            }
            // The public values come from the certificate because a Keystore private key does not
            // expose its modulus.
            val entry = ks.getEntry(alias, null) as KeyStore.PrivateKeyEntry
            val pub = entry.certificate.publicKey as RSAPublicKey
            devicePrivateKey = entry.privateKey
            computeFingerprint(pub.modulus, pub.publicExponent)
        }

        /** Reads a PKCS#8 RSA key from the file and makes it the device key. */
        fun loadKeyFile(file: File) {
            val rsa = KeyFactory.getInstance("RSA")
            // The cast needs a CRT key, since only that type carries the public exponent; a
            // corrupt or non-CRT file throws here.
            val key = rsa.generatePrivate(PKCS8EncodedKeySpec(file.readBytes())) as RSAPrivateCrtKey
            devicePrivateKey = key
            computeFingerprint(key.modulus, key.publicExponent)
        }

        /** Runs key generation and logs how long it took. */
        fun runKeyGeneration(block: () -> Any?) {
            // elapsedRealtime is monotonic, so wall-clock changes do not skew the logged time. The
            // block's result is ignored.
            val start = SystemClock.elapsedRealtime()
            block()
            Log.i("DeviceKey", "generated in ${SystemClock.elapsedRealtime() - start} ms")
        }

        /** Device serial, at most 64 chars; empty if unavailable. */
        @Suppress("DEPRECATION", "PrivateApi")
        fun readSerial(): String {
            // Build.getSerial throws without the needed permission; that failure, or a null, falls
            // through to the ro.serialno system property read by reflection.
            val serial = try {
                Build.getSerial()
            } catch (_: Throwable) {
                null
            } ?: try {
                Class.forName("android.os.SystemProperties")
                    .getMethod("get", String::class.java)
                    .invoke(null, "ro.serialno") as? String
            } catch (_: Throwable) {
                null
            }
            // Blank values and Build.UNKNOWN count as missing. A 70-character serial keeps its
            // first 64 characters.
            return serial?.takeIf { !it.isBlank() && it != Build.UNKNOWN }?.take(64) ?: ""
        }

        /**
         * Hashes the UTF-8 text "modulusHex|exponent", for example "ab12…|65537", into 64
         * lowercase hex characters. Whoever checks the fingerprint must rebuild exactly this
         * string.
         */
        fun computeFingerprint(modulus: BigInteger, publicExponent: BigInteger) {
            modulusHex = modulus.toString(16)
            exponent = publicExponent.toInt()
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update("$modulusHex|$exponent".toByteArray(Charsets.UTF_8))
            // For a Byte, %02x prints the unsigned value, so -1 becomes "ff" and every byte gives
            // exactly two characters.
            fingerprint = digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * SHA256withRSA is PKCS#1 v1.5, the signature padding the Keystore key was created with.
         * The result is standard Base64 with padding.
         */
        fun sign(key: PrivateKey, text: String): String =
            Base64.getEncoder().encodeToString(
                Signature.getInstance("SHA256withRSA").run {
                    initSign(key)
                    update(text.toByteArray(Charsets.UTF_8))
                    sign()
                },
            )
    }

    /**
     * The whole body runs inside runCatching, so a failure in key loading, preferences or signing
     * logs a warning and returns null.
     */
    @Synchronized
    fun buildSignedCheck(context: Context, packageName: String, app: String): JSONObject? = runCatching {
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        if (devicePrivateKey == null) {
            // A missing counter means the preferences are new, so a fresh key is made. Once the
            // counter exists, later cold starts reload the stored key.
            ensureDeviceKey(context, regenerate = !prefs.contains("counter"))
            prefs.edit().putString("fp", fingerprint).commit()
        }
        // The counter rises on every call, for example stored 4 becomes 5. commit writes it
        // synchronously before the record is signed.
        val counter = prefs.getLong("counter", 0) + 1
        prefs.edit().putLong("counter", counter).commit()
        // The signature covers only package, app, fingerprint and counter joined by "|"; serial,
        // modulus and exponent are sent unsigned.
        JSONObject()
            .put("fp", fingerprint).put("n", modulusHex).put("e", exponent)
            .put("serial", readSerial())
            .put("counter", counter)
            .put("sig", sign(devicePrivateKey!!, "check|$packageName|$app|$fingerprint|$counter"))
    }.getOrElse {
        Log.w("DeviceKey", "no device key", it); null
    }

    @Synchronized
    fun loadWrapKey(context: Context): PrivateKey {
        wrapPrivateKey?.let { return it }
        val file = AtomicFile(File(context.filesDir, "vip-wrap-key.p8"))
        // A file that exists is read as is. Otherwise a 2048-bit F4 key is generated and stored.
        val bytes = if (file.baseFile.exists()) {
            file.readFully()
        } else {
            val gen = KeyPairGenerator.getInstance("RSA").run {
                initialize(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4)); generateKeyPair()
            }
            val encoded = gen.private.encoded
            // startWrite/finishWrite replace the file as a whole, and failWrite discards partial
            // data, so an interrupted write does not leave a truncated key to be parsed later.
            val out = file.startWrite()
            try {
                out.write(encoded); file.finishWrite(out)
            } catch (t: Throwable) {
                file.failWrite(out); throw t
            }
            encoded
        }
        // Fresh and stored keys both go through the same PKCS#8 decoding before being cached.
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(bytes))
        wrapPrivateKey = key
        return key
    }

    @Synchronized
    fun buildPackKey(context: Context, packageName: String): Pair<JSONObject, JSONObject>? {
        // Returns null when no device key is available. The call also raises the counter, so this
        // signature covers a counter value used only by this request.
        val card = buildSignedCheck(context, packageName, "com.geely.supergeely") ?: return null
        val wrapKey = wrapInstance.loadWrapKey(context)
        // The modulus is taken from the private key spec. The exponent is written as 65537, the F4
        // value loadWrapKey generates with.
        val spec = KeyFactory.getInstance("RSA").getKeySpec(wrapKey, RSAPrivateKeySpec::class.java)
        val wrapPub = JSONObject().put("n", spec.modulus.toString(16)).put("e", 65537)
        // The signed text joins the fixed app name, the card's fp and counter, and the wrap key's
        // n and e. The receiver must rebuild the same order and separators.
        val sig = sign(
            devicePrivateKey!!,
            "pack-key|$packageName|com.geely.supergeely|${card.getString("fp")}|${card.getLong("counter")}|${wrapPub.getString("n")}|${wrapPub.getInt("e")}",
        )
        wrapPub.put("sig", sig)
        return card to wrapPub
    }

    /** Unwraps a 32-byte package key encrypted with RSA-OAEP (SHA-256) to the wrap key. */
    fun decryptWrapped(context: Context, ciphertext: ByteArray): ByteArray {
        val key = loadWrapKey(context)
        val modulus = KeyFactory.getInstance("RSA").getKeySpec(key, RSAPrivateKeySpec::class.java).modulus
        // Expected ciphertext length is the modulus size rounded up to whole bytes: (2048 + 7) / 8
        // = 256.
        val len = (modulus.bitLength() + 7) / 8
        require(ciphertext.size == len)
        // OAEP uses SHA-256 for both the digest and MGF1 with an empty label, so the sender must
        // encrypt with exactly these parameters or doFinal throws.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                key,
                OAEPParameterSpec(
                    "SHA-256",
                    "MGF1",
                    MGF1ParameterSpec.SHA256,
                    PSource.PSpecified.DEFAULT,
                ),
            )
        }
        val out = cipher.doFinal(ciphertext)
        // Any result other than 32 bytes throws IllegalArgumentException, as a wrong ciphertext
        // length does above.
        require(out.size == 32)
        return out
    }
}
