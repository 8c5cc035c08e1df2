/*
 * Consent options live on the native side. getConsent and setConsent forward to native methods,
 * and native code calls onConsentChange to notify the registered listeners. ConsentOptionsHolder
 * exposes the same get/set pair under other names.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight

import androidx.annotation.Keep

import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic

object ConsentService {
    fun initialize() {
        register()
    }

    private external fun register()

    private external fun setNative(consentOptions: ConsentOptions)

    /**
     * A set, so a listener added twice is notified only once and removed with a single call.
     */
    private val listeners = mutableSetOf<NumberEight.OnConsentChangeListener>()

    @JvmStatic
    fun addListener(listener: NumberEight.OnConsentChangeListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: NumberEight.OnConsentChangeListener) {
        listeners.remove(listener)
    }

    @JvmStatic
    @Keep
    fun onConsentChange(consentOptions: ConsentOptions) {
        // Iterates over a copy, so a listener can add or remove listeners during the callback
        // without a ConcurrentModificationException.
        listeners.toSet().forEach {
            it.consentChanged(consentOptions)
        }
    }

    fun getConsent(): ConsentOptions = getNative()

    fun setConsent(value: ConsentOptions) = setNative(value)

    object ConsentOptionsHolder {
        fun getConsentOptions(): ConsentOptions = getConsent()

        fun setConsentOptions(consentOptions: ConsentOptions) = setConsent(consentOptions)
    }

    private external fun getNative(): ConsentOptions

    /**
     * Read through a native getter, which Java sees as the static method getIABVendorId.
     */
    @get:JvmName("getIABVendorId")
    val IABVendorId: Int
        @JvmStatic
        external get
}
