/*
 * Holds the checkout SDK's shared controller state and turns configuration into actions. The
 * singleton keeps the host Context, callbacks and session fields that the other methods read.
 * initBrowserMode rewrites the stored boot response, and isBrowserCompatible reads it back.
 * startBoot sends the boot request with callbacks bound to this controller.
 * openSubscriptionManager and setError start activities from prevContext, so prevContext,
 * checkoutCallback and errorHandler must be assigned before those methods run, or the lateinit
 * access throws.
 */
package com.solvivo.checkout.controller

import android.content.Context
import android.content.Intent
import com.solvivo.checkout.browser.BrowserPackageResolver
import com.solvivo.checkout.network.HttpClient
import com.solvivo.checkout.network.HttpFailureCallback
import com.solvivo.checkout.network.HttpSuccessCallback
import com.solvivo.checkout.analytics.AnalyticsTracker
import com.solvivo.core.CheckoutActivity
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.constants.ErrorCode
import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.BootLogModel
import com.solvivo.core.models.BootRequest
import com.solvivo.core.models.ErrorMessage
import java.util.Locale

internal class CheckoutController {

    lateinit var checkoutCallback: ICheckoutPurchase

    var subscriptionManagerOpened = false
    var orderStatusCheckInProgress = false
    var customerId: String? = null
    lateinit var prevContext: Context
    var currentSession: String? = null
    var currentPurchaseId: String? = null

    lateinit var errorHandler: ErrorHandler

