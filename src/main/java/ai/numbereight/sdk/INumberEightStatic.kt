/*
 * Declares the process-wide entry points of the SDK: starting and stopping it with an API key, a
 * Context and ConsentOptions, adding data providers and start listeners, deleting user data,
 * reloading, and building Snapshotters over chosen topics.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.common.authorization.AuthorizationChallengeHandler
import ai.numbereight.sdk.common.snapshots.Snapshotter
import android.content.Context

interface INumberEightStatic {
    fun addDataProvider(provider: NumberEight.DataProvider)
    fun addOnStartListener(listener: NumberEight.OnStartListener)
    fun deleteUserData(context: Context)
    /**
     * Without arguments this uses Snapshotter.defaultFilters. The List overload names topics only,
     * with no Parameters for each topic.
     */
    fun makeSnapshotter(topics: Map<String, Parameters> = Snapshotter.defaultFilters): Snapshotter
    fun makeSnapshotter(topics: List<String>): Snapshotter
    fun reload()
    /**
     * The four start overloads differ only in whether they take an AuthorizationChallengeHandler,
     * an OnStartListener, or both. ConsentOptions is required in every one, and each returns an
     * APIToken.
     */
    fun start(apiKey: String, context: Context, consentOptions: ConsentOptions): NumberEight.APIToken
    fun start(apiKey: String, context: Context, consentOptions: ConsentOptions, onStart: NumberEight.OnStartListener): NumberEight.APIToken
    fun start(apiKey: String, context: Context, consentOptions: ConsentOptions, onAuthorizationChallenge: AuthorizationChallengeHandler): NumberEight.APIToken
    fun start(apiKey: String, context: Context, consentOptions: ConsentOptions, onAuthorizationChallenge: AuthorizationChallengeHandler, onStart: NumberEight.OnStartListener): NumberEight.APIToken
    fun stop()
}
