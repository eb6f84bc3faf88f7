/*
 * Robolectric tests of what the app does away from the visible screen: the sleep timer, alarm
 * scheduling and ringing, PlayerService's notification actions, and the app's response to
 * phone-state and connectivity broadcasts. Every test first calls launchStation, then drives the
 * app through drawer items, clicks, broadcasts or direct onStartCommand calls. It then runs the
 * main looper, where idleFor also moves the clock the station reads. Results are read from
 * ConfigSingleton's play state, the AlarmManager and NotificationManager shadows, and the
 * SettingsPreferences file. ConfigSingleton is shared by app and test and is reset before each
 * test.
 */
package com.melnetor.m3148f4735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.devbrackets.android.exomedia.AudioPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Calendar;

public class BackgroundJobsTest extends AppHost {

    /**
     * Runs the drawer item as a menu action, then idles the main looper so the queued fragment
     * transaction commits before current looks up the "Current_fragment" tag and returns that
     * fragment's root view.
     */
    static View open(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return current(activity).getView();
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Same file name and private mode as the app's settings, so the assertions read the keys the
     * Alarm screen writes.
     */
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void sleepTimerStopsStreamAtZeroAndStopCancels() throws Exception {
        MainActivity activity = launchStation();
        play(activity);
        // Finds the sleep fragment's root view, which this test keeps and reuses after switching
        // screens.
        View sleep = open(activity, R.id.nav_timer);
        ((NumberPicker) sleep.findViewById(R.id.minutePicker)).setValue(1);
        // First click starts a one-minute countdown and confirms it with the "Sleep Timer Set"
        // dialog.
        sleep.findViewById(R.id.sleepTimerBtn).performClick();
        assertEquals("Sleep Timer Set", dialogTitle());
        // Second click cancels it. Idling 120 s, twice the timer's length, shows that the stream
        // survives and the hour picker is back.
        sleep.findViewById(R.id.sleepTimerBtn).performClick();
        idleFor(120);
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.hourPicker).getVisibility());

        // Third click starts the timer again with the picker still at 1 minute. One second later
        // the display reads 00:00:5x, that is, 50 to 59 seconds left.
        sleep.findViewById(R.id.sleepTimerBtn).performClick();
        idleFor(1);
        assertTrue(((TextView) sleep.findViewById(R.id.sleepTimerView)).getText().toString().startsWith("00:00:5"));
        // The countdown keeps running on the Now Playing screen, where nowPlayingSleepTimer
        // mirrors it.
        open(activity, R.id.nav_playing);
        idleFor(1);
        TextView onNowPlaying = (TextView) activity.findViewById(R.id.nowPlayingSleepTimer);
        assertEquals(View.VISIBLE, onNowPlaying.getVisibility());
        assertTrue(onNowPlaying.getText().toString().startsWith("00:00:5"));
        // About 2 s have passed since the restart, so 60 s more crosses the one-minute mark and
        // the stream stops.
        idleFor(60);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    /**
     * Opens the TimePickerDialog from the alarm time field, sets a 24-hour time (hourOfDay 0 to
     * 23), confirms with the positive button, and idles so the app's time-set callback runs. The
     * alarm view must belong to the Alarm screen.
     */
    void pickTime(View alarm, int hourOfDay, int minute) {
        alarm.findViewById(R.id.alarmTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hourOfDay, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmClockSchedulesNextOccurrenceAndKeepsSettings() throws Exception {
        MainActivity activity = launchStation();
        View alarm = open(activity, R.id.nav_alarm);
        // 18:05 should be shown and stored in 12-hour form as "6:05" with "PM". Picking a time
        // alone schedules nothing while the switch is off.
        pickTime(alarm, 18, 5);
        assertEquals("6:05", ((TextView) alarm.findViewById(R.id.alarmTime)).getText().toString());
        assertEquals("PM", ((TextView) alarm.findViewById(R.id.AmPmTextView)).getText().toString());
        assertEquals("6:05", settings().getString("alarmTime", null));
        assertEquals("PM", settings().getString("amPm", null));
        assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());

        ((Switch) alarm.findViewById(R.id.alarmSwitch)).setChecked(true);
        // Turning the switch on shows "Alarm Set", stores isAlarmSet, and schedules one alarm.
        assertEquals("Alarm Set", dialogTitle());
        assertTrue(settings().getBoolean("isAlarmSet", false));
        // Expected trigger is today at 18:05:00.000, or the same time tomorrow if that moment is
        // not after now. For example, run at 19:00, it is tomorrow's 18:05.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 18);
        expected.set(Calendar.MINUTE, 5);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        if (!expected.after(Calendar.getInstance())) {
            expected.add(Calendar.DATE, 1);
        }
        assertEquals(expected.getTimeInMillis(), shadowOf(alarmManager()).peekNextScheduledAlarm().getTriggerAtMs());

        // a time passed today rings tomorrow
        Calendar passed = Calendar.getInstance();
        // One minute before now, picked while the switch is still on, so the picker reschedules
        // the alarm.
        passed.add(Calendar.MINUTE, -1);
        pickTime(alarm, passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE));
        // Seconds are zeroed, so the gap falls between 23 h and 24 h. For example, at 10:30:40 the
        // pick is 10:29, which rings tomorrow at 10:29:00, 23 h 58 m 20 s ahead.
        long ahead = shadowOf(alarmManager()).peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 23 * 3600_000L && ahead <= 24 * 3600_000L);

