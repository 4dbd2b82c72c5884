/*
 * Switches the main layout between normal and fullscreen video. The constructor records the
 * original backgrounds and paddings of the main layout and the video wrapper. setFullScreen
 * removes the padding and hides the panels, and setNormalScreen restores the saved values. Both
 * methods report the mode to the activity through saveFullscreen.
 */
package com.welrizo.raintv;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

public class FullScreenSwitcher {

    private View mMain;
    private Drawable mMainBackground;
    private Drawable mVideoBackground;
    private int[] mPadM = new int[4];
    private int[] mPadV = new int[4];
    private View mVideoView;
    private RainTVActivity raintvActivity;
    private View mPult;
    private View mTopPanel;

    public FullScreenSwitcher(RainTVActivity activity) {
        // The activity's content view must already be set, because every view is looked up here
        // once and kept.
        mMain = activity.findViewById(R.id.rainTvLayout);
        mMainBackground = mMain.getBackground();
        // The padding is saved as [left, top, right, bottom], the same order that setPadding takes
        // when setNormalScreen restores it.
        mPadM = padding(mMain);
        mVideoView = activity.findViewById(R.id.videoViewWrapper);
        mPadV = padding(mVideoView);
        mVideoBackground = mVideoView.getBackground();
        mPult = activity.findViewById(R.id.layout_pult);
        mTopPanel = activity.findViewById(R.id.topPanel);
        raintvActivity = activity;
    }

    private int[] padding(View v) {
        return new int[] {
                v.getPaddingLeft(),
                v.getPaddingTop(),
                v.getPaddingRight(),
                v.getPaddingBottom()
        };
    }

    public void setFullScreen() {
        mTopPanel.setVisibility(View.GONE);
        mMain.setPadding(0,0,0,0);
        // The main layout turns plain black and the wrapper's background becomes transparent, so
        // only the video shows.
        mMain.setBackgroundColor(Color.BLACK);
        mVideoView.setPadding(0,0,0,0);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        mPult.setVisibility(View.GONE);
        raintvActivity.saveFullscreen(true);
    }

    public void setNormalScreen() {
        mTopPanel.setVisibility(View.VISIBLE);
        // The main layout is set to visible as well, so normal mode shows it even if something
        // else hid it.
        mMain.setVisibility(View.VISIBLE);
        mMain.setBackgroundDrawable(mMainBackground);
        mMain.setPadding(mPadM[0], mPadM[1], mPadM[2], mPadM[3]);
        mVideoView.setBackgroundDrawable(mVideoBackground);
        mVideoView.setPadding(mPadV[0], mPadV[1], mPadV[2], mPadV[3]);
        mPult.setVisibility(View.VISIBLE);
        raintvActivity.saveFullscreen(false);
    }
}
