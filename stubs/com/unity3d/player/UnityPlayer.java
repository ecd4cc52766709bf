/*
 * Stand-in for Unity's player (the engine is not part of this project): a frame layout in place of
 * the rendered game, the command line it was started with, and the back-button flag.
 */
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer {
    public final String commandLine;
    public boolean backButtonLeavesApp = true;
    private final FrameLayout frameLayout;

    public UnityPlayer(Context context, String commandLine) {
        this.commandLine = commandLine;
        this.frameLayout = new FrameLayout(context);
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public void setBackButtonLeavesApp(boolean leavesApp) {
        backButtonLeavesApp = leavesApp;
    }
}
