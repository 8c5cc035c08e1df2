/*
 * Runs the context SDK end to end inside a Robolectric test. It starts the SDK against a local
 * backend, changes consent, publishes activity and place events and reads them back through a
 * subscription and a snapshotter, then starts and stops the Insights and Audiences recorders and
 * deletes user data. Start and the recorders report their outcome by filling a queue through a
 * listener, and await drains each queue while idling the main Looper so that callbacks posted
 * there can run. The backend is stopped in finally, so a failing step does not leave it running.
 */
import ai.numbereight.audiences.Audiences
import ai.numbereight.insights.Insights
import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.snapshots.JSONFormatter
import ai.numbereight.sdk.common.snapshots.QueryStringFormatter
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEActivity
import ai.numbereight.sdk.types.NEPlace
import ai.numbereight.sdk.types.event.Event
import ai.numbereight.sdk.types.event.Glimpse
import android.os.Bundle
import android.os.Looper
import backend.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The context SDK used as an app would use it, under Robolectric (Android's host here). The backend
 * is the local stand-in, which refuses every API key.
 * Run: mvn -B -q test -Dtest=ContextSdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ContextSdkExample {

    /**
     * Polls up to 100 times, idling the main Looper before each 50 ms poll, so it waits at most
     * about 5 seconds and returns null if nothing arrived. The idle comes first because callbacks
     * posted to the main Looper run only when the test idles it.
     */
    private fun <T> LinkedBlockingQueue<T>.await(): T? {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    /**
     * Turns a start outcome into one text entry, "success" or "failure: " plus the exception, on
     * the given queue, so each start call has its own queue to wait on.
     */
    private fun listener(results: LinkedBlockingQueue<String>) = object : NumberEight.OnStartListener {
        override fun onSuccess() {
            results.add("success")
        }

        override fun onFailure(ex: Exception) {
            results.add("failure: $ex")
        }
    }

    @Test
    fun run() {
        val backend = BackendServer.start()
        val context = RuntimeEnvironment.getApplication()
        try {
            val started = LinkedBlockingQueue<String>()
            // The returned token is kept because Insights and Audiences are started with it below;
            // the outcome itself is read from the started queue.
            val token = NumberEight.start("my-api-key", context, ConsentOptions.withConsentToAll(), listener(started))
            // A timed-out await prints as "null" here rather than failing.
            println("start: ${started.await()}; isStarted=${NumberEight.isStarted}; server saw ${backend.requests}")

            NumberEight.addOnConsentChangeListener(object : NumberEight.OnConsentChangeListener {
                override fun consentChanged(consentOptions: ConsentOptions) {
                    println("consent changed: ${consentOptions.serialize()}")
                }
            })
            println("consent: ${NumberEight.consentOptions.serialize()}")
            // Withdraws only device-info consent, and the next line restores full consent; the
            // listener registered above is where any resulting change gets printed.
            NumberEight.consentOptions = ConsentOptions.withConsentToAll()
                .apply { set(ConsentOptionsProperty.ALLOW_USE_OF_DEVICE_INFO, false) }
            NumberEight.consentOptions = ConsentOptions.withConsentToAll()
            println("device id: ${NumberEight.getDeviceId(context)}")

            // Publishers let the example push its own activity and place values onto these topics.
            val activity = NumberEight.engine.registerPublisher(NumberEight.kNETopicActivity)
            val place = NumberEight.engine.registerPublisher(NumberEight.kNETopicPlace)
            val glimpses = LinkedBlockingQueue<Glimpse<NEActivity>>()
            // ne holds this subscription so unsubscribeFromAll can cancel it at the end.
            val ne = NumberEight().onActivityUpdated(object : NumberEight.SubscriptionCallback<NEActivity> {
                override fun onUpdated(glimpse: Glimpse<NEActivity>) {
                    glimpses.add(glimpse)
                }
            })
            // Covers both topics published below and is read twice, once per formatter.
            val snapshotter = NumberEight.makeSnapshotter(listOf(NumberEight.kNETopicActivity, NumberEight.kNETopicPlace))
            activity.publish(Event("example", NEActivity("walking")))
            place.publish(Event("example", NEPlace("home")))
            // The !! turns an await timeout into a NullPointerException, which fails the test.
            val glimpse = glimpses.await()!!
            println("glimpse: topic=${glimpse.topic} mostProbable=${glimpse.mostProbable}")
            println("snapshot JSON: ${snapshotter.takeSnapshot().toString(JSONFormatter())}")
            println("snapshot query: ${snapshotter.takeSnapshot().toString(QueryStringFormatter())}")

            val insights = LinkedBlockingQueue<String>()
            Insights.startRecording(token, onStart = listener(insights))
            println("Insights start: ${insights.await()}; recording=${Insights.isRecording()}")
            println("marker added: ${Insights.addMarker("checkout", Bundle().apply { putString("item", "book") })}")

            val audiences = LinkedBlockingQueue<String>()
            Audiences.startRecording(token, listener(audiences))
            println("Audiences start: ${audiences.await()}")
            activity.publish(Event("example", NEActivity("running")))
            // No callback signals that Audiences has handled the running event, so a fixed pause
            // is used before reading the ids.
            Thread.sleep(200)
            println("Audiences ids: ${Audiences.currentIds}")

            // Teardown cancels the subscription first, then stops the recorders, then deletes user
            // data, so the device id printed afterwards can be compared with the one printed
            // earlier.
            ne.unsubscribeFromAll()
            Audiences.stopRecording()
            Insights.stopRecording()
            NumberEight.deleteUserData(context)
            println("user data deleted; new device id: ${NumberEight.getDeviceId(context)}")
            println("server saw ${backend.requests}")
        } finally {
            backend.stop()
        }
    }
}
