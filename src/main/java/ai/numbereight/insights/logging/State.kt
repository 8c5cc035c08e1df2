/*
 * A mutable flag whose value property builds a new JSON object on each read.
 */
package ai.numbereight.insights.logging

import org.json.JSONObject

class State(var mostProbableOnly: Boolean) {
    val value: JSONObject
        get() = JSONObject().put("most_probable_only", mostProbableOnly)
}
