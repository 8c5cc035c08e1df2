/*
 * String key-value cache shared by Kotlin callers and native code. It is backed by two
 * SharedPreferences files, one for each Visibility. Native code reaches it through the @Keep *Impl
 * methods, which take the context from NumberEight.currentContext(). getImpl logs and returns null
 * without a context, while the others throw IllegalStateException. Each visibility maps to one
 * lazily created PrefsStore. That store also forwards changes to observed keys back to native code
 * through emitStorageChange.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import androidx.annotation.Keep

import kotlin.jvm.JvmStatic

object CacheService {
    enum class Visibility {
        PRIVATE,
        SHARED
    }

    interface ObserverCallback {
        fun onChange(newValue: String?)
    }

    class Observer {

        /**
         * Never assigned in Kotlin. If cancel runs before it is set, an
         * UninitializedPropertyAccessException is thrown.
         */
        private lateinit var uuid: String

        fun cancel() = cancelImpl(uuid)

        /**
         * Cancels on garbage collection as well. After an explicit cancel, cancelImpl therefore
         * runs twice for the same uuid.
         */
        protected fun finalize() {
            cancel()
        }

        private external fun cancelImpl(uuid: String)
    }

    private class PrefsStore(
        val visibility: Visibility,
        private val preferences: SharedPreferences) {

        /**
         * Only changes to keys in this set are forwarded to native code.
         */
        private val observedKeys: MutableSet<String> = mutableSetOf()
        /**
         * Held in a field because SharedPreferences keeps only a weak reference to registered
         * listeners.
         */
        private val listener = object : SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
                if (preferences != null && key != null && key in observedKeys) {
                    // The value is read again after the change, so a removed key is emitted as
                    // null.
                    val value = getValue(key)
                    emitStorageChange(key, value, visibility)
                }
            }
        }

        /**
         * Reads through preferences.all, so values that are not strings are returned too. A
         * Boolean becomes "1" or "0", and other values use toString, e.g. Int 5 becomes "5". A
         * missing key gives null.
         */
        fun getValue(key: String): String? = preferences.all[key]?.let {
            when (it) {
                is Boolean -> if (it) "1" else "0"
                else -> it.toString()
            }
        }

        fun putValue(key: String, value: String) {
            // apply updates the in-memory values at once and writes to disk in the background.
            preferences.edit().putString(key, value).apply()
        }

        fun removeValue(key: String) {
            preferences.edit().remove(key).apply()
        }

        fun observe(key: String) {
            // The listener is registered on the first observed key and unregistered when the set
            // empties. Observing a key twice still counts once, so one unobserve stops it.
            if (observedKeys.isEmpty()) {
                preferences.registerOnSharedPreferenceChangeListener(listener)
            }
            observedKeys += key
        }

        fun unobserve(key: String) {
            observedKeys -= key
            if (observedKeys.isEmpty()) {
                preferences.unregisterOnSharedPreferenceChangeListener(listener)
            }
        }

        fun clear() {
            preferences.edit().clear().apply()
        }
    }

    /**
     * Filled lazily by getStore and never cleared. Each entry keeps the SharedPreferences opened
     * with whatever context was current on first use.
     */
    private val stores = mutableMapOf<Visibility, PrefsStore>()

    fun initialize() {
        register()
    }

    @JvmStatic
    @Keep
    private fun getImpl(key: String, visibility: Visibility): String? {
        val context = NumberEight.currentContext()
        // Returns null both for a missing key and for a missing context.
        return if (context != null) {
            fetchValue(context, key, visibility)
        } else {
            Log.e("CacheService", "Can't get cache data: no context.")
            null
        }
    }

    @JvmStatic
    @Keep
    private fun clearImpl() {
        val context = NumberEight.currentContext()
        if (context != null) {
            // Clears only the PRIVATE store; SHARED values are left untouched.
            clearAll(context)
        } else {
            throw IllegalStateException("Can't clear cache data: no context.")
        }
    }

    @JvmStatic
    @Keep
    private fun removeImpl(key: String, visibility: Visibility) {
        val context = NumberEight.currentContext()
        if (context != null) {
            removeKey(context, key, visibility)
        } else {
            throw IllegalStateException("Can't remove cache data: no context.")
        }
    }

    @JvmStatic
    @Keep
    private fun setImpl(key: String, value: String, visibility: Visibility) {
        val context = NumberEight.currentContext()
        if (context != null) {
            storeValue(context, key, value, visibility)
        } else {
            throw IllegalStateException("Can't set cache data: no context.")
        }
    }

    @JvmStatic
    @Keep
    private fun observeImpl(key: String, visibility: Visibility) {
        val context = NumberEight.currentContext()
        if (context != null) {
            observeKey(context, key, visibility)
        } else {
            throw IllegalStateException("Can't observe cache: no context.")
        }
    }

    @JvmStatic
    @Keep
    private fun unobserveImpl(key: String, visibility: Visibility) {
        val context = NumberEight.currentContext()
        if (context != null) {
            unobserveKey(context, key, visibility)
        } else {
            throw IllegalStateException("Can't unobserve cache: no context.")
        }
    }

    /**
     * Visibility defaults to PRIVATE, the store that getDeviceId uses for "device_id".
     */
    fun getValue(context: Context, key: String, visibility: Visibility = Visibility.PRIVATE): String? =
        fetchValue(context, key, visibility)

    fun setValue(context: Context, key: String, value: String, visibility: Visibility = Visibility.PRIVATE) =
        storeValue(context, key, value, visibility)

    private fun fetchValue(context: Context, key: String, visibility: Visibility): String? =
        getStore(context, visibility).getValue(key)

    private fun storeValue(context: Context, key: String, value: String, visibility: Visibility) =
        getStore(context, visibility).putValue(key, value)

    private fun removeKey(context: Context, key: String, visibility: Visibility) =
        getStore(context, visibility).removeValue(key)

    private fun observeKey(context: Context, key: String, visibility: Visibility) =
        getStore(context, visibility).observe(key)

    private fun unobserveKey(context: Context, key: String, visibility: Visibility) =
        getStore(context, visibility).unobserve(key)

    @SuppressLint("ApplySharedPref")
    private fun clearAll(context: Context) = getStore(context, Visibility.PRIVATE).clear()

    /**
     * PRIVATE opens the file "ai.numbereight.sdk". SHARED opens "<packageName>_preferences", the
     * file name the app's default preferences use, e.g. "com.example.app_preferences". Both are
     * opened in MODE_PRIVATE.
     */
    private fun getStore(context: Context, visibility: Visibility): PrefsStore {
        return stores[visibility] ?: run {
            val prefs = when (visibility) {
                Visibility.PRIVATE -> context.getSharedPreferences("ai.numbereight.sdk", Context.MODE_PRIVATE)
                Visibility.SHARED -> context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
            }
            val store = PrefsStore(visibility, prefs)
            stores[visibility] = store
            store
        }
    }

    private external fun register()

    private external fun emitStorageChange(key: String, value: String?, visibility: Visibility)

    external fun get(key: String, visibility: Visibility): String?

    external fun remove(key: String, visibility: Visibility)

    external fun set(key: String, value: String, visibility: Visibility)

    external fun observe(key: String, visibility: Visibility, callback: ObserverCallback): Observer

    external fun clear()

}
