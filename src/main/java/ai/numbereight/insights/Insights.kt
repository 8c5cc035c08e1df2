package ai.numbereight.insights

import ai.numbereight.insights.logging.InsightsDatabase
import ai.numbereight.insights.logging.InsightsLogger
import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.IConsentable
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEReachability
import ai.numbereight.sdk.types.event.Event
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import java.util.Timer
import kotlin.concurrent.schedule
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Main logic for NumberEight Insights.
 *
 * This object is used to start and control recording using the NumberEight SDK.
 *
 * Once the SDK has been initialised, recording can be started with:
 *
 * ```
 * Insights.startRecording(apiToken)
 * ```
 *
 * This will record locally until recording is stopped, and it will upload data to the server
 * periodically. During recording data will be always stored on the device.
 *
 */
object Insights : NumberEight.OnConsentChangeListener, NumberEight.DataProvider, IConsentable {
    private const val LOG_TAG = "Insights"

    const val PREFS_NAME = "ai.numbereight.insights"

    private var apiToken: NumberEight.APIToken? = null
    var config: RecordingConfig? = null
        private set

    @SuppressLint("StaticFieldLeak")
    private var logger: InsightsLogger? = null
    private val syncLock = Any()
    private var reachabilitySub: Engine.Subscription? = null
    private var uploadTimer: Timer? = null

    override fun getRequiredConsentOptions(): List<ConsentOptionsProperty> = listOf(
            ConsentOptionsProperty.ALLOW_PROCESSING,
            ConsentOptionsProperty.ALLOW_STORAGE,
            ConsentOptionsProperty.ALLOW_USE_FOR_REPORTING)

    /**
     * Registers as a data provider when the object is first accessed, so performDataRemoval can be
     * called even if recording never started.
     */
    init {
        NumberEight.addDataProvider(this)
    }
    /**
     * Add a marker to the data set.
     *
     * If recording is not running, nothing will be done.
     *
     * @param name The name of the marker.
     * @param parameters Any other data to attach to the marker.
     * @return Whether the marker was written.
     */
    @JvmStatic
    @JvmOverloads
    fun addMarker(name: String, parameters: Bundle = Bundle()): Boolean {
        var result = false
        logger?.apply {
            // The Event is only used to produce a timestamp in its format and is then discarded.
            val timestamp = Event("", 0.0).timestamp()
            // The heartbeat is written whenever a logger exists, even if no session has started.
            preferences.edit().putString("lastHeartbeat", timestamp).apply()

            val sessionId = sessionId
            if (sessionId != null) {
                Log.v("InsightsLogger", "New marker event for session $sessionId")
                val db = this.database.writableDatabase
                // If setTransactionSuccessful is not reached, endTransaction in the finally block
                // rolls the insert back, so result stays false only when nothing was written.
                db.beginTransaction()
                try {
                    // Prepare marker data
                    val data = JSONObject().apply {
                        put("type", "marker")
                        put("payload", JSONObject().apply {
                            put("timestamp", timestamp)
                            put("id", name)
                            val params = JSONObject()
                            parameters.keySet().forEach { key ->
                                try {
                                    // A parameter that cannot be converted is logged and skipped,
                                    // so the marker is still written without it.
                                    params.put(key, JSONObject.wrap(parameters[key]))
                                } catch (e: JSONException) {
                                    Log.e("InsightsLogger", "Unable to save extra parameter $key.", e)
                                }
                            }
                            put("params", params)
                        })
                    }
                    // Prepare row
                    val values = ContentValues().apply {
                        put("session", sessionId)
                        put("data", data.toString())
                        put("state", state.value.toString())
                        put("timestamp", timestamp)
                    }

                    // Do the insert
                    db.insertOrThrow("sessiondata", null, values)

                    db.setTransactionSuccessful()
                    result = true
                } catch (e: Exception) {
                    Log.e("InsightsLogger", "Failed to write to database", e)
                } finally {
                    db.endTransaction()
                }
            } else {
                Log.e("InsightsLogger", "No recording session has been started")
            }
        }
        if (result) {
            // Uploads only after a successful write, and always waits for an unmetered network
            // regardless of the config.
            performUpload(wifiOnly = true)
        }
        return result
    }

