/*
 * Once the Custom Tabs service connects, this warms up the browser, opens a session, and stores
 * the session and a bound flag on the checkout activity. It then launches checkout in one of two
 * ways, chosen by the twa flag: as a Trusted Web Activity showing launchUri in portrait, or as a
 * plain Custom Tab showing cctUrl. On disconnect it clears the session and the bound flag again.
 */
package com.solvivo.checkout.controller

import android.content.ComponentName
import android.net.Uri

import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.trusted.ScreenOrientation
import androidx.browser.trusted.TrustedWebActivityIntentBuilder

import com.solvivo.checkout.analytics.AnalyticsTracker
import com.solvivo.core.CheckoutActivity
import com.google.androidbrowserhelper.trusted.TwaLauncher

internal class CustomTabsConnection(
    private val activity: CheckoutActivity,
    private val twa: Boolean,
    private val origin: Uri,
    private val launchUri: Uri,
    private val cctUrl: String
) : CustomTabsServiceConnection() {
    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        client.warmup(0L)
        activity.customTabsSession =
            client.newSession(null)
        activity.serviceBound = true

        if (twa) {
            AnalyticsTracker.track("CHECKOUT_SDK_TWA", "Launching TWA")
            // The origin relationships are validated only once per activity
            if (!activity.relaunching) {
                activity.relaunching = true
                // newSession can return null, and in that case the safe calls skip validation
                // without any error.
                activity.customTabsSession?.validateRelationship(
                    CustomTabsService.RELATION_HANDLE_ALL_URLS,
                    origin,
                    null
                )
                activity.customTabsSession?.validateRelationship(
                    CustomTabsService.RELATION_USE_AS_ORIGIN,
                    origin,
                    null
                )
            }

            val builder =
                TrustedWebActivityIntentBuilder(launchUri).setScreenOrientation(ScreenOrientation.PORTRAIT)

            // A new launcher is created on every connect and replaces any launcher the activity
            // already held.
            activity.twaLauncher = TwaLauncher(activity)
            activity.twaLauncher?.launch(builder, CustomTabsCallback(), null, null)
        } else {
            AnalyticsTracker.track("CHECKOUT_SDK_CCT", "Launching CCT")
            // The builder accepts a null session, so the Custom Tab still opens if newSession
            // failed.
            CustomTabsIntent.Builder(activity.customTabsSession).build()
                .apply { launchUrl(activity, Uri.parse(cctUrl)) }
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName) {
        activity.customTabsSession = null
        activity.serviceBound = false
    }
}
