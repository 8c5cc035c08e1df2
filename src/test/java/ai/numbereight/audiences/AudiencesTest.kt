/*
 * Robolectric tests for Audiences running on the SDK and Insights against a local BackendServer.
 * Each test starts the SDK with full consent. Audiences is then started through a helper that
 * waits for Insights to log a fresh start. tearDown stops recording and nulls the static fields of
 * Audiences and Insights through reflection, so no state leaks into the next test. The tests
 * publish context events, write observation and reporting rows straight into the databases, and
 * set Insights memberships directly. They then check the resulting memberships, ids, liveness
 * codes, reporting rows, consent handling, data deletion and serialisation.
 */
package ai.numbereight.audiences

import ai.numbereight.audiences.live.LiveAudiences
import ai.numbereight.audiences.live.LiveAudiencesDatabase
import ai.numbereight.audiences.telemetry.AudiencesReporter
import ai.numbereight.audiences.telemetry.AudiencesReportingDatabase
import ai.numbereight.insights.Insights
import ai.numbereight.insights.ext
import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.Parameters
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEActivity
import ai.numbereight.sdk.types.NEPlace
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Event
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import backend.BackendServer
import java.text.ParseException
import org.json.JSONArray
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudiencesTest {
    private lateinit var backend: BackendServer
    private lateinit var context: Context
    private lateinit var token: NumberEight.APIToken

    @Before
    fun setUp() {
        backend = BackendServer.start()
        context = RuntimeEnvironment.getApplication()
        token = NumberEight.start("key", context, ConsentOptions.withConsentToAll())
    }

    @After
    fun tearDown() {
        Audiences.stopRecording()
        Insights.ext.audienceMemberships = null
        // These static fields outlive a test in the same process. Nulling them makes the next test
        // build Audiences from scratch.
        listOf("liveAudiences", "audiencesReporter", "apiToken").forEach { ReflectionHelpers.setStaticField(Audiences::class.java, it, null) }
        ReflectionHelpers.setStaticField(Insights::class.java, "logger", null)
        backend.stop()
    }

    /**
     * Returns null on success or the exception reported on failure. results.first() is read as
     * soon as startRecording returns, so the listener must have been called by then; otherwise
     * first() throws. On success the helper also waits until Insights logs one more start message
     * than before.
     */
    private fun start(parameters: Map<String, Parameters> = LiveAudiences.defaultParameters): Exception? {
        val results = mutableListOf<Exception?>()
        // Counts start messages in the captured Insights log. Comparing against the count taken
        // before the start lets a second start within one test be detected.
        val insightsStarted = { ShadowLog.getLogsForTag("Insights").count { it.msg == "NumberEight Insights started successfully." } }
        val before = insightsStarted()
        Audiences.startRecording(token, parameters, object : NumberEight.OnStartListener {
            override fun onSuccess() { results += null }
            override fun onFailure(ex: Exception) { results += ex }
        })
        if (results.first() == null) waitFor { insightsStarted() > before }
        assertEquals(1, results.size)
        return results.first()
    }

    /**
     * Polls every 20 ms and fails the test once 10 seconds pass without the condition holding.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Registers a new publisher for the topic on every call and publishes one event that carries
     * the value at confidence 1.0.
     */
    private fun publish(topic: String, value: NEType) = NumberEight.engine.registerPublisher(topic).publish(Event("test", value))

    /**
     * Each pair is an audience id and the number of days ago it was observed; for example, 3 gives
     * SQLite DATE('now', '-3 days'). With INSERT OR REPLACE, a row that conflicts on a unique key
     * replaces the old one instead of failing.
     */
    private fun observe(vararg daysAgo: Pair<String, Int>) = LiveAudiencesDatabase(context).writableDatabase.use { db ->
        daysAgo.forEach { (id, days) ->
            db.execSQL("INSERT OR REPLACE INTO observations VALUES (?, DATE('now', ?))", arrayOf(id, "-$days days"))
        }
    }

    /**
     * Returns each row as its columns read as strings and joined by spaces. use closes the cursor.
     */
    private fun rows(helper: SQLiteOpenHelper, sql: String): List<String> = helper.readableDatabase.rawQuery(sql, null).use {
        buildList { while (it.moveToNext()) add((0 until it.columnCount).joinToString(" ") { i -> it.getString(i) }) }
    }

    /**
     * Insights membership fixture. Its IAB audience lists z before b, so the tests can see the
     * extended IAB id sort them into 607|b|z.
     */
    private val insight = Membership("i-1", "Insight", listOf(IABAudience("607", listOf("z", "b"))), Liveness.HABITUAL)

    @Test
    fun startRecordingStartsInsightsWithTheAudiencesId() {
        // null means the start listener reported success.
        assertNull(start())
        assertTrue(Audiences.isRunning)
        val id = context.getSharedPreferences(Audiences.PREFS_NAME, Context.MODE_PRIVATE).getString("audiencesId", null)
        assertEquals(NumberEight.getDeviceId(context), id)
        assertEquals(id, Insights.config!!.deviceId)
        assertFalse("weather" in Insights.config!!.topics)
    }

    @Test
    fun currentMembershipsJoinLiveObservedAndInsightsOnes() {
        start()
        // Commuters seen 3 days ago must come back as HAPPENED_THIS_WEEK, whose code is W.
        observe("live-commuters" to 3)
        publish("activity", NEActivity("running"))
        Insights.ext.audienceMemberships = JSONArray().put(insight.serializeToObject())

        // Live, observed and Insights memberships merge into one set; the running activity yields
        // live-runners as LIVE.
        assertEquals(setOf(Membership("live-runners", "Runners", listOf(), Liveness.LIVE),
            Membership("live-commuters", "Commuters", listOf(), Liveness.HAPPENED_THIS_WEEK), insight), Audiences.currentMemberships)
        // currentIds come back sorted. Extended ids append a liveness code: H for habitual, W for
        // this week and L for live.
        assertEquals(listOf("i-1", "live-commuters", "live-runners"), Audiences.currentIds.toList())
        assertEquals(setOf("607"), Audiences.getCurrentIabIds())
        assertEquals(listOf("i-1|H", "live-commuters|W", "live-runners|L"), Audiences.getCurrentExtendedIds().toList())
        assertEquals(setOf("607|b|z"), Audiences.getCurrentExtendedIabIds())

        // Once the activity switches to walking, live-runners leaves LIVE and takes code T. T is
        // the same code that an observation from 0 days ago gets in the days-since test.
        publish("activity", NEActivity("walking"))
        assertTrue("live-runners|T" in Audiences.getCurrentExtendedIds())
    }

    @Test
    fun updateTopicsChangesTheSubscribedTopics() {
        start()
        // With only place subscribed, the running activity no longer produces live-runners, while
        // home produces live-at-home.
        Audiences.updateTopics(mapOf("place" to Parameters.SENSITIVITY_REAL_TIME))
        publish("activity", NEActivity("running"))
        publish("place", NEPlace("home"))
        assertEquals(setOf("live-at-home"), Audiences.currentIds)
    }

    @Test
    fun pauseRecordingStopsLiveUpdatesAndReportingUntilRestarted() {
        start()
        // While paused, live events are ignored, but observations written directly still count and
        // nothing reaches the reporting table.
        Audiences.pauseRecording()
        assertFalse(Audiences.isRunning)
        assertFalse(Insights.isRecording())
        publish("activity", NEActivity("running"))
        observe("live-outdoors" to 0)
        assertEquals(setOf("live-outdoors"), Audiences.currentIds)
        assertEquals(listOf<String>(), rows(AudiencesReportingDatabase(context), "SELECT * FROM audiencereporting"))

        // A second start on the same token must resume both live updates and reporting.
        start()
        publish("activity", NEActivity("running"))
        assertTrue("live-runners" in Audiences.currentIds)
        assertEquals(2, rows(AudiencesReportingDatabase(context), "SELECT * FROM audiencereporting").size)
    }

    @Test
    fun stopRecordingIsNotUndoneByConsent() {
        start()
        // stopRecording, unlike pauseRecording, is not reversed when full consent is given again.
        Audiences.stopRecording()
        assertFalse(Audiences.isRunning)
        NumberEight.consentOptions = ConsentOptions.withConsentToAll()
        assertFalse(Audiences.isRunning)
    }

    @Test
    fun consentChangedPausesAndResumes() {
        // Without consent the start fails with ConsentException. Granting consent later runs
        // Audiences and then Insights with no new start call, and Insights may start after a
        // delay, hence waitFor.
        NumberEight.consentOptions = ConsentOptions.withConsentToNone()
        assertTrue(start() is ConsentException)
        assertFalse(Audiences.isRunning)

        NumberEight.consentOptions = ConsentOptions.withConsentToAll()
        assertTrue(Audiences.isRunning)
        waitFor { Insights.isRecording() }
        // Withdrawing only the ad-profile consent is enough to stop Audiences.
        NumberEight.consentOptions = ConsentOptions.withConsentToAll().apply { set(ConsentOptionsProperty.ALLOW_USE_FOR_AD_PROFILES, false) }
        assertFalse(Audiences.isRunning)
    }

    @Test
    fun deleteUserDataRemovesObservationsReportsAndId() {
        start()
        observe("live-outdoors" to 2)
        assertEquals(setOf("live-outdoors"), Audiences.currentIds)

        // One SDK-level call must clear both Audiences databases and the stored audiences id.
        NumberEight.deleteUserData(context)
        assertEquals(listOf<String>(), rows(LiveAudiencesDatabase(context), "SELECT * FROM observations"))
        assertEquals(listOf<String>(), rows(AudiencesReportingDatabase(context), "SELECT * FROM audiencereporting"))
        assertNull(context.getSharedPreferences(Audiences.PREFS_NAME, Context.MODE_PRIVATE).getString("audiencesId", null))
    }

    @Test
    fun earlierDaysAreUploadedAtStartAndKeptWhenRefused() {
        // Seeds one reporting row dated yesterday, so the start has an earlier day to upload.
        AudiencesReportingDatabase(context).writableDatabase.execSQL(
            "INSERT INTO audiencereporting VALUES (DATE('now', ?), ?, ?, ?)", arrayOf("-1 day", "live-runners", 4, 0))
        start()
        val reporter = ReflectionHelpers.getStaticField<AudiencesReporter>(Audiences::class.java, "audiencesReporter")
        // isUploading is polled until the upload begun at start has finished.
        waitFor { !reporter.isUploading.get() }
        assertTrue("POST /audiences/usage" in backend.requests)
        // The seeded row must still be there after the upload attempt.
        assertEquals(1, rows(AudiencesReportingDatabase(context), "SELECT * FROM audiencereporting").size)
    }

    @Test
    fun daysSinceGivesLivenessAndObservationsOver30DaysAreDropped() {
        start()
        // Ages map to codes: 0 days gives T, 1 and 7 days give W, 8 and 30 days give M.
        // Re-observing commuters at 31 days removes it from the results and deletes its row,
        // leaving 3 rows.
        observe("live-runners" to 1, "live-outdoors" to 7, "live-at-home" to 8, "live-commuters" to 30)
        assertEquals(listOf("live-at-home|M", "live-commuters|M", "live-outdoors|W", "live-runners|W"), Audiences.getCurrentExtendedIds().toList())

        observe("live-runners" to 0, "live-commuters" to 31)
        assertEquals(listOf("live-at-home|M", "live-outdoors|W", "live-runners|T"), Audiences.getCurrentExtendedIds().toList())
        assertEquals(3, rows(LiveAudiencesDatabase(context), "SELECT * FROM observations").size)
    }

    @Test
    fun liveMembershipsWinOverInsightsOnesAndBadInsightsAreIgnored() {
        start()
        // Insights supplies a membership with the same id as a live one. The live entry must win,
        // so the set holds the LIVE runners entry and the plain fixture.
        Insights.ext.audienceMemberships = JSONArray().put(insight.copy(id = "live-runners").serializeToObject()).put(insight.serializeToObject())
        publish("activity", NEActivity("running"))
        assertEquals(setOf(Membership("live-runners", "Runners", listOf(), Liveness.LIVE), insight), Audiences.currentMemberships)

        // A membership with an unknown liveness is skipped on its own; it does not fail the whole
        // lookup.
        Insights.ext.audienceMemberships = JSONArray().put(insight.serializeToObject().put("liveness", "yesterday"))
        assertEquals(setOf("live-runners"), Audiences.currentIds)
    }

    @Test
    fun serialisationRoundTripsAndRejectsBadInput() {
        // The round trip covers a membership with two IAB audiences, one of them created from an
        // id alone.
        val member = insight.copy(iabIds = listOf(IABAudience("1", listOf("z", "b")), IABAudience("2")), liveness = Liveness.HAPPENED_THIS_MONTH)
        assertEquals(member, Membership.unserialize(member.serialize()))
        assertEquals(listOf(member, insight), Membership.unserializeList(JSONArray().put(member.serializeToObject()).put(insight.serializeToObject()).toString()))
        assertEquals(member.iabIds, IABAudience.unserializeList(JSONArray(member.iabIds.map { it.serializeToObject() }).toString()))
        Liveness.values().forEach { assertEquals(it, Liveness.unserialize(it.serialize())) }
        // All liveness codes must be distinct, five in all, so each code in an extended id maps
        // back to exactly one value.
        assertEquals(5, Liveness.values().map { it.code() }.toSet().size)

        // A bad liveness string fails with ParseException. Bad membership or IAB JSON fails with
        // JSONException; this covers an unknown liveness inside a membership, a missing iab_ids
        // field, a list entry that is not an object, and an IAB audience given only an id.
        assertThrows(ParseException::class.java) { Liveness.unserialize("yesterday") }
        assertThrows(JSONException::class.java) { Membership.unserialize(member.serializeToObject().put("liveness", "yesterday")) }
        assertThrows(JSONException::class.java) { Membership.unserialize(member.serializeToObject().apply { remove("iab_ids") }) }
        assertThrows(JSONException::class.java) { Membership.unserializeList("[1]") }
        assertThrows(JSONException::class.java) { IABAudience.unserialize("""{"id":"1"}""") }
    }
}
