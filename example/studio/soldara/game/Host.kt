package studio.soldara.game

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.FeatureInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.FrameLayout
import androidx.browser.customtabs.CustomTabsService
import com.google.firebase.MessagingUnityPlayerActivity
import com.google.firebase.messaging.MessageForwardingService
import com.solvivo.core.BridgeAPI
import com.solvivo.core.CheckoutActivity
import com.solvivo.core.config.ConfigManager
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import example.browser.BrowserActivity
import example.browser.BrowserService
import example.payments.PaymentsBackend
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Android's part under Robolectric: installs the browser stand-in, starts the backend stand-in
 * and points the SDK at it, launches the game's activity, and opens what the app starts.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val backend = PaymentsBackend().also { System.setProperty(ConfigManager.BACKEND_URL_PROPERTY, it.url) }
    val scripts = GameScripts()
    val bridge = BridgeAPI()
    lateinit var game: ActivityController<MessagingUnityPlayerActivity>
    var checkout: ActivityController<CheckoutActivity>? = null
    var browser: ActivityController<BrowserActivity>? = null
    /** Whether the user pays in the browser; if not, the browser is closed before its page loads. */
    var payInBrowser = true
    /** The browser has been left: its page loaded and it finished, or the user closed it first. */
    val browserClosed get() = browser?.get()?.isFinishing == true || browserSkipped
    private var browserSkipped = false

    fun installBrowser() {
        val packageManager = shadowOf(app.packageManager)
        val page = ComponentName(BROWSER, BrowserActivity::class.java.name)
        val service = ComponentName(BROWSER, BrowserService::class.java.name)
        packageManager.installPackage(PackageInfo().apply { packageName = BROWSER })
        packageManager.addActivityIfNotPresent(page)
        packageManager.addIntentFilterForActivity(page, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
        packageManager.addServiceIfNotPresent(service)
        packageManager.addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        val binder = Robolectric.setupService(BrowserService::class.java).onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder)
    }

    /** Launches the game as the launcher does, on a device with the given Vulkan version (null: none). */
    fun launchGame(vulkanVersion: Int?, unityCommandLine: String? = null) {
        shadowOf(app.packageManager).clearSystemAvailableFeatures()
        vulkanVersion?.let {
            shadowOf(app.packageManager).addSystemAvailableFeature(FeatureInfo().apply {
                name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION
                version = it
            })
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("unity", unityCommandLine)
        game = Robolectric.buildActivity(MessagingUnityPlayerActivity::class.java, launch).setup()
    }

    fun unityPlayer(): UnityPlayer = UnityPlayerActivity::class.java.getDeclaredField("mUnityPlayer")
        .apply { isAccessible = true }.get(game.get()) as UnityPlayer

    fun overlay() = unityPlayer().frameLayout.let { frame ->
        (0 until frame.childCount).map { frame.getChildAt(it) }.filterIsInstance<FrameLayout>().firstOrNull()
    }

    /**
     * Runs the main thread and opens what the app starts, until done() holds, or until nothing
     * has happened for quietMillis.
     */
    fun run(quietMillis: Long = 1000, done: () -> Boolean = { false }) {
        var quietSince = System.currentTimeMillis()
        while (!done() && System.currentTimeMillis() - quietSince < quietMillis) {
            shadowOf(Looper.getMainLooper()).idle()
            val activity = shadowOf(app).nextStartedActivity
            val service = shadowOf(app).nextStartedService
            activity?.let(::open)
            service?.takeIf { it.component?.className == MessageForwardingService::class.java.name }?.let {
                Robolectric.buildService(MessageForwardingService::class.java, it).create().startCommand(0, 1)
            }
            if (activity != null || service != null) quietSince = System.currentTimeMillis() else Thread.sleep(10)
        }
    }

    /** Runs until the game gets its next answer, and returns it (null: none came). */
    fun answer(): String? {
        run(5000) { scripts.answers.isNotEmpty() }
        return scripts.answers.poll()
    }

    /**
     * A checkout or the subscription manager: open() starts it, the app and the browser run until
     * the browser is left, then the user comes back to the checkout activity, which is resumed
     * again and finishes. Returns the game's answer (null: none came).
     */
    fun visit(open: () -> Unit): String? {
        checkout = null
        browser = null
        browserSkipped = false
        open()
        run { scripts.answers.isNotEmpty() || browserClosed }
        checkout?.let { activity ->
            println("host: the user comes back; CheckoutActivity orientation ${activity.get().requestedOrientation}")
            activity.pause().stop().restart().start().resume()
            if (activity.get().isFinishing) activity.pause().stop().destroy()
        }
        return answer()
    }

    private fun open(intent: Intent) {
        val target = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let {
            ComponentName(it.packageName, it.name)
        }
        when (target?.className) {
            CheckoutActivity::class.java.name -> {
                println("host: CheckoutActivity opened")
                checkout = Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup()
            }
            BrowserActivity::class.java.name -> if (payInBrowser) {
                println("host: browser opens ${intent.data} (TWA ${intent.hasExtra(TWA_EXTRA)})")
                browser = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup()
            } else {
                println("host: the user closes the browser before ${intent.data} loads")
                browserSkipped = true
            }
            else -> println("host: started $target ${intent.data ?: ""}")
        }
    }

    companion object {
        const val BROWSER = "example.browser"
        const val TWA_EXTRA = "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY"
    }
}
