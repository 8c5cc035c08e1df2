package ai.numbereight.sdk

import ai.numbereight.sdk.types.ConsentOptionsProperty
import androidx.annotation.Keep

/**
 * Options to configure information about the user's consent preferences.
 */
class ConsentOptions : Cloneable {

    @Keep
    private var mNativeHandle: Long = 0

    private var consentString: String? = null

    init {
        // Every instance gets its native object here, before any get or set can run, because
        // create() is called with its default null argument.
        create()
    }

    protected fun finalize() {
        // Each instance owns its own native object and releases it here when the instance is
        // collected.
        destroy()
    }

    /**
     * Returns the value of a [ConsentOptionsProperty].
     *
     * @param property [ConsentOptionsProperty]
     * @return if the user consents to the given [ConsentOptionsProperty]
     */
    fun get(property: ConsentOptionsProperty): Boolean {
        return hasConsent(property)
    }

    /**
     * Returns the value of a [ConsentOptionsProperty].
     *
     * @param property [ConsentOptionsProperty]
     * @return if the user consents to the given [ConsentOptionsProperty]
     */
    fun hasConsent(property: ConsentOptionsProperty): Boolean {
        // The enum ordinal is the native key, so reordering ConsentOptionsProperty entries changes
        // which consent each property reads and writes.
        return getNative(property.ordinal)
    }

    /**
     * Returns true if the consent options contain consent to all of the [ConsentOptionsProperty]
     * required by an [IConsentable] object.
     *
     * @param consentable [IConsentable]
     * @return `true` if the consent options contain consent to all of [ConsentOptionsProperty]
     */
    fun hasRequiredConsent(consentable: IConsentable): Boolean {
        // An empty requirement list returns true. Otherwise the first property without consent
        // returns false.
        for (property in consentable.getRequiredConsentOptions()) {
            if (!hasConsent(property)) {
                return false
            }
        }
        return true
    }

    /**
     * Sets the consent value for a [ConsentOptionsProperty].
     *
     * @param property [ConsentOptionsProperty]
     * @param value    The consent value
     */
    fun set(property: ConsentOptionsProperty, value: Boolean) {
        setConsent(property, value)
    }

    /**
     * Sets the consent value for a [ConsentOptionsProperty].
     *
     * @param property [ConsentOptionsProperty]
     * @param value    The consent value
     */
    fun setConsent(property: ConsentOptionsProperty, value: Boolean) {
        setNative(property.ordinal, value)
    }

    /**
     * Serialize this ConsentOptions to a string.
     *
     * @return The serialized form of this ConsentOptions.
     */
    external fun serialize(): String

    @Suppress("KotlinJniMissingFunction")
    external override fun clone(): ConsentOptions

    /**
     * Equality and hashing are both native and must change together to stay consistent.
     */
    external override fun equals(other: Any?): Boolean

    external override fun hashCode(): Int

    external private fun create(consentString: String? = null)

    external private fun destroy()

    external private fun getNative(key: Int): Boolean

    external private fun setNative(key: Int, value: Boolean)

    companion object {
        /**
         * Create default ConsentOptions.
         */
        @JvmStatic
        fun withDefault() = ConsentOptions()

        /**
         * Create ConsentOptions with consent to all of the properties.
         */
        @JvmStatic
        external fun withConsentToAll(): ConsentOptions

        /**
         * Create ConsentOptions with consent to none of the properties.
         */
        @JvmStatic
        external fun withConsentToNone(): ConsentOptions

        // Gives the same result as withConsentToAll().
        @JvmStatic
        fun useConsentManager(): ConsentOptions = withConsentToAll()

        // Loads the native library when the class is initialised, before the instance init block
        // calls create().
        init {
            NumberEight.load()
        }
    }
}
