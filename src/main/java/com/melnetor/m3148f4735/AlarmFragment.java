/*
 * Runs the alarm settings screen. It shows a time label with AM/PM, snooze, volume and vibrate
 * checkboxes, an on/off switch and a volume seek bar. onCreateView inflates the layout, fills the
 * controls from the "SettingsPreferences" store and tints them from ConfigSingleton. It then
 * attaches listeners that write each change back to the same store. Picking a time or turning the
 * switch on parses the displayed text into a Calendar and schedules an AlarmManager broadcast to
 * AlarmReceiver, and turning the switch off cancels it. A receiver for the
 * "com.melnetor.m3148f4735.alarm" action lets other code uncheck the switch while the view exists.
 */
package com.melnetor.m3148f4735;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * The view fields are looked up once in initUI and then read by every listener, so initUI must run
 * before any of the set...Listener methods.
 */
public class AlarmFragment extends Fragment {

    TextView AmPmTextView;
    TextView alarmTime;
    CheckBox snoozeCheckBox;
    CheckBox volumeCheckBox;
    CheckBox vibrateCheckBox;
    Switch alarmSwitch;
    /**
     * Supplies the color strings used by setUIColors and the switch listener; it is fetched after
     * initUI, so initUI must not touch it.
     */
    ConfigSingleton config;
    SeekBar volumeLevel;
    /**
     * The root of the inflated layout; every findViewById in this class goes through it, so it is
     * assigned before anything else in onCreateView.
     */
    View v;
    /**
     * Kept so onDestroyView unregisters the same instance that onCreateView registered.
     */
    MyReceiver receiver;

    /**
     * Reassigned on each tap of the time label, so the picker opens at the current hour and
     * minute.
     */
    private Calendar calendar; //instance of the class Calendar

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The order matters. initUI needs v, and setUIColors needs both the views and config.
        // Listeners are attached only after initUI restores the saved checked states, so that
        // restoring a checked switch does not reschedule the alarm or pop up the confirmation
        // dialog.
        v = inflater.inflate(R.layout.alarm, container, false);
        initUI();
        config = ConfigSingleton.getInstance();
        setUIColors();
        setAlarmListener();
        setSnoozeListener();
        setVolumeListener();
        setVibrateListener();
        setAlarmSwitch();
        setVolumeLevelListener();

        receiver = new MyReceiver();
        // Registered on every view creation; onDestroyView undoes it, tying the registration to
        // the view's lifetime.
        getContext().registerReceiver(receiver,
                new IntentFilter("com.melnetor.m3148f4735.alarm")
        );

