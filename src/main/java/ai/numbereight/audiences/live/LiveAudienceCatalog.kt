/*
 * Fixed list of live audiences, each tied to one topic and one value; LiveAudiences matches it
 * against the latest value per topic.
 */
package ai.numbereight.audiences.live

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.types.NEType

object LiveAudienceCatalog {
    /**
     * Live while the most probable value of [topic] is [value].
     */
    data class LiveAudience(val id: String, val name: String, val topic: String, val value: String) {
        /**
         * A topic with no value yet gives null, which never equals value, so the audience is not
         * live.
         */
        fun isLive(topics: Map<String, NEType>): Boolean = topics[topic]?.value == value
    }

    val audiences: List<LiveAudience> = listOf(
        LiveAudience("live-runners", "Runners", NumberEight.kNETopicActivity, "running"),
        LiveAudience("live-outdoors", "Outdoors", NumberEight.kNETopicIndoorOutdoor, "outdoors"),
        LiveAudience("live-at-home", "At home", NumberEight.kNETopicPlace, "home"),
        LiveAudience("live-commuters", "Commuters", NumberEight.kNETopicSituation, "commuting")
    )
}
