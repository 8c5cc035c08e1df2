/*
 * Lifecycle contract for a sensor: init and close it, read its topic and path identity, and answer
 * on-demand requests through an Engine callback.
 */
package ai.numbereight.sdk.engine.sensor

import ai.numbereight.sdk.engine.Engine

interface ISensor {
    fun init()
    fun close()
    fun getTopic(): String
    fun getPath(): String
    fun request(callback: Engine.Callback)
    fun isInitialized(): Boolean
    fun getId(): Int
    fun isActive(): Boolean
}
