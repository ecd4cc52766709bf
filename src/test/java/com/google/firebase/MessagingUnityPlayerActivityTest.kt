/*
 * Robolectric tests that launch the game activity through a Host and check several behaviours: the
 * graphics flag on its command line, the launch overlay's size and lifetime, forwarding of
 * notification intents, system-bar behaviour, the back-button setting on resume and the passing on
 * of touches. The activity keeps state in static fields that outlive a launch. newProcess
 * therefore writes those fields back before each test, and again mid-test whenever a launch must
 * act as the first one in a new process. Delayed main-looper work runs only as idleFor moves the
 * clock.
 */
package com.google.firebase

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import com.google.firebase.messaging.MessageForwardingService
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import studio.soldara.game.Host

@RunWith(RobolectricTestRunner::class)
class MessagingUnityPlayerActivityTest {
    private val host = Host()
    private val activity get() = host.game.get()

    @Before
    fun newProcess() {
        // The activity keeps its overlay and back-button state in statics, once per process.
        val fresh = mapOf(
            "launchOverlayAdded" to false,
            "launchOverlay" to null,
            "setBackButtonLeavesAppMissing" to false,
            "setBackButtonLeavesApp" to null
        )
        for ((name, value) in fresh) {
            // The fields are static, hence the null receiver. isAccessible lets non-public fields
            // be written. A renamed field makes getDeclaredField throw NoSuchFieldException.
            MessagingUnityPlayerActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    @After
    fun stopBackend() = host.backend.stop()

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun unityCommandLineGetsTheGraphicsApiThatVkQualityRecommends() {
        // 0x401000 equals the VULKAN_1_1 threshold in this program's VKQuality class, and 0x400000
        // lies below it. So the first launch gets the Vulkan flag after the existing -batch with
        // one space, the second gets the GLES flag alone, and null adds no flag.
        host.launchGame(0x401000, "-batch")
        assertEquals("-batch -force-vulkan", host.unityPlayer().commandLine)
        host.launchGame(0x400000)
        assertEquals("-force-gles", host.unityPlayer().commandLine)
        host.launchGame(null, "-batch")
        assertEquals("-batch", host.unityPlayer().commandLine)
    }

    @Test
    fun launchLogoFollowsTheReferenceFrame() {
        RuntimeEnvironment.setQualifiers("w1080dp-h2400dp")
        host.launchGame(null)
        val logo = host.overlay()!!.getChildAt(0).layoutParams as FrameLayout.LayoutParams
        // On the wide screen below, each value is about 0.56 of these portrait ones (513/911,
        // 257/456, 171/304), so the logo shrinks and keeps its proportions.
        assertEquals(listOf(911, 456, 304), listOf(logo.width, logo.height, logo.topMargin))

        newProcess()
        RuntimeEnvironment.setQualifiers("w2400dp-h1080dp")
        host.launchGame(null)
        val wideLogo = host.overlay()!!.getChildAt(0).layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(513, 257, 171), listOf(wideLogo.width, wideLogo.height, wideLogo.topMargin))
    }

    @Test
    fun launchOverlayIsAddedOnceOnTopAndRemovedByHideOrAfterFifteenSeconds() {
        host.launchGame(null)
        val frame = host.unityPlayer().frameLayout
        assertSame(host.overlay(), frame.getChildAt(frame.childCount - 1))
        MessagingUnityPlayerActivity.hideLaunchOverlay()
        // A second hide must be harmless. The overlay is checked only after idleFor(0) has run
        // whatever the hides queued on the main looper.
        MessagingUnityPlayerActivity.hideLaunchOverlay()
        idleFor(0)
        assertNull(host.overlay())

        // A relaunch in the same process adds no overlay, because the static added flag is still
        // set.
        host.launchGame(null)
        assertNull(host.overlay())

        newProcess()
        host.launchGame(null)
        // The timeout lands between 14,000 and 15,000 ms after launch.
        idleFor(14_000)
        assertNotNull(host.overlay())
        idleFor(1_000)
        assertNull(host.overlay())
    }

    @Test
    fun notificationIntentIsForwardedAndStored() {
        host.launchGame(null)
        // Only an intent carrying google.message_id is forwarded with the RECEIVE action and its
        // other extras, such as score 7. Every intent with extras becomes the activity's intent,
        // and one without extras is ignored.
        val notification = Intent().putExtra("google.message_id", "m1").putExtra("score", "7")
        host.game.newIntent(notification)
        // nextStartedService takes the start off the queue, so the later null checks see only
        // starts made after this one.
        val forwarded = shadowOf(host.app).nextStartedService
        assertEquals(MessageForwardingService::class.java.name, forwarded.component!!.className)
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.action)
        assertEquals("7", forwarded.getStringExtra("score"))
        assertSame(notification, activity.intent)

        val otherExtras = Intent().putExtra("score", "8")
        host.game.newIntent(otherExtras)
        assertNull(shadowOf(host.app).nextStartedService)
        assertSame(otherExtras, activity.intent)

        host.game.newIntent(Intent(Intent.ACTION_MAIN))
        assertNull(shadowOf(host.app).nextStartedService)
        assertSame(otherExtras, activity.intent)
    }

    @Test
    fun systemBarsShowBySwipeAndRevealedBarsHideAgain() {
        host.launchGame(null)
        val bars = activity.window.insetsController!!
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE, bars.systemBarsBehavior)

        bars.show(WindowInsets.Type.systemBars())
        // Running the queued work before moving the clock places the hide between 2,400 and 2,500
        // ms after the show.
        idleFor(0)
        idleFor(2_400)
        assertTrue(activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        idleFor(100)
        assertFalse(activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))

        bars.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        host.game.windowFocusChanged(true)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE, bars.systemBarsBehavior)
    }

    @Test
    fun eachResumeKeepsBackInTheGameUntilTheCallFails() {
        host.launchGame(null)
        assertFalse(host.unityPlayer().backButtonLeavesApp)

        val player = UnityPlayerActivity::class.java.getDeclaredField("mUnityPlayer").apply { isAccessible = true }
        val failing = object : UnityPlayer(activity, null) {
            override fun setBackButtonLeavesApp(leavesApp: Boolean) = throw IllegalStateException("player gone")
        }
        val working = player.get(activity) as UnityPlayer
        player.set(activity, failing)
        // The resume must survive the throwing call. Once the working player is back and set to
        // true, a further resume leaves it true, so after one failure the activity stops making
        // the call.
        host.game.pause().resume()
        player.set(activity, working)
        working.backButtonLeavesApp = true
        host.game.pause().resume()
        assertTrue(working.backButtonLeavesApp)
    }

    @Test
    fun touchesReachSafeDkAndThenTheGame() {
        host.launchGame(null)
        var touched = false
        host.unityPlayer().frameLayout.setOnTouchListener { _, _ -> true.also { touched = true } }
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        assertTrue(ShadowLog.getLogsForTag("SafeDK").isNotEmpty())
        assertTrue(touched)
    }
}
