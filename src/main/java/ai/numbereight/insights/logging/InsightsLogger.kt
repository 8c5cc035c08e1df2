/*
 * Records a logging session into a local database and hands it to an uploader. Starting writes
 * session metadata and a "start" record, stores the session id in preferences, then prepares the
 * uploader on a background coroutine. If that succeeds, engine topics are subscribed so each event
 * becomes a session-data row, and a heartbeat timer records foreground or background state every
 * 15 seconds. One lock guards starting, subscriptions and sessionId. A session that was never
 * stopped is closed by the next start, using its last heartbeat time.
 */
package ai.numbereight.insights.logging

import ai.numbereight.insights.Insights
import ai.numbereight.insights.RecordingConfig
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.event.Event
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.Locale
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject

class InsightsLogger(
        val apiToken: NumberEight.APIToken,
        val engine: Engine
) : LifecycleObserver {
    /**
     * Fetched again on every access; the keys used are "lastSession" and "lastHeartbeat".
     */
    val preferences: SharedPreferences
        get() = apiToken.context.getSharedPreferences(Insights.PREFS_NAME, Context.MODE_PRIVATE)
    val database = InsightsDatabase(apiToken.context)

    data class DeviceData(
        val packageName: String,
        val deviceId: String?
    )

    /**
     * Only cancelJobs reads this list here: it cancels every job and then empties it.
     */
    internal val jobs = ArrayList<Job>()
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val subscriptions = ArrayList<Engine.Subscription>()
    private val lock = Object()
    private var starting = false
    private var mostProbableOnly = false
    /**
     * Built with the initial false value; the start callback later copies the configured
     * mostProbableOnly into it.
     */
    internal val state = State(mostProbableOnly)
    private var heartbeatTimer: Timer? = null
    private var uploader: Uploader? = null
    /**
     * Also serves as a token: the start callback compares it with the id it captured, to tell
     * whether stopLogging ran in between.
     */
    internal var sessionId: String? = null

    /**
     * Read from inside synchronized(lock) blocks as well; JVM monitors are reentrant, so that does
     * not deadlock.
     */
    val isActive: Boolean
        get() = synchronized(lock) { starting || subscriptions.isNotEmpty() }

    fun startLogging(config: RecordingConfig, callback: ((Boolean, Exception?) -> Unit)? = null) {
        synchronized(lock) {
            if (isActive) {
                return@startLogging
            }

            // This keeps isActive true until startCallback finishes on the background thread or
            // stopLogging runs, so overlapping start calls are refused.
            starting = true

            val uploader = Uploader(apiToken.context, database, OkHttpClient())
            val deviceData = DeviceData(apiToken.context.packageName, config.deviceId)
            // Runs on the caller's thread while the lock is held, so the database and preference
            // writes of the new session happen before this call returns.
            val sessionId = startSession(deviceData)
            this.sessionId = sessionId

            // Lifecycle observers must be added on the main thread, so registration is posted
            // there.
            Handler(Looper.getMainLooper()).post {
                ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            }

            // Invoked from the background coroutine launched below, so it takes the lock again
            // itself.
            val startCallback: (Boolean, Exception?) -> Unit = { success, e ->
                synchronized(lock) {
                    // stopLogging ended this session while the start was pending.
                    if (this.sessionId != sessionId) return@synchronized
                    // If the ids differed, neither the callback nor the reset of starting runs;
                    // stopLogging has already cleared starting.
                    if (success) {
                        this.uploader = uploader
                        mostProbableOnly = config.mostProbableOnly
                        state.mostProbableOnly = config.mostProbableOnly
                        subscriptions.addAll(subscribeTopics(config))
                        // kotlin.concurrent.timer starts with zero delay, so the first heartbeat
                        // is written at once and then every 15000 ms on a daemon thread.
                        heartbeatTimer = timer("InsightsHeartbeat", daemon = true, period = 15000) {
                            // A new Event is created only to get the current timestamp in the same
                            // format that event rows use.
                            val timestamp = Event("", 0.0).timestamp()
                            // The process lifecycle state is read on the main thread; the
                            // preference write below is not posted and can land before this
                            // record.
                            Handler(Looper.getMainLooper()).post {
                                if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                                    logLifecycleEvent(sessionId, "in_foreground", timestamp)
                                } else {
                                    logLifecycleEvent(sessionId, "in_background", timestamp)
                                }
                            }
                            // Stored so that a later startSession can close this session at this
                            // time if the process dies without stopLogging.
                            preferences.edit().putString("lastHeartbeat", timestamp).apply()
                        }

                        Log.i("InsightsLogger", "Logging started.")
                    } else {
                        // On failure the session's stored data is removed, and the preference keys
                        // are cleared only if they still point to this session.
                        try {
                            database.deleteSession(sessionId)

                            if (sessionId == preferences.getString("lastSession", null)) {
                                preferences.edit()
                                        .putString("lastSession", null)
                                        .putString("lastHeartbeat", null)
                                        .apply()
                            }
                        } catch (e: Exception) {
                            Log.e("InsightsLogger", "An unexpected error occurred while removing temporary data.", e)
                        }

                        this.sessionId = null
                    }

                    // Runs on the background thread with the lock held and starting still true, so
                    // a startLogging call from inside it returns without doing anything.
                    callback?.invoke(success, e)

                    starting = false
                }
            }

            // GlobalScope runs startTask on the default dispatcher, not on the class's own scope,
            // so cancelJobs does not affect it.
            GlobalScope.launch { startTask(uploader, deviceData, startCallback) }
        }
    }

    // Prepares the uploader and reports whether logging can start
    private fun startTask(uploader: Uploader, deviceData: DeviceData, callback: (Boolean, Exception?) -> Unit) {
        try {
            uploader.start(deviceData)
            callback(true, null)
        } catch (e: Exception) {
            callback(false, e)
        }
    }

    /**
     * Returns one subscription per configured topic, in topic order; a topic without a filter
     * subscribes with null.
     */
    private fun subscribeTopics(config: RecordingConfig): List<Engine.Subscription> {
        return config.topics.map { topic ->
            var filter = config.filters[topic]
            if (config.mostProbableOnly) {
                // Restrict unique and hysteresis filters to a single most probable value
                val modified = filter?.let {
                    // Forces a count of 1 while keeping any trailing ",name": "unique" becomes
                    // "unique:1", and "uniq:5,foo" becomes "uniq:1,foo". A group that did not
                    // match adds nothing.
                    val unique = Regex("(uniq(?:ue)?)(?::(?:\\d+(,\\w+)?)?)?()").replace(it, "$1:1$2")
                    // Keeps the duration and sets the count to 1: "hyst:5s" becomes "hyst:5s,1",
                    // and "hyst:5s,3,foo" becomes "hyst:5s,1,foo".
                    Regex("(hyst(?:eresis)?):(\\d+(?:h|ms|m|s|us|\u03bcs|ns))(?:,\\d+(,\\w+)?)?()")
                            .replace(unique, "$1:$2,1$3")
                }
                // A null filter leaves modified null, so nothing is logged or changed.
                if (filter != modified) {
                    Log.d("InsightsLogger", "Filter for $topic modified (mostProbableOnly = true): $filter => $modified")
                    filter = modified
                }
            }
            engine.subscribe(topic, filter, ::onEvent)
        }
    }

    private fun onEvent(topic: String, event: Event) {
        // Events that arrive after stopLogging has cleared sessionId are dropped; this read is not
        // under the lock.
        val session = sessionId ?: return
        val json = JSONObject().apply {
            put("type", "event")
            put("payload", JSONObject().apply {
                put("topic", topic)
                put("event", event.toString())
            })
        }
        // Stores a string snapshot of the state at the time the row is inserted.
        insertSessionData(session, json.toString(), state.value.toString(), event.timestamp())
    }

    fun stopLogging() {
        synchronized(lock) {
            if (isActive) {
                // The stop steps run in both cases: while a start is still pending and after one
                // has completed.
                heartbeatTimer?.cancel()
                Handler(Looper.getMainLooper()).post {
                    ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
                }
                subscriptions.forEach { it.cancel() }
                subscriptions.clear()
                sessionId?.let { session ->
                    preferences.edit()
                            .putString("lastSession", null)
                            .putString("lastHeartbeat", null)
                            .apply()
                    // This end record uses the current time, unlike a crash recovery, which uses
                    // the last heartbeat.
                    logLifecycleEvent(session, "end", Event("", 0.0).timestamp())
                }
                // Clearing the id makes a pending start callback skip its work.
                sessionId = null
                starting = false
                database.writableDatabase.close()
                Log.i("InsightsLogger", "Logging stopped.")
            }
        }
    }

    internal fun cancelJobs() {
        for (job in jobs) {
            job.cancel()
        }
        jobs.clear()
    }

    internal fun uploadSessions(scope: CoroutineScope, isMetered: Boolean) {
        // Does nothing until a start has succeeded and set uploader; sessionId may be null here
        // after a stop.
        uploader?.upload(scope, apiToken.key, sessionId)
    }

    /**
     * Called only while this object is registered as an observer, from startLogging until
     * stopLogging.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        sessionId?.let {
            logLifecycleEvent(it, "app_in_foreground", Event("", 0.0).timestamp())
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        sessionId?.let {
            logLifecycleEvent(it, "app_in_background", Event("", 0.0).timestamp())
        }
    }

    /**
     * Returns the new id even if writing the metadata fails; that failure is only logged.
     */
    private fun startSession(deviceData: DeviceData): String {
        val lastSession = preferences.getString("lastSession", null)
        val lastHeartbeat = preferences.getString("lastHeartbeat", null)

        // Close a previous session that was never ended properly
        if (lastSession != null && lastHeartbeat != null) {
            // Both keys are required: a session with no heartbeat yet is left without an end
            // record.
            logLifecycleEvent(lastSession, "end", lastHeartbeat)
        }

        // For example, a random UUID "3f2a…" becomes "3F2A…" no matter what the device locale is.
        val sessionId = UUID.randomUUID().toString().toUpperCase(Locale.ROOT)
        val timestamp = Event("", 0.0).timestamp()

        database.writableDatabase.apply {
            beginTransaction()

            try {
                val json = JSONObject().apply {
                    put("app_id", deviceData.packageName)
                    put("session_id", sessionId)
                    put("version", NumberEight.VERSION)
                    put("core_version", Engine.VERSION)
                    put("os", "Android v" + Build.VERSION.SDK_INT)

                    if (deviceData.deviceId != null) {
                        put("device_id", deviceData.deviceId)
                    }
                }

                insertOrThrow("sessionmeta", null, ContentValues().apply {
                    put("session", sessionId)
                    put("metadata", json.toString())
                })

                setTransactionSuccessful()
            } catch (e: Exception) {
                Log.e("InsightsLogger", "Failed to write to database", e)
            } finally {
                endTransaction()
            }
        }

        logLifecycleEvent(sessionId, "start", timestamp)

        // Written after the start record, so a crash before this point leaves the previous
        // session's keys in place.
        preferences.edit().putString("lastSession", sessionId).apply()

        return sessionId
    }

    /**
     * Each record gets its own transaction; failures are logged and never thrown to the caller.
     */
    fun logLifecycleEvent(session: String, id: String, timestamp: String) {
        Log.v("InsightsLogger", "New $id lifecycle event for session $session at $timestamp")

        database.writableDatabase.apply {
            beginTransaction()

            try {
                val json = JSONObject().apply {
                    put("type", "lifecycle")
                    put("payload", JSONObject().apply {
                        put("timestamp", timestamp)
                        put("id", id)
                    })
                }

                insertOrThrow("sessiondata", null, ContentValues().apply {
                    put("session", session)
                    put("data", json.toString())
                    // Records the state at the moment of writing, so a crash-recovery end record
                    // carries the current state, not the state at the time of its timestamp.
                    put("state", state.value.toString())
                    put("timestamp", timestamp)
                })

                setTransactionSuccessful()
            } catch (e: Exception) {
                Log.e("InsightsLogger", "Failed to write to database", e)
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * The caller supplies the JSON data and the state string already serialized; insert failures
     * are logged and the transaction is rolled back.
     */
    fun insertSessionData(session: String, data: String, state: String, timestamp: String) {
        database.writableDatabase.apply {
            beginTransaction()

            try {
                insertOrThrow("sessiondata", null, ContentValues().apply {
                    put("session", session)
                    put("data", data)
                    put("state", state)
                    put("timestamp", timestamp)
                })

                setTransactionSuccessful()
            } catch (e: Exception) {
                Log.e("InsightsLogger", "Failed to write to database", e)
            } finally {
                endTransaction()
            }
        }
    }

    companion object
}
