package com.solvivo.checkout.internal

import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.ErrorMessage

/**
 * Hands the error of a failed openCheckout call to the game's onPurchaseFailed.
 */
internal class PurchaseCallback(private val callback: ICheckoutPurchase) : (ErrorMessage) -> Unit {
    override fun invoke(error: ErrorMessage) = callback.onPurchaseFailed(error)
}
