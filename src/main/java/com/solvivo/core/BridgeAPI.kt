/*
 * Exposes the SDK's entry points as one class: init stores the caller's ICheckoutPurchase and
 * launches a boot request, and later checkout and price-point calls launch their own jobs that
 * report back through that same callback. Each asynchronous call puts a fresh random request id
 * into SdkLogger.sessionTag. It then hands a RequestJob, which pairs a request, a response wrapper and an
 * ErrorCode, to a new coroutine on the Default dispatcher, so the call returns at once.
 * Synchronous helpers delegate to the CheckoutController singleton and ConfigManager, returning
 * null or the stored setting when no controller exists.
 */
package com.solvivo.core

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import com.solvivo.checkout.controller.CheckoutController
import com.solvivo.checkout.controller.CheckoutInitializer
import com.solvivo.checkout.controller.ErrorHandler
import com.solvivo.checkout.controller.OpenCheckoutAction
import com.solvivo.checkout.controller.SdkLogger
import com.solvivo.checkout.internal.BootCallback
import com.solvivo.checkout.internal.PricePointsCallback
import com.solvivo.checkout.internal.PurchaseCallback
import com.solvivo.checkout.internal.RequestExecutor
import com.solvivo.checkout.internal.RequestJob
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.constants.ErrorCode
import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.ConfigModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Keep
class BridgeAPI {
    /**
     * Set only by init; openCheckout and getPricePoints read it, so calling either before init
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var callback: ICheckoutPurchase

    /**
     * Error handler used by the launched request jobs.
     */
    internal val errorHandler: ErrorHandler by lazy { ErrorHandler() }

    companion object {
        const val TAG = "BridgeAPI"
    }


    /**
     * Opens the purchase collector using url
     *
     * @param sessionToken - Session Token
     * @param purchaseId - Purchase ID
     * @param url - Url provided in order response
     */
    fun openCheckout(sessionToken: String, purchaseId: String, url: String) {
        // A new UUID per call goes into the shared SdkLogger.sessionTag, so later logging is tagged
        // with it until the next call overwrites it.
        SdkLogger.sessionTag = UUID.randomUUID().toString()
        // The RequestJob is the coroutine body, run off the caller's thread, with PurchaseCallback
        // wrapping the stored callback as its response handler and PURCHASE_FAILED as its error
        // code.
        CoroutineScope(Dispatchers.Default).launch(
            block = RequestJob(
                apiRequest = OpenCheckoutAction(sessionToken, purchaseId, url),
                apiResponse = PurchaseCallback(callback),
                errorCode = ErrorCode.PURCHASE_FAILED,
                bridgeAPI = this@BridgeAPI
            )
        )
    }

    /**
     * Opens the url for subscription manager.
     */
    fun openSubscriptionManager(url: String) {
        // Unlike the launched requests, this runs synchronously on the caller's thread.
        SdkLogger.sessionTag = UUID.randomUUID().toString()
        try {
            // Does nothing when no controller exists; exceptions are logged with
            // MANAGE_SUBSCRIPTION and not rethrown, so the caller gets no error signal.
            CheckoutController.instance?.openSubscriptionManager(url)
        } catch (e: Exception) {
            SdkLogger.log(
                Log.VERBOSE,
                TAG,
                "ErrorCode: ${ErrorCode.MANAGE_SUBSCRIPTION} [${e.message}]\n${e.stackTraceToString()}"
            )
        }
    }

    /**
     * Initialize boot process
     *
     * @param context - Main app context
     * @param configModel - Config Model
     * @param customerId - Customer ID
     * @param platformIntegrationVersion - Platform integration version, appended to the SDK version
     * @param callback - Boot Response
     */
    fun init(
        context: Context,
        configModel: ConfigModel,
        customerId: String,
        platformIntegrationVersion: String,
        callback: ICheckoutPurchase
    ) {
        // Stored before the job starts so later calls reuse this callback; a second init replaces
        // it.
        this.callback = callback
        SdkLogger.sessionTag = UUID.randomUUID().toString()
        // The boot request receives the callback directly as well as through the BootCallback
        // response wrapper, and its failures carry BOOT_INITIALIZATION.
        CoroutineScope(Dispatchers.Default).launch(
            block = RequestJob(
                apiRequest = CheckoutInitializer(
                    context,
                    configModel,
                    customerId,
                    platformIntegrationVersion,
                    callback
                ),
                apiResponse = BootCallback(callback),
                errorCode = ErrorCode.BOOT_INITIALIZATION,
                bridgeAPI = this@BridgeAPI
            )
        )
    }

