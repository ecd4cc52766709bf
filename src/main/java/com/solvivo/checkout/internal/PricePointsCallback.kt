package com.solvivo.checkout.internal

import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.ErrorMessage

/**
 * Hands the error of a failed getPricePoints call to the game's onPricePointsFail.
 */
internal class PricePointsCallback(private val callback: ICheckoutPurchase) : (ErrorMessage) -> Unit {
    override fun invoke(error: ErrorMessage) = callback.onPricePointsFail(error)
}
