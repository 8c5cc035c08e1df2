/*
 * Formats the map as a JSON object string, pretty-printed at indentSpaces when that is set and
 * compact otherwise.
 */
package ai.numbereight.sdk.common.snapshots

import org.json.JSONObject

class JSONFormatter<R>(private val indentSpaces: Int? = null) : IFormatter<R> {

    override fun format(state: Map<String, R>): String
            = JSONObject(state).let {
                indentSpaces?.let { spaces ->
                    it.toString(spaces)
                } ?: it.toString()
            }

}
