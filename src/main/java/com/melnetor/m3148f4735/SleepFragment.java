/*
 * Provides the sleep-timer screen: an hours picker (0 to 23) and a minutes picker (0 to 59) set a
 * duration that Start hands to ConfigSingleton, while a local CountDownTimer only shows the time
 * left. The button label doubles as state: "Start" shows the pickers, "Stop" shows the countdown.
 * When the view is rebuilt while ConfigSingleton still has a timer, the display resumes from
 * getCountDownRemains, so the countdown survives leaving and re-entering the screen.
 */
package com.melnetor.m3148f4735;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    NumberPicker hours;
    NumberPicker minutes;
    TextView minuteText;
    TextView hourText;
    TextView sleepTimer;
    Button timerBtn;
    /**
     * Display-only timer for this view; the timer held by ConfigSingleton is separate and outlives
     * the view.
     */
    CountDownTimer countDownTimer;
    View view;
    ConfigSingleton config;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sleep, container, false);

        hours     = (NumberPicker) view.findViewById(R.id.hourPicker);
        minutes   = (NumberPicker) view.findViewById(R.id.minutePicker);
        hourText  = (TextView) view.findViewById(R.id.hourText);
        minuteText= (TextView) view.findViewById(R.id.minuteText);


        hours.setMinValue(0);
        hours.setMaxValue(23);
        // With wrapping off the wheel stops at 0 and 23 instead of cycling.
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = (TextView)view.findViewById(R.id.sleepTimerView);
        timerBtn   = (Button)view.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A timer already running in the singleton means the countdown view is shown straight
        // away, starting from its remaining milliseconds.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // STOP THE TIMER
                if ("Stop".contentEquals(timerBtn.getText())) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();

                // SET UP THE TIMER
                } else {
                    hidePickers();
                    showMsg();
                    // The duration is hours plus minutes in milliseconds, e.g. 1 h 30 min gives
                    // 3,600,000 + 1,800,000 = 5,400,000 ms; 0 h 0 min gives 0.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis
                            (hours.getValue()) + TimeUnit.MINUTES.toMillis
                            (minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return view;
    }

    private void startTimer(long time) {
        // Ticks every 1000 ms until the given milliseconds run out.
        countDownTimer = new CountDownTimer(time, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Each field subtracts the larger units already shown, e.g. 5,400,000 ms gives
                // hours 1, minutes 90 − 60 = 30, seconds 5400 − 5400 = 0, shown as "01:30:00".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            @Override
            public void onFinish() {
                // Clears the reference and brings back the pickers and the "Start" label once the
                // time is up.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            // Stops only the display timer; the singleton's timer keeps running and the next
            // onCreateView picks it up again.
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Confirmation dialog shown when a timer is set; OK only closes it.
     */
    public void showMsg() {
        AlertDialog.Builder adb=new AlertDialog.Builder(getContext());
        adb.setTitle("Sleep Timer Set");
        adb.setMessage("Your sleep timer has been set.");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = adb.create();
        alert.show();
    }
}