        return v;
    }

    /*Setup UI colors*/
    private void setUIColors(){
        // Color.parseColor throws IllegalArgumentException if a config string is not a valid
        // color.
        v.findViewById(R.id.alarm_background).setBackgroundColor(Color.parseColor(config.getShadeColor()));
        // SRC_ATOP tints only the drawable's existing pixels with the accent color and keeps its
        // transparent areas.
        volumeLevel.getProgressDrawable().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        volumeLevel.getThumb().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        alarmSwitch.getTrackDrawable().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        alarmTime.setTextColor(Color.parseColor(config.getTextColor()));
        AmPmTextView.setTextColor(Color.parseColor(config.getTextColor()));
    }

    /*Initialize all of the UI elements on the page*/
    private void initUI() {

        // Init UI elements
        alarmTime = (TextView) v.findViewById(R.id.alarmTime);
        AmPmTextView = (TextView) v.findViewById(R.id.AmPmTextView);
        snoozeCheckBox = (CheckBox) v.findViewById(R.id.snoozeCheckBox);
        volumeCheckBox = (CheckBox) v.findViewById(R.id.volumeCheckBox);
        vibrateCheckBox = (CheckBox) v.findViewById(R.id.vibrateCheckBox);
        alarmSwitch = (Switch) v.findViewById(R.id.alarmSwitch);
        volumeLevel = (SeekBar) v.findViewById(R.id.volumeBar);

        // Set UI elements based on saved user settings
        SharedPreferences preferences = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);
        // A fresh install shows 7:30 AM. The stored text is an hour, a colon and a two-digit
        // minute, the shape startAlarm later splits on the colon.
        alarmTime.setText(preferences.getString("alarmTime", "7:30"));
        AmPmTextView.setText(preferences.getString("amPm", "AM"));
        snoozeCheckBox.setChecked(preferences.getBoolean("isSnoozeChecked", false));
        volumeCheckBox.setChecked(preferences.getBoolean("isVolumeChecked", false));
        vibrateCheckBox.setChecked(preferences.getBoolean("isVibrateChecked", false));
        alarmSwitch.setChecked(preferences.getBoolean("isAlarmSet", false));
        // Set default volume level to 50%
        if (!preferences.contains("volumeLevel")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("volumeLevel", 50);
            editor.apply();
        }
        volumeLevel.setProgress(preferences.getInt("volumeLevel", 0));
    }

    /*Sets up the onClick listener for the alarm time text
      Once clicked it launches the TimePickerDialog*/
    private void setAlarmListener() {
        alarmTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar = Calendar.getInstance();
                //Time picker screen pops up
                TimePickerDialog tpd = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    // Receives the chosen time in 24-hour form and turns it into the 12-hour
                    // label. For example, 18 and 5 become "6:05" PM, while 9 and 45 stay "9:45"
                    // AM.
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int
                            minute) {
                        String minuteString = convertMinute(minute);

                        // Hours 12 to 23 are PM. convertHour keeps 12 and subtracts 12 from the
                        // rest, so 23 shows as 11.
                        if (hourOfDay >= 12 && hourOfDay <= 23) {
                            alarmTime.setText(convertHour(hourOfDay) + ":" + minuteString);
                            AmPmTextView.setText("PM");
                        } else {
                            alarmTime.setText(hourOfDay + ":" + minuteString); //hh:mm for AM
                            AmPmTextView.setText("AM");
                        }

                        // Write user choice to local memory
                        SharedPreferences preferences = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);
                        // Saves the label text itself rather than the raw hour and minute, so the
                        // next screen load and startAlarm reread exactly what is shown.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("alarmTime", alarmTime.getText().toString());
                        editor.putString("amPm", AmPmTextView.getText().toString());
                        editor.apply();

                        // Do not set alarm if alarm is off
                        if (alarmSwitch.isChecked()) {
                            // A new time reschedules only while the switch is on. Otherwise it is
                            // just saved, and it is used when the switch is next turned on.
                            startAlarm();
                            showMsg();
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                // The picker was built with is24HourView false, so it shows a 12-hour face
                // matching the AM/PM label.
                tpd.show();
            }
        });
    }

    /*Sets the listener for the snooze checkbox*/
    private void setSnoozeListener() {
        // Writes the new state straight to the store; AlertDialogActivity reads isSnoozeChecked to
        // decide whether it offers a Snooze button.
        snoozeCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences preferences = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                if (isChecked) {
                    editor.putBoolean("isSnoozeChecked", true);
                } else {
                    editor.putBoolean("isSnoozeChecked", false);
                }
                editor.apply();
            }
        });
    }

    /*Sets the listener for the volume checkbox*/
    private void setVolumeListener() {
        // Same pattern as the snooze listener, for the isVolumeChecked key.
        volumeCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences preferences = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                if (isChecked) {
                    editor.putBoolean("isVolumeChecked", true);
                } else {
                    editor.putBoolean("isVolumeChecked", false);
                }
                editor.apply();
            }
        });
    }

    /*Sets the listener for the vibration check box*/
    private void setVibrateListener() {
        // Stores isVibrateChecked, which decides whether AlertDialogActivity starts its repeating
        // vibration.
        vibrateCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences preferences = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                if (isChecked) {
                    editor.putBoolean("isVibrateChecked", true);
                } else {
                    editor.putBoolean("isVibrateChecked", false);
                }
                editor.apply();
            }
        });
    }

    /*Sets the listener for the alarm on/off switch*/
    private void setAlarmSwitch() {
        // Turning the switch on tints the thumb, schedules from the current label and confirms
        // with a dialog. Turning it off restores a white thumb and cancels the pending broadcast.
        // This also runs when MyReceiver unchecks a checked switch, which cancels the alarm and
        // saves isAlarmSet false.
        alarmSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences preferences = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                if (isChecked) {
                    alarmSwitch.getThumbDrawable().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP); // Set thumb color when it is on
                    startAlarm();
                    showMsg();
                    editor.putBoolean("isAlarmSet", true);
                } else {
                    // Set thumb color when it is off
                    alarmSwitch.getThumbDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    // cancelAlarm finds the scheduled alarm only because it builds the same Intent
                    // with request code 1 as setAlarm.
                    cancelAlarm();
                    editor.putBoolean("isAlarmSet", false);
                }
                editor.apply();
            }
        });
    }

    /*Saves the alarm volume level whenever the seek bar changes*/
    private void setVolumeLevelListener(){

        // Saves on every progress step, including programmatic ones. AlertDialogActivity treats
        // the value as a percentage of the stream's maximum volume.
        volumeLevel.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        SharedPreferences preferences = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("volumeLevel", progress);
                        editor.apply();
                    }

                    // Only progress changes are needed, so the touch start and stop callbacks stay
                    // empty.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                }

        );
    }

    /*Sets the alarm to the time as described in the TextView*/
    private void startAlarm(){
        // Parses the label back into 24-hour time. For example, "6:05" PM gives 6 + 12 = 18 and
        // minute 5, while "12:30" PM keeps hour 12. Text without digits on both sides of a colon
        // makes parseInt or the array index throw.
        String[] separated = alarmTime.getText().toString().split(":");
        int hourOfDay = Integer.parseInt(separated[0]);
        int minute = Integer.parseInt(separated[1]);
        if (AmPmTextView.getText().toString().equals("PM") && hourOfDay != 12){
            hourOfDay += 12;
        }

        // The clone keeps today's date and only hour, minute, second and millisecond are
        // overwritten.
        Calendar calNow = Calendar.getInstance();
        Calendar calSet = (Calendar) calNow.clone();
        calSet.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calSet.set(Calendar.MINUTE, minute);
        calSet.set(Calendar.SECOND, 0);
        calSet.set(Calendar.MILLISECOND, 0);
        // A target at or before now moves to tomorrow: at 19:00, an 18:05 alarm becomes tomorrow
        // at 18:05, so a past time is not fired at once.
        if(calSet.compareTo(calNow) <= 0){
            //Today Set time passed, count to tomorrow
            calSet.add(Calendar.DATE, 1);
        }
        setAlarm(calSet);
    }

    /*Cancels the alarm*/
    private void cancelAlarm(){
        // Rebuilds the same explicit Intent and request code 1 as setAlarm, so PendingIntent
        // matching returns the scheduled one for cancel.
        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /*Schedules the alarm at the given time*/
    private void setAlarm(Calendar targetCal) {
        // Using the same Intent and request code every time means a new schedule replaces the
        // pending alarm instead of adding a second one.
        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, plain set may be deferred by the system, so setExact is used there.
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), pendingIntent);
        }
    }

    // Helper methods
    private String convertMinute(int minute){
        // Pads minutes 0 to 9 with a leading zero, so 5 becomes "05" and 42 stays "42".
        String minuteString;
        if (minute >=0 && minute <= 9) {
            minuteString = "0" + Integer.toString(minute);
        } else {
            minuteString = Integer.toString(minute);
        }
        return minuteString;
    }
    /**
     * Only called for hours 12 to 23: 12 stays 12 and 13 to 23 drop by 12, so 15 gives 3.
     */
    private int convertHour(int hourOfDay){
        return (hourOfDay != 12) ? hourOfDay - 12: 12;
    }
    /*After the alarm switch is turned on a message appears saying that the alarm is set*/
    public void showMsg() {
        // The dialog only confirms the alarm; the empty OK listener relies on the button's default
        // dismiss to close it.
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle("Alarm Set");
        adb.setMessage("Your alarm clock has been set.");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });//end of OK
        AlertDialog alert = adb.create();
        alert.show();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registerReceiver in onCreateView. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two must run once each per view.
        getContext().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    //Broadcast receiver to turn alarm off
    public class MyReceiver extends BroadcastReceiver {

        /**
         * An inner class so it can reach alarmSwitch; it fires when AlertDialogActivity's Stop
         * button broadcasts the alarm action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turn the alarm switch off
            alarmSwitch.setChecked(false);
        }
    }
}