    companion object {
        @Volatile
        @JvmField
        var instance: CheckoutController? = null
        val lock = Any()

        @JvmStatic
        fun getInstance(): CheckoutController {
            // Double-checked locking: the volatile read skips locking once the instance exists,
            // and the second null check inside synchronized stops two threads that both saw null
            // from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: CheckoutController().also {
                    instance = it
                }
            }
        }

        /**
         * Applies the requested browser display mode unless the boot config overrides it
         * or webview mode is requested, then persists it into ConfigManager so downstream
         * components can read it.
         *
         * @param browserMode The requested browser mode.
         * @return The browser mode in effect.
         */
        @JvmStatic
        @Throws(ConfigException::class)
        fun initBrowserMode(browserMode: String): String {
            // With no boot response loaded there is nothing to update or fall back on, so the call
            // fails instead of returning a default.
            val currentConfig = ConfigManager.bootResponse ?: throw ConfigException(NullPointerException())

            // For example, overrideConfig false and "custom" stores and returns "custom", while
            // "webview" or overrideConfig true returns the stored mode unchanged.
            if (!currentConfig.settings.presentation.overrideConfig && browserMode != "webview") {
                // The boot response is immutable, so each nested level is copied to replace just
                // the browser mode.
                val updatedConfig = currentConfig.copy(
                    settings = currentConfig.settings.copy(
                        presentation = currentConfig.settings.presentation.copy(
                            browserMode = browserMode
                        )
                    )
                )
                ConfigManager.bootResponse = updatedConfig
                // Rebuild the log config that depends on the boot response
                ConfigManager.bootLogModel = BootLogModel(
                    updatedConfig.paths.logUrl,
                    updatedConfig.paths.eventsUrl,
                    updatedConfig.settings.logs.severity
                )
                return browserMode
            }

            return currentConfig.settings.presentation.browserMode
        }
    }

    fun openSubscriptionManager(url: String) {
        SdkLogger.log(4, "CheckoutController.openSubscriptionManager", "Opening CheckoutActivity with URL: $url")
        // Opening the activity with REORDER_TO_FRONT brings an existing instance forward instead
        // of stacking a second one.
        val intent = Intent(prevContext, CheckoutActivity::class.java)
        intent.putExtra("url_key", url)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // The flag is set before startActivity, so it is already true while the activity launches.
        subscriptionManagerOpened = true
        SdkLogger.log(4, "CheckoutController.openSubscriptionManager", "Opening browser activity")
        prevContext.startActivity(intent)
    }

    fun setError(errorCode: ErrorCode, message: String? = null, reset: Boolean = true) {
        // When errorCode has no message, the UNKNOWN_ERROR text is used; if that entry is missing
        // too, the !! throws.
        val errorMessage = ErrorMessage(
            errorCode.code,
            errorHandler.messages[errorCode] ?: errorHandler.messages[ErrorCode.UNKNOWN_ERROR]!!,
            null
        )

        // Analytics error
        AnalyticsTracker.trackError(
            "CHECKOUT_SDK_ERROR",
            "CHECKOUT_SDK_OPEN_CHECKOUT",
            errorMessage.code,
            errorMessage.message
        )

        SdkLogger.log(2, "CheckoutController.handleCheckoutError", "An error occur: ${errorCode.name} - (${errorCode.code})")
        // Unlike the analytics event, the callback receives the caller's detail message as the
        // third field.
        checkoutCallback.onPurchaseFailed(
            ErrorMessage(
                errorCode.code,
                errorHandler.messages[errorCode] ?: errorHandler.messages[ErrorCode.UNKNOWN_ERROR]!!,
                message
            )
        )
        // Reset clears currentSession to an empty string, not null, and brings the caller's own
        // activity class back to the front. Assigning flags replaces any flags set earlier.
        if (reset) {
            currentSession = ""
            val intent = Intent(prevContext, prevContext.javaClass)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            prevContext.startActivity(intent)
        }
    }

    fun isBrowserCompatible(): Boolean {
        SdkLogger.log(
            4,
            "CheckoutController.checkCapabilities",
            "Checking capabilities"
        )
        // A null config or any mode other than "external" falls to the package check, so
        // compatibility then depends on an installed browser being found.
        val isBrowserCompatible: Boolean = when (ConfigManager.bootResponse?.settings?.presentation?.browserMode) {
            "external" -> true
            else -> BrowserPackageResolver.getBrowserPackage(prevContext) != null
        }
        SdkLogger.log(
            4,
            "CheckoutController.isBrowserCompatible",
            "Browser compatibility: $isBrowserCompatible"
        )
        return isBrowserCompatible
    }

    /**
     * The boot request is built from ConfigManager device and config values plus the host package
     * name. The response and failure are routed to handlers that hold this controller.
     */
    fun startBoot() {
        val packageName = prevContext.packageName
        val onSuccess = BootLoadedCallback(this)
        val onFail = BootErrorHandler(this)
        SdkLogger.log(4, "BootService.initBoot", "Initializing Boot")

        val environment = ConfigManager.configModel?.environment
        // The language is the default Locale's toString form, for example "en_US".
        val language = Locale.getDefault().toString()
        val screenInfo = ConfigManager.deviceInfo().screenInfoModel.screenInfo
        val deviceModel = ConfigManager.deviceInfo().deviceModel
        val deviceManufacturer = ConfigManager.deviceInfo().deviceManufacturer
        val platformIntegrationVersion = ConfigManager.platformIntegrationVersion
        val deviceId = ConfigManager.deviceInfo().deviceId
        val playerId = ConfigManager.customerId
        val request = BootRequest(
            environment,
            language,
            playerId,
            deviceId,
            screenInfo,
            deviceModel,
            deviceManufacturer,
            packageName,
            "Android 1.3.1",
            platformIntegrationVersion
        )

        // Production and unknown environments use the plain API host
        val environmentSuffix = when (ConfigManager.configModel?.environment) {
            "sandbox" -> "-sandbox"
            "development" -> "-dev"
            "staging" -> "-staging"
            else -> ""
        }
        HttpClient.post(
            ConfigManager.backendUrl("https://api$environmentSuffix.payments.example") + "/mobile/v4/boot",
            request,
            HttpSuccessCallback(onSuccess),
            HttpFailureCallback(onFail)
        )
    }

}
