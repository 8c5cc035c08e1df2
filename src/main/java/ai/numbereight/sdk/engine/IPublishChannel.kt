/*
 * Contract for a channel that publishes Events under a topic and path and reports whether it is
 * open and active. Closing it may throw ChannelClosed.
 */
package ai.numbereight.sdk.engine

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.types.event.Event

interface IPublishChannel {
    fun getUuid(): ByteArray
    fun getPath(): String
    fun getId(): Int
    fun getTopic(): String
    fun isActive(): Boolean
    fun isOpen(): Boolean
    fun publish(event: Event)

    @Throws(ChannelClosed::class)
    fun close()
}
