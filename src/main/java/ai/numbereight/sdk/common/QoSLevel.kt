/*
 * Holds a minimum and maximum frequency whose getters, setters, equality, filter string, default
 * check and combining are all native functions, with mNativeHandle kept for the native side.
 * Either setter may throw InvalidQoSLevelAdjust.
 */
package ai.numbereight.sdk.common

import ai.numbereight.sdk.common.exceptions.InvalidQoSLevelAdjust

import androidx.annotation.Keep

class QoSLevel {
    // Frequency bounds used for hashing
    private var minFreq: Double = 0.0
    private var maxFreq: Double = 0.0
    @Keep
    private var mNativeHandle: Long = 0L
    /**
     * Each instance calls create() once on construction and destroy() once when finalized.
     */
    init {
        create()
    }
    var minFrequency: Double
        external get
        @Throws(InvalidQoSLevelAdjust::class)
        external set
    var maxFrequency: Double
        external get
        @Throws(InvalidQoSLevelAdjust::class)
        external set

    private external fun create()
    private external fun destroy()

    protected fun finalize() {
        destroy()
    }

    override external fun equals(other: Any?): Boolean
    override fun hashCode(): Int = minFreq.hashCode() * 31 + maxFreq.hashCode()

    external fun toFilterStr():String
    external fun isDefault():Boolean

    companion object {
        @JvmStatic
        external fun combineLevels(first: QoSLevel, second: QoSLevel): QoSLevel
    }

}
