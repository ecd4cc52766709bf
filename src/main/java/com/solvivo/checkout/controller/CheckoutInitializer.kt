/*
 * Builds a new CheckoutController while holding the shared controller lock, so two initializations
 * cannot interleave. It wires in the context, the purchase callback and a new error handler,
 * initializes ConfigManager with this customer's settings, starts boot, and only then publishes
 * the controller as the shared instance.
 */
package com.solvivo.checkout.controller

import android.content.Context

import com.solvivo.core.config.ConfigManager
import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.ConfigModel

internal class CheckoutInitializer(
    private val context: Context,
    private val configModel: ConfigModel,
    private val customerId: String,
    private val platformIntegrationVersion: String,
    private val callback: ICheckoutPurchase,
) : () -> Unit {
    override operator fun invoke() {
        synchronized(CheckoutController.lock) {
            val controller =
                CheckoutController()
            controller.prevContext = context
            controller.checkoutCallback = callback
            controller.errorHandler = ErrorHandler()

            // Configuration is initialized before startBoot runs, so the boot step starts with this
            // customer's config in place.
            ConfigManager.initialize(
                context,
                configModel,
                customerId,
                platformIntegrationVersion
            )

            controller.startBoot()

            // This is assigned last, so an earlier instance stays in place until the new
            // controller is set up and its boot has been started.
            CheckoutController.instance = controller
        }
    }
}
