/*
 * Pauses shared media playback when a call rings or goes off-hook, and resumes it once the phone
 * is idle again. The reconnect flag carries the earlier playing state over to the later idle
 * broadcast.
 */
package com.melnetor.m3148f4735;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {
    boolean reconnect = false;
    ConfigSingleton config;

    @Override
    public void onReceive(Context context, Intent intent)
    {

        String state = intent.getStringExtra("state");
        if(state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
            if(ConfigSingleton.getInstance().isPlaying){
                // Set only when playback was running, so an idle broadcast without a prior
                // interruption starts nothing.
                reconnect = ConfigSingleton.getInstance().isPlaying;
                ConfigSingleton.getInstance().stopMedia();
            }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
            if(reconnect) {
                ConfigSingleton.getInstance().startMedia();
                // Cleared so that later idle broadcasts do not restart media.
                reconnect = false;
            }
        }
    }
}
