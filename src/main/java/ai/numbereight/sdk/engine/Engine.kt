package ai.numbereight.sdk.engine

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.common.WorkerThreads
import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.common.exceptions.QoSError
import ai.numbereight.sdk.types.event.Event
import android.os.SystemClock
import androidx.annotation.Keep
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Single process-wide instance, reached only through getInstance(); the private constructor blocks
 * until the native engine exists.
 */
class Engine private constructor() : IEngine {

    companion object {
        /**
         * SYNCHRONIZED makes concurrent first calls to getInstance() share one construction, so
         * create() runs once.
         */
        private val engine: Engine by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Engine() }

        init {
            // Runs NumberEight.load() once, when the companion is first initialised, before the
            // first Engine is built or VERSION is read.
            NumberEight.load()
        }

        val initTime: Long = System.currentTimeMillis()

        /**
         * Wall-clock time of boot, fixed when the companion initialises. Example: a clock of
         * 5_000_000 ms with 60_000 ms since boot gives 4_940_000. Later wall-clock changes do not
         * move it.
         */
        val deviceBootTime: Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        @JvmStatic
        fun getInstance(): Engine = engine

        @JvmStatic
        val VERSION: String
            /**
             * Exposes the property to Java as getVersion(); the getter is native.
             */
            @JvmName("getVersion")
            external get
    }

    interface RequestCallback {
        @Keep
        fun call(event: Event)
    }

    fun interface Callback {
        @Keep
        fun call(topic: String, event: Event)
    }

    interface QoSCallback {
        @Keep
        fun notifyQoSViolation(topic: String, error: QoSError)
    }

    interface EventHandler {
        @Keep
        fun onStart()

        @Keep
        fun onStop()

        @Keep
        fun onRequest(callback: RequestCallback)

        @Keep
        fun onSetQoS(qos: QoSLevel): QoSError?
    }

    inner class PublishChannel : IPublishChannel {

        @Keep
        private var mNativeHandle: Long = 0

        private var isOpen = false

        private var isActive = false

        private lateinit var uuid: ByteArray

        private lateinit var path: String

        private var id = 0

        private lateinit var topic: String

        external override fun getUuid(): ByteArray

        external override fun getPath(): String

        external override fun getId(): Int

        external override fun getTopic(): String

        external override fun isActive(): Boolean

        external override fun isOpen(): Boolean

        /**
         * Publishes an [Event] to the stream associated with this [PublishChannel].
         *
         * @see isOpen
         */
        external override fun publish(event: Event)

        /**
         * Closes the [PublishChannel].
         */
        @Throws(ChannelClosed::class)
        external override fun close()

        /**
         * Identity is the UUID, so two wrappers for the same channel are equal; hashCode uses the
         * same bytes.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is PublishChannel) return false
            return getUuid().contentEquals(other.getUuid())
        }

        override fun hashCode(): Int {
            return getUuid().contentHashCode()
        }

        private external fun destroy()

        /**
         * Native resources are released only when the wrapper is garbage collected, at no fixed
         * time.
         */
        protected fun finalize() {
            destroy()
        }
    }

    inner class Subscription : ISubscription {

        @Keep
        private var mNativeHandle: Long = 0

        private lateinit var uuid: ByteArray

        private lateinit var topic: String

        external override fun getUuid(): ByteArray

        external override fun getTopic(): String

        external override fun cancel()

        override fun equals(other: Any?): Boolean {
            if (other !is Subscription) return false
            return getUuid().contentEquals(other.getUuid())
        }

        override fun hashCode(): Int {
            return getUuid().contentHashCode()
        }

        private external fun destroy()

        protected fun finalize() {
            destroy()
        }
    }

    @Keep
    private var mNativeHandle: Long = 0

    init {
        // The native engine is created on the worker thread; block until it exists.
        val lock = ReentrantLock()
        val condition = lock.newCondition()
        // The constructing thread holds the lock until await() releases it, so the posted block
        // cannot signal before anyone waits. Must not first run on the worker thread itself, or
        // the posted block never runs.
        lock.withLock {
            val workerThreads = WorkerThreads.getInstance()
            // Java priorities run 1 to 10 with 5 as normal; 2 puts the worker below normal
            // threads.
            workerThreads.getThread().priority = 2
            workerThreads.getHandler().post {
                lock.withLock {
                    create()
                    condition.signal()
                }
            }
            // Releases the lock while waiting, letting the posted block take it and call create().
            condition.await()
        }
    }

    private external fun create()

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }

    override external fun startInference()

    override external fun stopInference()

    private inner class NativeRequestCallback : RequestCallback {
        @Keep
        private var mNativeHandle: Long = 0

        override external fun call(event: Event)

        private external fun destroy()

        protected fun finalize() {
            destroy()
        }
    }

    /**
     * Returns the most recent [Event] to be computed on [topic].
     * If no [Event] has yet been computed, this will return null.
     */
    override fun get(topic: String): Event? = get(topic, null)

    /**
     * Returns the most recent [Event] to be computed on [topic].
     * If no [Event] has yet been computed, this will return null.
     *
     * `get(topic, null)` has the same functionality as [get].
     */
    external override fun get(topic: String, filter: String?): Event?

    /**
     * Requests a new [Event] on [topic] and invokes [callback] once it is calculated.
     *
     * `request(topic, null, callback)` has the same functionality as [request].
     */
    override fun request(topic: String, callback: Callback): Boolean = request(topic, null, callback)

    /**
     * Requests a new [Event] on [topic] and invokes [callback] once it is calculated.
     *
     * @param filter String encoding a filter to apply to the event payload
     */
    external override fun request(topic: String, filter: String?, callback: Callback): Boolean

    /**
     * Subscribes to [topic] and invokes [callback] for every [Event] which occurs on [topic].
     *
     * The subscription should be cancelled with [Subscription.cancel]
     * to stop event callbacks to [callback].
     */
    override fun subscribe(topic: String, callback: Callback): Subscription = subscribe(topic, null, null, null, callback)

    /**
     * Subscribes to [topic] and invokes [callback] for every [Event] which occurs on [topic].
     *
     * The subscription should be cancelled with [Subscription.cancel]
     * to stop event callbacks to [callback].
     */
    override fun subscribe(topic: String, filter: String?, callback: Callback): Subscription = subscribe(topic, filter, null, null, callback)

    /**
     * Subscribes to [topic] and invokes [callback] for every [Event] which occurs on [topic].
     *
     * The subscription should be cancelled with [Subscription.cancel]
     * to stop event callbacks to [callback].
     *
     * @param filter String encoding a filter to apply to the event payload
     */
    external override fun subscribe(
        topic: String,
        filter: String?,
        qos: QoSLevel?,
        qosCallback: QoSCallback?,
        callback: Callback
    ): Subscription

    /**
     * Specifies a group of topics that can benefit from shared computation.
     */
    external override fun addGroup(groupName: String, topics: List<String>)

    /**
     * Removes the group named [groupName], if it exists.
     */
    external override fun removeGroup(groupName: String)

    /**
     * Returns true if there is an active publisher serving [topic].
     */
    external override fun publisherExists(topic: String): Boolean

    /**
     * Registers a new [PublishChannel] at the provided [topic].
     */
    external override fun registerPublisher(topic: String): PublishChannel

    /**
     * Registers a new [PublishChannel] at the provided [topic], with an [EventHandler]
     * that is notified of start, stop, request and QoS changes.
     */
    external override fun registerPublisher(
        topic: String,
        eventHandler: EventHandler
    ): PublishChannel

}
