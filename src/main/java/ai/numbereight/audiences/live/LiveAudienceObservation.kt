/*
 * Pairs a live audience's name and id with a day count.
 */
package ai.numbereight.audiences.live

data class LiveAudienceObservation(val name: String, val id: String, val daysSince: Int)
