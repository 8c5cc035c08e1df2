/*
 * Base for sensors whose output is built from other topics. Its constructor skips Sensor's native
 * setup and runs this class's own create instead. Subclasses declare their inputs in
 * prepareDependencies through require, optional and subscribe, and can pause, resume or remove the
 * inputs for a topic. Each input method also has filterless and lambda forms, which end in the
 * native call with a null filter or a wrapped Engine.Callback.
 */
package ai.numbereight.sdk.engine.sensor

import ai.numbereight.sdk.common.exceptions.QoSError
import ai.numbereight.sdk.common.exceptions.RequirementNotFound
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.event.Event
import androidx.annotation.Keep

abstract class CompoundSensor(engine: Engine, topic: String) : Sensor(engine, topic, false), ICompoundSensor {

    /**
     * The superclass was given false, so this native create is the only create run for the object.
     */
    init {
        create(engine, topic)
    }

    private external fun create(engine: Engine, topic: String)

    @Throws(RequirementNotFound::class)
    override external fun init()

    @Keep
    @Throws(RequirementNotFound::class)
    protected abstract fun prepareDependencies()

    /**
     * Does nothing unless a subclass overrides it.
     */
    @Keep
    protected open fun notifyQoSViolation(topic: String, error: QoSError) {}

    /**
     * Unlike optional, which returns a Boolean, this can throw RequirementNotFound.
     */
    @Throws(RequirementNotFound::class)
    protected external fun require(topic: String, filter: String?, handler: Engine.Callback)

    protected external fun optional(
        topic: String,
        filter: String?,
        handler: Engine.Callback
    ): Boolean

    protected external fun subscribe(topic: String, filter: String?, handler: Engine.Callback)

    protected external fun removeSubscriptions(topic: String)

    protected external fun pauseSubscriptions(topic: String)

    protected external fun resumeSubscriptions(topic: String)

    protected external fun areSubscriptionsEnabled(topic: String): Boolean

    private external fun destroy()

    /**
     * Supplies a null filter, so require("a", h) becomes require("a", null, h).
     */
    @Throws(RequirementNotFound::class)
    protected fun require(topic: String, handler: Engine.Callback) = require(topic, null, handler)

    protected fun optional(topic: String, handler: Engine.Callback): Boolean = optional(topic, null, handler)

    protected fun subscribe(topic: String, handler: Engine.Callback) = subscribe(topic, null, handler)

    /**
     * Wraps the lambda in an Engine.Callback so that the native overload is chosen; topic and
     * event pass through unchanged.
     */
    @Throws(RequirementNotFound::class)
    protected fun require(topic: String, filter: String?, handler: (String, Event) -> Unit) = require(topic, filter, object : Engine.Callback {
        override fun call(topic: String, event: Event) = handler(topic, event)
    })

    protected fun optional(topic: String, filter: String?, handler: (String, Event) -> Unit): Boolean = optional(topic, filter, object : Engine.Callback {
        override fun call(topic: String, event: Event) = handler(topic, event)
    })

    protected fun subscribe(topic: String, filter: String?, handler: (String, Event) -> Unit) = subscribe(topic, filter, object : Engine.Callback {
        override fun call(topic: String, event: Event) = handler(topic, event)
    })

    @Throws(RequirementNotFound::class)
    protected fun require(topic: String, handler: (String, Event) -> Unit) = require(topic, object : Engine.Callback {
        override fun call(topic: String, event: Event) = handler(topic, event)
    })

    protected fun optional(topic: String, handler: (String, Event) -> Unit): Boolean = optional(topic, object : Engine.Callback {
        override fun call(topic: String, event: Event) = handler(topic, event)
    })

    protected fun subscribe(topic: String, handler: (String, Event) -> Unit) = subscribe(topic, object : Engine.Callback {
        override fun call(topic: String, event: Event) = handler(topic, event)
    })

    /**
     * Replaces Sensor.finalize rather than calling it: onStop runs first, then only this class's
     * native destroy.
     */
    override fun finalize() {
        onStop()
        destroy()
    }
}
