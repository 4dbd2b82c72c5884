/*
 * Fetches a banner image on a background thread and shows it in an ImageView through the
 * activity's UI thread. update stores the target view and starts a thread that asks WebUtil for an
 * image URL and a click URL, downloads the bitmap and passes it to changeBannerImageImpl, which
 * posts the view change back to the UI thread. Any exception inside the thread is logged, and the
 * banner then stays as it was.
 */
package com.welrizo.raintv;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

public class BannerLoader {
    private RainTVActivity mActivity;
    private ImageView mImageView;

    public BannerLoader(RainTVActivity mainActivity) {
        mActivity = mainActivity;
    }

    public void update(ImageView imageView) {
        // Kept in a field that the posted runnable reads when it runs, so a second update call
        // retargets even a download that is already in progress.
        mImageView = imageView;
        Thread th = new Thread() {
            public void run() {
                try {
                    final WebUtil wu = WebUtil.getInstance();
                    String[] arr = wu.loadBannerImageURL();
                    final String imageURL = arr[0];
                    final String clickURL = arr[1];
                    // If either URL is empty the thread stops before any download, so a banner is
                    // shown only when both URLs are present.
                    if (TextUtils.isEmpty(imageURL)) {
                        Log.e("RainTV", "EMPTY BANNER IMAGE URL:" + imageURL);
                        return;
                    }
                    if (TextUtils.isEmpty(clickURL)) {
                        Log.e("RainTV", "EMPTY BANNER CLICK URL:" + clickURL);
                        return;
                    }
                    Log.d("RainTV", "bannerURL:" + imageURL);
                    Bitmap bitmap = WebUtil.getBitmap(imageURL);
                    // Captured as a final local so the debug toast, which runs later on the UI
                    // thread, can report a failed download.
                    final boolean bannerBitmapIsNotNull = bitmap != null;
                    if(bitmap != null) {
                        changeBannerImageImpl(bitmap);
                    }
                    if(RainTVActivity.SHOW_DEBUG_TOAST) {
                        //code for debugging
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                String message = mActivity.getVersionDebugInfo();
                                if(!bannerBitmapIsNotNull){
                                    message += "\n BANNER IS NULL";
                                }
                                message += "\n BANNER:[" + imageURL + "]";
                                Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                catch (Exception e) {
                    Log.e("RainTV", "mBitmap ERROR", e);
                }
            }
        };
        // update returns at once; the network calls never block the caller's thread.
        th.start();
    }

    private void changeBannerImageImpl(final Bitmap bitmap) {
        if(bitmap != null) {
            // Views may only be changed on the UI thread, so the bitmap reaches the ImageView
            // through a posted runnable rather than being set from the download thread.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if(mImageView != null) {
                        mImageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }



}
