/*
 * Stand-in for Unity's player activity (the engine is not part of this project). It passes the
 * launch intent's command line (the "unity" extra) through updateUnityCommandLineArguments, starts
 * a UnityPlayer with the result, shows its frame layout, and hides the system bars with
 * transient-by-swipe behaviour, as Unity's full-screen player does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        mUnityPlayer = new UnityPlayer(this, cmdLine);
        setContentView(mUnityPlayer.getFrameLayout());

        WindowInsetsController insetsController = getWindow().getInsetsController();
        insetsController.hide(WindowInsets.Type.systemBars());
        insetsController.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
