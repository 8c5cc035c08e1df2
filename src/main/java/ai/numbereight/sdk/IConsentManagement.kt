/*
 * Contract for reading and setting consent options and for registering change listeners.
 */
package ai.numbereight.sdk

interface IConsentManagement {
    fun addOnConsentChangeListener(listener: NumberEight.OnConsentChangeListener)
    fun removeOnConsentChangeListener(listener: NumberEight.OnConsentChangeListener)
    var consentOptions: ConsentOptions
}
