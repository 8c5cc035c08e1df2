/*
 * Keeps the latest glimpse for each subscribed topic and turns that state into snapshots. resume()
 * subscribes every topic through one NumberEight instance, and each update goes to updateState,
 * which stores it in a concurrent map only while not paused. pause() unsubscribes from all topics,
 * but glimpses already stored stay and still appear in later snapshots. takeSnapshot passes every
 * stored entry through a translator into a new map wrapped in a Snapshot.
 */
package ai.numbereight.sdk.common.snapshots

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.Parameters
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Glimpse

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Subscribes to a list of topics, each with an optional filter, and keeps the latest
 * glimpse of every topic so that they can be read together as a snapshot.
 *
 * @see IFormatter
 * @see JSONFormatter
 * @see QueryStringFormatter
 * @see Snapshot
 */
open class Snapshotter(
    var topics: List<String>,

    var filters: Map<String, String>
) : ISnapshotter {
    private val ne = NumberEight()
    private val state: ConcurrentMap<String, Glimpse<NEType>> = ConcurrentHashMap()
    /**
     * Starts true so that the resume() call in init passes its compareAndSet and subscribes.
     */
    private var paused = AtomicBoolean(true)

    companion object {

        @JvmStatic
        val defaultTopics = listOf(
            "activity",
            "device_position",
            "indoor_outdoor",
            "place",
            "reachability",
            "situation",
            "time",
            "weather"
        )
        /**
        Default filters for the default topics.
         */
        @JvmStatic
        val defaultFilters: Map<String, Parameters> = mapOf(
            "activity" to Parameters.withFilter("movavg:20s|uniq"),
                "device_position" to Parameters.withFilter("movavg:10s|uniq"),
                "indoor_outdoor" to Parameters.withFilter("movavg:20s|uniq"),
                "place" to Parameters.withFilter("hyst:10s"),
                "reachability" to Parameters.withFilter("hyst:20s|uniq"),
                "situation" to Parameters.withFilter("hyst:20s|uniq"),
                "time" to Parameters.withFilter("uniq"),
                "weather" to Parameters.withFilter("uniq")
        )
    }

    init {
        resume()
    }

    override fun pause() {
        // compareAndSet makes repeated pause calls unsubscribe only once, and updates arriving
        // after the flag flips are dropped by updateState.
        if (paused.compareAndSet(false,true)) ne.unsubscribeFromAll()
    }

    /**
     * Final because init calls it, and an override would run before subclass fields are
     * initialised.
     */
    final override fun resume() {
        if (paused.compareAndSet(true, false)) {
            // topics and filters are read only here, so changes to them take effect on the next
            // resume after a pause.
            for (topic in topics) {
                val filter = filters[topic] ?: ""
                ne.subscribeTo(topic, Parameters.withFilter(filter), object: NumberEight.SubscriptionCallback<NEType> {
                    override fun onUpdated(glimpse: Glimpse<NEType>) {
                        updateState(topic, glimpse)
                    }
                })
            }
        }
    }

    protected open fun updateState(topic: String, glimpse: Glimpse<NEType>) {
        if (!paused.get())
            state[topic] = glimpse
    }

    override fun <R> takeSnapshot(translator: ITranslator<R>): Snapshot<R> {

        // toMap keeps the last pair for a duplicate key, so a translator that maps two topics to
        // the same key yields one entry.
        val resultState = state.map {

            translator.translate(it.key, it.value)

        }.toMap()

        return Snapshot(resultState)
    }

    override fun takeSnapshot(): Snapshot<String> {
        return takeSnapshot(SerializingTranslator())
    }

    class Snapshot<R>(private val state: Map<String, R>) : ISnapshot<R> {

        override fun toDict(): Map<String, R> = state

        override fun toString(formatter: IFormatter<R>): String = formatter.format(state)

        /**
         * JSONFormatter gets no indent here, so the result is compact JSON.
         */
        override fun toString(): String = JSONFormatter<R>().format(state)

    }
}
