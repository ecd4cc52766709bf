package com.solvivo.checkout.session

import com.solvivo.checkout.network.HttpClient
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.models.OrderResponseDTO
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine body that asks the backend's order-status path of the boot answer for the order of
 * a checkout: the order goes to onSuccess, a failure (an unpaid session among them) to onFail.
 */
internal class OrderStatusJob(
    private val purchaseId: String?,
    private val playerId: String,
    private val sessionId: String?,
    private val onFail: (String) -> Unit,
    private val onSuccess: (OrderResponseDTO) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        HttpClient.post(
            ConfigManager.bootResponse?.paths?.orderStatusUrl.orEmpty(),
            mapOf("purchaseId" to purchaseId, "playerId" to playerId, "sessionId" to sessionId),
            { onSuccess(HttpClient.json.decodeFromString(it)) },
            onFail
        )
    }
}
