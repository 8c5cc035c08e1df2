/*
 * Keeps track of which audiences the device belongs to and controls recording, depending on
 * consent. It merges memberships parsed from Insights with live-audience observations stored in a
 * local SQLite table. startRecording registers for consent changes, then creates or reuses the
 * reporter and the LiveAudiences instance and gives Insights a persisted audiences id. Under
 * consent it also starts Insights, uploads earlier days' usage stats and records the first
 * membership snapshot. Each read of currentMemberships or the id getters re-runs the merge and
 * reports it. pauseRecording, stopRecording and consentChanged switch the same shared fields back
 * off.
 */
package ai.numbereight.audiences

import ai.numbereight.audiences.live.LiveAudienceCatalog
import ai.numbereight.audiences.live.LiveAudienceObservation
import ai.numbereight.audiences.live.LiveAudiences
import ai.numbereight.audiences.live.LiveAudiencesDatabase
import ai.numbereight.audiences.telemetry.AudienceUsageStats
import ai.numbereight.audiences.telemetry.AudiencesReporter
import ai.numbereight.audiences.telemetry.AudiencesUsageDayReport
import ai.numbereight.audiences.telemetry.AudiencesUsageReport
import ai.numbereight.insights.Insights
import ai.numbereight.insights.RecordingConfig
import ai.numbereight.insights.ext
import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.IConsentable
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.NumberEight.DataProvider
import ai.numbereight.sdk.NumberEight.OnConsentChangeListener
import ai.numbereight.sdk.NumberEight.OnStartListener
import ai.numbereight.sdk.Parameters
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.types.ConsentOptionsProperty

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap

import kotlinx.coroutines.launch

import org.json.JSONArray

/**
 * The init block runs on first access to this object and registers it as a data provider, while
 * consent-listener registration waits until startRecording.
 */
object Audiences : OnConsentChangeListener, DataProvider, IConsentable {

    /**
     * startRecording and consentChanged pass this object to hasRequiredConsent, so these four
     * properties decide whether recording may run.
     */
    override fun getRequiredConsentOptions(): List<ConsentOptionsProperty> = listOf(
            ConsentOptionsProperty.ALLOW_PROCESSING,
            ConsentOptionsProperty.ALLOW_STORAGE,
            ConsentOptionsProperty.ALLOW_USE_FOR_AD_PROFILES,
            ConsentOptionsProperty.ALLOW_USE_FOR_REPORTING
    )

    private const val LOG_TAG = "Audiences"
    /**
     * Set true only after a consented start; pauseRecording and stopRecording set it back to
     * false.
     */
    internal var isRunning = false
    private var liveAudiences: LiveAudiences? = null
    private var audiencesReporter: AudiencesReporter? = null
    private var apiToken: NumberEight.APIToken? = null
    /**
     * Shared-preferences file holding the persisted "audiencesId"; performDataRemoval clears it.
     */
    const val PREFS_NAME = "ai.numbereight.audiences"

    init {
        NumberEight.addDataProvider(this)
    }

