/*
 * Default challenge handler; it only logs the refused-key error under the SDK log tag and takes no
 * other action.
 */
package ai.numbereight.sdk.common.authorization

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.exceptions.AuthException

class DefaultAuthorizationChallengeHandler : AuthorizationChallengeHandler {
    override fun onAuthorizationChallenge(ex: AuthException) {
        Log.e(NumberEight.LOG_TAG, "The API key was refused.", ex)
    }
}
