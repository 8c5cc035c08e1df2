/*
 * Under the shared lock, stops the daemon, shuts the SDK down and restarts it with the daemon's
 * start configuration. Without a daemon it does nothing, and a ConsentException leaves everything
 * stopped.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.platform.SdkStarter

internal object ReloadTask : Runnable {
    override fun run() {
        synchronized(NumberEight.lock) {
            val daemon = NumberEight.daemon ?: return
            daemon.stop()
            SdkStarter.shutdown(NumberEight)
            try {
                SdkStarter.restart(NumberEight, daemon.startConfiguration())
                daemon.start()
            } catch (error: ConsentException) {}
        }
    }
}
