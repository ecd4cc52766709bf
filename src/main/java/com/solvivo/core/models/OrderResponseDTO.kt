/*
 * Serializable order answer that holds the order id and its status text.
 */
package com.solvivo.core.models

import kotlinx.serialization.Serializable

@Serializable
data class OrderResponseDTO(val orderId: String, val status: String)
