/*
 * Stands in for the game's callback object: every ICheckoutPurchase callback goes through answer,
 * which prints it and queues its text. A host thread can then wait on the queue and take the
 * answers in the order the SDK gave them.
 */
package studio.soldara.game

import com.solvivo.core.interfaces.ICheckoutPurchase
import com.solvivo.core.models.ErrorMessage
import com.solvivo.core.models.OrderResponseModel
import com.solvivo.core.models.PricePointsModel
import java.util.concurrent.LinkedBlockingQueue

/**
 * Plays the game's scripts on the SDK's side: prints each callback and keeps it for the host.
 */
class GameScripts : ICheckoutPurchase {
    /**
     * Filled on whatever thread the SDK calls back on and drained by the host, so it is a
     * thread-safe queue; it is unbounded, so add does not block.
     */
    val answers = LinkedBlockingQueue<String>()

    private fun answer(text: String) {
        println("game: $text")
        answers.add(text)
    }

    /**
     * Each text starts with the callback's name, and a result or failure appends its model's
     * toString, e.g. "onPurchaseFailed ErrorMessage(code=…, message=…, extraMessage=null)".
     */
    override fun onInitialized() = answer("onInitialized")
    override fun onInitializeFailed(error: ErrorMessage) = answer("onInitializeFailed $error")
    override fun onPricePointsSuccess(pricePoints: PricePointsModel) = answer("onPricePointsSuccess $pricePoints")
    override fun onPricePointsFail(error: ErrorMessage) = answer("onPricePointsFail $error")
    override fun onPurchaseSuccess(order: OrderResponseModel) = answer("onPurchaseSuccess $order")
    override fun onPurchaseFailed(error: ErrorMessage) = answer("onPurchaseFailed $error")
}
