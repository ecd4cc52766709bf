/*
 * Robolectric tests of the bridge API: init with and without an integration version, answers
 * before init, browser-mode choice, the capability check, debug echo of SDK logs, the portrait
 * lock and delivery of logs and events. Each test starts from SdkTestBase's fresh launch, and init
 * returns the answer the game received.
 */
package com.solvivo.core

import android.content.pm.ActivityInfo
import android.util.Log
import com.solvivo.core.constants.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import studio.soldara.game.Host

@RunWith(RobolectricTestRunner::class)
class BridgeAPITest : SdkTestBase() {
    @Test
    fun initBootsWithOrWithoutAnIntegrationVersion() {
        // A null version picks the init overload without it, so the SDK version lacks the "
        // (unity)" suffix that the default adds.
        assertEquals("onInitialized", init("pk_game", null))
        assertEquals("v1.3.1", bridge.getSdkVersion())
        assertEquals("onInitialized", init("pk_game"))
        assertEquals("v1.3.1 (unity)", bridge.getSdkVersion())
    }

    @Test
    fun refusedBootFailsInit() {
        val answer = init("pk_unknown")!!
        // The answer doubles as the assertion message, so a failure shows what init actually sent.
        assertTrue(answer, answer.startsWith("onInitializeFailed ErrorMessage(code=${ErrorCode.BOOT_INITIALIZATION.code},"))
    }

    @Test
    fun callsBeforeInitAnswerNullOrTheStoredSetting() {
        // Before init the calls answer null, while the debug and portrait setters answer false,
        // the values SdkTestBase stored.
        assertNull(bridge.setBrowserMode("external"))
        assertNull(bridge.getSdkVersion())
        assertNull(bridge.checkCapabilities())
        assertEquals(false, bridge.setDebugMode(true))
        assertFalse(bridge.setPortraitOrientationLock(true))
    }

    @Test
    fun browserModeIsSetUnlessTheBootConfigOverridesItOrItIsWebview() {
        init("pk_game")
        assertEquals("external", bridge.setBrowserMode("external"))
        // A webview request is refused and the mode stays external. Under pk_wrapper the boot
        // config answers twa whatever is asked.
        assertEquals("external", bridge.setBrowserMode("webview"))
        init("pk_wrapper")
        assertEquals("twa", bridge.setBrowserMode("external"))
    }

    @Test
    fun capabilitiesNeedABrowserUnlessTheModeIsExternal() {
        init("pk_game")
        assertEquals(true, bridge.checkCapabilities())
        removeBrowser()
        assertEquals(false, bridge.checkCapabilities())
        bridge.setBrowserMode("external")
        assertEquals(true, bridge.checkCapabilities())
    }

    @Test
    fun debugModeEchoesSdkLogsToTheConsole() {
        init("pk_game")
        // Only the verbose echo counts: a late failed send from an earlier test may warn here too.
        fun echoes() = ShadowLog.getLogsForTag("AC_Logger").filter { it.type == Log.VERBOSE }
        bridge.checkCapabilities()
        assertTrue(echoes().isEmpty())
        bridge.setDebugMode(true)
        bridge.checkCapabilities()
        assertTrue(echoes().any { it.msg.contains("Checking capabilities") })
        bridge.setDebugMode(false)
        // Clearing the log drops the earlier echoes, so only the check made after debug is
        // switched off is judged.
        ShadowLog.clear()
        bridge.checkCapabilities()
        assertTrue(echoes().isEmpty())
    }

    @Test
    fun portraitLockAppliesToTheNextCheckoutActivity() {
        init("pk_game")
        assertTrue(bridge.setPortraitOrientationLock(true))
        host.visit { bridge.openSubscriptionManager("${host.backend.url}/account") }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.checkout!!.get().requestedOrientation)
        bridge.setPortraitOrientationLock(false)
        host.visit { bridge.openSubscriptionManager("${host.backend.url}/account") }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.checkout!!.get().requestedOrientation)
    }

    @Test
    fun logsAndEventsReachTheBackend() {
        init("pk_game")
        // The queue is copied only once at least two requests are in, and then both a log with the
        // player id and the boot event must be among them.
        host.run { host.backend.logsAndEvents.size >= 2 }
        val received = host.backend.logsAndEvents.toList()
        assertTrue(received.any { it.startsWith("log ") && it.contains("\"playerUniqueId\":\"player1\"") })
        assertTrue(received.any { it.startsWith("event ") && it.contains("CHECKOUT_SDK_BOOT_LOADED") })
    }
}
