/*
 * A set of candidate values from a named source, each value with a confidence. The creation time
 * is fixed when the event is constructed. value() returns the candidate with the highest
 * confidence. toString renders the source, a UTC timestamp with milliseconds and the values as a
 * JSON object.
 */
package ai.numbereight.sdk.types.event

import ai.numbereight.sdk.types.NEType
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Event(private val source: String, private val values: List<Glimpse.ValuePair<Any>>) {

    private val time = Date()

    /**
     * Both single-value constructors wrap the value at confidence 1.0.
     */
    constructor(source: String, value: NEType) : this(source, listOf(Glimpse.ValuePair(value, 1.0)))

    constructor(source: String, value: Double) : this(source, listOf(Glimpse.ValuePair(value, 1.0)))

    fun values(): List<Glimpse.ValuePair<Any>> = values

    /**
     * maxBy throws NoSuchElementException on an empty list; on a tie the first candidate wins.
     */
    fun value(): Any = values.maxBy { it.confidence }.value

    fun timestamp(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(time)

    override fun toString(): String = JSONObject()
        .put("source", source)
        .put("timestamp", timestamp())
        .put("values", JSONArray(values.map {
            JSONObject()
                .put("value", (it.value as? NEType)?.serialize() ?: it.value)
                .put("confidence", it.confidence)
        }))
        .toString()
}
