/*
 * Plain stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which the app uses to play
 * videos: the served releases are androidx-based and lack ExoPlayerFactory and
 * ExtractorMediaSource, and a media renderer is not rebuilt here.
 * A FrameLayout that holds the player, the resize mode and the controller settings. Nothing is
 * drawn: the child views declared inside it in XML play the controller, so showController and
 * hideController show and hide them, and they stay findable by id.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    private Player mPlayer;
    private int mResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    private boolean mControllerHideOnTouch = true;
    private int mControllerShowTimeoutMs = 5000;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public void setPlayer(Player player) {
        mPlayer = player;
    }

    public int getResizeMode() {
        return mResizeMode;
    }

    public void setResizeMode(int resizeMode) {
        mResizeMode = resizeMode;
    }

    public boolean getControllerHideOnTouch() {
        return mControllerHideOnTouch;
    }

    public void setControllerHideOnTouch(boolean controllerHideOnTouch) {
        mControllerHideOnTouch = controllerHideOnTouch;
    }

    public int getControllerShowTimeoutMs() {
        return mControllerShowTimeoutMs;
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        mControllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    public void showController() {
        setControllerVisibility(VISIBLE);
    }

    public void hideController() {
        setControllerVisibility(GONE);
    }

    private void setControllerVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }
}