    /**
     * A live membership wins over an Insights membership with the same id; Insights ones are added
     * only for ids absent from the live set. With no LiveAudiences instance the result is just the
     * Insights memberships.
     */
    private fun fetchMemberships(): MutableSet<Membership> {
        // A parse failure yields an empty set, so live memberships are still returned.
        val insightsMemberships: Set<Membership> = try {
            Membership.unserialize(Insights.ext.audienceMemberships?: JSONArray()).toSet()
        } catch (ex: Exception) {
            Log.e(LOG_TAG, "Unable to parse memberships", ex)
            setOf()
        }

        val liveMemberships: Collection<Membership> = liveAudiences?.run {
            // Today's date in UTC as yyyy-MM-dd, so JULIANDAY differences against stored dates
            // count whole days.
            val dbTime = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date())
            // The delete and the read share one transaction; if reading throws, the transaction
            // ends without success, the delete is rolled back and an empty list is used.
            val observations = database.writableDatabase.let { db ->
                db.beginTransaction()
                try {
                    // Drop observations older than 30 days
                    db.execSQL("""
                DELETE FROM observations
                    WHERE JULIANDAY(?1) - JULIANDAY(last_observation) > ?2""", arrayOf(dbTime, 30))
                    // For example, a last_observation three days before dbTime gives a date_diff
                    // of 3.
                    db.rawQuery("""
                SELECT audience_id, JULIANDAY(?1) - JULIANDAY(last_observation) AS date_diff
                    FROM observations
            """, arrayOf(dbTime)).use { cur ->
                        buildList {
                            while (cur.moveToNext()) {
                                val uid = cur.getString(cur.getColumnIndexOrThrow("audience_id"))
                                val daysSince = cur.getInt(cur.getColumnIndexOrThrow("date_diff"))

                                // Observations whose id is not in LiveAudienceCatalog are skipped.
                                LiveAudienceCatalog.audiences.find { it.id == uid }?.name?.also {
                                    add(LiveAudienceObservation(it, uid, daysSince))
                                }
                            }
                        }
                    }.also {
                        db.setTransactionSuccessful()
                    }
                } catch (ex: Exception) {
                    Log.e("LiveAudiences", "Failed to retrieve post-live audiences.", ex)
                    listOf()
                } finally {
                    db.endTransaction()
                }
            }

            // Copies the topics under their lock so liveIds works on a snapshot that concurrent
            // updateTopics calls cannot change.
            val topics = synchronized(topics) {
                TreeMap(topics)
            }
            val liveProfiles = liveIds(topics)
            mutableSetOf<Membership>().apply {
                // daysSince 0 maps to HAPPENED_TODAY, 1 to 7 to HAPPENED_THIS_WEEK and 8 to 30 to
                // HAPPENED_THIS_MONTH; anything else is dropped. For example, 5 becomes
                // HAPPENED_THIS_WEEK, and 0 becomes LIVE when the id is among liveProfiles.
                observations.forEach { o ->
                    when (o.daysSince) {
                        0 -> Liveness.HAPPENED_TODAY
                        in 1..7 -> Liveness.HAPPENED_THIS_WEEK
                        in 8..30 -> Liveness.HAPPENED_THIS_MONTH
                        else -> null
                    }?.let { Membership(o.id, o.name, listOf(), it) }?.also { it ->
                        // Observed today and currently live: mark as live
                        Membership(it.id, it.name, it.iabIds, if (o.daysSince == 0 && liveProfiles.contains(it.id)) Liveness.LIVE else it.liveness).also { newItem ->
                            add(newItem)
                        }
                    }
                }
                // Every currently live profile is added as LIVE even without a stored observation,
                // as long as the catalog knows its id.
                liveProfiles.forEach { id ->
                    LiveAudienceCatalog.audiences.find { it.id == id }?.name?.also {
                        add(Membership(id, it, listOf(), Liveness.LIVE))
                    }
                }
            }


        } ?: setOf()

