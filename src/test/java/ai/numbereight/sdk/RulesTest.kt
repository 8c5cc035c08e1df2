/*
 * Tests of smaller SDK rules that need no server: which consent properties satisfy an object's
 * required list, how Parameters filters combine, how a subscription adapter turns an event into a
 * Glimpse, how snapshots are formatted, how CacheService reads and observes preferences, and how
 * LocaleService reads the configured locale. Each test builds its own inputs, and the cache test
 * clears CacheService's static stores itself because this class has no setUp.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.common.snapshots.JSONFormatter
import ai.numbereight.sdk.common.snapshots.QueryStringFormatter
import ai.numbereight.sdk.common.snapshots.Snapshotter
import ai.numbereight.sdk.platform.CacheService
import ai.numbereight.sdk.platform.LocaleService
import ai.numbereight.sdk.platform.sensors.Accelerometer
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEActivity
import ai.numbereight.sdk.types.event.Event
import ai.numbereight.sdk.types.event.Glimpse
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun requiredConsentNeedsEveryListedProperty() {
        val consent = ConsentOptions.withConsentToNone()
        listOf(
            ConsentOptionsProperty.ALLOW_PROCESSING,
            ConsentOptionsProperty.ALLOW_STORAGE,
            ConsentOptionsProperty.ALLOW_SENSOR_ACCESS
        ).forEach { consent.set(it, true) }
        assertTrue(consent.hasRequiredConsent(Accelerometer))
        assertFalse(consent.hasRequiredConsent(NumberEight))
        consent.set(ConsentOptionsProperty.ALLOW_USE_FOR_SECURITY, true)
        assertTrue(consent.hasRequiredConsent(NumberEight))
        // An empty list is met even when nothing is consented.
        assertTrue(ConsentOptions.withConsentToNone().hasRequiredConsent(object : IConsentable {
            override fun getRequiredConsentOptions() = listOf<ConsentOptionsProperty>()
        }))
    }

    @Test
    fun parametersJoinFiltersInCallOrder() {
        // and() joins the two filters with "|" in call order, so swapping the operands swaps the
        // halves: "unique" then "average:20s,3s", or the reverse.
        assertEquals("unique|average:20s,3s", Parameters.CHANGES_ONLY.and(Parameters.SENSITIVITY_SMOOTH).filter)
        assertEquals("average:20s,3s|unique", Parameters.SENSITIVITY_SMOOTH.and(Parameters.CHANGES_ONLY).filter)
    }

    @Test
    fun subscriptionGlimpseKeepsEveryValueAndPicksTheMostProbable() {
        var received: Glimpse<NEActivity>? = null
        val adapter = SubscriptionCallbackAdapter(object : NumberEight.SubscriptionCallback<NEActivity> {
            override fun onUpdated(glimpse: Glimpse<NEActivity>) {
                received = glimpse
            }
        })
        // The adapter's call takes a topic and an Event whose value is a list of value-probability
        // pairs; the Glimpse keeps them in order and picks running, whose 0.7 beats walking's 0.3.
        adapter.call("activity", Event("test", listOf(
            Glimpse.ValuePair(NEActivity("walking"), 0.3),
            Glimpse.ValuePair(NEActivity("running"), 0.7),
        )))
        val glimpse = received!!
        assertEquals("activity", glimpse.topic)
        assertEquals(listOf("walking", "running"), glimpse.values.map { it.value.value })
        assertEquals("running", glimpse.mostProbable.value)
    }

    @Test
    fun snapshotFormattersWriteJsonAndQueryStrings() {
        // linkedMapOf keeps insertion order, and every formatter below follows it, so place comes
        // before time.
        val state = linkedMapOf("place" to "home", "time" to "morning")
        // Query strings join key=value pairs with "&", and an empty map gives an empty string.
        assertEquals("place=home&time=morning", QueryStringFormatter<String>().format(state))
        assertEquals("", QueryStringFormatter<String>().format(mapOf()))
        // Snapshot.toString writes compact JSON, while JSONFormatter(2) puts each pair on its own
        // line indented by two spaces.
        assertEquals("{\"place\":\"home\",\"time\":\"morning\"}", Snapshotter.Snapshot(state).toString())
        assertEquals("{\n  \"place\": \"home\",\n  \"time\": \"morning\"\n}", JSONFormatter<String>(2).format(state))
    }

    @Test
    fun cacheReadsNonStringPreferencesAsText() {
        // Clears the cached stores so the preferences written just below are read afresh.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(CacheService::class.java, "stores").clear()
        context.getSharedPreferences("ai.numbereight.sdk", Context.MODE_PRIVATE).edit()
            .putBoolean("yes", true).putBoolean("no", false).putInt("count", 5).commit()
        // Booleans read back as "1" or "0", ints as decimal text, and a missing key as null.
        assertEquals("1", CacheService.getValue(context, "yes"))
        assertEquals("0", CacheService.getValue(context, "no"))
        assertEquals("5", CacheService.getValue(context, "count"))
        assertNull(CacheService.getValue(context, "missing"))

        NumberEight.currentContext = { context }
        val changes = mutableListOf<String?>()
        // Observing count with PRIVATE visibility reports the new value as text: the commit of 6
        // arrives once, as "6", before the observer is cancelled.
        val observer = CacheService.observe("count", CacheService.Visibility.PRIVATE, object : CacheService.ObserverCallback {
            override fun onChange(newValue: String?) { changes += newValue }
        })
        context.getSharedPreferences("ai.numbereight.sdk", Context.MODE_PRIVATE).edit().putInt("count", 6).commit()
        observer.cancel()
        assertEquals(listOf("6"), changes)
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    fun localeGivesTheFirstLocalesCountryAndLanguage() {
        assertEquals("CA", LocaleService.getCountryCode(context))
        assertEquals("fr", LocaleService.getLanguage(context))
    }
}
