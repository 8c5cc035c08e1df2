/*
 * Registers with native code and supplies random UUID strings through generate.
 */
package ai.numbereight.sdk.platform

import androidx.annotation.Keep
import java.util.UUID

object UUIDService {

    fun registerService() {
        register()
    }

    @Keep
    fun generate(): String {
        return UUID.randomUUID().toString()
    }

    private external fun register()
}