        // Remove Insights memberships if we have Live ones
        val liveIds = liveMemberships.map { it.id }
        return liveMemberships.toMutableSet().apply {
            insightsMemberships.forEach {
                if (!liveIds.contains(it.id)) {
                    add(it)
                }
            }
        }
    }

    /**
     * The audiences id is derived from NumberEight's device id.
     */
    private fun generateAudiencesId(context: Context): String {
        return NumberEight.getDeviceId(context)
    }

    /**
     * Precedence: the deviceId in the Insights config, then the stored id, then a newly generated
     * one, which is persisted with an asynchronous apply.
     */
    private fun getAudiencesId(context: Context): String {
        // Use explicit deviceId if set
        Insights.config?.deviceId?.let {
            return it
        }
        // otherwise are we already initialized with a previous audience id?
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var audiencesId = prefs.getString("audiencesId", null)

        // if not, then initialize!
        if (audiencesId == null) {
            audiencesId = generateAudiencesId(context)
            prefs.edit().putString("audiencesId", audiencesId).apply()
        }

        return audiencesId
    }

    /**
     * Flattens the extended IAB ids of every membership into a sorted set; reading
     * currentMemberships also triggers the database work and reporting.
     */
    @JvmStatic
    @JvmName("getCurrentExtendedIabIds")
    fun getCurrentExtendedIabIds(): Set<String> {
        val memberships = currentMemberships
        return memberships.flatMap {
            it.iabIds.map { iab ->
                iab.extendedId
            }
        }.toSortedSet()
    }

    @JvmStatic
    @JvmName("getCurrentExtendedIds")
    fun getCurrentExtendedIds(): Set<String> {
        return currentMemberships.map { it.extendedId }.toSortedSet()
    }

    /**
     * Unlike the other getters, this returns an unsorted set.
     */
    @JvmStatic
    @JvmName("getCurrentIabIds")
    fun getCurrentIabIds(): Set<String> {
        val memberships = currentMemberships
        return memberships.flatMap {
            it.iabIds.map { iab ->
                iab.id
            }
        }.toSet()
    }

    @JvmStatic
    val currentIds: Set<String>
        get() = currentMemberships.map { it.id }.toSortedSet()

    /**
     * Each read queries the database again and hands the result to the reporter if one exists.
     */
    @JvmStatic
    val currentMemberships: Set<Membership>
        get() {
            val memberships = fetchMemberships()
            audiencesReporter?.recordMemberships(memberships)
            return memberships
        }

    /**
     * Unlike stopRecording, this keeps the consent listener, so regaining consent can restart
     * recording.
     */
    @JvmStatic
    fun pauseRecording() {
        Insights.pauseRecording()
        audiencesReporter?.let { it.running = false }
        liveAudiences?.let {
            it.running = false
            it.subscriptions.unsubscribeFromAll()
        }
        isRunning = false
    }

    /**
     * Uses LiveAudiences.defaultParameters for the live topics.
     */
    @JvmStatic
    @JvmOverloads
    fun startRecording(apiToken: NumberEight.APIToken, onStart: OnStartListener? = null) {
        startRecording(apiToken, LiveAudiences.defaultParameters, onStart)
    }

    /**
     * Stops the audience recorder
     */
    @JvmStatic
    fun stopRecording() {
        // Once the listener is removed, later consent changes no longer restart or pause anything.
        NumberEight.removeOnConsentChangeListener(this)
        Insights.stopRecording()
        audiencesReporter?.let { it.running = false }
        liveAudiences?.let {
            it.running = false
            it.subscriptions.unsubscribeFromAll()
        }
        isRunning = false
    }

    /**
     * Does nothing until startRecording has created a LiveAudiences instance.
     */
    @JvmStatic
    fun updateTopics(parameters: Map<String, Parameters>) {
        liveAudiences?.updateTopics(parameters)
    }

    /**
     * Restarts only if an earlier startRecording stored a token; with consent but no token,
     * nothing happens.
     */
    override fun consentChanged(consentOptions: ConsentOptions) {
        if (consentOptions.hasRequiredConsent(this)) apiToken?.let {
            startRecording(it)
            Log.i(LOG_TAG, "NumberEight Audiences now has consent to run, resuming.")
        } else {
            pauseRecording()
            Log.w(LOG_TAG, "NumberEight Audiences no longer has appropriate consent, stopping.")
        }
    }

    /**
     * Start the NumberEight Audiences data collection.
     *
     * @param apiToken An app-specific API token representing your app.
     * @param parameters The parameters for controlling the [LiveAudiences] topics
     * @param onStart [OnStartListener] called when complete.
     */
    @JvmStatic
    @JvmOverloads
    fun startRecording(
        apiToken: NumberEight.APIToken,
        parameters: Map<String, Parameters>,
        onStart: OnStartListener? = null
    ) {
        // Without a caller-supplied listener, outcomes are only logged, with consent failures as
        // warnings.
        val callback = onStart ?: object : OnStartListener {
            override fun onFailure(ex: Exception) {
                when (ex) {
                    is ConsentException -> Log.w(LOG_TAG, ex.message.toString())
                    else -> Log.e(LOG_TAG, "NumberEight Audiences failed to start.", ex)
                }
            }
            override fun onSuccess() {
                Log.i(LOG_TAG, "NumberEight Audiences started successfully.")
            }
        }

        NumberEight.addOnConsentChangeListener(this)
        // An existing reporter is reused, so the token it was built with stays even though
        // apiToken is replaced.
        val reporter = audiencesReporter?: AudiencesReporter(apiToken)
        this.apiToken = apiToken
        this.audiencesReporter = reporter
        // An existing instance gets the new parameters only if it is not running; a running one
        // keeps its current topics.
        val audiences = liveAudiences.let {
            if (it == null) LiveAudiences(apiToken.context, parameters)
            else {
                if (!it.running) {
                    it.running = true
                    it.updateTopics(parameters)
                }
                it
            }

        }
        liveAudiences = audiences
        val audiencesId = getAudiencesId(apiToken.context)

        // Without an Insights config, defaults are used minus the weather topic; otherwise the
        // existing config object itself is changed below.
        val audiencesRecordingConfig = if (Insights.config == null) {
            RecordingConfig().apply {
                // Exclude the weather topic
                this.topics = this.topics - "weather"

                // Allow uploads on any network
                this.uploadWithWifiOnly = false
            }
        } else Insights.config!!

        // Insights is stopped and re-initialised whenever its device id differs, so Insights and
        // the audience memberships share one id.
        if (audiencesRecordingConfig.deviceId != audiencesId) {
            // Re-initialise Insights with the audiences ID
            Insights.stopRecording()
            audiencesRecordingConfig.deviceId = audiencesId
            Insights.ext._initializeInsights(apiToken, audiencesRecordingConfig)
        }

        // Everything below needs consent; without it, the listener, reporter, LiveAudiences and
        // Insights config set above remain in place.
        if (NumberEight.consentOptions.hasRequiredConsent(this)) {
            Insights.startRecording(apiToken, audiencesRecordingConfig)

            val user = fetchMemberships()

            // Start reporting once Insights is running
            reporter.running = true

            // Upload the usage reports of the days before today
            val untilDate = Date()
            // getAndSet works as a flag so only one upload runs at a time; every branch that
            // launches no upload clears it again.
            if (reporter.isUploading.getAndSet(true)) {
                Log.d("AudienceReporter", "Audience report upload in progress, skipping.")
            } else if (!reporter.running) {
                Log.d("AudienceReporter", "Cannot upload report as the Audience Reporter is not running.")
                reporter.isUploading.set(false)
            } else {
                // Only rows dated before today's UTC date are included, so today's incomplete
                // stats stay local.
                val untilDay = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(untilDate)
                val report = reporter.database.readableDatabase.rawQuery("""
            SELECT date, audience_id, count, age
                FROM audiencereporting
                WHERE date < ?1
        """, arrayOf(untilDay)).use { cur ->
                    AudiencesUsageReport().also { stats ->
                        while (cur.moveToNext()) {
                            val date = cur.getString(cur.getColumnIndexOrThrow("date"))
                            val id = cur.getString(cur.getColumnIndexOrThrow("audience_id"))
                            val count = cur.getInt(cur.getColumnIndexOrThrow("count"))
                            val age = cur.getInt(cur.getColumnIndexOrThrow("age"))
                            // Rows with the same date are merged into one day report keyed by
                            // audience id, so two audiences on one date give one entry with two
                            // stats.
                            val dayReport = stats[date] ?: AudiencesUsageDayReport()
                            dayReport[id] = AudienceUsageStats(count, age)
                            stats[date] = dayReport
                        }
                    }
                }
                if (report.isEmpty()) {
                    Log.d("AudienceReporter", "No audience reports to upload at present.")
                    reporter.isUploading.set(false)
                } else {
                    Log.d("AudienceReporter", "Uploading report with ${report.size} days of usage, until $untilDay.")
                    // The upload runs asynchronously in the reporter's scope, so startRecording
                    // returns before it finishes.
                    reporter.scope.launch {
                        reporter.upload(report, untilDate)
                    }
                }
            }

            // A failed first recording is only logged; onSuccess is still called.
            if (!reporter.recordMemberships(user, shouldUploadImmediately = false, Date())) {
                val exceptionMessage = "Could not set up audience reporter, see errors above."
                Log.w(LOG_TAG, exceptionMessage)
            }
            callback.onSuccess()
            isRunning = true
        } else {
            // The failure goes to the callback as a ConsentException rather than being thrown.
            val exceptionMessage = "NumberEight Audiences does not have the appropriate consent required to run."
            callback.onFailure(ConsentException(exceptionMessage))
        }
    }

    /**
     * commit is used instead of apply so the preferences are cleared before the method returns.
     */
    @SuppressLint("ApplySharedPref")
    override fun performDataRemoval(context: Context) {
        Log.d(LOG_TAG, "Audiences is deleting its data.")
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
        AudiencesReporter.performDataRemoval(context)
        // A separate helper is opened, so deletion also works when no LiveAudiences instance
        // exists; use closes the database afterwards.
        val helper: SQLiteOpenHelper = LiveAudiencesDatabase(context)
        // Only SQLiteException is swallowed; other exceptions propagate to the caller.
        try {
            helper.writableDatabase.use { db ->
                db.execSQL("DELETE FROM observations")
            }
        } catch (ex: SQLiteException) {
            // Database errors during removal are ignored
        }
        Log.d(LOG_TAG, "Data deleted.")
    }
}
