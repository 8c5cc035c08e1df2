/*
 * Erases the SDK's local data in three steps: each data provider's own removal, then the SDK's
 * private shared preferences, then the engine folder under filesDir.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import android.content.Context
import java.io.File

object DataDeleter {
    fun deleteData(ne: NumberEight.Companion, context: Context) {
        ne.dataProviders.toList().forEach { it.performDataRemoval(context) }
        // commit() writes the cleared preferences synchronously, so they are gone from disk before
        // this method returns.
        context.getSharedPreferences("ai.numbereight.sdk", Context.MODE_PRIVATE).edit().clear().commit()
        File(context.filesDir, "numbereight/engine").deleteRecursively()
    }
}
