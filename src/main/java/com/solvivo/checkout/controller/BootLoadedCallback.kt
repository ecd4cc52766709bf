/*
 * Runs once boot has loaded: logs the boot response held by ConfigManager, tells the checkout
 * callback that initialization finished, then records the success in analytics.
 */
package com.solvivo.checkout.controller

import com.solvivo.checkout.analytics.AnalyticsTracker
import com.solvivo.core.config.ConfigManager

internal class BootLoadedCallback(private val controller: CheckoutController) : () -> Unit {
    override fun invoke() {
        SdkLogger.log(
            4,
            "CheckoutController",
            "Boot Data: ${ConfigManager.bootResponse}"
        )
        controller.checkoutCallback.onInitialized()
        AnalyticsTracker
            .track("CHECKOUT_SDK_BOOT_LOADED", "Boot Completed Successfully")
    }
}
