/*
 * Static forwarding wrappers around android.util.Log for verbose, debug, info, warning and error,
 * with throwable overloads for warning and error. @JvmStatic lets Java callers call them without
 * going through INSTANCE.
 */
package ai.numbereight.sdk.common

object Log {
    @JvmStatic
    fun v(tag: String, msg: String) {
        android.util.Log.v(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        android.util.Log.i(tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        android.util.Log.w(tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String, tr: Throwable) {
        android.util.Log.w(tag, msg, tr)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        android.util.Log.e(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String, tr: Throwable) {
        android.util.Log.e(tag, msg, tr)
    }
}
