/*
 * Opens checkout for one purchase on the shared controller and does nothing if no controller has
 * been published. It stops with setError when no usable browser exists or when the purchase id
 * matches none of the boot-supplied patterns. Otherwise it records the session token and purchase
 * id on the controller. It then builds the checkout URL in one of three shapes taken from the boot
 * response, and starts CheckoutActivity with that URL from the controller's stored context.
 */
package com.solvivo.checkout.controller

import android.content.Intent

import com.solvivo.core.CheckoutActivity
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.constants.ErrorCode

internal class OpenCheckoutAction(
    private val sessionToken: String,
    private val purchaseId: String,
    private val url: String
) : () -> Unit {

    override operator fun invoke() {
        CheckoutController.instance?.let { controller ->
            SdkLogger.log(
                4,
                "CheckoutController.openCheckout",
                "Opening Checkout [***, $purchaseId, $url]"
            )

            if (!controller.isBrowserCompatible()) {
                controller.setError(ErrorCode.BROWSER_DISABLED_OR_NOT_AVAILABLE, null, false)
                return
            }

            // Without boot validations, the fallback pattern needs only one non-whitespace
            // character anywhere, so "ab c" passes while "" and " " fail. Because containsMatchIn
            // is used, a pattern is unanchored unless it anchors itself. An empty pattern list
            // from boot rejects every id.
            val purchaseIdPatterns =
                ConfigManager.bootResponse?.validations?.purchaseId ?: listOf("\\S+")
            val isValidPurchaseId =
                purchaseIdPatterns.map { Regex(it) }.any { it.containsMatchIn(purchaseId) }

            if (!isValidPurchaseId) {
                controller.setError(ErrorCode.INVALID_ARGUMENT_PURCHASE_ID, null, false)
                return
            }

            // These are stored only after validation passes, so a rejected call leaves the
            // previous session and purchase id in place.
            controller.currentSession = sessionToken
            controller.currentPurchaseId = purchaseId

            val checkoutUrl: String
            // When no mode is configured, the browserType parameter is sent empty.
            val browserMode = ConfigManager.bootResponse?.settings?.presentation?.browserMode ?: ""

            // The wrapper setting is checked first, so it wins even when browserMode is webview.
            if (ConfigManager.bootResponse?.settings?.presentation?.useCheckoutWrapper == true) {
                // The identifier is the last dot-separated segment of the package name; for
                // example, a.b.shop gives shop.
                checkoutUrl =
                    "${ConfigManager.bootResponse?.paths?.wrapperUrl}/?sessionToken=${sessionToken}&url=${url}&checkoutToken=${ConfigManager.configModel?.checkoutPublicKey}&sdkV=1.3.1&identifier=${
                        ConfigManager.versionInfoModel.packageName.substringAfterLast(".")
                    }&platform=android&browserType=$browserMode"
            } else if (ConfigManager.bootResponse?.settings?.presentation?.browserMode == "webview") {
                checkoutUrl =
                    "$url/$sessionToken?cot=${ConfigManager.configModel?.checkoutPublicKey}&platform=android&browserType=$browserMode"
            } else {
                val packageName = "acnative-${
                    ConfigManager.versionInfoModel.packageName.substringAfterLast(".")
                }://action"

                checkoutUrl =
                    "$url/$sessionToken?cot=${ConfigManager.configModel?.checkoutPublicKey}&platform=android&browserType=$browserMode&redirectUrl=$packageName"
            }

            val intent = Intent(controller.prevContext, CheckoutActivity::class.java).apply {
                putExtra("url_key", checkoutUrl)
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                // REORDER_TO_FRONT brings an already running CheckoutActivity in the task to the
                // front instead of stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }

            // Every occurrence of the token is masked in the log line. An empty token is left
            // alone, because replacing an empty string would insert the mask between every
            // character.
            val loggedUrl =
                if (sessionToken.isEmpty()) checkoutUrl else checkoutUrl.replace(sessionToken, "***")
            SdkLogger.log(
                4,
                "CheckoutController.openCheckout",
                "Opening CheckoutActivity, URL: $loggedUrl"
            )
            controller.prevContext.startActivity(intent)
        }
    }
}
