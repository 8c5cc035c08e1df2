/*
 * Robolectric tests of the NumberEight entry points: starting with a key, storing consent and
 * telling listeners, device ids, topic subscriptions, snapshots, the engine's publishers and
 * sensors, and removing user data. Many results come back on other threads or through the main
 * Looper, so tests gather them in queues and read them with next(), which idles the main Looper
 * between short polls. setUp empties CacheService's static stores before every test so values
 * cached for an earlier application are not read again. Tests that start a BackendServer stop it
 * in finally, so it stops even when an assertion fails.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.common.authorization.AuthorizationChallengeHandler
import ai.numbereight.sdk.common.exceptions.AuthException
import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.Sensor
import ai.numbereight.sdk.platform.CacheService
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEActivity
import ai.numbereight.sdk.types.NEPlace
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.NEWeather
import ai.numbereight.sdk.types.event.Event
import ai.numbereight.sdk.types.event.Glimpse
import android.content.Context
import android.os.Build
import android.os.Looper
import backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NumberEightTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // CacheService keeps its stores for the process; each test has a new application.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(CacheService::class.java, "stores").clear()
    }

    /**
     * Waits up to about 5 seconds (100 rounds of a 50 ms poll) for an item, idling the main Looper
     * before each poll so callbacks posted to the main thread can run and enqueue; returns null if
     * nothing arrives.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T? {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    /**
     * Success is recorded as an IllegalStateException carrying "started" so one Exception? queue
     * holds either outcome, and a start that wrongly succeeds fails the type checks that follow.
     */
    private fun startListener(outcomes: LinkedBlockingQueue<Exception?>) = object : NumberEight.OnStartListener {
        override fun onSuccess() {
            outcomes.add(IllegalStateException("started"))
        }

        override fun onFailure(ex: Exception) {
            outcomes.add(ex)
        }
    }

    @Test
    fun startIsRefusedAndTheChallengeHandlerIsTold() {
        val backend = BackendServer.start()
        try {
            val outcomes = LinkedBlockingQueue<Exception?>()
            val challenges = LinkedBlockingQueue<AuthException>()
            // The server refuses the key, and the challenge handler is given the AuthException
            // that also reaches the start listener.
            val token = NumberEight.start("key", context, ConsentOptions.withConsentToAll(),
                AuthorizationChallengeHandler { challenges.add(it) }, startListener(outcomes))

            val outcome = outcomes.next()
            assertTrue(outcome is AuthException)
            // The listener and the challenge handler must have received equal exceptions.
            assertEquals(outcome, challenges.poll())
            assertFalse(NumberEight.isStarted)
            assertFalse(NumberEight.isRunning)
            // After the refused start the token's daemon handler must still run posted work within
            // 5 seconds.
            val ran = CountDownLatch(1)
            token.daemonHandler.post { ran.countDown() }
            assertTrue(ran.await(5, TimeUnit.SECONDS))
            // Exactly one request reaches the server: the key check.
            assertEquals(listOf("GET /auth"), backend.requests)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun startWithoutRequiredConsentFailsBeforeTheKeyCheck() {
        val backend = BackendServer.start()
        try {
            val outcomes = LinkedBlockingQueue<Exception?>()
            // Everything is allowed except storage, which start needs, so start fails with
            // ConsentException and the server sees no request at all, showing consent is checked
            // first.
            val consent = ConsentOptions.withConsentToAll().apply { set(ConsentOptionsProperty.ALLOW_STORAGE, false) }
            NumberEight.start("key", context, consent, startListener(outcomes))

            assertTrue(outcomes.next() is ConsentException)
            assertTrue(backend.requests.isEmpty())
            assertFalse(NumberEight.isStarted)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun consentIsStoredAndToldToListenersUntilRemoved() {
        val seen = mutableListOf<ConsentOptions>()
        val listener = object : NumberEight.OnConsentChangeListener {
            override fun consentChanged(consentOptions: ConsentOptions) {
                seen += consentOptions
            }
        }
        NumberEight.addOnConsentChangeListener(listener)
        val consent = ConsentOptions.withConsentToNone().apply { set(ConsentOptionsProperty.ALLOW_STORAGE, true) }
        // Setting consentOptions stores the options and tells each registered listener once, with
        // that same object.
        NumberEight.consentOptions = consent

        assertEquals(consent, NumberEight.consentOptions)
        assertTrue(NumberEight.consentOptions.hasConsent(ConsentOptionsProperty.ALLOW_STORAGE))
        assertFalse(NumberEight.consentOptions.hasConsent(ConsentOptionsProperty.ALLOW_PROCESSING))
        assertEquals(listOf(consent), seen)

        // Once removed, the listener hears nothing of the next change, so seen keeps its single
        // entry.
        NumberEight.removeOnConsentChangeListener(listener)
        NumberEight.consentOptions = ConsentOptions.withConsentToAll()
        assertEquals(1, seen.size)
    }

    @Test
    fun deviceIdNamesTheDeviceOnlyWithDeviceInfoConsent() {
        // Without device-info consent the id is 36 characters drawn from 0-9, A-F and '-'.
        NumberEight.consentOptions = ConsentOptions.withConsentToNone()
        val anonymous = NumberEight.getDeviceId(context)
        assertTrue(anonymous.matches(Regex("[0-9A-F-]{36}")))

        // Granting device-info consent later does not change an id that is already stored.
        NumberEight.consentOptions = ConsentOptions.withConsentToNone()
            .apply { set(ConsentOptionsProperty.ALLOW_USE_OF_DEVICE_INFO, true) }
        assertEquals(anonymous, NumberEight.getDeviceId(context))

        // Clearing the SDK's preferences drops the stored id, so the next call builds a new one
        // while device-info consent is held.
        context.getSharedPreferences("ai.numbereight.sdk", Context.MODE_PRIVATE).edit().clear().commit()
        val named = NumberEight.getDeviceId(context)
        // Expected form is manufacturer, dot, model, dot, with spaces removed, then 7 more
        // characters: a manufacturer "A B" and model "C 1" give the prefix "AB.C1." and a
        // 13-character id.
        val prefix = "${Build.MANUFACTURER}.${Build.MODEL}.".replace(" ", "")
        assertTrue(named, named.startsWith(prefix) && named.length == prefix.length + 7)
    }

    @Test
    fun subscriptionsDeliverGlimpsesUntilUnsubscribed() {
        // Publishers are registered before subscribing; each publish reaches the subscribers of
        // its own topic only.
        val activity = NumberEight.engine.registerPublisher(NumberEight.kNETopicActivity)
        val situation = NumberEight.engine.registerPublisher("situation")
        val glimpses = LinkedBlockingQueue<Glimpse<*>>()
        // onActivityUpdated subscribes to the activity topic with a typed callback, while
        // subscribeTo takes any topic name.
        val ne = NumberEight()
            .onActivityUpdated(object : NumberEight.SubscriptionCallback<NEActivity> {
                override fun onUpdated(glimpse: Glimpse<NEActivity>) {
                    glimpses.add(glimpse)
                }
            })
            .subscribeTo("situation", object : NumberEight.SubscriptionCallback<NEType> {
                override fun onUpdated(glimpse: Glimpse<NEType>) {
                    glimpses.add(glimpse)
                }
            })

        activity.publish(Event("test", NEActivity("walking")))
        val glimpse = glimpses.next()!!
        assertEquals("activity", glimpse.topic)
        // mostProbable is the single value published, and it serializes as its plain name.
        assertEquals("walking", glimpse.mostProbable.serialize())

        // After unsubscribing from activity the running event is not delivered, so the next
        // glimpse in the queue is the situation one.
        ne.unsubscribeFromActivity()
        activity.publish(Event("test", NEActivity("running")))
        situation.publish(Event("test", NEActivity("working")))
        assertEquals("situation", glimpses.next()!!.topic)

        // With every subscription removed, nothing arrives within 100 ms.
        ne.unsubscribeFromAll()
        situation.publish(Event("test", NEActivity("resting")))
        assertNull(glimpses.poll(100, TimeUnit.MILLISECONDS))
        activity.close()
        situation.close()
    }

    @Test
    fun snapshotterKeepsTheLatestValueOfEachTopicWhileResumed() {
        val place = NumberEight.engine.registerPublisher("place")
        val weather = NumberEight.engine.registerPublisher("weather")
        // time is listed but has no publisher here, so snapshots hold only place and weather.
        val snapshotter = NumberEight.makeSnapshotter(listOf("place", "weather", "time"))

        place.publish(Event("test", NEPlace("home")))
        weather.publish(Event("test", NEWeather("rain")))
        // Of the two weather events only the later one, sun, is kept.
        weather.publish(Event("test", NEWeather("sun")))
        assertEquals(mapOf("place" to "home", "weather" to "sun"), snapshotter.takeSnapshot().toDict())

        // While paused the snapshotter takes no new events, so place stays home.
        snapshotter.pause()
        place.publish(Event("test", NEPlace("work")))
        assertEquals("home", snapshotter.takeSnapshot().toDict()["place"])
        place.close()
        weather.close()
    }

    @Test
    fun engineServesRequestsThroughCustomPublishersAndSensors() {
        val engine = NumberEight.engine
        // A publisher registered with an EventHandler answers engine.request through onRequest,
        // while publish sets the value that engine.get returns.
        val channel = engine.registerPublisher("custom/publisher", object : Engine.EventHandler {
            override fun onStart() {}
            override fun onStop() {}
            override fun onRequest(callback: Engine.RequestCallback) = callback.call(Event("handler", NEPlace("asked")))
            override fun onSetQoS(qos: ai.numbereight.sdk.common.QoSLevel) = null
        })
        assertTrue(engine.publisherExists("custom/publisher"))
        val events = LinkedBlockingQueue<Event>()
        // request returns true for a topic that has a publisher and later calls back with the
        // handler's event.
        assertTrue(engine.request("custom/publisher") { _, event -> events.add(event) })
        assertEquals("asked", (events.next()!!.value() as NEPlace).value)
        channel.publish(Event("test", NEPlace("pushed")))
        assertEquals("pushed", (engine.get("custom/publisher")!!.value() as NEPlace).value)
        channel.close()
        // Publishing on a closed channel throws ChannelClosed.
        assertThrows(ChannelClosed::class.java) { channel.publish(Event("test", NEPlace("late"))) }

        // A Sensor publishes under its own topic; publish, called from the subclass, sends a value
        // on it.
        val sensor = object : Sensor(engine, "custom/sensor") {
            var started = false
            override fun onStart() {
                started = true
            }

            fun emit(place: String) = publish(NEPlace(place))
        }
        sensor.init()
        val subscription = engine.subscribe("custom/sensor") { _, event -> events.add(event) }
        // By the time init has run and a subscription exists, onStart has been called.
        assertTrue(sensor.started)
        sensor.emit("sensed")
        assertEquals("sensed", (events.next()!!.value() as NEPlace).value)
        // A request to the sensor's topic is answered with the last value it published.
        assertTrue(engine.request("custom/sensor") { _, event -> events.add(event) })
        assertEquals("sensed", (events.next()!!.value() as NEPlace).value)
        subscription.cancel()
        sensor.close()
        // Closing the sensor removes its publisher from the engine.
        assertFalse(engine.publisherExists("custom/sensor"))
    }

    @Test
    fun deleteUserDataAsksEachProviderAndForgetsTheDeviceId() {
        val asked = mutableListOf<Context>()
        NumberEight.addDataProvider(object : NumberEight.DataProvider {
            override fun performDataRemoval(context: Context) {
                asked += context
            }
        })
        val before = NumberEight.getDeviceId(context)

        NumberEight.deleteUserData(context)

        assertEquals(listOf(context), asked)
        assertNotEquals(before, NumberEight.getDeviceId(context))
    }
}
