/*
 * Under the shared lock, stops any daemon and shuts the SDK down.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.platform.SdkStarter

internal object StopTask : Runnable {
    override fun run() {
        synchronized(NumberEight.lock) {
            NumberEight.daemon?.stop()
            SdkStarter.shutdown(NumberEight)
        }
    }
}
