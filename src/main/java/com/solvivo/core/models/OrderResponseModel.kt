/*
 * Pairs a decoded order with its purchase id, which may be null.
 */
package com.solvivo.core.models

data class OrderResponseModel(val order: OrderResponseDTO, val purchaseId: String?)
