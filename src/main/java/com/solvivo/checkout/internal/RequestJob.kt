package com.solvivo.checkout.internal

import com.solvivo.checkout.controller.SdkLogger
import com.solvivo.core.BridgeAPI
import com.solvivo.core.constants.ErrorCode
import com.solvivo.core.models.ErrorMessage
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine body of a BridgeAPI call: runs apiRequest, and hands a throw to apiResponse as
 * the error that bridgeAPI's ErrorHandler gives for errorCode.
 */
internal class RequestJob(
    private val apiRequest: () -> Unit,
    private val apiResponse: (ErrorMessage) -> Unit,
    private val errorCode: ErrorCode,
    private val bridgeAPI: BridgeAPI
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            apiRequest()
        } catch (e: Exception) {
            SdkLogger.log(2, "RequestJob", "ErrorCode: $errorCode [${e.message}]")
            apiResponse(bridgeAPI.errorHandler.getError(errorCode))
        }
    }
}
