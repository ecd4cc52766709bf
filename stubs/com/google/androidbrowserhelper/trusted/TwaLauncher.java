/*
 * Stand-in for androidbrowserhelper's TwaLauncher (not served): launches a Trusted Web Activity
 * with androidx.browser. It binds the Custom Tabs service of the browser that can show it, starts
 * the TWA intent with a new session of that browser, and unbinds on destroy.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.ComponentName;
import android.content.Context;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class TwaLauncher {
    private final Context context;
    private CustomTabsServiceConnection connection;

    public TwaLauncher(Context context) {
        this.context = context;
    }

    public void launch(TrustedWebActivityIntentBuilder builder, CustomTabsCallback callback,
            Object splashScreenStrategy, Runnable completionCallback) {
        String browserPackage = CustomTabsClient.getPackageName(context, null);
        if (browserPackage == null) {
            return;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                builder.build(client.newSession(callback)).launchTrustedWebActivity(context);
                if (completionCallback != null) {
                    completionCallback.run();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        CustomTabsClient.bindCustomTabsService(context, browserPackage, connection);
    }

    public void destroy() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
    }
}
