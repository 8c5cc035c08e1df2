/*
 * Turns a snapshot's key-to-value map into a single string.
 */
package ai.numbereight.sdk.common.snapshots

interface IFormatter<R> {

    fun format(state: Map<String, R>): String

}
