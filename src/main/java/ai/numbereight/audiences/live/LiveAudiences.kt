/*
 * Tracks the most probable value of each subscribed topic and, whenever one updates, stores
 * today's UTC date against every catalog audience live at that moment. Subscriptions come from a
 * topic-to-parameters map given at construction and can be replaced with updateTopics. The shared
 * topics map is guarded by its own lock and copied before matching, so callbacks can keep updating
 * it while a match runs.
 */
package ai.numbereight.audiences.live

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.Parameters
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Glimpse
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap

class LiveAudiences(context: Context, parameters: Map<String, Parameters>) {
    companion object {
        /**
         * Subscribes the four catalog topics, each reporting only when its most probable value
         * changes.
         */
        @JvmStatic
        val defaultParameters: Map<String, Parameters> = mapOf(
            NumberEight.kNETopicActivity to Parameters.CHANGES_MOST_PROBABLE_ONLY,
            NumberEight.kNETopicIndoorOutdoor to Parameters.CHANGES_MOST_PROBABLE_ONLY,
            NumberEight.kNETopicPlace to Parameters.CHANGES_MOST_PROBABLE_ONLY,
            NumberEight.kNETopicSituation to Parameters.CHANGES_MOST_PROBABLE_ONLY
        )
    }

    /**
     * Read only by updateTopics: once false, the next call drops all subscriptions without
     * subscribing again. It starts true, so the constructor subscribes.
     */
    var running = true
    val subscriptions = NumberEight()
    val database = LiveAudiencesDatabase(context)
    val topics: MutableMap<String, NEType> = HashMap()

    init {
        updateTopics(parameters)
    }

    fun updateTopics(parameters: Map<String, Parameters>) {
        subscriptions.unsubscribeFromAll()
        synchronized(topics) {
            // Drops cached values of topics no longer subscribed, so a stale value cannot keep an
            // audience live.
            topics.keys.retainAll(parameters.keys)
        }
        if (!running) return
        parameters.forEach { (topic, params) ->
            subscriptions.subscribeTo(topic, params, object : NumberEight.SubscriptionCallback<NEType> {
                override fun onUpdated(glimpse: Glimpse<NEType>) {
                    val current = synchronized(topics) {
                        topics[glimpse.topic] = glimpse.mostProbable
                        // The copy is taken inside the lock, so matching works on a consistent
                        // snapshot.
                        TreeMap(topics)
                    }
                    recordObservations(liveIds(current))
                }
            })
        }
    }

    fun liveIds(topics: TreeMap<String, NEType>): Collection<String> =
        LiveAudienceCatalog.audiences.filter { it.isLive(topics) }.map { it.id }

    private fun recordObservations(ids: Collection<String>) {
        // With nothing live, the database is never opened.
        if (ids.isEmpty()) return
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        try {
            val db = database.writableDatabase
            ids.forEach {
                // audience_id is the primary key, so INSERT OR REPLACE keeps one row per audience
                // holding its latest date; repeats on the same day rewrite the same value.
                db.execSQL("INSERT OR REPLACE INTO observations(audience_id, last_observation) VALUES (?1, ?2)", arrayOf(it, today))
            }
        } catch (ex: Exception) {
            // A failed write is only logged; the callback carries on.
            Log.e("LiveAudiences", "Failed to record live audiences.", ex)
        }
    }
}
