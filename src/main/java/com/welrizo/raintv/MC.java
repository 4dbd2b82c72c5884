/*
 * Builds a media-control bar for the hosting RainTVActivity. It inflates a layout with a
 * play/pause button, a quality picker and a refresh button, and passes their clicks on to the
 * activity. The bar fades in on touch, key or trackball input and fades out when a delayed
 * FADE_OUT handler message arrives; each show restarts that countdown. The quality index lives in
 * mQuality and is marked by text color. A user change saves it in the activity, stores the
 * matching stream URL in mRefreshUrl and restarts the player.
 */
package com.welrizo.raintv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MC extends LinearLayout {
    
    private LinearLayout mMCLayout;
    private RainTVActivity mActivity;
    private ImageButton mPlayBtn;
    
    private ImageButton mQualityBtn; 
    private ImageButton mRefreshBtn;
    
    private LinearLayout mQualityViewLayout;
    private TextView mQualityLowView;
    private TextView mQualityMediumView;
    private TextView mQualityHighView;
    
    /**
     * Quality index, 0 low, 1 medium, 2 high, which also indexes URL; it is 0 until init applies
     * the activity's saved value.
     */
    private int mQuality = 0;
    private Typeface mFontNormal;
    private Typeface mFontSelected;
    /**
     * Order must match the quality indices used by setQuality and the quality click listener.
     */
    private String URL[] = new String[] {RainTVActivity.STREAM_LOW, RainTVActivity.STREAM_MIDDLE, RainTVActivity.STREAM_HIGH};
    
    /**
     * Stays null until the user picks a different quality, so getRefreshUrl falls back to the
     * activity's current stream.
     */
    private String mRefreshUrl;
    /**
     * Tracks which fade animation ran last; the view itself stays laid out either way.
     */
    private boolean mShowing;
    
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;
    
    /**
     * Delay in milliseconds before the bar fades out, so 10 seconds.
     */
    private final static int sDefaultTimeout = 10000;
    private final static int FADE_OUT = 1;
    
    /**
     * When false, touches on the registered video view no longer toggle the bar.
     */
    private boolean isVisibilityEnabled = true;
    
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        // Reacts only to the press, so one tap toggles once; returning false lets the video view
        // still handle the event.
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (isVisibilityEnabled) {
                    if (mShowing) {
                        hide();
                    } else {
                        show(sDefaultTimeout);
                    }
                }
            }
            return false;
        }
    };
    
    private OnClickListener mPlayListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
            show(sDefaultTimeout);
        }
    };
    
    /**
     * Runs on the thread that built the view, so the delayed hide touches views on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FADE_OUT:
                hide();
                break;
            }
        }
    };

    public MC(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MC(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a root and then added below with explicit fill-width params.
        mMCLayout = (LinearLayout) inflater.inflate(R.layout.mediacontroller, null);
        mMCLayout.setFocusable(true);
        mMCLayout.setFocusableInTouchMode(true);
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mMCLayout, layoutParams);
        
        mFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_in);
        mFadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_out);
        // Runs the fade-out once at start, so the bar looks hidden while mShowing is false.
        mMCLayout.startAnimation(mFadeOutAnimation);
        
        // These lookups work because the inflated layout is already a child of this view.
        mPlayBtn = (ImageButton) findViewById(R.id.btn_control);
        mPlayBtn.setOnClickListener(mPlayListener);
        
        mQualityViewLayout = (LinearLayout) findViewById(R.id.layout_video_quality);
        
        mFontNormal = Typeface.DEFAULT;
        mFontSelected = Typeface.DEFAULT_BOLD;
        
        // Requires the context to be a RainTVActivity, otherwise this cast throws
        // ClassCastException.
        mActivity = (RainTVActivity)context;
        
        mQualityLowView = (TextView)findViewById(R.id.tv_low_quality);
        mQualityMediumView = (TextView)findViewById(R.id.tv_medium_quality);
        mQualityHighView = (TextView)findViewById(R.id.tv_high_quality);
        
        OnClickListener qualityClickListener = new OnClickListener() {
            
            public void onClick(View v) {
                // Any other view logs and returns before setQuality, so the -1 value is never
                // applied.
                int newQuality = -1;
                if (v == mQualityLowView) { newQuality = 0; mActivity.saveQuality(newQuality);}
                else if (v == mQualityMediumView) {newQuality = 1;  mActivity.saveQuality(newQuality);}
                else if (v == mQualityHighView) {newQuality = 2;  mActivity.saveQuality(newQuality);}
                else {
                    Log.d(RainTVActivity.TAG, "Unknown handler:" + v);
                    return;
                }
                
                setQuality(newQuality, true);
            }
        };

        mQualityLowView.setOnClickListener(qualityClickListener);
        mQualityMediumView.setOnClickListener(qualityClickListener);
        mQualityHighView.setOnClickListener(qualityClickListener);
        // Applies the saved quality with restart false, so only the highlight changes at startup.
        int quality = mActivity.getQuality();
        setQuality(quality, false);
        
        mQualityBtn = (ImageButton)findViewById(R.id.btn_video_quality);
        mQualityBtn.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                // The button's selected state is the only record of whether the quality panel is
                // open.
                mQualityBtn.setSelected(!mQualityBtn.isSelected());
                if (mQualityBtn.isSelected()) {
                    mQualityViewLayout.setVisibility(View.VISIBLE);
                } else {
                    mQualityViewLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        
        mRefreshBtn = (ImageButton)findViewById(R.id.btn_refresh);
        mRefreshBtn.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                Log.d(RainTVActivity.TAG, "REFRESH");
                restartPlayer();
            }
        });

    }

    public void restartPlayer() {
        mActivity.restartPlayer(false);
    }

    public String getRefreshUrl() {
        // Returns mRefreshUrl unless it is null or empty; for example, before any quality change
        // it returns the activity's getCurrentQualityVideo().
        return mRefreshUrl == null ? 
                mActivity.getCurrentQualityVideo() 
                : mRefreshUrl.equals("") ?
                        mActivity.getCurrentQualityVideo()
                        :mRefreshUrl;
    }

    /**
     * Hides or shows the whole bar and turns touch toggling off or on with it.
     */
    public void setVisibleVideoQualityButton(boolean visible) {
        isVisibilityEnabled = visible;
        if (!visible) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        View viewVideoQuality = findViewById(R.id.btn_video_quality);
        if (viewVideoQuality != null) {
            if (visible) {
                viewVideoQuality.setVisibility(View.VISIBLE);
                if (mQualityViewLayout != null) {
                    // Reopens the quality panel only if it was open when the bar was hidden.
                    mQualityViewLayout.setVisibility(viewVideoQuality.isSelected() ? View.VISIBLE : View.INVISIBLE);
                }
            } else {
                viewVideoQuality.setVisibility(View.INVISIBLE);
                if (mQualityViewLayout != null) {
                    mQualityViewLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    

    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * Each call with a nonzero timeout drops the pending FADE_OUT and queues a new one, so the 10
     * s countdown restarts; a timeout of 0 schedules nothing and keeps any queued fade-out.
     */
    public void show(int timeout) {
        if (!mShowing) {
            if (mPlayBtn != null) {
                mPlayBtn.requestFocus();
            }
            mShowing = true;
            mMCLayout.startAnimation(mFadeInAnimation);
        }
        updatePausePlay();

        Message msg = mHandler.obtainMessage(FADE_OUT);
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * Does not remove a queued FADE_OUT; when that message arrives later, it does nothing because
     * mShowing is already false.
     */
    public void hide() {
        if (mShowing) {
            mShowing = false;
            mMCLayout.startAnimation(mFadeOutAnimation);
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(sDefaultTimeout);
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        show(sDefaultTimeout);
        // Shows the bar and still passes the key to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void updatePausePlay() {
        if (isPlaying()) {
            mPlayBtn.setSelected(true);
        } else {
            mPlayBtn.setSelected(false);
        }
    }

    private boolean isPlaying() {
        return (mActivity != null) ? mActivity.isPlaying() : false;
    }

    /**
     * An IllegalStateException from pause or start is logged and ignored, so the button state
     * stays unchanged.
     */
    private void doPauseResume() {
        try {
            if (isPlaying()) {
                Log.d(RainTVActivity.TAG, "doPauseResume. pause()");
                mActivity.pause();
            } else {
                Log.d(RainTVActivity.TAG, "doPauseResume. start()");
                mActivity.start();
            }
            updatePausePlay();
        } catch(IllegalStateException e) {
            //do nothing
            Log.e(RainTVActivity.TAG, "Do nothing", e);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(sDefaultTimeout);
        return true;
    }

    public void registerOnTouchListener(View videoView) {
        videoView.setOnTouchListener(mTouchListener);
    }
    
    /**
     * Returns whether the index changed. For example, with mQuality 1, setQuality(2, true)
     * highlights high and switches to URL[2], while setQuality(1, true) changes no stream. An
     * index outside 0–2 is stored, leaves the colors as they are, and fails the range check in
     * updateVideoStream.
     */
    public boolean setQuality(int newQuality, boolean restart) {
        Log.d(RainTVActivity.TAG, "Change video quality. OLD:" + mQuality + ", NEW:" + newQuality);
        boolean isQualityChanged = mQuality != newQuality;
        mQuality = newQuality;
        switch (mQuality) {
            case 0: {
                mQualityLowView.setTextColor(Color.parseColor("#fa658e"));
                mQualityMediumView.setTextColor(Color.WHITE);
                mQualityHighView.setTextColor(Color.WHITE);
                break;
            }
            
            case 1: {
                mQualityLowView.setTextColor(Color.WHITE);
                mQualityMediumView.setTextColor(Color.parseColor("#fa658e"));
                mQualityHighView.setTextColor(Color.WHITE);
                break;
            }
            
            case 2: {
                mQualityLowView.setTextColor(Color.WHITE);
                mQualityMediumView.setTextColor(Color.WHITE);
                mQualityHighView.setTextColor(Color.parseColor("#fa658e"));
                break;
            }
            default:
                break;
        }
        
        if (restart && isQualityChanged) {
            updateVideoStream();
        }
        return isQualityChanged;
    }

    private void updateVideoStream() {
        Log.d(RainTVActivity.TAG, "Video quality changed:" + mQuality);
        // Guards the URL lookup so an out-of-range index is logged instead of throwing.
        if (mQuality >= 0 && mQuality < URL.length) {
            String url = URL[mQuality];
            Log.d(RainTVActivity.TAG, "Video URL:" + url);
            
            mRefreshUrl = url;
            // Uses the same restart call as the refresh button once the new URL is stored.
            mActivity.restartPlayer(false);
        } else {
            Log.e(RainTVActivity.TAG, "Unsupported quality:" + mQuality);
        }
    }

}
