/*
 * Reacts to a failed boot: logs the raw message, looks up the boot-initialization error, reports
 * that error's code and message to analytics, then passes the error to onInitializeFailed.
 */
package com.solvivo.checkout.controller

import com.solvivo.checkout.analytics.AnalyticsTracker
import com.solvivo.core.constants.ErrorCode

internal class BootErrorHandler(private val controller: CheckoutController) : (String) -> Unit {
    override fun invoke(errorMessage: String) {
        SdkLogger.log(2, "CheckoutController.bootUp", errorMessage)
        // The raw message is only logged; the callback receives this looked-up error instead of
        // the text.
        val error = controller.errorHandler.getError(
            ErrorCode.BOOT_INITIALIZATION
        )
        AnalyticsTracker.trackError(
            "CHECKOUT_SDK_ERROR",
            "CHECKOUT_SDK_BOOT_LOADED",
            error.code,
            error.message
        )
        controller.checkoutCallback.onInitializeFailed(error)
    }
}
