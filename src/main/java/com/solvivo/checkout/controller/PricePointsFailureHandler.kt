/*
 * Handles a failed price-points request: logs the raw message, looks up the price-points HTTP
 * error, reports that error's code and message to analytics, then passes the error to
 * onPricePointsFail.
 */
package com.solvivo.checkout.controller

import com.solvivo.checkout.analytics.AnalyticsTracker
import com.solvivo.core.constants.ErrorCode

internal class PricePointsFailureHandler(
    private val controller: CheckoutController
) : (String) -> Unit {
    override fun invoke(errorMessage: String) {
        SdkLogger.log(
            2,
            "CheckoutController.getPricePoints",
            errorMessage
        )
        // The callback receives this looked-up error, not the raw message.
        val error = controller.errorHandler.getError(
            ErrorCode.HTTP_PRICE_POINTS_REQUEST
        )
        AnalyticsTracker.trackError(
            "CHECKOUT_SDK_ERROR", "CHECKOUT_SDK_PRICE_POINTS", error.code, error.message
        )
        controller.checkoutCallback.onPricePointsFail(error)
    }
}
