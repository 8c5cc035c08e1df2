/*
 * Handle to a topic subscription, identified by a UUID, that can be cancelled.
 */
package ai.numbereight.sdk.engine

interface ISubscription {
    fun getUuid(): ByteArray
    fun getTopic(): String
    fun cancel()
}
