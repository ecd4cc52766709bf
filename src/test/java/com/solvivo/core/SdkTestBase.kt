package com.solvivo.core

import android.content.ComponentName
import com.solvivo.checkout.controller.CheckoutController
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.models.BootLogModel
import com.solvivo.core.models.ConfigModel
import org.junit.After
import example.browser.BrowserActivity
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import studio.soldara.game.Host

/**
 * Each test starts as a fresh app with the browser installed and the game launched; the SDK's
 * process-wide state is cleared, since Robolectric keeps it between tests.
 */
abstract class SdkTestBase {
    protected val host = Host()
    protected val bridge get() = host.bridge

    @Before
    fun launch() {
        CheckoutController.instance = null
        ConfigManager.bootResponse = null
        ConfigManager.bootLogModel = BootLogModel("", "", "info")
        ConfigManager.debugMode = false
        ConfigManager.portraitLock = false
        host.installBrowser()
        host.launchGame(null)
    }

    @After
    fun stopBackend() = host.backend.stop()

    /** No app handles web pages any more, as if the browser were removed. */
    protected fun removeBrowser() = shadowOf(host.app.packageManager)
        .clearIntentFilterForActivity(ComponentName(Host.BROWSER, BrowserActivity::class.java.name))

    protected fun init(key: String, platformIntegrationVersion: String? = "unity"): String? {
        val config = ConfigModel(key, "sandbox")
        if (platformIntegrationVersion == null) {
            bridge.init(host.game.get(), config, "player1", host.scripts)
        } else {
            bridge.init(host.game.get(), config, "player1", platformIntegrationVersion, host.scripts)
        }
        return host.answer()
    }
}
