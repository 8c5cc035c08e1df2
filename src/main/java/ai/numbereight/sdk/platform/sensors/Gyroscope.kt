/*
 * On construction, creates a native counterpart from the Engine and Context and tracks it by
 * mNativeHandle. Both close and finalize release it through destroy.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.ConsentOptionsProperty
import android.content.Context
import androidx.annotation.Keep
import java.io.Closeable

class Gyroscope(engine: Engine, context: Context) : Closeable {

    @Keep
    private var mNativeHandle: Long = 0

    private external fun create(
        engine: Engine?,
        context: Context?
    )

    private external fun destroy()

    override fun close() {
        destroy()
    }

    protected fun finalize() {
        close()
    }

    init {
        create(engine, context)
    }

    /**
     * Needs no Android permission, only sensor-access consent. Its init makes one instance, taking
     * just the engine and context from Params.
     */
    companion object GyroscopeFactory : IDaemonInitializable {
        override fun getRequiredPermissions() = listOf<String>()

        override fun getRequiredConsentOptions(): List<ConsentOptionsProperty> {
            return listOf(ConsentOptionsProperty.ALLOW_SENSOR_ACCESS)
        }

        override fun init(params: IDaemonInitializable.Params): List<Gyroscope> {
            return listOf(Gyroscope(params.engine, params.context))
        }
    }
}
