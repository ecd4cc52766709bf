package com.solvivo.checkout.internal

import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.ErrorMessage

/**
 * Hands the error of a failed init call to the game's onInitializeFailed.
 */
internal class BootCallback(private val callback: ICheckoutPurchase) : (ErrorMessage) -> Unit {
    override fun invoke(error: ErrorMessage) = callback.onInitializeFailed(error)
}
