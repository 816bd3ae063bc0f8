/*
 * Turns each phone state broadcast into the single in-call flag kept by MyApplication, and
 * overwrites the flag on every change.
 */
package com.telneren.batteryalerts.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.telneren.batteryalerts.model.MyApplication;

/**
 * Records whether the user is in a call, which the voice alert reads.
 */
public class CallStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing state extra gives null. Null matches neither constant, so it clears the flag.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Ringing or off hook counts as a call, and idle ends it.
        MyApplication.getInstance().setIsUserInCall(TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state));
    }
}
