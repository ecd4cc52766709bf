package com.solvivo.checkout.internal

import com.solvivo.checkout.controller.CheckoutController
import com.solvivo.core.constants.ErrorCode

/**
 * Takes a failed order status: clears the flag as a successful purchase does, and reports
 * PURCHASE_FAILED with the failure's message through setError.
 */
internal class OnFailCallback(private val controller: CheckoutController) : (String) -> Unit {
    override fun invoke(errorMessage: String) {
        controller.orderStatusCheckInProgress = false
        controller.setError(ErrorCode.PURCHASE_FAILED, errorMessage)
    }
}
