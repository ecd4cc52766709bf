/*
 * Runs a Unity player activity that picks a graphics API from the VKQuality recommendation, covers
 * the Unity view with a black launch screen showing a scaled logo, and forwards
 * notification-opened intents to MessageForwardingService. onCreate runs the VKQuality check
 * first, so apiOverride is set before the superclass starts; updateUnityCommandLineArguments then
 * turns it into a -force-vulkan or -force-gles flag. On API 30 and above, a layout listener, the
 * focus callback and a delayed runnable share unityHiddenBarTypes to switch the system bars to
 * plain swipe-to-show and hide any revealed bars again. The launch overlay is held in static
 * fields, so it is added at most once per process and can be removed from anywhere through
 * hideLaunchOverlay.
 */
package com.google.firebase;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.games.vkquality.VKQuality;
import com.google.firebase.messaging.MessageForwardingService;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {

    /**
     * Holds OVERRIDE_NONE, OVERRIDE_GLES or OVERRIDE_VULKAN; it stays OVERRIDE_NONE when VKQuality
     * fails to start, and then no flag is passed.
     */
    private int apiOverride = OVERRIDE_NONE;
    /**
     * Logo geometry is given in a 640 by 1136 reference frame and multiplied by a per-screen scale
     * to get pixels.
     */
    private static final float LOGO_TOP = 180.0f;
    private static final float LOGO_HEIGHT = 270.0f;
    private static final float LOGO_REFERENCE_WIDTH = 640.0f;
    private static final float LOGO_REFERENCE_HEIGHT = 1136.0f;
    private static final float LOGO_SIDE_MARGIN = 40.0f;
    /**
     * Screens with a width/height ratio above this are fitted by height, narrower ones by width.
     */
    private static final float LOGO_MATCH_HEIGHT_ABOVE_ASPECT = 0.65f;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        // An intent without extras carries no message, so it is neither forwarded nor stored with
        // setIntent.
        Bundle data = intent.getExtras();
        if (data == null) {
            return;
        }

        String messageId = data.getString(EXTRA_FROM);
        String legacyMessageId = data.getString(EXTRA_MESSAGE_ID_KEY);
        String serverMessageId =
                legacyMessageId != null ?
                        legacyMessageId :
                        data.getString(EXTRA_MESSAGE_ID_KEY_SERVER);

        // Forwarding happens only when the extras hold a google.message_id entry; the forwarded
        // intent copies the original extras and data under the RECEIVE action.
        if (messageId != null && serverMessageId != null) {
            Intent forwardedIntent = new Intent(this, MessageForwardingService.class);
            forwardedIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
            forwardedIntent.putExtras(intent);
            forwardedIntent.setData(intent.getData());
            MessageForwardingService.enqueueWork(this, forwardedIntent);
        }

        // Stored last, so getIntent returns this newest intent rather than the launch intent.
        setIntent(intent);
    }

    private static final int OVERRIDE_NONE = 0;
    private static final int OVERRIDE_GLES = 1;
    private static final int OVERRIDE_VULKAN = 2;
    private static final String VKQUALITY_TAG = "VKQUALITY";
    private static final String EXTRA_FROM = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
    private static final int LAUNCH_OVERLAY_TIMEOUT_MS = 15000;
    /**
     * The reflected method is cached across instances, and the Missing flag stops any further
     * lookup once a call has failed.
     */
    private static Method setBackButtonLeavesApp;
    private static boolean setBackButtonLeavesAppMissing;
    private static View launchOverlay;
    private static boolean launchOverlayAdded;
    /**
     * Zero means the bars were never switched away from transient swipe behaviour, and
     * HideRevealedSystemBarsLater then does nothing.
     */
    private int unityHiddenBarTypes = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The check runs ahead of super.onCreate, and the overlay after it, because
        // AddLaunchOverlay needs mUnityPlayer.
        this.CheckVkQuality();
        super.onCreate(savedInstanceState);
        this.KeepSystemGesturesWhileBarsHidden();
        this.AddLaunchOverlay();

    }

    private void AddLaunchOverlay() {
        if (launchOverlayAdded) {
            return;
        }

        // The flag is set before any check, so a missing logo or a thrown exception still blocks
        // every later attempt in this process.
        launchOverlayAdded = true;

        try {
            int launchLogoResourceId = getResources().getIdentifier(
                    "launch_logo",
                    "drawable",
                    getPackageName());

            // A zero id means no launch_logo drawable is packaged.
            if (launchLogoResourceId == 0 || mUnityPlayer == null) {
                return;
            }

            ImageView launchLogo = new ImageView(this);
            launchLogo.setImageResource(launchLogoResourceId);
            launchLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            Drawable logoDrawable = launchLogo.getDrawable();
            // A zero intrinsic size would make the aspect division below meaningless, so such
            // drawables are skipped.
            if (logoDrawable == null ||
                    logoDrawable.getIntrinsicWidth() <= 0 ||
                    logoDrawable.getIntrinsicHeight() <= 0) {
                return;
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Real metrics include the system bar areas, so the overlay is sized against the whole
            // screen.
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

            float referenceWidth = LOGO_REFERENCE_WIDTH;
            float screenWidth = displayMetrics.widthPixels;
            float screenHeight = displayMetrics.heightPixels;

            float scale;
            // Example: 1080x2400 has a ratio of 0.45, so scale = 1080/640 = 1.6875 and
            // referenceWidth stays 640; 2400x1080 has a ratio of 2.22, so scale = 1080/1136 ≈
            // 0.951 and referenceWidth widens to ≈ 2524.
            if (screenWidth / screenHeight > LOGO_MATCH_HEIGHT_ABOVE_ASPECT) {
                scale = screenHeight / LOGO_REFERENCE_HEIGHT;
                referenceWidth = screenWidth / scale;
            } else {
                scale = screenWidth / referenceWidth;
            }

            float sourceLogoAspect = (float) logoDrawable.getIntrinsicWidth() /
                    logoDrawable.getIntrinsicHeight();
            float targetLogoHeight = LOGO_HEIGHT;
            // The logo keeps its aspect ratio, is capped at LOGO_HEIGHT, and keeps 40 units of
            // margin on each side. Example with scale 1.6875 and a 400x200 logo: width = min(560,
            // 540) = 540 and height = 270, giving 911x456 px. A 4:1 logo gets width 560 and height
            // 140.
            float targetLogoWidth = Math.min(
                    referenceWidth - LOGO_SIDE_MARGIN * 2.0f,
                    targetLogoHeight * sourceLogoAspect);
            targetLogoHeight = targetLogoWidth / sourceLogoAspect;

            int logoWidth = Math.round(targetLogoWidth * scale);
            int logoHeight = Math.round(targetLogoHeight * scale);
            // A shorter logo is centred inside the 270-unit band that starts at 180; for the 4:1
            // logo the top is 180 + 130/2 = 245.
            float logoTop = LOGO_TOP + (LOGO_HEIGHT - targetLogoHeight) / 2.0f;

            FrameLayout.LayoutParams logoLayoutParams = new FrameLayout.LayoutParams(
                    logoWidth,
                    logoHeight,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            logoLayoutParams.topMargin = Math.round(logoTop * scale);

            FrameLayout overlay = new FrameLayout(this);
            overlay.setBackgroundColor(0xFF000000);
            overlay.addView(launchLogo, logoLayoutParams);
            mUnityPlayer.getFrameLayout().addView(
                    overlay,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            // bringToFront keeps the black overlay above the Unity view, which was added earlier.
            overlay.bringToFront();
            launchOverlay = overlay;

            // The overlay removes itself after 15 seconds if hideLaunchOverlay has not been called
            // before then.
            overlay.postDelayed(
                    MessagingUnityPlayerActivity::hideLaunchOverlay,
                    LAUNCH_OVERLAY_TIMEOUT_MS);
        } catch (Exception exception) {
            Log.w("LaunchOverlay", "Launch overlay not added: " + exception);
        }
    }

    /**
     * The static field is cleared before the removal is posted, so repeated calls return early;
     * the removal runs on the overlay's own message queue.
     */
    public static void hideLaunchOverlay() {
        View overlay = launchOverlay;
        if (overlay == null) {
            return;
        }

        launchOverlay = null;
        overlay.post(() -> {
            // The parent check covers an overlay that has already been detached.
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.RestoreUnityBackCallback();
    }

    /**
     * Runs on every resume and uses reflection to call UnityPlayer.setBackButtonLeavesApp(false).
     */
    private void RestoreUnityBackCallback() {
        if (mUnityPlayer == null || setBackButtonLeavesAppMissing) {
            return;
        }

        try {
            if (setBackButtonLeavesApp == null) {
                setBackButtonLeavesApp = UnityPlayer.class.getDeclaredMethod(
                        "setBackButtonLeavesApp",
                        boolean.class);
                setBackButtonLeavesApp.setAccessible(true);
            }

            setBackButtonLeavesApp.invoke(mUnityPlayer, false);
        } catch (Exception exception) {
            // Any failure, including a missing method, turns the call off for the rest of the
            // process.
            setBackButtonLeavesAppMissing = true;
            Log.e("BackCallback", "Could not restore Unity's back callback", exception);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining focus can reset the bar behaviour, so it is applied again.
            this.RestoreDefaultSystemBarsBehavior();
        }
    }

    private void KeepSystemGesturesWhileBarsHidden() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        // The listener runs on every global layout pass, so the behaviour is reapplied and any
        // bars that have appeared are scheduled to be hidden again.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            this.RestoreDefaultSystemBarsBehavior();
            this.HideRevealedSystemBarsLater();
        });
    }

    private void RestoreDefaultSystemBarsBehavior() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController windowInsetsController =
                    getWindow().getDecorView().getWindowInsetsController();
            if (windowInsetsController != null &&
                    windowInsetsController.getSystemBarsBehavior() ==
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE) {
                // Records that both bar types were hidden with transient behaviour, and switches
                // to a behaviour in which a swipe shows the bars normally.
                unityHiddenBarTypes =
                        WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
                windowInsetsController.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE);
            }
        }
    }

    private void HideRevealedSystemBarsLater() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                unityHiddenBarTypes == 0) {
            return;
        }

        View decorView = getWindow().getDecorView();
        WindowInsets insets = decorView.getRootWindowInsets();
        // Nothing is scheduled when the insets are unknown or both bar types are already hidden.
        if (insets == null ||
                !(insets.isVisible(WindowInsets.Type.statusBars()) ||
                        insets.isVisible(WindowInsets.Type.navigationBars()))) {
            return;
        }

        // Removing the pending callback first leaves exactly one hide pending, 2500 ms after the
        // latest layout.
        decorView.removeCallbacks(hideRevealedSystemBars);
        decorView.postDelayed(hideRevealedSystemBars, 2500);
    }

    private final Runnable hideRevealedSystemBars = () -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                unityHiddenBarTypes != 0) {
            WindowInsetsController windowInsetsController =
                    getWindow().getDecorView().getWindowInsetsController();
            if (windowInsetsController != null) {
                windowInsetsController.hide(unityHiddenBarTypes);
            }
        }
    };
    
    /**
     * Turns a GetVkQuality code into the label it logs and returns; unknown codes are reported
     * with their raw number.
     */
    private String LogVkQualityResult(int result) {
        String status;

        switch (result) {
            case 0:
                status = "RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH";
                break;
            case 1:
                status = "RECOMMENDATION_VULKAN_BECAUSE_PREDICTION_MATCH";
                break;
            case 2:
                status = "RECOMMENDATION_VULKAN_BECAUSE_FUTURE_ANDROID";
                break;
            case 3:
                status = "RECOMMENDATION_GLES_BECAUSE_OLD_DEVICE";
                break;
            case 4:
                status = "RECOMMENDATION_GLES_BECAUSE_OLD_DRIVER";
                break;
            case 5:
                status = "RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH";
                break;
            case 6:
                status = "RECOMMENDATION_GLES_BECAUSE_PREDICTION_MATCH";
                break;
            case -1:
                status = "RECOMMENDATION_ERROR_NOT_INITIALIZED";
                break;
            case -2:
                status = "RECOMMENDATION_NOT_READY";
                break;
            default:
                status = "Unknown getVkQuality result: " + result;
                break;
        }

        Log.i(VKQUALITY_TAG, status);

        return status;
    }

    
    private void CheckVkQuality(){
        VKQuality vkq = new VKQuality(this);
        
        // Codes other than zero are the negative start errors that LogVkQualityError names.
        int startResult = vkq.StartVkQualityWithFlags("", 0);
        
        if(startResult == 0){
            
            int qualityResult= vkq.GetVkQuality();
            this.LogVkQualityResult(qualityResult);
            
            // Results 0..2 recommend Vulkan, everything else falls back to GLES
            switch(qualityResult){
                
                case 0:
                    apiOverride= OVERRIDE_VULKAN;
                break;
                
                case 1:
                    apiOverride= OVERRIDE_VULKAN;
                break;

                case 2:
                    apiOverride= OVERRIDE_VULKAN;
                break;

                default:
                    apiOverride= OVERRIDE_GLES;
                break;
            }
            
            // StopVkQuality is called only after a successful start.
            vkq.StopVkQuality();
        }
        
        else{
            //VKQualityStart error
            this.LogVkQualityError(startResult);
        }

    }
    

    /**
     * Maps a StartVkQualityWithFlags error code to a name and logs it at error level.
     */
    private String LogVkQualityError(int errorCode) {
        String error;

        switch (errorCode) {
            case -1:
                error = "ERROR_INITIALIZATION_FAILURE";
                break;
            case -2:
                error = "ERROR_NO_VULKAN";
                break;
            case -3:
                error = "ERROR_INVALID_DATA_VERSION";
                break;
            case -4:
                error = "ERROR_INVALID_DATA_FILE";
                break;
            case -5:
                error = "ERROR_MISSING_DATA_FILE";
                break;
            default:
                error = "Unknown startVkQuality result: " + errorCode;
                break;
        }

        Log.e(VKQUALITY_TAG, error);

        return error;
    }


    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        if (apiOverride == OVERRIDE_VULKAN) {
            Log.i(VKQUALITY_TAG, "Passing -force-vulkan");
            return appendCommandLineArgument(cmdLine, "-force-vulkan");
        } else if (apiOverride == OVERRIDE_GLES) {
            Log.i(VKQUALITY_TAG, "Passing -force-gles");
            return appendCommandLineArgument(cmdLine, "-force-gles");
        } else {
            Log.i(VKQUALITY_TAG, "No override passed");
            return cmdLine;
        }
    }


    /**
     * Joins the two strings with a single space and never adds leading or trailing spaces.
     * Example: null or empty plus -force-gles gives -force-gles, and "-a" gives "-a -force-gles".
     */
    private String appendCommandLineArgument(
            String cmdLine,
            String arg) {
        if (arg == null || arg.isEmpty()) {
            return cmdLine;
        }

        if (cmdLine == null || cmdLine.isEmpty()) {
            return arg;
        }

        return cmdLine + " " + arg;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch is reported to DetectTouchUtils first and then dispatched normally, so touch
        // handling itself is unchanged.
        DetectTouchUtils.activityOnTouch(this, "com.google.firebase.messaging", event);
        return super.dispatchTouchEvent(event);
    }
}
