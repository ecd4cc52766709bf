/*
 * Serializable list of price points, each one a map from field name to string value.
 */
package com.solvivo.core.models

import kotlinx.serialization.Serializable

@Serializable
data class PricePointsModel(val pricePoints: List<Map<String, String>>)