    /**
     * Initialize boot process
     *
     * @param context - Main app context
     * @param configModel - Config Model
     * @param customerId - Customer ID
     * @param callback - Boot Response
     */
    fun init(
        context: Context,
        configModel: ConfigModel,
        customerId: String,
        callback: ICheckoutPurchase
    ) = init(context, configModel, customerId, "", callback)

    /**
     * Sets the browser mode (external, webview or twa).
     *
     * @param browserMode - Browser mode
     */
    fun setBrowserMode(browserMode: String): String? {
        return try {
            // Returns null both when no controller exists and when toggling throws; otherwise
            // returns whatever initBrowserMode yields for the given mode string.
            CheckoutController.instance?.let { CheckoutController.initBrowserMode(browserMode) }
        } catch (e: Exception) {
            SdkLogger.log(
                Log.VERBOSE,
                TAG,
                "ErrorCode: ${ErrorCode.BROWSER_TOGGLE_FAILED} [${e.message}]\n${e.stackTraceToString()}"
            )
            null
        }
    }

    /**
     * Returns the Sdk version
     */
    fun getSdkVersion(): String? =
        CheckoutController.instance?.let {
            // Null without a controller; with an integration value such as unity the result is the
            // base version followed by " (unity)", while an empty value leaves just the base
            // version.
            val sdkVersion = "v1.3.1"
            val platformIntegrationVersion = ConfigManager.platformIntegrationVersion
            if (platformIntegrationVersion != ""  )
                "$sdkVersion ($platformIntegrationVersion)"
            else
                sdkVersion
        }


    /**
     * Checks whether a browser that can show the checkout is available.
     * Returns null if the SDK is not initialized or the check fails.
     */
    fun checkCapabilities(): Boolean? {
        return try {
            // Null when the controller is absent, and exceptions are logged and also turned into
            // null, so a null result does not tell the two apart.
            CheckoutController.instance?.isBrowserCompatible()
        } catch (e: Exception) {
            SdkLogger.log(Log.VERBOSE, TAG, "checkCapabilities(): ${e.message}\n${e.stackTraceToString()}")
            null
        }
    }

    /**
     * Gets a list of available price points from backend server.
     */
    fun getPricePoints() {
        SdkLogger.sessionTag = UUID.randomUUID().toString()
        // RequestExecutor is passed as the request object itself, and PricePointsCallback delivers
        // the result to the callback stored by init.
        CoroutineScope(Dispatchers.Default).launch(
            block = RequestJob(
                apiRequest = RequestExecutor,
                apiResponse = PricePointsCallback(callback),
                errorCode = ErrorCode.HTTP_PRICE_POINTS_REQUEST,
                bridgeAPI = this@BridgeAPI
            )
        )
    }
    
    /**
     * Enable or disable console logs
     *
     * @param isDebugEnabled - Boolean value
     */
    fun setDebugMode(isDebugEnabled: Boolean) =
        CheckoutController.instance?.let {
            // Only with a live controller is the flag stored and echoed back; otherwise the elvis
            // returns the current ConfigManager.debugMode unchanged, so the result reflects the
            // stored value, not the request.
            SdkLogger.log(Log.INFO, "CheckoutController.setDebugMode", "Debug mode set: $isDebugEnabled")
            ConfigManager.debugMode = isDebugEnabled
            isDebugEnabled
        } ?: ConfigManager.debugMode


    /**
     * Enable or disable portrait mode for activity.
     *
     * @param isPortraitLockEnabled - Boolean value
     */
    fun setPortraitOrientationLock(isPortraitLockEnabled: Boolean): Boolean {
        CheckoutController.instance?.let {
            SdkLogger.log(Log.INFO,
                "CheckoutController.setPortraitOrientationLock",
                "Portrait lock set: $isPortraitLockEnabled")
            // CheckoutActivity reads this flag in onCreate, so a change applies to the next
            // checkout activity created, not one already open.
            ConfigManager.portraitLock = isPortraitLockEnabled
            return isPortraitLockEnabled
        }
        // Reached when no controller exists: the request is ignored and the current stored lock is
        // returned.
        return ConfigManager.portraitLock
    }
}
