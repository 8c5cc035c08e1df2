/*
 * A topic-to-value map, convertible to a string directly or through an IFormatter.
 */
package ai.numbereight.sdk.common.snapshots

interface ISnapshot<R> {

    fun toDict(): Map<String, R>

    override fun toString(): String

    fun toString(formatter: IFormatter<R>): String

}
