/*
 * Models an IAB audience as an id plus optional extension strings and converts it to and from
 * org.json. serializeToObject writes an "id" string and an "extensions" array, and serialize turns
 * that into text. The companion's string and array parsers each lead to the JSONObject parser,
 * which rebuilds one audience.
 */
package ai.numbereight.audiences

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class IABAudience(
	val id: String,
	val extensions: List<String> = listOf()
) {
	/**
	 * Extensions are sorted before joining, so their order does not matter: id "A" with ["z","b"]
	 * gives "A|b|z", and no extensions gives just "A".
	 */
	val extendedId: String = if (this.extensions.isNotEmpty()) {
		id + "|" + this.extensions.sorted().joinToString("|")
	}
	else {
		id
	}

	@Throws(JSONException::class)
	fun serialize():String {
		return this.serializeToObject().toString()
	}

	@Throws(JSONException::class)
	fun serializeToObject(): JSONObject {
		val json = JSONObject()
		json.put("id", this.id)

		val jsonExtensions = JSONArray()
		this.extensions.forEach {
			jsonExtensions.put(it)
		}
		json.put("extensions", jsonExtensions)

		return json
	}

	companion object {
		@Throws(JSONException::class)
		fun unserialize(jsonString: String): IABAudience {
			val json = JSONObject(jsonString)
			return this.unserialize(json)
		}

		@Throws(JSONException::class)
		fun unserializeList(jsonString: String): List<IABAudience> {
			val json = JSONArray(jsonString)
			return this.unserialize(json)
		}

		@Throws(JSONException::class)
		fun unserialize(json: JSONArray): List<IABAudience> {
			val audiences: MutableList<IABAudience> = mutableListOf()
			// Entries keep their array order, and a non-object element throws, which drops the
			// whole list.
			for (i in 0 until json.length()) {
				val entry = json.getJSONObject(i)
				val audience = this.unserialize(entry)
				audiences.add(audience)
			}
			return audiences
		}

		@Throws(JSONException::class)
		fun unserialize(json: JSONObject): IABAudience {
			val id = json.getString("id")

			// Both keys are required even though the constructor defaults extensions to empty, so
			// a missing "extensions" key throws JSONException.
			val jsonArray = json.getJSONArray("extensions")
			val extensions: MutableList<String> = mutableListOf()
			for (i in 0 until jsonArray.length()) {
				val ext = jsonArray.getString(i)
				extensions.add(ext)
			}

			return IABAudience(
				id,
				extensions
			)
		}
	}
}
