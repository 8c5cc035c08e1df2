/*
 * Starts, shuts down and restarts the SDK around shared companion state guarded by ne.lock. start
 * stores the API key and application context, creates the daemon if none exists yet, and returns a
 * token at once; the outcome arrives later through the start listeners. Without consent the
 * listeners fail with ConsentException. Otherwise the key is checked asynchronously. On success
 * the daemon and inference start; on refusal the error goes to the challenge handler. finish
 * delivers the outcome to the listeners that are pending at that moment and then clears them.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.authorization.AuthorizationChallengeHandler
import ai.numbereight.sdk.common.exceptions.AuthException
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.platform.ConsentService.ConsentOptionsHolder
import ai.numbereight.sdk.platform.sensors.IDaemonInitializable
import android.content.Context

internal object SdkStarter {

    private const val CONSENT_MESSAGE = "NumberEight does not have the appropriate consent required to run."

    fun start(
        ne: NumberEight.Companion,
        apiKey: String,
        context: Context,
        consentOptions: ConsentOptions,
        handler: AuthorizationChallengeHandler
    ): NumberEight.APIToken {
        // Falls back to the given context when it has no application context.
        val appContext = context.applicationContext ?: context
        val daemon = synchronized(ne.lock) {
            ne.apiKey = apiKey
            ne.currentContext = { appContext }
            // An existing daemon is reused, so repeated start calls share one instance.
            ne.daemon ?: Daemon().also { ne.daemon = it }
        }
        ConsentOptionsHolder.setConsentOptions(consentOptions)
        FileService.registerService(appContext)
        val token = NumberEight.APIToken(apiKey, appContext, consentOptions, daemon.handler)

        // Without consent the token is still returned, but the listeners fail and neither the key
        // check nor inference happens.
        if (!consentOptions.hasRequiredConsent(ne)) {
            finish(ne, ConsentException(CONSENT_MESSAGE))
            return token
        }
        AuthService.setApiKey(apiKey)
        AuthService.checkApiKey(apiKey) { success, ex ->
            if (success) {
                synchronized(ne.lock) {
                    daemon.start()
                    ne.isSupposedToBeRunning = true
                    ne.engine.startInference()
                }
                finish(ne, null)
            } else {
                // The check may fail without giving an exception. A default AuthException is
                // created so that the handler and the listeners always receive one.
                val error = ex ?: AuthException("The API key was refused.")
                handler.onAuthorizationChallenge(error)
                finish(ne, error)
            }
        }
        return token
    }

    private fun finish(ne: NumberEight.Companion, error: Exception?) {
        val listeners = synchronized(ne.lock) {
            // The listeners are snapshotted and cleared under the lock and then called outside it.
            // Listeners added after the snapshot wait for a later finish.
            ne.startListeners.toList().also { ne.startListeners.clear() }
        }
        listeners.forEach { if (error == null) it.onSuccess() else it.onFailure(error) }
    }

    /**
     * Only marks the SDK as not meant to run and stops inference, both under the lock.
     */
    fun shutdown(ne: NumberEight.Companion) {
        synchronized(ne.lock) {
            ne.isSupposedToBeRunning = false
            ne.engine.stopInference()
        }
    }

    @Throws(ConsentException::class)
    fun restart(ne: NumberEight.Companion, params: IDaemonInitializable.Params) {
        // Unlike start, restart throws the ConsentException instead of reporting it to listeners.
        // It also skips both the key check and the daemon.
        if (!ne.consentOptions.hasRequiredConsent(ne)) {
            throw ConsentException(CONSENT_MESSAGE)
        }
        synchronized(ne.lock) {
            ne.isSupposedToBeRunning = true
            params.engine.startInference()
        }
    }
}
