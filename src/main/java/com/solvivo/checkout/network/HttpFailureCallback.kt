package com.solvivo.checkout.network

/**
 * Hands the message of a failed request to onFailure.
 */
internal class HttpFailureCallback(private val onFailure: (String) -> Unit) : (String) -> Unit {
    override fun invoke(message: String) = onFailure(message)
}
