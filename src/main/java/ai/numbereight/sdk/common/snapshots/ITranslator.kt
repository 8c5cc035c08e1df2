/*
 * Maps a topic and its glimpse to an output key and value pair.
 */
package ai.numbereight.sdk.common.snapshots

import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Glimpse

interface ITranslator<R> {

    fun translate(originalTopic: String, glimpse: Glimpse<NEType>): Pair<String, R>

}
