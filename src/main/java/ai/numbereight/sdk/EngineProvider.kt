/*
 * Supplies the Engine singleton to the companion's lazy engine property.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.engine.Engine

internal object EngineProvider : () -> Engine {
    override fun invoke(): Engine = Engine.getInstance()
}
