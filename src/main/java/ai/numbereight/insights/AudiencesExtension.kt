/*
 * Forwards recording setup to Insights and caches audience memberships as a JSON array, both in
 * memory and in private shared preferences.
 */
package ai.numbereight.insights

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import android.content.Context
import org.json.JSONArray

internal object AudiencesExtension {
    private const val LOG_TAG = "AudiencesExtension"
    private const val PREFS_NAME = "ai.numbereight.audiences"

    fun _initializeInsights(apiToken: NumberEight.APIToken, config: RecordingConfig) {
        Insights._initializeRecording(apiToken, config)
    }

    // Kept in memory as well as stored on disk.
    private var audienceMemberships_: JSONArray? = null
    var audienceMemberships: JSONArray?
        get() {
            // The memory copy wins; disk is read only while it is null, and that result is not
            // cached.
            audienceMemberships_?.let { return it }

            val prefs = Insights.context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?: return null
            return try {
                // A missing key parses as an empty array; unparsable stored text is logged and
                // gives null.
                JSONArray(prefs.getString("memberships", "[]"))
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Could not read cached Audience memberships", e)
                null
            }
        }
        set(value) {
            // With no context, only the memory copy changes.
            Insights.context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.
                putString("memberships", value?.toString())?.apply()
            audienceMemberships_ = value
        }
}
