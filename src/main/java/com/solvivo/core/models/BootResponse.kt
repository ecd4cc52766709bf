package com.solvivo.core.models

import kotlinx.serialization.Serializable

/**
 * The backend's answer to a boot: how the checkout is shown, the log severity, the backend paths
 * the SDK uses afterwards, and the patterns a purchase id must match.
 */
@Serializable
data class BootResponse(
    val settings: Settings,
    val paths: Paths,
    val validations: Validations? = null
) {
    @Serializable
    data class Settings(val presentation: Presentation, val logs: Logs)

    @Serializable
    data class Presentation(
        val browserMode: String,
        val overrideConfig: Boolean,
        val useCheckoutWrapper: Boolean
    )

    @Serializable
    data class Logs(val severity: String)

    @Serializable
    data class Paths(
        val logUrl: String,
        val eventsUrl: String,
        val wrapperUrl: String,
        val pricePointsUrl: String,
        val orderStatusUrl: String
    )

    @Serializable
    data class Validations(val purchaseId: List<String>)
}
