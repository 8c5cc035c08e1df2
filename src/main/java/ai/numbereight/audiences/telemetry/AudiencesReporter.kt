/*
 * Counts audience memberships per UTC day in a local table and uploads the days before a given
 * date to the audiences usage endpoint. recordMemberships writes in one transaction, then, if
 * asked and no upload is in flight, reads the report and uploads it on the IO scope. upload
 * deletes the sent days only on a successful response. isUploading lets one upload run at a time:
 * the getAndSet in recordMemberships sets it, and upload's finally, or an empty report, clears it.
 */
package ai.numbereight.audiences.telemetry

import ai.numbereight.audiences.Membership
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.ServerDetails
import ai.numbereight.sdk.engine.Engine
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AudiencesReporter(private val apiToken: NumberEight.APIToken) {
    /**
     * Until this is set true, recordMemberships writes nothing and returns false.
     */
    var running = false
    val isUploading = AtomicBoolean(false)
    val database = AudiencesReportingDatabase(apiToken.context)
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val client = OkHttpClient()

    fun upload(report: AudiencesUsageReport, untilDate: Date) {
        try {
            val request = Request.Builder()
                .url(ServerDetails.baseUrl() + "/audiences/usage")
                .header(ServerDetails.AUTHORIZATION_HEADER, "${ServerDetails.AUTHORIZATION_TYPE} ${apiToken.key}")
                .header(ServerDetails.SDK_VERSION_HEADER, Engine.VERSION)
                .header(ServerDetails.CONSENT_OPTIONS_HEADER, NumberEight.consentOptions.serialize())
                .post(report.toJson().toString().toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    database.writableDatabase.execSQL(
                        "DELETE FROM audiencereporting WHERE date < ?1", arrayOf(day(untilDate)))
                    Log.d(LOG_TAG, "Audience report uploaded.")
                } else {
                    Log.w(LOG_TAG, "Audience report refused: HTTP ${response.code}.")
                }
            }
        } catch (ex: Exception) {
            Log.e(LOG_TAG, "Audience report upload failed.", ex)
        } finally {
            isUploading.set(false)
        }
    }

    /**
     * Returns false when not running or when the write failed, and true otherwise, whether or not
     * an upload starts.
     */
    fun recordMemberships(memberships: Set<Membership>, shouldUploadImmediately: Boolean = true, date: Date = Date()): Boolean {
        if (!running) return false
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            memberships.forEach {
                db.execSQL("""
                    INSERT INTO audiencereporting(date, audience_id, count, age) VALUES (?1, ?2, 1, ?3)
                        ON CONFLICT(date, audience_id) DO UPDATE SET count = count + 1, age = MIN(age, excluded.age)
                """, arrayOf(day(date), it.id, it.liveness.ordinal))
            }
            db.setTransactionSuccessful()
        } catch (ex: Exception) {
            Log.e(LOG_TAG, "Failed to record audience memberships.", ex)
            return false
        } finally {
            db.endTransaction()
        }
        // Only the caller that flips the flag from false to true starts an upload.
        if (shouldUploadImmediately && !isUploading.getAndSet(true)) {
            val report = readReport(date)
            // An empty report clears the flag right away, so the next call can try again.
            if (report.isEmpty()) isUploading.set(false) else scope.launch { upload(report, date) }
        }
        return true
    }

    private fun readReport(untilDate: Date): AudiencesUsageReport =
        database.readableDatabase.rawQuery(
            "SELECT date, audience_id, count, age FROM audiencereporting WHERE date < ?1", arrayOf(day(untilDate))
        ).use { cur ->
            AudiencesUsageReport().also { stats ->
                while (cur.moveToNext()) {
                    // The UNIQUE(date, audience_id) constraint means each row fills a distinct
                    // slot, so no assignment overwrites another audience.
                    stats.getOrPut(cur.getString(0)) { AudiencesUsageDayReport() }[cur.getString(1)] =
                        AudienceUsageStats(cur.getInt(2), cur.getInt(3))
                }
            }
        }

    companion object {
        private const val LOG_TAG = "AudienceReporter"

        /**
         * UTC and a fixed locale give yyyy-MM-dd text whose string order matches date order, which
         * the < comparisons in SQL depend on.
         */
        private fun day(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(date)

        @JvmStatic
        fun performDataRemoval(context: Context) {
            // Needs no reporter instance; use closes the database after all rows are deleted.
            AudiencesReportingDatabase(context).writableDatabase.use { it.execSQL("DELETE FROM audiencereporting") }
        }
    }
}
