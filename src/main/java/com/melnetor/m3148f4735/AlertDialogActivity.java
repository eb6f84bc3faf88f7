/*
 * Shows a non-cancelable "Alarm" dialog while applying vibration, volume and background music from
 * the "SettingsPreferences" store that the alarm screen writes. onCreate saves the current music
 * volume, sets the stored percentage, and starts media through ConfigSingleton unless it is
 * already playing. The dialog offers Stop, plus Snooze when enabled, and both buttons stop
 * vibration and music, restore the volume and finish. Snooze reschedules ten minutes ahead. Stop
 * broadcasts the alarm action and records isAlarmSet false so the settings switch turns off.
 */
package com.melnetor.m3148f4735;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;

import java.util.Calendar;

public class AlertDialogActivity extends Activity{

    AudioManager audioManager;
    protected Vibrator vibrate;
    /**
     * The music-stream volume from before the alarm changed it; both buttons restore it.
     */
    int prevVolume;
    /**
     * Timings in milliseconds: no delay, 200 on, 500 off. Passing repeat index 0 loops the pattern
     * until cancel.
     */
    long[] pattern = {0, 200, 500};

    ConfigSingleton config;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = ConfigSingleton.getInstance();
        SharedPreferences preferences = getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);

        // Set Vibration
        vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (preferences.getBoolean("isVibrateChecked", false)) {
            vibrate.vibrate(pattern, 0);
        }

        // Set Volume
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        prevVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scales the stored percentage to the stream's steps with integer division; for example,
        // 50 with a maximum of 15 gives 750 / 100 = 7.
        int volume = (preferences.getInt("volumeLevel", 0) * maxVolume) / 100;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        // Start Playing Music in background
        if (!config.getIsMusicPlaying()){
            config.startMedia();
        }

        // Set AlertDialog
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.setTitle("Alarm");
        // Back presses and outside taps cannot dismiss the dialog, so it closes only through its
        // buttons, which do the cleanup.
        adb.setCancelable(false);

        // Snooze appears only when enabled, while Stop is always added.
        if (preferences.getBoolean("isSnoozeChecked", false)) {
            adb.setPositiveButton("Snooze", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    vibrate.cancel(); // stop vibration
                    snoozeAlarm(); // execute snooze alarm
                    config.stopMedia(); // Stop playing music
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0); // set back to previous volume
                    finish(); //exit Alarm panel
                }
            });
        }
        adb.setNegativeButton("Stop", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                vibrate.cancel();
                config.stopMedia();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
                // Sends the action AlarmFragment's receiver listens for, turning its switch off if
                // that view exists. The preference write below makes the screen load with the
                // switch off otherwise.
                Intent intent = new Intent();
                intent.setAction("com.melnetor.m3148f4735.alarm");
                sendBroadcast(intent);
                // Turn off alarm switch
                SharedPreferences preferences = getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isAlarmSet", false);
                editor.apply();
                finish();
            }
        });
        AlertDialog alert = adb.create();
        alert.show();
    }

    private void snoozeAlarm() {
        //10 minutes snooze
        Calendar calNow = Calendar.getInstance();
        calNow.add(Calendar.MINUTE, 10);
        setAlarm(calNow);
    }

    /*Schedules the alarm at the given time*/
    private void setAlarm(Calendar targetCal) {

        // Same target class and request code 1 as AlarmFragment, so this replaces that pending
        // alarm and the fragment's cancel still matches it.
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), pendingIntent);
        }
    }

}
