package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.IConsentable
import ai.numbereight.sdk.common.exceptions.RequirementNotFound
import ai.numbereight.sdk.engine.Engine
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable

interface IDaemonInitializable : IConsentable {

    /**
     * List of permissions required by this component.
     */
    fun getRequiredPermissions(): List<String>

    /**
     * List of permissions this component can make use of, but without which it will still function.
     */
    fun getOptionalPermissions(): List<String> = listOf()

    /**
     * Initialise the resource and return the created objects to be added to the core.
     *
     * @throws RequirementNotFound when this resource can't be initialised because it is missing some prerequisite
     */
    @Throws(RequirementNotFound::class)
    fun init(params: Params): List<Closeable>

    /**
     * Bundles everything an init call may use. The sensor factories read only engine and context,
     * while apiKey, looper and handler are available for other components.
     */
    data class Params(
        val apiKey: String,
        val engine: Engine,
        val context: Context,
        val looper: Looper,
        val handler: Handler,
    )
}
