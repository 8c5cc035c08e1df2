/*
 * Can be paused and resumed, and produces snapshots, optionally through a translator.
 */
package ai.numbereight.sdk.common.snapshots

interface ISnapshotter {

    fun pause()

    fun resume()

    fun takeSnapshot(): ISnapshot<String>

    fun <R> takeSnapshot(translator: ITranslator<R>): ISnapshot<R>

}
