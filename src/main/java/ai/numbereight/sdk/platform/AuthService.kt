/*
 * Authentication helpers for native code. The API-key check is forwarded to native code through a
 * callback adapter. The device id is built once and cached through CacheService. Session keys are
 * verified against the server's RSA public key, and both keys are stored as files under
 * filesDir/numbereight. Most methods read NumberEight.currentContext() and fall back to null,
 * false, "" or 0 when there is no context.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.exceptions.AuthException
import ai.numbereight.sdk.types.ConsentOptionsProperty

import android.content.Context
import android.os.Build
import android.util.Base64

import androidx.annotation.Keep

import java.io.File
import java.security.KeyException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.UUID

import javax.crypto.Cipher

object AuthService {
    /**
     * Wraps the Kotlin lambda in an AuthCallback object, so native code can call authUpdated with
     * a success flag and an optional exception.
     */
    fun checkApiKey(apiKey: String, callback: (Boolean, AuthException?) -> Unit): Unit = checkApiKeyNative(
        apiKey,
        object : AuthCallback {
            override fun authUpdated(success: Boolean, ex: AuthException?) {
                callback(success, ex)
            }
        }
    )

    fun initialize() {
        register()
    }

    @JvmStatic
    @Keep
    fun getDeviceId(context: Context): String {
        // Once an id is cached under "device_id" in the private store, it is returned unchanged on
        // every later call, even if consent changes afterwards.
        var deviceId = CacheService.getValue(context, "device_id")
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().uppercase(Locale.getDefault())
            // With device-info consent, the id is "manufacturer.model.last 7 UUID chars" with
            // spaces removed. For example, "Google", "Pixel 7" and a UUID ending "0123456789AB"
            // give "Google.Pixel7.56789AB".
            if (ConsentService.getConsent().hasConsent(ConsentOptionsProperty.ALLOW_USE_OF_DEVICE_INFO)) {
                deviceId = listOf(
                    Build.MANUFACTURER,
                    Build.MODEL,
                    "${deviceId.takeLast(7)}"
                ).joinToString(".").replace(" ", "")
            }
            CacheService.setValue(context,"device_id", deviceId)
        }
        return deviceId
    }

    @JvmStatic
    @Keep
    fun firstLaunchTime(): Long {
        val context = NumberEight.currentContext()
        // Returns the package's firstInstallTime in milliseconds since the epoch, or 0 when there
        // is no context.
        return if (context != null) {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.firstInstallTime
        } else {
            0
        }
    }

    @JvmStatic
    @Keep
    fun getDeviceId(): String {
        val context = NumberEight.currentContext()
        // Without a context this returns an empty string, and no id is created or cached.
        return if (context != null) {
            getDeviceId(context)
        } else {
            ""
        }
    }

    @JvmStatic
    @Keep
    fun checkSessionKey(serverKey: ByteArray, sessionKey: ByteArray): Boolean {
        // Verifies two things:
        //
        //   1. That the data is signed by the server, and
        //   2. Confirms that the userID (by way of deviceID and packageName)
        //      match as expected
        //
        // Both must pass
        val context = NumberEight.currentContext()
        // Any failure in key parsing or RSA decryption throws out of this method; it is not caught
        // here. Decryption uses the X.509 DER public key, so only data encrypted with the matching
        // private key gives usable plaintext. The plaintext must split into exactly 4 parts on the
        // character with code 31.
        if (context != null) {
            // Step 1: Server key signature verification
            val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
            val publicKeySpec = X509EncodedKeySpec(serverKey)
            val publicKey = keyFactory.generatePublic(publicKeySpec)
            val cipher = Cipher.getInstance("RSA")
            cipher.init(Cipher.DECRYPT_MODE, publicKey)
            val plainText = cipher.doFinal(sessionKey)
            val textParts = String(plainText).split(31.toChar())
            if (textParts.size != 4) {
                throw KeyException("Session key check failed: expected 4 parts, got ${textParts.size}")
            }
            // Step 2: deviceID + applicationId check
            val buffer = MessageDigest.getInstance("SHA-256")
            // If no id is cached yet, this call creates and stores one.
            val deviceId = getDeviceId(context)
            val packageId = context.packageName
            buffer.update(deviceId.toByteArray())
            buffer.update(packageId.toByteArray())
            // The hash input is the UTF-8 device id followed directly by the package name. The
            // 32-byte SHA-256 digest encodes to 44 Base64 characters. Flag 0 adds a trailing line
            // break, which trimEnd strips before the third part is compared.
            val deviceHash = Base64.encode(buffer.digest(), 0)
            return textParts[2] == String(deviceHash).trimEnd()
        }
        return false
    }

    @JvmStatic
    @Keep
    fun loadServerPublicKey(): ByteArray? {
        // Returns null when there is no context, or when the file is missing, empty or unreadable;
        // a read error is logged.
        NumberEight.currentContext()?.let {
            val keyFile = File(it.filesDir, "numbereight/neserver.der")
            if (keyFile.exists()) {
                try {
                    val publicKey = keyFile.readBytes()
                    if (publicKey.isNotEmpty()) {
                        return publicKey
                    }
                } catch (e: Exception) {
                    Log.w("AuthService", "Failed to load server's public key", e)
                }
            }
        }
        return null
    }

    @JvmStatic
    @Keep
    fun saveServerPublicKey(key: ByteArray): Boolean {
        NumberEight.currentContext()?.let {
            val keyFile = File(it.filesDir, "numbereight/neserver.der")
            try {
                // Creates filesDir/numbereight if needed. Returns true only when the write
                // completes without an exception.
                keyFile.parentFile!!.mkdirs()
                keyFile.writeBytes(key)
                return true
            } catch (e: Exception) {
                Log.w("AuthService", "Failed to save server's public key", e)
            }
        }
        return false
    }

    @JvmStatic
    @Keep
    fun clearServerPublicKey(): Boolean {
        NumberEight.currentContext()?.let {
            val keyFile = File(it.filesDir, "numbereight/neserver.der")
            try {
                // Returns true when the file is already absent. The result of delete is not
                // checked, so true means only that no exception was thrown.
                if (keyFile.exists()) {
                    keyFile.delete()
                }
                return true
            } catch (e: Exception) {
                Log.w("AuthService", "Failed to clear server's public key", e)
            }
        }
        return false
    }

    @JvmStatic
    @Keep
    fun loadSessionKey(): ByteArray? {
        // Same load rules as the server key, applied to numbereight/session.key.
        NumberEight.currentContext()?.let {
            val keyFile = File(it.filesDir, "numbereight/session.key")
            if (keyFile.exists()) {
                try {
                    val sessionKey = keyFile.readBytes()
                    if (sessionKey.isNotEmpty()) {
                        return sessionKey
                    }
                } catch (e: Exception) {
                    Log.w("AuthService", "Failed to load session key", e)
                }
            }
        }
        return null
    }

    @JvmStatic
    @Keep
    fun saveSessionKey(key: ByteArray): Boolean {
        // Same save rules as the server key, applied to numbereight/session.key.
        NumberEight.currentContext()?.let {
            val keyFile = File(it.filesDir, "numbereight/session.key")
            try {
                keyFile.parentFile!!.mkdirs()
                keyFile.writeBytes(key)
                return true
            } catch (e: Exception) {
                Log.w("AuthService", "Failed to save session key", e)
            }
        }
        return false
    }

    @JvmStatic
    @Keep
    fun clearSessionKey(): Boolean {
        // Same clear rules as the server key, applied to numbereight/session.key.
        NumberEight.currentContext()?.let {
            val keyFile = File(it.filesDir, "numbereight/session.key")
            try {
                if (keyFile.exists()) {
                    keyFile.delete()
                }
                return true
            } catch (e: Exception) {
                Log.w("AuthService", "Failed to clear session key", e)
            }
        }
        return false
    }

    private external fun register()

    private external fun checkApiKeyNative(apiKey: String, callback: AuthCallback)

    external fun getApiKey(): String

    external fun setApiKey(apiKey: String)

    interface AuthCallback {
        @Keep
        fun authUpdated(success: Boolean, ex: AuthException?)
    }

}