    /**
     * Pause recording.
     *
     * If recording is not running, nothing will happen.
     */
    @JvmStatic
    fun pauseRecording() {
        synchronized(syncLock) {
            val logger = this.logger ?: return

            logger.stopLogging()
            cancelUploads()
        }
    }

    internal fun performUpload(wifiOnly: Boolean) {
        // The callback runs asynchronously, so logger may have changed or been paused by the time
        // it runs.
        NumberEight.engine.request("reachability", Engine.Callback { _, e ->
            val reachability = e.value() as NEReachability

            if (wifiOnly && reachability.isMetered) {
                Log.d(LOG_TAG, "Skipping upload because one of the following was false: " +
                        "onWifiOnly=$wifiOnly, " +
                        "isMetered=${reachability.isMetered}")
                return@Callback
            }

            // Jobs are recorded under the lock so cancelJobs can stop them when the network
            // becomes metered or data is removed.
            synchronized(syncLock) {
                logger?.apply {
                    val job = scope.launch {
                        uploadSessions(this, reachability.isMetered)
                    }
                    jobs += job
                }
            }
        })
    }

    private fun scheduleUploads(initialDelay: Long, interval: Long, wifiOnly: Boolean = true) {
        cancelUploads()
        // Runs after initialDelay ms, then every interval ms.
        Timer().also { uploadTimer = it }.schedule(initialDelay, interval) {
            performUpload(wifiOnly)
        }

        // Add a subscriber to the network event stream
        if (wifiOnly) {
            // When uploads are Wi-Fi only, in-flight uploads are cancelled as soon as the network
            // becomes metered.
            reachabilitySub = NumberEight.engine.subscribe("reachability", Engine.Callback { _, e ->
                val reachability = e.value() as NEReachability
                if  (reachability.isMetered) {
                    synchronized(syncLock) {
                        Log.d(LOG_TAG, "Cancelling uploads because one of the following " +
                                "was false: onWifiOnly=$wifiOnly, " +
                                "isMetered=${reachability.isMetered}")
                        logger?.cancelJobs()
                    }
                }
            })
        }
    }

    private fun cancelUploads() {
        uploadTimer?.cancel()
        uploadTimer = null
        reachabilitySub?.cancel()
        reachabilitySub = null
    }

    /**
     * Start data recording for Insights.
     *
     * If a session is already being recorded then nothing will happen.
     *
     * @param apiToken The [NumberEight.APIToken] to record with.
     * @param config The [RecordingConfig] to start a recording session with.
     * @param onStart A callback invoked once recording has started or has failed to start.
     * If consent is missing, it receives a [ConsentException].
     * If this is null, a default callback that logs messages is used instead.
     */
    @JvmStatic
    @JvmOverloads
    fun startRecording(apiToken: NumberEight.APIToken,
                       config: RecordingConfig = RecordingConfig(),
                       onStart: NumberEight.OnStartListener? = null) {
        // Returns before _initializeRecording, so the token and config of a running session are
        // not replaced.
        if (isRecording()) return
        val listener = onStart ?: object : NumberEight.OnStartListener {
            override fun onSuccess() {
                Log.i(LOG_TAG, "NumberEight Insights started successfully.")
            }
            override fun onFailure(e: Exception) {
                when (e) {
                    is ConsentException -> Log.w(LOG_TAG, e.message.toString())
                    else -> Log.e(LOG_TAG, "NumberEight Insights failed to start.", e)
                }
            }
        }
        // Stored before the consent check so consentChanged can start recording with them once
        // consent is granted.
        _initializeRecording(apiToken, config)
        if (!NumberEight.consentOptions.hasRequiredConsent(this)) {
            listener.onFailure(ConsentException("NumberEight Insights does not have the appropriate consent required to run."))
            return
        }
        // The listener is called from the daemon handler's thread, not the caller's.
        apiToken.daemonHandler.post {
            try {
                synchronized(syncLock) {
                    // The logger is reused after a pause, so a later start resumes the same
                    // instance.
                    if (logger == null) {
                        logger = InsightsLogger(apiToken, NumberEight.engine)
                    }

                    logger!!.startLogging(config) { _, err ->
                        if (err == null) {
                            // Uploads are only scheduled once logging has actually started.
                            scheduleUploads(
                                    initialDelay = config.initialUploadDelay,
                                    interval = config.uploadInterval,
                                    wifiOnly = config.uploadWithWifiOnly)

                            listener.onSuccess()
                        } else {
                            listener.onFailure(err)
                        }
                    }
                }
            } catch (e: Exception) {
                listener.onFailure(e)
                // Clearing config stops consentChanged from retrying with a config that failed.
                this.config = null
            }
        }
    }

