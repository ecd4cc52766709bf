/*
 * Hosts a transparent, full-screen placeholder activity that hands the checkout URL to a browser
 * and then uses its own lifecycle to learn when the user comes back. onCreate styles the window
 * and passes the launch intent to handleIntent. That method opens the URL in an external browser
 * or binds a Custom Tabs service through CustomTabsConnection for a TWA or Custom Tab. The second
 * onResume finishes the activity, and onDestroy then releases the binding and TWA launcher and,
 * unless the subscription manager was opened or a check is already running, launches an
 * OrderStatusJob. Every step depends on the shared CheckoutController instance and ConfigManager.
 */
package com.solvivo.core

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.solvivo.checkout.controller.CheckoutController
import com.solvivo.checkout.controller.CustomTabsConnection
import com.solvivo.checkout.controller.PurchaseSuccessHandler
import com.solvivo.checkout.controller.SdkLogger
import com.solvivo.checkout.internal.OnFailCallback
import com.solvivo.checkout.browser.BrowserPackageResolver
import com.solvivo.checkout.session.OrderStatusJob
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.constants.ErrorCode
import com.google.androidbrowserhelper.trusted.TwaLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * CheckoutActivity - hosts the checkout page.
 *
 * Depending on the configured browser mode, the checkout URL is opened in an external
 * browser, a Trusted Web Activity or a Custom Tab.
 */
class CheckoutActivity : ComponentActivity() {
    /**
     * Not assigned in this class; onDestroy calls destroy on it when present.
     */
    var twaLauncher: TwaLauncher? = null
    var customTabsSession: CustomTabsSession? = null
    /**
     * Created in handleIntent when binding; onDestroy unbinds it only while serviceBound is true,
     * then nulls it together with customTabsSession.
     */
    private var serviceConnection: CustomTabsConnection? = null
    /**
     * False until the first onResume; it separates the activity's own first appearance from a
     * return after the browser covered it.
     */
    private var resumedOnce = false
    /**
     * Not set true in this class; it gates the unbind in onDestroy.
     */
    var serviceBound: Boolean = false
    var relaunching: Boolean = false

    companion object {
        private const val TAG = "CheckoutActivity"
    }

    /**
     * Lifecycle method called when activity is created.
     * Initializes and processes the incoming intent containing the checkout URL.
     *
     * @param savedInstanceState Bundle containing the activity's previously saved state
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every later step reads the controller, so without one the activity closes before
        // touching the window or the intent.
        if (CheckoutController.instance == null) {
            finish()
            return
        }

        if (ConfigManager.portraitLock) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // A transparent background and status bar make the activity itself show nothing while the
        // browser opens over it.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.statusBarColor = Color.TRANSPARENT

        WindowCompat.setDecorFitsSystemWindows(window, true)

        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Both system bars are hidden; with the swipe behaviour a swipe shows them only briefly.
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        SdkLogger.log(Log.INFO, "CheckoutActivity.onCreate", "Browser activity created")

        handleIntent(intent)
    }

    /**
     * Cleanup resources when activity is destroyed.
     * Unbinds the Custom Tabs service, destroys the Trusted Web Activity launcher and,
     * unless the subscription manager was opened, checks the order status.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Unbinding a connection that is not bound throws IllegalArgumentException, so the call is
        // gated by serviceBound and that exception is still caught below.
        if (serviceBound) {
            try {
                serviceConnection?.let {
                    unbindService(it)
                    serviceBound = false
                    serviceConnection = null
                    customTabsSession = null
                    SdkLogger.log(
                        Log.INFO,
                        "CheckoutActivity.unbindService",
                        "Service unbound successfully and references cleared"
                    )
                }
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Service already unbound or was not bound", e)
            }
        }

        twaLauncher?.destroy()

        // The order status check runs at most once per checkout: a check in progress returns
        // early, and a subscription manager visit clears both flags and skips the check for this
        // destroy.
        CheckoutController.instance?.let { checkout ->
            if (checkout.orderStatusCheckInProgress) return

            if (checkout.subscriptionManagerOpened) {
                checkout.subscriptionManagerOpened = false
                checkout.orderStatusCheckInProgress = false
                return
            }

            // Marked before the job launches so any later onDestroy returns early instead of
            // starting a second check.
            checkout.orderStatusCheckInProgress = true
            val sessionId = checkout.currentSession
            val purchaseId = checkout.currentPurchaseId
            val playerId = ConfigManager.customerId
            val onSuccess = PurchaseSuccessHandler(checkout)
            val onFail = OnFailCallback(checkout)
            SdkLogger.log(
                Log.INFO,
                "SessionService.checkOrderStatus",
                "Checking order status - PurchaseID: $purchaseId, PlayerID: $playerId, SessionID: $sessionId"
            )
            // OrderStatusJob runs on the Default dispatcher, independent of this activity's
            // lifetime, with PurchaseSuccessHandler and OnFailCallback built from the controller.
            CoroutineScope(Dispatchers.Default).launch(
                block = OrderStatusJob(purchaseId, playerId, sessionId, onFail, onSuccess)
            )
        }

    }

    /**
     * Handle the activity becoming visible again.
     *
     * - First resume: ignored
     * - Subsequent resumes: finishes the activity as the browser was closed or minimized
     */
    override fun onResume() {
        super.onResume()

        SdkLogger.log(Log.INFO, "CheckoutActivity.onResume", "Browser activity resumed")

        if (CheckoutController.instance == null) {
            finish()
            return
        }

        // The first resume follows onCreate while the browser is being opened; any later resume
        // means the user returned, so finishing here leads to onDestroy and the order status
        // check.
        if (!resumedOnce) {
            resumedOnce = true
            return
        }

        SdkLogger.log(Log.INFO, "CheckoutActivity.onResume", "Browser closed or minimized.")
        finish()
    }

