package com.solvivo.checkout.internal

import com.solvivo.checkout.controller.CheckoutController
import com.solvivo.checkout.controller.PricePointsFailureHandler
import com.solvivo.checkout.controller.PricePointsSuccessHandler
import com.solvivo.checkout.network.HttpClient
import com.solvivo.core.config.ConfigManager

/**
 * The price-points request: asks the price-points path of the boot answer for the player's price
 * points and answers the game through the price-points handlers.
 */
internal object RequestExecutor : () -> Unit {
    override fun invoke() {
        val controller = checkNotNull(CheckoutController.instance) { "SDK not initialized" }
        HttpClient.post(
            ConfigManager.bootResponse?.paths?.pricePointsUrl.orEmpty(),
            mapOf("playerId" to ConfigManager.customerId),
            { PricePointsSuccessHandler(controller)(HttpClient.json.decodeFromString(it)) },
            PricePointsFailureHandler(controller)
        )
    }
}