        ((Switch) alarm.findViewById(R.id.alarmSwitch)).setChecked(false);
        // Switching off removes the scheduled alarm and clears isAlarmSet.
        assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
        assertFalse(settings().getBoolean("isAlarmSet", true));

        ((CheckBox) alarm.findViewById(R.id.snoozeCheckBox)).setChecked(true);
        ((CheckBox) alarm.findViewById(R.id.volumeCheckBox)).setChecked(true);
        ((CheckBox) alarm.findViewById(R.id.vibrateCheckBox)).setChecked(true);
        ((SeekBar) alarm.findViewById(R.id.volumeBar)).setProgress(80);
        // Each checkbox and the volume bar are written to preferences as soon as they change, with
        // no separate save.
        assertTrue(settings().getBoolean("isSnoozeChecked", false));
        assertTrue(settings().getBoolean("isVolumeChecked", false));
        assertTrue(settings().getBoolean("isVibrateChecked", false));
        assertEquals(80, settings().getInt("volumeLevel", 0));
    }

    /** Fires the scheduled alarm and builds the activity AlarmReceiver asked for. */
    AlertDialogActivity ring() throws Exception {
        // Sends the alarm's PendingIntent directly instead of waiting for its time.
        // getNextScheduledAlarm also takes it off the shadow's queue, unlike peek, so an alarm
        // must already be scheduled.
        shadowOf(alarmManager()).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast reaches AlarmReceiver only after the idle. The activity it started is then
        // built with that same intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AlertDialogActivity.class, started).setup().get();
    }

    @Test
    public void alarmGoesOffSnoozesAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 3 so the test can see the alarm change it and snooze or stop put
        // it back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        MainActivity activity = launchStation();
        View alarm = open(activity, R.id.nav_alarm);
        ((CheckBox) alarm.findViewById(R.id.snoozeCheckBox)).setChecked(true);
        ((CheckBox) alarm.findViewById(R.id.vibrateCheckBox)).setChecked(true);
        ((Switch) alarm.findViewById(R.id.alarmSwitch)).setChecked(true);
        // the Alarm screen opened once more: the switch turned off is the one shown
        alarm = open(activity, R.id.nav_alarm);

        AlertDialogActivity alert = ring();
        // Vibration follows vibrateCheckBox. Volume is half the music maximum by integer division,
        // so an odd maximum rounds down.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        waitFor(() -> ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Alarm", dialogTitle());

        // Time is read before the click, so the measured gap includes no time taken by the snooze
        // handling itself.
        long now = System.currentTimeMillis();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button snoozes: the next alarm lands 10 to 11 minutes (600,000 to 659,999
        // ms) ahead, the stream stops, volume returns to 3, and the alert activity finishes.
        long snoozed = shadowOf(alarmManager()).peekNextScheduledAlarm().getTriggerAtMs() - now;
        assertTrue(snoozed >= 600_000 && snoozed < 660_000);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(alert.isFinishing());

        // Stop while the stream is still buffering: it never starts
        registerStream(10_000);
        // Consumes the alarm the snooze just scheduled.
        ring();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // 15 s outlasts the 10 s preparation. The checks below therefore cover the moment the
        // stream would have been ready: no playback, no player, original volume, switch off and
        // isAlarmSet cleared.
        idleFor(15);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNull(ConfigSingleton.getInstance().getMediaPlayer());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(((Switch) alarm.findViewById(R.id.alarmSwitch)).isChecked());
        assertFalse(settings().getBoolean("isAlarmSet", true));

        // the notification's Alarm action opens the app on the Alarm screen
        Intent alarmAction = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, alarmAction).setup().get();
        waitFor(() -> current(reopened) instanceof AlarmFragment);
    }

    @Test
    public void notificationControlsPlayPauseQuitAndTaskRemoval() throws Exception {
        launchStation();
        // audio focus refused once: the next Play still plays
        ShadowAudioManager audio = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // actions[1] is the Play/Pause toggle. Its saved intent goes straight to onStartCommand,
        // each call with a new start id, while the next focus request is set to fail.
        service.onStartCommand(shadowOf(notification().actions[1].actionIntent).getSavedIntent(), 0, 2);
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Focus is granted again, and the same Play intent now starts the stream, and the action's
        // title turns to "Pause".
        service.onStartCommand(shadowOf(notification().actions[1].actionIntent).getSavedIntent(), 0, 2);
        waitFor(() -> ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Pause", notification().actions[1].title.toString());
        // The same action slot now pauses. The stop shows up at once, with no waiting.
        service.onStartCommand(shadowOf(notification().actions[1].actionIntent).getSavedIntent(), 0, 3);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Play", notification().actions[1].title.toString());

        // The quit action makes the service stop itself.
        service.onStartCommand(new Intent(service, PlayerService.class).setAction(PlayerService.INTENT_QUIT), 0, 4);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // the now playing updater posts no notification after the quit
        idleFor(6);
        Thread.sleep(1000);
        assertNull(notification());

        // Held in a local so the checks after onTaskRemoved read this instance rather than
        // whatever getInstance returns then.
        ConfigSingleton config = ConfigSingleton.getInstance();
        service.onStartCommand(new Intent(service, PlayerService.class).setAction(PlayerService.INTENT_PLAY), 0, 5);
        waitFor(() -> config.getIsMusicPlaying());
        // Removing the task stops playback, cancels the notification and kills the process.
        // Robolectric's ShadowProcess only records the kill.
        service.onTaskRemoved(null);
        assertFalse(config.getIsMusicPlaying());
        assertNull(notification());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // a service restarted with no start action is removed as cleanly
        Robolectric.buildService(PlayerService.class).create().get().onTaskRemoved(null);
    }

    @Test
    public void phoneCallStopsStreamAndIdleResumesIt() throws Exception {
        MainActivity activity = launchStation();
        play(activity);
        Application app = RuntimeEnvironment.getApplication();
        // A ringing phone stops the stream and releases the player.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNull(ConfigSingleton.getInstance().getMediaPlayer());

        // Back to idle after a call that interrupted playback, the app builds a new player that
        // plays, and the notification returns to "Now Playing".
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
        waitFor(() -> ConfigSingleton.getInstance().getIsMusicPlaying());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayer().isPlaying());
        assertEquals("Now Playing", notification().extras.getCharSequence(android.app.Notification.EXTRA_INFO_TEXT).toString());
    }

    @Test
    public void connectivityBackReconnectsOnlyWhilePlaying() throws Exception {
        MainActivity activity = launchStation();
        Application app = RuntimeEnvironment.getApplication();
        // EXTRA_NO_CONNECTIVITY true marks the loss. The intent with no extra reads as connected
        // again.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        Intent back = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // While stopped, a loss and return create no player.
        app.sendBroadcast(lost);
        app.sendBroadcast(back);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ConfigSingleton.getInstance().getMediaPlayer());

        play(activity);
        AudioPlayer before = ConfigSingleton.getInstance().getMediaPlayer();
        // While playing, the same pair replaces the AudioPlayer with a new one that is playing.
        app.sendBroadcast(lost);
        app.sendBroadcast(back);
        shadowOf(Looper.getMainLooper()).idle();
        AudioPlayer after = ConfigSingleton.getInstance().getMediaPlayer();
        assertNotSame(before, after);
        assertTrue(after.isPlaying());
        // the play button still stops the reconnected stream
        activity.findViewById(R.id.fab).performClick();
        // The play button acts on the replacement player, not the one held before the reconnect.
        assertFalse(after.isPlaying());
    }
}
