package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import android.content.Context
import android.os.Build
import androidx.annotation.Keep

object LocaleService {

    fun registerService() {
        register()
    }

    /**
     * Provides the user's country code to native code.
     *
     * @return The country code of the user's locale, or null if context unavailable
     */
    @Keep
    @JvmStatic
    @Suppress("UNUSED", "unused")
    private fun getCountryCodeImpl(): String? {
        // Called from native code, so @Keep and @JvmStatic keep it as a static method. It returns
        // null instead of throwing, and the native caller must handle that.
        val context = NumberEight.currentContext()
        if (context == null) {
            Log.e("LocaleService", "Can't get user country code: no context.")
            return null
        }

        return getCountryCode(context)
    }

    /**
     * Provides the user's language code to native code.
     *
     * @return The ISO 639-1 alpha-2 language code of the user's locale, or null if context is unavailable
     */
    @Keep
    @JvmStatic
    @Suppress("UNUSED", "unused")
    private fun getLanguageCodeImpl(): String? {
        // As with the country code, a missing context yields null and an error log, never an
        // exception.
        val context = NumberEight.currentContext()
        if (context == null) {
            Log.e("LocaleService", "Can't get user language: no context.")
            return null
        }

        return getLanguage(context)
    }

    /**
     * Retrieves the country code of the user's locale. If the context is available, use this method.
     *
     * @param context Android context
     * @return The country code of the user's locale
     */
    @JvmStatic
    fun getCountryCode(context: Context): String {
        // LocaleList exists from API 24. Its first entry is the user's top preference. Older
        // releases expose only the single deprecated locale. The country is an empty string, not
        // null, when the locale sets no region.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Use LocaleList API
            context.resources.configuration.locales[0].country
        } else {
            // Use Locale API
            context.resources.configuration.locale.country
        }
    }

    /**
     * Retrieves the language code of the user's locale. If the context is available, use this method.
     *
     * @param context Android context
     * @return The ISO 639-1 alpha-2 language code of the user's locale
     */
    @JvmStatic
    fun getLanguage(context: Context): String {
        // Same split by API level as getCountryCode. The language can be an empty string when the
        // locale has none.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Use LocaleList API
            context.resources.configuration.locales[0].language
        } else {
            // Use Locale API
            context.resources.configuration.locale.language
        }
    }

    private external fun register()
}
