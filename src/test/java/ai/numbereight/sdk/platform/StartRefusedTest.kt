package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.exceptions.AuthException
import android.os.Looper
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartRefusedTest {
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        backend = BackendServer.start()
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    @Test
    fun startWithAnyKeyIsRefusedByTheBackend() {
        val done = CountDownLatch(1)
        var failure: Exception? = null
        var succeeded = false
        NumberEight.start("any-key", RuntimeEnvironment.getApplication(), ConsentOptions.withConsentToAll(),
            object : NumberEight.OnStartListener {
                override fun onSuccess() {
                    succeeded = true
                    done.countDown()
                }

                override fun onFailure(ex: Exception) {
                    failure = ex
                    done.countDown()
                }
            })
        for (i in 0 until 200) {
            if (done.await(50, TimeUnit.MILLISECONDS)) break
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertFalse(succeeded)
        assertTrue(failure is AuthException)
        assertFalse(NumberEight.isStarted)
        assertEquals(listOf("GET /auth"), backend.requests)
    }
}
