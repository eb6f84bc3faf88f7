/*
 * Watches connectivity broadcasts. When a connection returns after a loss, it asks the shared
 * config to reconnect media if it is playing.
 */
package com.melnetor.m3148f4735;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class NetworkStateReceiver extends BroadcastReceiver {
    boolean connectionLost = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            connectionLost = true;
        } else if (connectionLost) {
            connectionLost = false;
            if (ConfigSingleton.getInstance().isPlaying) {
                ConfigSingleton.getInstance().reconnectMedia();
            }
        }
    }
}