    /**
     * Process the intent containing the checkout URL.
     * It determines whether to use an external browser, TWA or CT based on backend config.
     * Finishes the activity if the intent carries data or no URL, or no browser is available.
     *
     * @param intent The intent containing the checkout URL
     */
    private fun handleIntent(intent: Intent) {
        SdkLogger.log(Log.INFO, "CheckoutActivity.handleIntent", "Intent handler triggered")

        // An intent carrying a data URI opens no browser; the activity only finishes.
        if (intent.data != null) {
            finish()
            return
        }

        val url = intent.getStringExtra("url_key")
        // The extra is removed after reading, so a re-read of the same intent no longer carries
        // the URL.
        intent.removeExtra("url_key")

        if (url != null) {
            // A missing boot response or mode falls to the else branch, which uses a Custom Tab
            // unless the mode is twa; webview mode only logs and leaves the activity open.
            when (ConfigManager.bootResponse?.settings?.presentation?.browserMode) {
                "external" -> openExternalBrowser(url)
                "webview" ->  SdkLogger.log(Log.INFO, "CheckoutActivity.openInternalBrowser", "Internal browser disabled..")
                else -> {
                    val useTwa = ConfigManager.bootResponse?.settings?.presentation?.browserMode == "twa"
                    SdkLogger.log(Log.INFO, "CheckoutActivity.initializeCheckoutSecured", "Attempting to open (${if (useTwa) "TWA" else "CCT"}): $url")

                    val prevContext = CheckoutController.instance?.prevContext
                    // BrowserPackageResolver needs the controller's prevContext; a null context or no
                    // resolvable browser ends in BROWSER_DISABLED_OR_NOT_AVAILABLE.
                    val browserPackage = prevContext?.let { context -> BrowserPackageResolver.getBrowserPackage(context) }
                    if (browserPackage != null) {
                        val uri = Uri.parse(url)
                        // The origin keeps only the host under an https scheme, dropping the path,
                        // query and any port.
                        val origin = Uri.parse("https://${uri.host}")

                        SdkLogger.log(Log.INFO, "CheckoutActivity", "Available Browser: $browserPackage")
                        serviceConnection = CustomTabsConnection(this, useTwa, origin, uri, url)
                        // CustomTabsConnection gets the activity, the TWA flag, the origin and
                        // both the parsed and the string form of the URL.
                        CustomTabsClient.bindCustomTabsService(this, browserPackage, serviceConnection!!)

                    } else {
                        finish()
                        CheckoutController.instance?.setError(ErrorCode.BROWSER_DISABLED_OR_NOT_AVAILABLE)
                    }
                }
            }
        } else {
            // A launch without the url extra opens nothing, finishes and reports
            // BROWSER_COULD_NOT_BE_OPENED.
            finish()
            CheckoutController.instance?.setError(ErrorCode.BROWSER_COULD_NOT_BE_OPENED)
        }


    }

    /**
     * Starts the browser from the controller's prevContext rather than this activity, and does
     * nothing when the controller or its context is null.
     */
    private fun openExternalBrowser(url: String) {
        SdkLogger.log(Log.INFO, "CheckoutActivity.openExternalBrowser", "Opening in external: $url")
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }
        CheckoutController.instance?.prevContext?.startActivity(intent)
    }
}
