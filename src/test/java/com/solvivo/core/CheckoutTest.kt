/*
 * Robolectric tests of checkout against the local payments backend: price points, paid and unpaid
 * purchases, purchase-id and browser checks, the redirect link, the URL built for each key, each
 * browser mode's intent, a launch without a URL and the subscription manager. checkout opens a
 * purchase inside host.visit and returns the game's answer. failure gives the prefix that a failed
 * purchase's answer starts with. The backend counts order-status requests across a whole test.
 */
package com.solvivo.core

import android.content.Intent
import android.net.Uri
import com.solvivo.core.constants.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import studio.soldara.game.Host

@RunWith(RobolectricTestRunner::class)
class CheckoutTest : SdkTestBase() {
    private val checkoutUrl get() = "${host.backend.url}/checkout"

    private fun checkout(sessionToken: String, purchaseId: String) =
        host.visit { bridge.openCheckout(sessionToken, purchaseId, checkoutUrl) }

    private fun failure(code: ErrorCode) = "onPurchaseFailed ErrorMessage(code=${code.code},"

    @Test
    fun pricePointsComeFromTheBackend() {
        init("pk_game")
        bridge.getPricePoints()
        // pk_game's price points print as maps in key order sku, price, currency. Once the backend
        // is stopped, the request fails with the HTTP_PRICE_POINTS_REQUEST code.
        assertEquals(
            "onPricePointsSuccess PricePointsModel(pricePoints=[{sku=gems_100, price=0.99, currency=USD}, " +
                "{sku=gems_550, price=4.99, currency=USD}])",
            host.answer()
        )
        host.backend.stop()
        bridge.getPricePoints()
        assertTrue(host.answer()!!.startsWith("onPricePointsFail ErrorMessage(code=${ErrorCode.HTTP_PRICE_POINTS_REQUEST.code},"))
    }

    @Test
    fun paidCheckoutSucceedsAndEachCheckoutAsksTheOrderStatusOnce() {
        init("pk_game")
        assertEquals(
            "onPurchaseSuccess OrderResponseModel(order=OrderResponseDTO(orderId=order-tok1, status=paid), purchaseId=p_1)",
            checkout("tok1", "p_1")
        )
        // The order id is order- plus the session token, so tok1 gives order-tok1. The counter is
        // cumulative: 1 after the first checkout, 2 after the second.
        assertEquals(1, host.backend.orderStatusRequests.get())
        assertTrue(checkout("tok2", "p_2")!!.startsWith("onPurchaseSuccess"))
        assertEquals(2, host.backend.orderStatusRequests.get())
    }

    @Test
    fun checkoutRedirectComesBackToTheCheckoutActivity() {
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("acnative-game://action"))
        val target = host.app.packageManager.resolveActivity(redirect, 0)!!.activityInfo
        assertEquals(CheckoutActivity::class.java.name, target.name)
    }

    @Test
    fun unpaidCheckoutFails() {
        init("pk_game")
        host.payInBrowser = false
        assertTrue(checkout("tok1", "p_1")!!.startsWith(failure(ErrorCode.PURCHASE_FAILED)))
    }

    @Test
    fun checkoutNeedsAValidPurchaseIdAndABrowser() {
        init("pk_game")
        // The space makes "p 1" fail the purchase-id validation. Both refusals come before any
        // order-status request, so the counter stays 0.
        assertTrue(checkout("tok1", "p 1")!!.startsWith(failure(ErrorCode.INVALID_ARGUMENT_PURCHASE_ID)))
        removeBrowser()
        assertTrue(checkout("tok1", "p_1")!!.startsWith(failure(ErrorCode.BROWSER_DISABLED_OR_NOT_AVAILABLE)))
        assertEquals(0, host.backend.orderStatusRequests.get())
    }

    @Test
    fun checkoutUrlTakesTheRedirectWrapperOrWebviewForm() {
        val url = host.backend.url
        // pk_game puts the token in the path and adds the app's redirect link. pk_wrapper passes
        // everything as query parameters to the wrapper with browserType twa. pk_webview gets no
        // redirect.
        assertEquals(
            "$url/checkout/tok1?cot=pk_game&platform=android&browserType=cct&redirectUrl=acnative-game://action",
            openedUrl("pk_game", "p_1")
        )
        assertEquals(
            "$url/wrapper/?sessionToken=tok1&url=$url/checkout&checkoutToken=pk_wrapper&sdkV=1.3.1" +
                "&identifier=game&platform=android&browserType=twa",
            openedUrl("pk_wrapper", "order-1")
        )
        assertEquals(
            "$url/checkout/tok1?cot=pk_webview&platform=android&browserType=webview",
            openedUrl("pk_webview", "p_1")
        )
    }

    private fun openedUrl(key: String, purchaseId: String): String? {
        init(key)
        bridge.openCheckout("tok1", purchaseId, checkoutUrl)
        // peekNextStartedActivity only looks, leaving the start queued for nextStartedActivity to
        // take and read.
        host.run { shadowOf(host.app).peekNextStartedActivity() != null }
        return shadowOf(host.app).nextStartedActivity.getStringExtra("url_key")
    }

    @Test
    fun eachBrowserModeOpensTheCheckoutItsWay() {
        // Default mode targets the browser package without the TWA extra, twa mode adds that
        // extra, and external sets no package and carries the checkout URL for tok3 as data.
        init("pk_game")
        checkout("tok1", "p_1")
        val tab = host.browser!!.get().intent
        assertEquals(Host.BROWSER, tab.`package`)
        assertFalse(tab.hasExtra(Host.TWA_EXTRA))

        bridge.setBrowserMode("twa")
        checkout("tok2", "p_2")
        assertTrue(host.browser!!.get().intent.getBooleanExtra(Host.TWA_EXTRA, false))

        bridge.setBrowserMode("external")
        checkout("tok3", "p_3")
        val external = host.browser!!.get().intent
        assertNull(external.`package`)
        assertEquals("$checkoutUrl/tok3", external.data.toString().substringBefore("?"))
    }

    @Test
    fun launchWithoutTheUrlExtraReportsThatNoBrowserCouldBeOpened() {
        init("pk_game")
        // Started directly, without the url_key extra, the activity answers
        // BROWSER_COULD_NOT_BE_OPENED.
        Robolectric.buildActivity(CheckoutActivity::class.java, Intent(host.app, CheckoutActivity::class.java)).setup()
        assertTrue(host.answer()!!.startsWith(failure(ErrorCode.BROWSER_COULD_NOT_BE_OPENED)))
    }

    @Test
    fun subscriptionManagerOpensTheUrlAndAsksNoOrderStatus() {
        init("pk_game")
        // The subscription manager sends the game no answer, opens the URL as given and never asks
        // for order status.
        assertNull(host.visit { bridge.openSubscriptionManager("${host.backend.url}/account") })
        assertEquals("${host.backend.url}/account", host.browser!!.get().intent.data.toString())
        assertEquals(0, host.backend.orderStatusRequests.get())
    }
}
