package studio.soldara.game

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import com.google.firebase.MessagingUnityPlayerActivity
import com.solvivo.core.models.ConfigModel
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: runs the app under Robolectric and plays the game's scripts, one step for each word
 * of -Dsteps (see the README), printing what each step does.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val host = Host()

    @Test
    fun start() {
        // Sends Android Log output to the console, so the SDK's own logs appear between the step
        // lines.
        ShadowLog.stream = System.out
        // Done before any step so that checkout and subscription steps can resolve a browser and
        // its Custom Tabs service.
        host.installBrowser()
        var vulkan: Int? = null
        // Filtering drops the empty words that doubled or trailing spaces leave, and an unset
        // property gives no steps at all.
        for (step in System.getProperty("steps", "").split(" ").filter { it.isNotBlank() }) {
            // Arguments follow the first "=", so "screen=411,891" gives ["411", "891"], and a bare
            // step such as "focus" gives [""], so args[0] is empty rather than missing.
            val args = step.substringAfter("=", "").split(",")
            println("== $step")
            when (step.substringBefore("=")) {
                "vulkan" -> vulkan = mapOf("1.0" to 0x400000, "1.1" to 0x401000, "1.3" to 0x403000)[args[0]]
                "screen" -> RuntimeEnvironment.setQualifiers("w${args[0]}dp-h${args[1]}dp")
                "launch" -> {
                    // Uses the last vulkan value, which is null if there was no vulkan step or its
                    // version was not in the map. An empty first argument ("launch" alone) passes
                    // no Unity command line.
                    host.launchGame(vulkan, args[0].ifEmpty { null })
                    printGame()
                }
                "message" -> newIntent(Intent().putExtra("google.message_id", args[0]))
                "intent" -> newIntent(Intent(Intent.ACTION_MAIN))
                "touch" -> host.game.get().dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, args[0].toFloat(), args[1].toFloat(), 0)
                )
                "swipe" -> {
                    // Shows the system bars as an edge swipe would, then idles the main looper so
                    // posted work runs before the state is printed.
                    host.game.get().window.insetsController!!.show(WindowInsets.Type.systemBars())
                    shadowOf(Looper.getMainLooper()).idle()
                    printBars()
                }
                "focus" -> {
                    // Reports window focus to the activity through its controller, then prints the
                    // bar state that results.
                    host.game.windowFocusChanged(true)
                    printBars()
                }
                "wait" -> {
                    // Advances the main looper's clock by args[0] milliseconds and runs what comes
                    // due, e.g. "wait=500" runs tasks delayed up to half a second.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(args[0].toLong()))
                    printGame()
                }
                "hide" -> {
                    // A static call on the activity class; host.run then drains the looper and
                    // opens anything started before the overlay is printed.
                    MessagingUnityPlayerActivity.hideLaunchOverlay()
                    host.run()
                    printGame()
                }
                "resume" -> {
                    host.game.pause().resume()
                    println("back button leaves app: ${host.unityPlayer().backButtonLeavesApp}")
                }
                "init" -> {
                    // Expects at least key, environment and one more string; with a fourth
                    // argument, args[3] also goes to the longer init overload.
                    val config = ConfigModel(args[0], args[1])
                    if (args.size > 3) {
                        host.bridge.init(host.game.get(), config, args[2], args[3], host.scripts)
                    } else {
                        host.bridge.init(host.game.get(), config, args[2], host.scripts)
                    }
                    // Waits up to 5 s for the next answer and takes it off the queue; what the
                    // answer says is not checked here.
                    host.answer()
                }
                "browser" -> println("setBrowserMode: ${host.bridge.setBrowserMode(args[0])}")
                "version" -> println("getSdkVersion: ${host.bridge.getSdkVersion()}")
                "capabilities" -> println("checkCapabilities: ${host.bridge.checkCapabilities()}")
                "debug" -> println("setDebugMode: ${host.bridge.setDebugMode(args[0] == "on")}")
                "portrait" -> println("setPortraitOrientationLock: ${host.bridge.setPortraitOrientationLock(args[0] == "on")}")
                "pricepoints" -> {
                    host.bridge.getPricePoints()
                    // getPricePoints answers asynchronously, so this waits for the next queued
                    // answer.
                    host.answer()
                }
                "checkout" -> {
                    // Any fourth argument other than "paid" makes the host close the browser
                    // before its page loads; with no fourth argument the user pays.
                    host.payInBrowser = args.getOrElse(3) { "paid" } == "paid"
                    host.visit { host.bridge.openCheckout(args[0], args[1], args[2].replace("BACKEND", host.backend.url)) }
                }
                "subscription" -> {
                    // Resets the choice, so an earlier unpaid checkout step cannot make the
                    // subscription browser close.
                    host.payInBrowser = true
                    host.visit { host.bridge.openSubscriptionManager(args[0].replace("BACKEND", host.backend.url)) }
                    // The count covers every step so far, not only this visit.
                    println("order status asked ${host.backend.orderStatusRequests} times in all")
                }
                else -> println("unknown step")
            }
        }
        // Reached only if no step throws.
        host.backend.stop()
    }

    /**
     * Delivers the intent to the running game activity, drains the looper, then prints whether the
     * activity now holds that same intent object.
     */
    private fun newIntent(intent: Intent) {
        host.game.newIntent(intent)
        host.run()
        println("intent stored: ${host.game.get().intent === intent}")
    }

    private fun printBars() {
        val controller = host.game.get().window.insetsController!!
        // The two swipe behaviours get names; any other value prints as its raw integer.
        val behaviour = when (controller.systemBarsBehavior) {
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE -> "show transient bars by swipe"
            WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE -> "show bars by swipe"
            else -> "${controller.systemBarsBehavior}"
        }
        // rootWindowInsets is null while the decor view is detached, so visibility then prints as
        // null.
        val insets = host.game.get().window.decorView.rootWindowInsets
        println("system bars: $behaviour; status bar visible ${insets?.isVisible(WindowInsets.Type.statusBars())}")
    }

    private fun printGame() {
        val player = host.unityPlayer()
        println("unity command line: ${player.commandLine}")
        val metrics = host.game.get().resources.displayMetrics
        val overlay = host.overlay()
        // host.overlay() is the first FrameLayout child of the Unity player's frame, or null when
        // there is none.
        if (overlay == null) {
            println("launch overlay: none")
        } else {
            // Takes the overlay's first child as the logo; the cast throws if its layout params
            // are not FrameLayout.LayoutParams.
            val logo = overlay.getChildAt(0).layoutParams as FrameLayout.LayoutParams
            // "On top" means the overlay is the frame's last child, the one drawn last.
            val frame = player.frameLayout
            println("launch overlay on ${metrics.widthPixels}x${metrics.heightPixels} px, on top " +
                "${frame.getChildAt(frame.childCount - 1) === overlay}: logo ${logo.width}x${logo.height} px, " +
                "top ${logo.topMargin} px, gravity ${logo.gravity}")
        }
        printBars()
    }
}
