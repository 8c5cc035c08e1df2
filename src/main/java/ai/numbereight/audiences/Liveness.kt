/*
 * Lists how recent an audience membership is. Each value has a one-letter code, which
 * Membership.extendedId uses, and a lowercase string used in JSON.
 */
package ai.numbereight.audiences

import java.text.ParseException

enum class Liveness {
	LIVE,
	HAPPENED_TODAY,
	HAPPENED_THIS_WEEK,
	HAPPENED_THIS_MONTH,
	HABITUAL;

	fun code(): Char {
		return when (this) {
			LIVE -> 'L'
			HAPPENED_TODAY -> 'T'
			HAPPENED_THIS_WEEK -> 'W'
			HAPPENED_THIS_MONTH -> 'M'
			HABITUAL -> 'H'
		}
	}

	fun serialize(): String {
		return when(this) {
			LIVE -> "live"
			HAPPENED_TODAY -> "today"
			HAPPENED_THIS_WEEK -> "this_week"
			HAPPENED_THIS_MONTH -> "this_month"
			HABITUAL -> "habitual"
		}
	}

	companion object {
		@Throws(ParseException::class)
		fun unserialize(str: String): Liveness {
			// This reverses serialize and is case-sensitive, so any other text, such as "Live",
			// throws ParseException at offset 0.
			return when(str) {
				"live" -> LIVE
				"today" -> HAPPENED_TODAY
				"this_week" -> HAPPENED_THIS_WEEK
				"this_month" -> HAPPENED_THIS_MONTH
				"habitual" -> HABITUAL
				else -> throw ParseException("Unknown Liveness type: $str", 0)
			}
		}
	}
}
