/*
 * Gives native code two absolute paths under the app's files directory, numbereight/models and
 * numbereight/engine. These directories are not created here.
 */
package ai.numbereight.sdk.platform

import android.content.Context

import java.io.File

object FileService {

    fun registerService(context: Context) {
        val modelsPath = File(context.filesDir, "numbereight/models").absolutePath
        val persistencePath = File(context.filesDir, "numbereight/engine").absolutePath

        register(modelsPath, persistencePath)
    }

    private external fun register(modelPath: String, persistencePath: String)
}
