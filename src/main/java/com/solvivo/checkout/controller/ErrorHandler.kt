/*
 * Maps each ErrorCode the SDK reports to game-facing text and builds the ErrorMessage that the
 * ICheckoutPurchase failure callbacks receive.
 */
package com.solvivo.checkout.controller

import com.solvivo.core.constants.ErrorCode
import com.solvivo.core.models.ErrorMessage

/**
 * The message the game receives for each error code; codes without one get UNKNOWN_ERROR's.
 */
internal class ErrorHandler {
    /**
     * Only these nine codes have text. UNKNOWN_ERROR must stay in the map, since getError falls
     * back to it with getValue, which throws when the key is absent.
     */
    val messages: Map<ErrorCode, String> = mapOf(
        ErrorCode.UNKNOWN_ERROR to "An unknown error occurred",
        ErrorCode.BOOT_INITIALIZATION to "The SDK could not be initialized",
        ErrorCode.HTTP_PRICE_POINTS_REQUEST to "The price points could not be fetched",
        ErrorCode.PURCHASE_FAILED to "The purchase failed",
        ErrorCode.INVALID_ARGUMENT_PURCHASE_ID to "The purchase id is not valid",
        ErrorCode.BROWSER_DISABLED_OR_NOT_AVAILABLE to "No browser is available for the checkout",
        ErrorCode.BROWSER_COULD_NOT_BE_OPENED to "The browser could not be opened",
        ErrorCode.BROWSER_TOGGLE_FAILED to "The browser mode could not be set",
        ErrorCode.MANAGE_SUBSCRIPTION to "The subscription manager could not be opened"
    )

    /**
     * The code's own number is kept even when its text falls back, so a code missing from the map
     * arrives with its number and the unknown-error text; extraMessage is always null.
     */
    fun getError(errorCode: ErrorCode) = ErrorMessage(
        errorCode.code,
        messages[errorCode] ?: messages.getValue(ErrorCode.UNKNOWN_ERROR),
        null
    )
}
