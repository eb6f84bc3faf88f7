/*
 * Opens AlertDialogActivity whenever a broadcast arrives.
 */
package com.melnetor.m3148f4735;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent(context, AlertDialogActivity.class);
        // Starting an activity from a non-activity context requires a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
