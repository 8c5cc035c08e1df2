/*
 * Represents membership in a named audience, with its IAB audiences and liveness, stored in JSON
 * under "id", "name", "iab_ids" and "liveness". Parsing follows IABAudience: the string and array
 * parsers lead to the JSONObject parser. That parser hands each iab_ids entry to
 * IABAudience.unserialize and the liveness text to Liveness.unserialize, so every parse failure
 * comes out as JSONException.
 */
package ai.numbereight.audiences

import java.text.ParseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Membership(
	val id: String,
	val name: String,
	val iabIds: List<IABAudience> = listOf(),
	val liveness: Liveness
) {
	/**
	 * The liveness code is appended, so id "42" with HABITUAL gives "42|H". IAB ids are left out,
	 * so memberships that differ only in iabIds share this value.
	 */
	val extendedId: String = id + "|" + liveness.code()

	@Throws(JSONException::class)
	fun serialize(): String {
		return this.serializeToObject().toString()
	}

	@Throws(JSONException::class)
	fun serializeToObject(): JSONObject {
		val json = JSONObject()
		json.put("id", this.id)
		json.put("name", this.name)

		val jsonIabIds = JSONArray()
		this.iabIds.forEach {
			jsonIabIds.put(it.serializeToObject())
		}
		json.put("iab_ids", jsonIabIds)

		json.put("liveness", this.liveness.serialize())

		return json
	}

	companion object {
		@Throws(JSONException::class)
		fun unserialize(jsonString: String): Membership {
			val json = JSONObject(jsonString)
			return this.unserialize(json)
		}

		@Throws(JSONException::class)
		fun unserializeList(jsonString: String): List<Membership> {
			val json = JSONArray(jsonString)
			return this.unserialize(json)
		}

		@Throws(JSONException::class)
		fun unserialize(json: JSONArray): List<Membership> {
			val members = mutableListOf<Membership>()
			for (i in 0 until json.length()) {
				val entry = json.getJSONObject(i)
				val membership = this.unserialize(entry)
				members.add(membership)
			}
			return members
		}

		@Throws(JSONException::class)
		fun unserialize(json: JSONObject): Membership {
			// All four keys are required, and getString or getJSONArray throws JSONException when
			// one is missing.
			val id = json.getString("id")
			val name = json.getString("name")

			val jsonIabIds = json.getJSONArray("iab_ids")
			val iabIds = mutableListOf<IABAudience>()
			for (i in 0 until jsonIabIds.length()) {
				val entry = jsonIabIds.getJSONObject(i)
				iabIds.add(IABAudience.unserialize(entry))
			}

			val livenessStr = json.getString("liveness")
			// An unknown liveness value is reported as a JSON error
			val liveness = try {
				Liveness.unserialize(livenessStr)
			} catch (e: ParseException) {
				// Only the message is carried over, and the ParseException is not attached as a
				// cause.
				throw JSONException(e.message)
			}

			return Membership(
				id,
				name,
				iabIds,
				liveness
			)
		}
	}
}