    /**
     * Stop the recording.
     *
     * Stops listening for consent changes. The recording that is currently running will be
     * ended and the recording config cleared. If this is called without recording started
     * first then nothing else will happen.
     *
     * @see pauseRecording
     */
    @JvmStatic
    fun stopRecording() {
        synchronized(syncLock) {
            // Removed even when no logger exists, so consent changes no longer restart recording.
            NumberEight.removeOnConsentChangeListener(this)

            val logger = this.logger ?: return
            logger.stopLogging()
            cancelUploads()
            // apiToken is kept, but with config cleared, consentChanged cannot restart recording.
            config = null
        }
    }

    fun _initializeRecording(apiToken: NumberEight.APIToken, config: RecordingConfig) {
        NumberEight.addOnConsentChangeListener(this)
        this.apiToken = apiToken
        this.config = config
    }

    override fun consentChanged(consentOptions: ConsentOptions) {
        if (consentOptions.hasRequiredConsent(this)) {
            val apiToken = apiToken
            val config = config
            if (apiToken != null && config != null) {
                startRecording(apiToken, config)
                Log.i(LOG_TAG, "NumberEight Insights now has consent to run, resuming.")
            }
        } else {
            // Pausing keeps config, so recording resumes if consent is granted again.
            pauseRecording()
            Log.w(LOG_TAG, "NumberEight Insights no longer has appropriate consent, pausing.")
        }
    }

    val context: Context?
        get() = apiToken?.context

    /**
     * Returns whether the recorder is currently running or not.
     */
    fun isRecording(): Boolean {
        return synchronized(syncLock) {
            logger?.isActive ?: false
        }
    }

    @SuppressLint("ApplySharedPref")
    override fun performDataRemoval(context: Context) {
        Log.d(LOG_TAG, "Insights is deleting its data, stopping.")
        // Token and config are captured before stopRecording clears config, so recording can
        // restart afterwards.
        val wasRecording = isRecording()
        val apiToken = apiToken
        val config = config
        if  (wasRecording) {
            stopRecording()
        }
        // Pending uploads are cancelled even when not recording, so none runs against the deleted
        // tables.
        logger?.cancelJobs()

        // Delete all recorded sessions.
        val database = InsightsDatabase(context).writableDatabase
        // use closes the database once both tables are emptied.
        database.use {
            it.execSQL("DELETE FROM sessionmeta")
            it.execSQL("DELETE FROM sessiondata")
        }
        // commit writes synchronously, so the cleared preferences are on disk before any restart.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()

        // Restart if we were recording before
        if (wasRecording && apiToken != null && config != null) {
            // Restarting goes through the consent check again.
            startRecording(apiToken, config)
            Log.d(LOG_TAG, "Data deleted, restarting.")
        } else {
            Log.d(LOG_TAG, "Data deleted.")
        }
    }
}
