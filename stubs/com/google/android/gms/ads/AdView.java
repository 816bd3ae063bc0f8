/*
 * Stand-in for the ad service's banner view, which no registry here serves. It reaches no ad
 * server: every request fails, so the listener that is set hears onAdFailedToLoad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends View, unlike the real AdView, which is a ViewGroup.
 */
public class AdView extends View {
    /**
     * The error code a real ad view reports when it has no ad to show.
     */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Reports the failure once the view's queue runs, so a listener set after this call hears it.
     */
    public void loadAd(AdRequest request) {
        // The request argument is ignored.
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
