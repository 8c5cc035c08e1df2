/*
 * Callback that receives the AuthException raised when the API key is refused.
 */
package ai.numbereight.sdk.common.authorization

import ai.numbereight.sdk.common.exceptions.AuthException

fun interface AuthorizationChallengeHandler {
    fun onAuthorizationChallenge(ex: AuthException)
}
