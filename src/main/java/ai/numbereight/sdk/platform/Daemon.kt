/*
 * Starts and stops the platform sensors on a dedicated background thread. start builds one shared
 * parameter set from the global API key, engine and context. It then initialises each sensor
 * factory whose consent is granted and collects the Closeable that each one returns. stop closes
 * all of them and empties the list. start, stop and isRunning all synchronise on the instance. The
 * running flag makes repeated start calls do nothing until stop resets it.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.exceptions.RequirementNotFound
import ai.numbereight.sdk.platform.sensors.Accelerometer
import ai.numbereight.sdk.platform.sensors.AmbientLight
import ai.numbereight.sdk.platform.sensors.Gyroscope
import ai.numbereight.sdk.platform.sensors.Humidity
import ai.numbereight.sdk.platform.sensors.IDaemonInitializable
import ai.numbereight.sdk.platform.sensors.Magnetometer
import ai.numbereight.sdk.platform.sensors.Pressure
import ai.numbereight.sdk.platform.sensors.Proximity
import android.os.Handler
import android.os.HandlerThread
import java.io.Closeable

internal class Daemon {

    private val thread = HandlerThread("NumberEightDaemon").apply { start() }

    val handler = Handler(thread.looper)

    private val closeables = mutableListOf<Closeable>()

    private var running = false

    /**
     * The global API key and context are read with !!, so start throws NullPointerException if
     * either is still unset.
     */
    fun startConfiguration() = IDaemonInitializable.Params(
        NumberEight.apiKey!!,
        NumberEight.engine,
        NumberEight.currentContext()!!,
        thread.looper,
        handler
    )

    @Synchronized
    fun start() {
        if (running) return
        val params = startConfiguration()
        val consentOptions = NumberEight.consentOptions
        for (factory in factories) {
            if (!consentOptions.hasRequiredConsent(factory)) continue
            try {
                closeables += factory.init(params)
            } catch (e: RequirementNotFound) {
                Log.w(NumberEight.LOG_TAG, "A platform sensor could not start.", e)
            }
        }
        running = true
    }

    @Synchronized
    fun stop() {
        closeables.forEach { it.close() }
        closeables.clear()
        running = false
    }

    @Synchronized
    fun isRunning(): Boolean = running

    companion object {
        private val factories: List<IDaemonInitializable> = listOf(
            Accelerometer, AmbientLight, Gyroscope, Humidity, Magnetometer, Pressure, Proximity
        )
    }
}
