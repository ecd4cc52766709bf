package com.solvivo.checkout.browser

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient

/**
 * Finds the browser that can show the checkout: the default browser when it offers a Custom Tabs
 * service, else null.
 */
internal object BrowserPackageResolver {
    fun getBrowserPackage(context: Context): String? = CustomTabsClient.getPackageName(context, null)
}
