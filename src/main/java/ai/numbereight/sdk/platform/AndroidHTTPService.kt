/*
 * Abstract bridge that lets native code make HTTP requests through an Android implementation. A
 * subclass implements httpRequest and hands the result back by calling call on the RequestCallback
 * it was given; that callback can only be built by native code and carries a native handle.
 * getUserAgent builds the user-agent text that implementations can send.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight

import android.content.pm.PackageManager
import android.os.Build

import androidx.annotation.Keep

/**
 * Native access to an HTTP service.
 */
abstract class AndroidHTTPService {

    @Keep
    @Throws(IllegalArgumentException::class)
    abstract fun httpRequest(request: HTTPRequest, callback: RequestCallback)

    class RequestCallback private constructor() {
        @Keep
        private var `mNativeHandle`: Long = 0

        external fun call(response: HTTPResponse)
    }

    external fun register()

    @Throws(PackageManager.NameNotFoundException::class)
    protected fun getUserAgent(): String {
        val builder = StringBuilder()

        // In the event of a destroyed context, this can be null, so skip adding
        // these header fields
        NumberEight.currentContext()?.let { context ->
            val packageManager = context.packageManager
            // Every whitespace character in the label becomes %20, so a label such as "My App"
            // stays one token, "My%20App".
            val appName = packageManager.getApplicationLabel(context.applicationInfo)
                .replace("\\s".toRegex(), "%20")
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            // If versionName is null, "1.0" is used. Together with the next line this leaves two
            // spaces before the SDK token, e.g. "My%20App/2.1  NESDKAndroid/3.2.2 Android/14".
            builder.append("$appName/${packageInfo?.versionName ?: "1.0"} ")
            builder.append(" ")
        }
        builder.append("NESDKAndroid/3.2.2")
            .append(" ")
            .append("Android/${Build.VERSION.RELEASE}")
        return builder.toString()
    }
}
