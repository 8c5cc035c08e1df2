/*
 * Typed candidate values with confidences under a topic. mostProbable returns the value with the
 * highest confidence and throws on an empty list.
 */
package ai.numbereight.sdk.types.event

import ai.numbereight.sdk.types.NEType

class Glimpse<T : NEType>(val values: List<ValuePair<T>>, val topic: String) {

    data class ValuePair<T>(val value: T, val confidence: Double)

    val mostProbable: T
        get() = values.maxBy { it.confidence }.value
}
