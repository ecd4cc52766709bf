package com.solvivo.core.interfaces

import com.solvivo.core.models.ErrorMessage
import com.solvivo.core.models.OrderResponseModel
import com.solvivo.core.models.PricePointsModel

/**
 * Implemented by the game and handed to BridgeAPI.init; the SDK answers every call through it.
 */
interface ICheckoutPurchase {
    fun onInitialized()
    fun onInitializeFailed(error: ErrorMessage)
    fun onPricePointsSuccess(pricePoints: PricePointsModel)
    fun onPricePointsFail(error: ErrorMessage)
    fun onPurchaseSuccess(order: OrderResponseModel)
    fun onPurchaseFailed(error: ErrorMessage)
}
