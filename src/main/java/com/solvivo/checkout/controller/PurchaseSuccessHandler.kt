/*
 * Handles a completed purchase: clears the controller's order-status-check flag, records the
 * success in analytics, then passes the order to the checkout callback together with the purchase
 * id stored on the controller.
 */
package com.solvivo.checkout.controller

import com.solvivo.checkout.analytics.AnalyticsTracker
import com.solvivo.core.models.OrderResponseDTO
import com.solvivo.core.models.OrderResponseModel

internal class PurchaseSuccessHandler(private val controller: CheckoutController) :
    (OrderResponseDTO) -> Unit {
    override fun invoke(orderData: OrderResponseDTO) {
        // A successful purchase clears the order-status-check flag.
        controller.orderStatusCheckInProgress = false

        AnalyticsTracker.track(
            "CHECKOUT_SDK_OPEN_CHECKOUT",
            "Purchase Success"
        )

        controller.checkoutCallback.onPurchaseSuccess(
            OrderResponseModel(orderData, controller.currentPurchaseId)
        )
    }
}
