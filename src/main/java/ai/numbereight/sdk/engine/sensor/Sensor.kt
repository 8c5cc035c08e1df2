package ai.numbereight.sdk.engine.sensor

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.common.exceptions.QoSError
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Event
import androidx.annotation.Keep
import java.util.concurrent.TimeUnit

/**
 * create = true builds the native object in the init block; false leaves that to the subclass, as
 * CompoundSensor does.
 */
abstract class Sensor(protected val engine: Engine, topic: String, create: Boolean) : ISensor {

    companion object {

        const val LOG_TAG = "Sensor"

        init {
            NumberEight.load()
        }
    }

    @Keep
    private var mNativeHandle: Long = 0

    private lateinit var topic: String

    private lateinit var path: String

    private var id = 0

    private var isActive = false

    private var isInitialized = false

    /**
     * Same result as create = true, but create() runs in the constructor body, after all init
     * blocks.
     */
    constructor(engine: Engine, topic: String) : this(engine, topic, false) {
        create(engine, topic)
    }

    init {
        if (create) {
            this.create(engine, topic)
        }
    }

    /**
     * Returns the native handle as a [Long] value.
     */
    protected fun getMNativeHandle(): Long = mNativeHandle

    protected external fun cancelTask(taskId: ByteArray)

    private external fun everyMicros(interval: Long, task: Runnable): ByteArray

    private external fun destroy()

    override external fun init()

    override external fun close()

    private external fun create(engine: Engine, topic: String)

    /**
     * Called when the [Sensor] is started.
     */
    @Keep
    protected open fun onStart() {}

    /**
     * Called when the [Sensor] is stopped.
     */
    @Keep
    protected open fun onStop() {}

    /**
     * Called when the [Sensor] should run a one-off sample of the [topic][getTopic] it is
     * supplying.
     */
    @Keep
    protected open fun onRequest(callback: Engine.RequestCallback) {
        // Default implementation is forwarding to engine
        engine.get(getTopic())?.let(callback::call)
    }

    /**
     * Called when [Sensor]'s [QoSLevel] is updated. Can be overridden to adjust logic depending on
     * the updated QoS.
     */
    @Keep
    protected open fun onSetQoS(qos: QoSLevel): QoSError? {
        Log.d(LOG_TAG, "Sensor does not implement onSetQoS for topic ${getPath()}")
        // Null means no QoSError is reported for the new level.
        return null
    }

    override external fun getTopic(): String

    override external fun getPath(): String

    override external fun request(callback: Engine.Callback)

    override external fun isInitialized(): Boolean

    override external fun getId(): Int

    override external fun isActive(): Boolean

    /**
     * Sends an [Event] on the topic this [Sensor] is supplying.
     *
     * @param event to be sent.
     */
    @Throws(ChannelClosed::class)
    protected external fun publish(event: Event)

    @Throws(ChannelClosed::class)
    protected fun publish(`val`: NEType) = publish(Event("Sensor.publish", `val`))

    /**
     * Converts to microseconds: 2 SECONDS gives 2_000_000. toMicros saturates at Long.MAX_VALUE on
     * overflow. Pass the returned id to cancelTask.
     */
    protected fun every(interval: Long, timeUnit: TimeUnit, task: Runnable): ByteArray = everyMicros(timeUnit.toMicros(interval), task)

    /**
     * Create a Runnable task that runs in the background periodically.
     *
     * Be sure to call [cancelTask] with the return value of this function when you are done with
     * the task.
     *
     * @param interval How often the task should run
     * @param timeUnit Unit for the interval
     * @param task Runnable to run periodically
     *
     * @return A handle to the task (needed for cancelling later)
     */
    protected fun every(interval: Long, timeUnit: TimeUnit, task: () -> Unit): ByteArray = everyMicros(timeUnit.toMicros(interval), Runnable { task() })

    /**
     * onStop runs before destroy, so subclass cleanup still sees the native object.
     */
    protected open fun finalize() {
        onStop()
        destroy()
    }
}
