package ai.numbereight.sdk.common.snapshots

import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Glimpse

/**
 * Translates a glimpse into a pair of its topic and the serialized most probable value.
 *
 * @param useGlimpseTopic whether to use the glimpse's own topic instead of the original topic
 */
class SerializingTranslator(val useGlimpseTopic: Boolean = false) : ITranslator<String> {

    /**
     * Only the most probable value is kept. Keys are the subscribed topic unless useGlimpseTopic
     * is true.
     */
    override fun translate(originalTopic: String, glimpse: Glimpse<NEType>): Pair<String, String>
            = (if (useGlimpseTopic) glimpse.topic else originalTopic) to glimpse.mostProbable.serialize()

}
