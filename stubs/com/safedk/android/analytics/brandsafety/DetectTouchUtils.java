/*
 * Stand-in for SafeDK's touch hook (an ad SDK, not part of this project): it only logs the touch.
 */
package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(Activity activity, String sdkPackage, MotionEvent event) {
        Log.i("SafeDK", "Touch " + event.getActionMasked() + " at " + event.getX() + "," + event.getY()
                + " for " + sdkPackage);
    }
}
