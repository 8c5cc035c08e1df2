package ai.numbereight.audiences.telemetry

import org.json.JSONObject

/**
 * Usage per day (yyyy-MM-dd, UTC).
 */
class AudiencesUsageReport : HashMap<String, AudiencesUsageDayReport>() {
    fun toJson(): JSONObject = JSONObject().apply {
        this@AudiencesUsageReport.forEach { (date, day) -> put(date, day.toJson()) }
    }
}

/**
 * Usage per audience id on one day.
 */
class AudiencesUsageDayReport : HashMap<String, AudienceUsageStats>() {
    fun toJson(): JSONObject = JSONObject().apply {
        this@AudiencesUsageDayReport.forEach { (id, stats) ->
            put(id, JSONObject().put("count", stats.count).put("age", stats.age))
        }
    }
}

/**
 * @property count How often the audience was among the memberships read that day.
 * @property age The freshest liveness it had that day, as [ai.numbereight.audiences.Liveness] ordinal.
 */
data class AudienceUsageStats(val count: Int, val age: Int)
