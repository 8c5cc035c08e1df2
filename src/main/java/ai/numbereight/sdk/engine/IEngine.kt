package ai.numbereight.sdk.engine

import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.types.event.Event

/**
 * [IEngine] is an interface for common access to [Engine].
 */
interface IEngine {

    /**
     * @see [Engine.get]
     */
    fun get(topic: String): Event?

    /**
     * @see [Engine.get]
     */
    fun get(topic: String, filter: String?): Event?

    /**
     * @see [Engine.request]
     */
    fun request(topic: String, callback: Engine.Callback): Boolean

    /**
     * @see [Engine.request]
     */
    fun request(topic: String, filter: String?, callback: Engine.Callback): Boolean

    /**
     * @see [Engine.subscribe]
     */
    fun subscribe(topic: String, callback: Engine.Callback): Engine.Subscription

    /**
     * @see [Engine.subscribe]
     */
    fun subscribe(topic: String, filter: String?, callback: Engine.Callback): Engine.Subscription

    /**
     * @see [Engine.subscribe]
     */
    fun subscribe(
        topic: String,
        filter: String?,
        qos: QoSLevel?,
        qosCallback: Engine.QoSCallback?,
        callback: Engine.Callback
    ): Engine.Subscription

    /**
     * @see [Engine.addGroup]
     */
    fun addGroup(groupName: String, topics: List<String>)

    /**
     * @see [Engine.removeGroup]
     */
    fun removeGroup(groupName: String)

    /**
     * @see [Engine.publisherExists]
     */
    fun publisherExists(topic: String): Boolean

    /**
     * @see [Engine.registerPublisher]
     */
    fun registerPublisher(topic: String): Engine.PublishChannel

    /**
     * @see [Engine.registerPublisher]
     */
    fun registerPublisher(topic: String, eventHandler: Engine.EventHandler): Engine.PublishChannel

    /**
     * Starts local on-device inference.
     */
    fun startInference()

    /**
     * Stops local on-device inference.
     */
    fun stopInference()

}
