/*
 * Passes the fetched price points unchanged to onPricePointsSuccess, and records the fetch in
 * analytics only after that callback returns.
 */
package com.solvivo.checkout.controller

import com.solvivo.checkout.analytics.AnalyticsTracker
import com.solvivo.core.models.PricePointsModel

internal class PricePointsSuccessHandler(private val controller: CheckoutController) :
    (PricePointsModel) -> Unit {
    override fun invoke(pricePoints: PricePointsModel) {
        controller.checkoutCallback.onPricePointsSuccess(pricePoints)

        AnalyticsTracker.track(
            "CHECKOUT_SDK_PRICE_POINTS",
            "Price Points Fetched Successfully"
        )
    }
}
