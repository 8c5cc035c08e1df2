/*
 * Public entry point of the SDK, split into process-wide state on the companion and per-instance
 * subscriptions. The companion loads the native libraries and creates the Engine lazily. It keeps
 * the start listeners, data providers, the daemon and a requested-running flag. Start, stop,
 * reload and data deletion go to SdkStarter, DataDeleter or tasks posted to the worker handler,
 * and the flag and daemon are read and written under the shared lock object. Each instance maps a
 * topic to the Engine.Subscription handles it opened. The typed onXUpdated helpers add a type
 * filter and forward to subscribeTo, which wraps the callback in SubscriptionCallbackAdapter.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.WorkerThreads
import ai.numbereight.sdk.common.authorization.AuthorizationChallengeHandler
import ai.numbereight.sdk.common.authorization.DefaultAuthorizationChallengeHandler
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.common.snapshots.Snapshotter
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.AuthService
import ai.numbereight.sdk.platform.ConsentService
import ai.numbereight.sdk.platform.ConsentService.ConsentOptionsHolder
import ai.numbereight.sdk.platform.DataDeleter
import ai.numbereight.sdk.platform.Daemon
import ai.numbereight.sdk.platform.SdkStarter
import ai.numbereight.sdk.platform.ServiceManager
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEActivity
import ai.numbereight.sdk.types.NEDevicePosition
import ai.numbereight.sdk.types.NEIndoorOutdoor
import ai.numbereight.sdk.types.NELockStatus
import ai.numbereight.sdk.types.NEMovement
import ai.numbereight.sdk.types.NEPlace
import ai.numbereight.sdk.types.NEReachability
import ai.numbereight.sdk.types.NESituation
import ai.numbereight.sdk.types.NETime
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.NEWeather
import ai.numbereight.sdk.types.event.Glimpse

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler

class NumberEight : INumberEight {

    /**
     * addOnStartListener calls onSuccess at once if the SDK is already started; otherwise the
     * listener waits in startListeners.
     */
    interface OnStartListener {
        fun onSuccess()
        fun onFailure(ex: Exception)
    }

    interface OnConsentChangeListener {
        fun consentChanged(consentOptions: ConsentOptions)
    }

    interface SubscriptionCallback<T : NEType> {
        fun onUpdated(glimpse: Glimpse<T>)
    }

    /**
     * Providers go into the companion's dataProviders set through addDataProvider;
     * performDataRemoval receives a Context to remove data with.
     */
    interface DataProvider {
        fun performDataRemoval(context: Context)
    }

    /**
     * Every start overload returns this from SdkStarter.start; it bundles the key, the Context,
     * the consent options and a Handler.
     */
    data class APIToken(val key: String, val context: Context, val consentOptions: ConsentOptions, val daemonHandler: Handler)

    /**
     * Its init block loads the native libraries the first time any companion member is touched,
     * before the lazy engine can be reached.
     */
    companion object : INumberEightStatic, IConsentManagement, IConsentable {

        const val VERSION = "3.2.2"
        const val LOG_TAG = "NumberEight"
        const val BUFFER_NAME = "numbereight/logs"
        const val BUFFER_EXT = "txt"

        // Top-level topic names
        const val kNETopicActivity = "activity"
        /**
         * Device movement is the only top-level topic under the motion/ path, and its typed helper
         * filters on type:NEMovement.
         */
        const val kNETopicDeviceMovement = "motion/device_movement"
        const val kNETopicDevicePosition = "device_position"
        const val kNETopicIndoorOutdoor = "indoor_outdoor"
        const val kNETopicLockStatus = "lock_status"
        const val kNETopicPlace = "place"
        const val kNETopicReachability = "reachability"
        const val kNETopicSituation = "situation"
        const val kNETopicTime = "time"
        const val kNETopicWeather = "weather"

        // Advanced: Internal top-level topic names
        const val kNETopicNaivePlace = "_/place_naive"
        const val kNETopicPlaceInternal = "_/place"
        const val kNETopicPlaceContextInternal = "_/place_context"

        // Advanced: Low-level topic names
        const val kNETopicAcceleration = "motion/acceleration"
        /**
         * Low-level topics have no typed helper; subscribe through subscribeTo with a topic string
         * and a caller-chosen NEType.
         */
        const val kNETopicAccelerometer = "motion/accelerometer"
        const val kNETopicAmbientHumidity = "ambient/humidity"
        const val kNETopicAmbientLight = "ambient/light"
        const val kNETopicAmbientLightDetected = "ambient/light/detected"
        const val kNETopicAmbientLightInferred = "ambient/light/inferred"
        const val kNETopicAmbientPressure = "ambient/pressure"
        const val kNETopicAmbientTemperature = "ambient/temperature"
        const val kNETopicBatteryLevel = "battery/level"
        const val kNETopicBatteryTemperature = "battery/temperature"
        const val kNETopicBluetoothClassicScanner = "signal/bluetooth/classic/scanner"
        const val kNETopicBluetoothLEScanner = "signal/bluetooth/le/scanner"
        const val kNETopicCLBackgroundLocation = "location/background_location"
        const val kNETopicCLRegions = "location/regions"
        const val kNETopicCalibratedMagnetometer = "magnetism/calibrated_magnetometer"
        const val kNETopicCellularConnection = "signal/cellular/connection"
        const val kNETopicGPSLocation = "location/gps"
        const val kNETopicGPSSpeed = "motion/speed_gps"
        const val kNETopicGyroscope = "motion/gyroscope"
        const val kNETopicHeadphones = "devices/audio/headphones"
        const val kNETopicHeadphonesBluetooth = "devices/audio/headphones/bluetooth"
        const val kNETopicHeadphonesWired = "devices/audio/headphones/wired"
        const val kNETopicLSTMCluster = "location_cluster_lstm"
        const val kNETopicLazyGPS = "gps/lazy"
        const val kNETopicLocation = "location"
        const val kNETopicLocationCluster = "location_cluster"
        const val kNETopicLowPowerIPLocation = "location/low_power/ip"
        const val kNETopicLowPowerLocation = "location/low_power"
        const val kNETopicLowPowerSpeed = "motion/speed_low_power"
        const val kNETopicMagneticVariance = "magnetism/magnetic_variance"
        const val kNETopicMagnetometer = "magnetism/magnetometer"
        const val kNETopicNativeActivity = "motion/native/activity"
        const val kNETopicNativeDeviceMotion = "motion/native/device_motion"
        const val kNETopicNativeSignificantMotion = "motion/native/significant"
        const val kNETopicNativeStepCounter = "motion/native/step_counter"
        const val kNETopicNativeStepDetector = "motion/native/step"
        const val kNETopicProximity = "proximity"
        const val kNETopicRelativeAltitude = "ambient/relative_altitude"
        const val kNETopicScreenBrightness = "screen_brightness"
        const val kNETopicSpeed = "motion/speed"
        const val kNETopicSunlight = "sunlight"
        const val kNETopicUserMovement = "motion/user_movement"
        const val kNETopicWifiConnection = "signal/wifi/connection"
        const val kNETopicWifiScanner = "signal/wifi/scanner"
        const val kNETopicJogging = "extended/jogging"

        /**
         * load() sets this only after both native libraries load, so later load() calls return
         * without loading again.
         */
        internal var loaded = false
        internal var apiKey: String? = null
        /**
         * Requested running state, read by isStarted under lock. stop() clears it before checking
         * the daemon, so isStarted becomes false even when nothing was running.
         */
        internal var isSupposedToBeRunning = false

        /**
         * The Engine is obtained once on first access through EngineProvider, which returns
         * Engine.getInstance(). Kotlin's default lazy mode synchronizes that first call.
         */
        @JvmStatic
        val engine: Engine by lazy(EngineProvider)

        internal val lock: Any = Any()

        /**
         * Computed once on first read by IabVendorIdProvider and exposed to Java as
         * getIABVendorId().
         */
        @JvmStatic @get:JvmName("getIABVendorId")
        val IAB_VENDOR_ID: Int by lazy(IabVendorIdProvider)

        /**
         * LinkedHashSet keeps insertion order, and adding the same provider again leaves a single
         * entry.
         */
        internal val dataProviders: MutableSet<DataProvider> = LinkedHashSet<DataProvider>()
        internal val startListeners: MutableSet<OnStartListener> = LinkedHashSet<OnStartListener>()

        @JvmStatic
        override fun addDataProvider(provider: DataProvider) {
            dataProviders.add(provider)
        }

        @JvmStatic
        override fun addOnConsentChangeListener(listener: OnConsentChangeListener) {
            ConsentService.addListener(listener)
        }

        @JvmStatic
        override fun addOnStartListener(listener: OnStartListener) {
            // Checking isStarted and queueing happen inside one lock. isStarted locks the same
            // monitor again, which is fine because JVM monitors are reentrant. When already
            // started, onSuccess runs immediately on the caller's thread while the lock is held.
            synchronized(this.lock) {
                if (this@Companion.isStarted) {
                    listener.onSuccess()
                } else {
                    this@Companion.startListeners.add(listener)
                }
            }
        }

        /**
         * The lint suppression covers keeping the daemon in a static field. isRunning and
         * deleteUserData read it under lock.
         */
        @SuppressLint("StaticFieldLeak")
        internal var daemon: Daemon? = null

        @JvmStatic
        override fun deleteUserData(context: Context) {
            Log.d(LOG_TAG, "NumberEight is deleting its data.")
            synchronized(this.lock) {
                // Captured before stopping, so a restart follows only if the SDK was started on
                // entry; an SDK that was stopped deletes its data and stays stopped.
                val willStartAgain = this.isStarted

                if (this.isStarted) {
                    Log.d(LOG_TAG, "NumberEight will now stop to delete data.")
                    // The daemon stops and SdkStarter shuts down before deletion, all inside the
                    // lock. Callers of isStarted, isRunning or stop wait until deletion and
                    // restart finish.
                    this.daemon?.stop()
                    SdkStarter.shutdown(this)
                }

                // DataDeleter receives the companion itself along with the caller's context.
                DataDeleter.deleteData(this, context)
                Log.d(LOG_TAG, "Data deleted.")

                if (willStartAgain) {
                    Log.d(LOG_TAG, "NumberEight will now restart.")
                    try {
                        // Restart reuses the existing daemon's startConfiguration, and nothing
                        // restarts when no daemon exists. If SdkStarter.restart throws a
                        // ConsentException, daemon.start() is skipped and the exception is
                        // dropped, so deleteUserData still returns normally.
                        this.daemon?.let { daemon ->
                            SdkStarter.restart(this, daemon.startConfiguration())
                            daemon.start()
                        }
                    } catch (error: ConsentException) {}
                }
            }
        }

        @JvmStatic
        fun getDeviceId(context: Context): String = AuthService.getDeviceId(context)

        /**
         * Reports the daemon's own state, or false when there is no daemon. isStarted, by
         * contrast, reflects the requested state.
         */
        @JvmStatic
        val isRunning: Boolean
            get() = synchronized(this.lock) { this.daemon?.isRunning() ?: false }

        @JvmStatic
        val isStarted: Boolean
            get() = synchronized(this.lock) { this.isSupposedToBeRunning }

        /**
         * c++_shared is loaded before necore-jni because an NDK library built against the shared
         * C++ runtime needs that runtime in place first.
         */
        @Synchronized
        internal fun load() {
            if (!this.loaded) {
                System.loadLibrary("c++_shared")
                System.loadLibrary("necore-jni")
                // If either loadLibrary throws UnsatisfiedLinkError, loaded stays false and
                // ServiceManager.initialize is not reached.
                this.loaded = true

                // Initialise the services
                ServiceManager.initialize()
            }
        }

        /**
         * Topics only, with an empty filter map, so no topic carries a filter.
         */
        @JvmStatic
        override fun makeSnapshotter(topics: List<String>): Snapshotter = Snapshotter(topics, mapOf())

        /**
         * Keys become the topic list and each value contributes only its filter. For example,
         * mapOf("activity" to p) gives topics ["activity"] and filters {"activity": p.filter}.
         */
        @JvmStatic
        override fun makeSnapshotter(topics: Map<String, Parameters>): Snapshotter = Snapshotter(
            topics.keys.toList(),
            topics.mapValues { (_, parameters) -> parameters.filter }
        )

        /**
         * Does nothing unless isStarted. ReloadTask runs later on the worker handler, so reload
         * returns before the reload happens.
         */
        @JvmStatic
        override fun reload() {
            if (this@Companion.isStarted) {
                WorkerThreads.getInstance().getHandler().post(ReloadTask)
            }
        }

        @JvmStatic
        override fun removeOnConsentChangeListener(listener: OnConsentChangeListener) {
            ConsentService.removeListener(listener)
        }

        /**
         * A new DefaultAuthorizationChallengeHandler is created on each call.
         */
        @JvmStatic
        override fun start(apiKey: String, context: Context, consentOptions: ConsentOptions): APIToken {
            return SdkStarter.start(this, apiKey, context, consentOptions, DefaultAuthorizationChallengeHandler())
        }

        @JvmStatic
        override fun start(
            apiKey: String,
            context: Context,
            consentOptions: ConsentOptions,
            onStart: OnStartListener
        ): APIToken {
            // The listener is queued before starting, without the isStarted check that
            // addOnStartListener makes, so it is never called inline here.
            synchronized(this.lock) { startListeners.add(onStart) }
            return SdkStarter.start(this, apiKey, context, consentOptions, DefaultAuthorizationChallengeHandler())
        }

        @JvmStatic
        override fun start(
            apiKey: String,
            context: Context,
            consentOptions: ConsentOptions,
            onAuthorizationChallenge: AuthorizationChallengeHandler
        ): APIToken {
            return SdkStarter.start(this, apiKey, context, consentOptions, onAuthorizationChallenge)
        }

        @JvmStatic
        override fun start(
            apiKey: String,
            context: Context,
            consentOptions: ConsentOptions,
            onAuthorizationChallenge: AuthorizationChallengeHandler,
            onStart: OnStartListener
        ): APIToken {
            synchronized(this.lock) { startListeners.add(onStart) }
            return SdkStarter.start(this, apiKey, context, consentOptions, onAuthorizationChallenge)
        }

        @JvmStatic
        override fun stop() {
            // The flag is cleared first, so isStarted turns false at once even though the daemon
            // stops later.
            synchronized(this.lock) { this.isSupposedToBeRunning = false }
            // isRunning takes the lock again separately. With no daemon, or one that reports not
            // running, no StopTask is posted and only the flag changes.
            if (!this@Companion.isRunning) return
            // StopTask runs asynchronously on the worker handler, so the daemon may still be
            // running when stop() returns.
            WorkerThreads.getInstance().getHandler().post(StopTask)
        }

        /**
         * Returns a new list of four properties on every call.
         */
        override fun getRequiredConsentOptions(): List<ConsentOptionsProperty> = listOf(
            ConsentOptionsProperty.ALLOW_PROCESSING,
            ConsentOptionsProperty.ALLOW_STORAGE,
            ConsentOptionsProperty.ALLOW_SENSOR_ACCESS,
            ConsentOptionsProperty.ALLOW_USE_FOR_SECURITY
        )

        /**
         * Holds no state here; reads and writes pass straight to ConsentOptionsHolder.
         */
        @JvmStatic
        override var consentOptions: ConsentOptions
            get() = ConsentOptionsHolder.getConsentOptions()
            set(value) {
                ConsentOptionsHolder.setConsentOptions(value)
            }

        /**
         * Defaults to NullContextSupplier, so it yields null until another supplier is assigned.
         */
        internal var currentContext: () -> Context? = NullContextSupplier

        // Load the native libraries when the class is first used
        init {
            load()
        }
    }

    /**
     * Per-instance map from topic to every handle opened for it. Subscribing twice to one topic
     * keeps two active handles in its list.
     */
    val subscriptions: MutableMap<String, MutableList<Engine.Subscription>> = mutableMapOf()

    /**
     * Each typed helper builds a type filter naming the expected NEType, combines it with the
     * caller's parameters through and(), and subscribes to the matching top-level topic.
     */
    override fun onActivityUpdated(parameters: Parameters, callback: SubscriptionCallback<NEActivity>): NumberEight =
        subscribeTo(kNETopicActivity, Parameters.withFilter("type:NEActivity").and(parameters), callback)

    override fun onDeviceMovementUpdated(parameters: Parameters, callback: SubscriptionCallback<NEMovement>): NumberEight =
        subscribeTo(kNETopicDeviceMovement, Parameters.withFilter("type:NEMovement").and(parameters), callback)

    override fun onDevicePositionUpdated(parameters: Parameters, callback: SubscriptionCallback<NEDevicePosition>): NumberEight =
        subscribeTo(kNETopicDevicePosition, Parameters.withFilter("type:NEDevicePosition").and(parameters), callback)

    override fun onIndoorOutdoorUpdated(parameters: Parameters, callback: SubscriptionCallback<NEIndoorOutdoor>): NumberEight =
        subscribeTo(kNETopicIndoorOutdoor, Parameters.withFilter("type:NEIndoorOutdoor").and(parameters), callback)

    override fun onLockStatusUpdated(parameters: Parameters, callback: SubscriptionCallback<NELockStatus>): NumberEight =
        subscribeTo(kNETopicLockStatus, Parameters.withFilter("type:NELockStatus").and(parameters), callback)

    override fun onPlaceUpdated(parameters: Parameters, callback: SubscriptionCallback<NEPlace>): NumberEight =
        subscribeTo(kNETopicPlace, Parameters.withFilter("type:NEPlace").and(parameters), callback)

    override fun onReachabilityUpdated(parameters: Parameters, callback: SubscriptionCallback<NEReachability>): NumberEight =
        subscribeTo(kNETopicReachability, Parameters.withFilter("type:NEReachability").and(parameters), callback)

    override fun onSituationUpdated(parameters: Parameters, callback: SubscriptionCallback<NESituation>): NumberEight =
        subscribeTo(kNETopicSituation, Parameters.withFilter("type:NESituation").and(parameters), callback)

    override fun onTimeUpdated(parameters: Parameters, callback: SubscriptionCallback<NETime>): NumberEight =
        subscribeTo(kNETopicTime, Parameters.withFilter("type:NETime").and(parameters), callback)

    override fun onWeatherUpdated(parameters: Parameters, callback: SubscriptionCallback<NEWeather>): NumberEight =
        subscribeTo(kNETopicWeather, Parameters.withFilter("type:NEWeather").and(parameters), callback)

    /**
     * Only parameters.filter reaches the engine. The adapter turns engine events into Glimpses for
     * the typed callback. Returns this so that calls can be chained.
     */
    override fun <T : NEType> subscribeTo(topic: String, parameters: Parameters, callback: SubscriptionCallback<T>): NumberEight {
        this.subscriptions.getOrPut(topic) { mutableListOf() }.add(
            engine.subscribe(topic, parameters.filter, SubscriptionCallbackAdapter(callback))
        )
        return this@NumberEight
    }

    override fun unsubscribeFrom(topic: String) {
        // An unknown topic does nothing. For a known topic every handle is cancelled, and the
        // emptied list stays under its key, so a later subscribeTo reuses it.
        subscriptions[topic]?.let { list ->
            list.forEach { it.cancel() }
            list.clear()
        }
    }

    override fun unsubscribeFromActivity() = unsubscribeFrom(kNETopicActivity)

    /**
     * Cancels every handle under every topic and empties each list but keeps the keys; the
     * instance can subscribe again afterwards.
     */
    override fun unsubscribeFromAll() {
        for ((_, list) in subscriptions) {
            list.forEach { it.cancel() }
            list.clear()
        }
    }

    override fun unsubscribeFromDeviceMovement() = unsubscribeFrom(kNETopicDeviceMovement)

    override fun unsubscribeFromDevicePosition() = unsubscribeFrom(kNETopicDevicePosition)

    override fun unsubscribeFromIndoorOutdoor() = unsubscribeFrom(kNETopicIndoorOutdoor)

    override fun unsubscribeFromLockStatus() = unsubscribeFrom(kNETopicLockStatus)

    override fun unsubscribeFromPlace() = unsubscribeFrom(kNETopicPlace)

    override fun unsubscribeFromReachability() = unsubscribeFrom(kNETopicReachability)

    override fun unsubscribeFromSituation() = unsubscribeFrom(kNETopicSituation)

    override fun unsubscribeFromTime() = unsubscribeFrom(kNETopicTime)

    override fun unsubscribeFromWeather() = unsubscribeFrom(kNETopicWeather)

    /**
     * Overloads without parameters default to Parameters.SENSITIVITY_REAL_TIME, then follow the
     * same path as the versions that take parameters.
     */
    override fun onActivityUpdated(callback: SubscriptionCallback<NEActivity>): NumberEight =
        onActivityUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onDeviceMovementUpdated(callback: SubscriptionCallback<NEMovement>): NumberEight =
        onDeviceMovementUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onDevicePositionUpdated(callback: SubscriptionCallback<NEDevicePosition>): NumberEight =
        onDevicePositionUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onIndoorOutdoorUpdated(callback: SubscriptionCallback<NEIndoorOutdoor>): NumberEight =
        onIndoorOutdoorUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onLockStatusUpdated(callback: SubscriptionCallback<NELockStatus>): NumberEight =
        onLockStatusUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onPlaceUpdated(callback: SubscriptionCallback<NEPlace>): NumberEight =
        onPlaceUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onReachabilityUpdated(callback: SubscriptionCallback<NEReachability>): NumberEight =
        onReachabilityUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onSituationUpdated(callback: SubscriptionCallback<NESituation>): NumberEight =
        onSituationUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onTimeUpdated(callback: SubscriptionCallback<NETime>): NumberEight =
        onTimeUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onWeatherUpdated(callback: SubscriptionCallback<NEWeather>): NumberEight =
        onWeatherUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    /**
     * Same default, Parameters.SENSITIVITY_REAL_TIME, for the generic subscribeTo.
     */
    override fun <T : NEType> subscribeTo(topic: String, callback: SubscriptionCallback<T>): NumberEight =
        subscribeTo(topic, Parameters.SENSITIVITY_REAL_TIME, callback)

}
