/*
 * Provides one process-wide background thread and a Handler bound to its looper, so callers can
 * post work onto a single shared queue. The thread is created and started the first time
 * getInstance is called.
 */
package ai.numbereight.sdk.common

import android.os.Handler
import android.os.HandlerThread

class WorkerThreads private constructor() {

    private val thread = HandlerThread("NumberEightWorker").apply { start() }

    private val handler = Handler(thread.looper)

    fun getThread(): Thread = thread

    fun getHandler(): Handler = handler

    companion object {
        private val workerThreads: WorkerThreads by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { WorkerThreads() }

        @JvmStatic
        fun getInstance(): WorkerThreads = workerThreads
    }
}
