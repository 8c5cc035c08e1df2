/*
 * Robolectric tests for Insights recording against a local BackendServer. Each test starts the SDK
 * with full consent, and the default config records only the activity topic with an initial upload
 * delay of 3,600,000. Helpers start recording and block until the start listener fires, read the
 * session table as text, and poll conditions. The tests check session, event and marker rows,
 * pause versus stop under consent changes, data removal, uploads and periodic requests, foreground
 * heartbeats, and a stop issued while a start is pending. They also check filter rewriting, the
 * closing of a stale session and starting without consent.
 */
package ai.numbereight.insights

import ai.numbereight.insights.logging.InsightsDatabase
import ai.numbereight.insights.logging.InsightsLogger
import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.NEActivity
import ai.numbereight.sdk.types.NEReachability
import ai.numbereight.sdk.types.event.Event
import android.content.Context
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import backend.BackendServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class InsightsTest {
    private lateinit var backend: BackendServer
    private lateinit var context: Context
    private lateinit var token: NumberEight.APIToken
    /**
     * Tests that need uploads to happen override initialUploadDelay, as the periodic-upload test
     * does with 0.
     */
    private val config = RecordingConfig(topics = listOf("activity"), initialUploadDelay = 3_600_000L)

    @Before
    fun setUp() {
        backend = BackendServer.start()
        context = RuntimeEnvironment.getApplication()
        token = NumberEight.start("key", context, ConsentOptions.withConsentToAll())
    }

    @After
    fun tearDown() {
        Insights.stopRecording()
        // logger is static, so it is nulled to keep one test's logger out of the next.
        ReflectionHelpers.setStaticField(Insights::class.java, "logger", null)
        backend.stop()
    }

    /**
     * Waits up to 10 seconds for either listener callback, then idles the main looper so work
     * posted there during the start has run. Returns the failure, or null on success.
     */
    private fun start(config: RecordingConfig = this.config): Exception? {
        var error: Exception? = null
        val done = CountDownLatch(1)
        Insights.startRecording(token, config, object : NumberEight.OnStartListener {
            override fun onSuccess() = done.countDown()
            override fun onFailure(e: Exception) {
                error = e
                done.countDown()
            }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
        return error
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Each row is the session id, a space, then the stored data text, ordered by rowid and so by
     * insertion.
     */
    private fun rows(): List<String> = InsightsDatabase(context).readableDatabase.use { db ->
        db.rawQuery("SELECT session, data FROM sessiondata ORDER BY rowid", null).use {
            buildList { while (it.moveToNext()) add(it.getString(0) + " " + it.getString(1)) }
        }
    }

    /**
     * A session id is the text before the first space of a row.
     */
    private fun sessions(): Set<String> = rows().map { it.substringBefore(' ') }.toSet()

    @Test
    fun startRecordingRecordsSessionAndEvents() {
        // The event must appear in the database right after publish returns, with no waiting.
        val activity = NumberEight.engine.registerPublisher("activity")
        assertFalse(Insights.isRecording())
        assertNull(start())
        assertTrue(Insights.isRecording())
        activity.publish(Event("test", NEActivity("walking")))

        val rows = rows()
        assertEquals(1, sessions().size)
        // Besides the event, a start entry and session metadata containing the app's package name
        // are expected.
        assertTrue(rows.any { "\"id\":\"start\"" in it })
        assertTrue(rows.any { "\"topic\":\"activity\"" in it && "walking" in it })
        InsightsDatabase(context).readableDatabase.use { db ->
            db.rawQuery("SELECT metadata FROM sessionmeta WHERE session = ?", arrayOf(sessions().single())).use {
                assertTrue(it.moveToNext() && context.packageName in it.getString(0))
            }
        }
    }

    @Test
    fun addMarkerWritesOnlyWhileASessionRecords() {
        // addMarker reports whether the marker was written. Only the marker added during the
        // session reaches the database.
        assertFalse(Insights.addMarker("before"))
        start()
        assertTrue(Insights.addMarker("during"))
        Insights.stopRecording()
        assertFalse(Insights.addMarker("after"))

        val markers = rows().filter { "\"type\":\"marker\"" in it }
        assertEquals(1, markers.size)
        assertTrue("\"during\"" in markers[0])
    }

    @Test
    fun pauseRecordingStopsUntilConsentIsGivenAgain() {
        val activity = NumberEight.engine.registerPublisher("activity")
        start()
        // Pausing writes an end entry as the last row and drops later events. Fresh consent
        // resumes recording without a new start call, possibly asynchronously.
        Insights.pauseRecording()
        assertFalse(Insights.isRecording())
        activity.publish(Event("test", NEActivity("running")))
        assertTrue(rows().last().contains("\"id\":\"end\""))
        assertFalse(rows().any { "running" in it })

        NumberEight.consentOptions = ConsentOptions.withConsentToAll()
        waitFor { Insights.isRecording() }
    }

    @Test
    fun stopRecordingEndsTheSessionForGood() {
        start()
        // Unlike pause, stop clears the config, and a consent change does not undo it.
        Insights.stopRecording()
        assertFalse(Insights.isRecording())
        assertNull(Insights.config)
        assertTrue(rows().last().contains("\"id\":\"end\""))

        NumberEight.consentOptions = ConsentOptions.withConsentToAll()
        assertFalse(Insights.isRecording())
    }

    @Test
    fun performDataRemovalDeletesSessionsAndRestarts() {
        start()
        assertTrue(Insights.addMarker("old"))
        val old = sessions().single()

        // Data removal wipes the old session and its marker. Recording then resumes asynchronously
        // in a new session, so the test waits for fresh rows.
        Insights.performDataRemoval(context)
        waitFor { Insights.isRecording() && rows().isNotEmpty() }
        assertFalse(old in sessions())
        assertFalse(rows().any { "\"old\"" in it })
    }

    @Test
    fun reachabilityEventStartsAnUploadAndRefusedRowsStay() {
        val reachability = NumberEight.engine.registerPublisher("reachability")
        start()
        // An unmetered wifi reachability event is what triggers the upload in this test.
        reachability.publish(Event("test", NEReachability("wifi", isMetered = false)))
        assertTrue(Insights.addMarker("kept"))

        val logger = ReflectionHelpers.getStaticField<InsightsLogger>(Insights::class.java, "logger")
        // Joins every job the logger holds, so the upload has finished before the checks. The kept
        // marker must still be present afterwards.
        runBlocking { logger.jobs.toList().joinAll() }
        assertTrue("POST /insights/sessions" in backend.requests)
        assertTrue(rows().any { "\"kept\"" in it })
    }

    @Test
    fun periodicUploadsEndWithTheRecording() {
        val requests = AtomicInteger()
        // A stub handler counts the requests made to the reachability publisher; with delay 0 and
        // interval 20 they begin immediately.
        val reachability = NumberEight.engine.registerPublisher("reachability", object : Engine.EventHandler {
            override fun onStart() {}
            override fun onStop() {}
            override fun onRequest(callback: Engine.RequestCallback) { requests.incrementAndGet() }
            override fun onSetQoS(qos: QoSLevel) = null
        })
        start(config.copy(initialUploadDelay = 0, uploadInterval = 20))
        waitFor { requests.get() > 0 }
        Insights.stopRecording()
        // After a 100 ms settle time following stop, the count must stay unchanged for the next
        // 200 ms, showing no periodic task outlives the recording.
        Thread.sleep(100)
        val afterStop = requests.get()
        Thread.sleep(200)
        assertEquals(afterStop, requests.get())
        reachability.close()
    }

    @Test
    fun heartbeatTellsAResumedAppIsInTheForeground() {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Forcing the process lifecycle to RESUMED makes the heartbeat record in_foreground. The
        // main looper is idled on every poll so that posted heartbeat work runs.
        process.currentState = Lifecycle.State.RESUMED
        start()
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            rows().any { "\"id\":\"in_foreground\"" in it }
        }
        assertFalse(rows().any { "\"id\":\"in_background\"" in it })
        process.currentState = Lifecycle.State.CREATED
    }

    @Test
    fun stopWhileTheStartIsPendingKeepsTheLoggerStopped() {
        // A logger built directly rather than through Insights. Holding its lock across both calls
        // keeps any other thread that takes the lock waiting until stop has been requested. After
        // 300 ms, the pending start must not have activated the logger.
        val logger = InsightsLogger(token, NumberEight.engine)
        synchronized(ReflectionHelpers.getField<Any>(logger, "lock")) {
            logger.startLogging(config)
            logger.stopLogging()
        }
        Thread.sleep(300)
        assertFalse(logger.isActive)
    }

    @Test
    fun mostProbableOnlyRewritesUniqueAndHysteresisFilters() {
        // In this config each filter is rewritten to keep only the most probable value. For
        // example, uniq becomes uniq:1, hysteresis:100ms becomes hysteresis:100ms,1, hyst:5s,3
        // becomes hyst:5s,1, unique:5,foo becomes unique:1,foo, and movavg:20s is left unchanged.
        val filters = mapOf("activity" to "movavg:20s|uniq", "place" to "hysteresis:100ms", "situation" to "hyst:5s,3|unique:5,foo")
        start(config.copy(topics = filters.keys.toList(), filters = filters))

        val logs = ShadowLog.getLogsForTag("InsightsLogger").map { it.msg }
        for ((topic, modified) in listOf("activity" to "movavg:20s|uniq:1", "place" to "hysteresis:100ms,1", "situation" to "hyst:5s,1|unique:1,foo")) {
            assertTrue(logs.contains("Filter for $topic modified (mostProbableOnly = true): ${filters[topic]} => $modified"))
        }
    }

    @Test
    fun unendedSessionIsEndedAtTheNextStart() {
        // Simulates a session left open by an earlier run. At start it must be closed first, by an
        // end entry for OLD stamped with the last heartbeat time.
        context.getSharedPreferences(Insights.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("lastSession", "OLD").putString("lastHeartbeat", "2024-01-02T03:04:05.000Z").commit()
        start()

        val end = rows().first()
        assertTrue(end.startsWith("OLD ") && "\"id\":\"end\"" in end && "2024-01-02T03:04:05.000Z" in end)
    }

    @Test
    fun startWithoutConsentFails() {
        // A failed start leaves the config set, unlike stopRecording, which clears it.
        NumberEight.consentOptions = ConsentOptions.withConsentToNone()
        assertTrue(start() is ConsentException)
        assertFalse(Insights.isRecording())
        assertNotNull(Insights.config)
    }
}
