/*
 * Adapts engine callbacks to a typed SubscriptionCallback, turning each Event's values into a
 * Glimpse tagged with its topic.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Event
import ai.numbereight.sdk.types.event.Glimpse

internal class SubscriptionCallbackAdapter<T: NEType>(
    private val callback: NumberEight.SubscriptionCallback<T>
) : Engine.Callback {

    /**
     * The cast to T is unchecked at runtime, so a mismatched value fails only where the callback
     * uses it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun call(eventTopic: String, event: Event) {
        callback.onUpdated(Glimpse(
            event.values().map { Glimpse.ValuePair(it.value as T, it.confidence) },
            eventTopic
        ))
    }

}
