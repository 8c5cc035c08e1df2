/*
 * Sends stored insight sessions to the insights sessions endpoint, one POST per session, in
 * metadata insertion order. start must run first to set the URL; until then upload returns at
 * once. After a 2xx reply, a finished session is deleted entirely, while the current session loses
 * only the rows that were sent. A network error, a refusal or an inactive scope ends the whole
 * pass, leaving the remaining sessions for a later call.
 */
package ai.numbereight.insights.logging

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.ServerDetails
import ai.numbereight.sdk.engine.Engine
import android.content.Context
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class Uploader(context: Context, private val database: InsightsDatabase, private val client: OkHttpClient) {
    private var url: HttpUrl? = null

    fun start(deviceData: InsightsLogger.DeviceData) {
        url = (ServerDetails.baseUrl() + "/insights/sessions").toHttpUrl()
        // Touching writableDatabase opens the database, creating its tables if needed, before any
        // upload reads from it.
        database.writableDatabase
    }

    fun upload(scope: CoroutineScope, apiKey: String, currentSession: String?) {
        val url = url ?: return
        // The session list is read in full, and its cursor closed, before any network call.
        val sessions = database.readableDatabase.rawQuery("SELECT session, metadata FROM sessionmeta ORDER BY rowid", null).use {
            buildList { while (it.moveToNext()) add(it.getString(0) to it.getString(1)) }
        }
        for ((session, metadata) in sessions) {
            if (!scope.isActive) return
            // Ends as the highest rowid sent, which bounds the delete for the current session.
            var lastRow = 0L
            val rows = JSONArray()
            database.readableDatabase.rawQuery("SELECT rowid, data, state, timestamp FROM sessiondata WHERE session = ? ORDER BY rowid", arrayOf(session)).use {
                while (it.moveToNext()) {
                    lastRow = it.getLong(0)
                    rows.put(JSONObject()
                            .put("data", JSONObject(it.getString(1)))
                            .put("state", JSONObject(it.getString(2)))
                            .put("timestamp", it.getString(3)))
                }
            }
            // A session with no data rows is skipped and its metadata row stays.
            if (rows.length() == 0) continue
            val body = JSONObject().put("session", session).put("metadata", JSONObject(metadata)).put("data", rows)
            val request = Request.Builder().url(url)
                    .header(ServerDetails.AUTHORIZATION_HEADER, "${ServerDetails.AUTHORIZATION_TYPE} $apiKey")
                    .header(ServerDetails.SDK_VERSION_HEADER, Engine.VERSION)
                    .header(ServerDetails.CONSENT_OPTIONS_HEADER, NumberEight.consentOptions.serialize())
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
            val code = try {
                // Only the status code is kept; use closes the response.
                client.newCall(request).execute().use { it.code }
            } catch (e: IOException) {
                Log.w("Uploader", "Upload of session $session failed", e)
                // An IOException ends the pass; other exceptions propagate to the caller.
                return
            }
            if (code !in 200..299) {
                Log.w("Uploader", "Upload of session $session refused with HTTP $code")
                return
            }
            if (session == currentSession) {
                // Rows 1 to 5 sent while row 6 was being written means rows 1 to 5 are deleted and
                // row 6 waits for the next upload.
                database.writableDatabase.delete("sessiondata", "session = ? AND rowid <= ?", arrayOf(session, lastRow.toString()))
            } else {
                database.deleteSession(session)
            }
        }
    }
}
