package com.melnetor.m3148f4735;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.radioco.RadioCoServer;

/** The host's part for the tests: the station stand-in, launching the app, idling. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    RadioCoServer station;
    PlayerService service;
    final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void startStation() throws Exception {
        // Reset so a config or player left by an earlier test does not carry into this one.
        ConfigSingleton.resetInstance();
        station = new RadioCoServer(new File("stubs/radioco/station.json"));
        station.clock = SystemClock::uptimeMillis;
        System.setProperty("radioco.config.url", station.configUrl());
    }

    /** Ends the launched screens, whose receivers would otherwise outlive the test, and the station. */
    @After
    public void stopStation() {
        for (ActivityController<MainActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
        station.stop();
    }

    MainActivity launch(String action) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // Recorded so stopStation can destroy every launched screen, even when the test fails.
        launched.add(controller);
        return controller.setup().get();
    }

    /** Launches the app on an active station, as far as its screen. */
    MainActivity launchStation() throws Exception {
        station.setActive(true);
        MainActivity activity = launch(Intent.ACTION_MAIN);
        startPlayerService();
        waitForScreen(activity);
        return activity;
    }

    /** Taps the play button and idles until the stream plays. */
    static void play(MainActivity activity) throws Exception {
        activity.findViewById(R.id.fab).performClick();
        waitFor(() -> ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    /** Builds PlayerService from the intent the activity sent, with the stream registered with Robolectric's MediaPlayer. */
    void startPlayerService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Wait until the activity has asked for PlayerService; the request can come after the
        // launch returns.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Registered before the service is created, with no preparation delay, so any player it
        // builds finds the stream ready at once.
        registerStream(0);
        // Flags 0 and start id 1; later tests send further start commands with higher ids.
        service = Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /** Registers the station's stream with Robolectric's MediaPlayer, prepared after the delay (ms). */
    static void registerStream(int preparationDelay) {
        // The stream is the config's base stream URL plus "/low", reported as 3,600,000 ms, one
        // hour, long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(ConfigSingleton.getInstance().getBaseStreamURL() + "/low")), new ShadowMediaPlayer.MediaInfo(3_600_000, preparationDelay));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts its player notification under id 1337.
        return shadowOf(manager).getNotification(1337);
    }

    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("Current_fragment");
    }

    static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Idles until the Loading dialog has gone and the station's title or another dialog shows. */
    static void waitForScreen(final MainActivity activity) throws Exception {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Done when no Loading ProgressDialog is showing and either the title has text or some
            // other dialog, such as an error or not-active one, is showing.
            return !(dialog instanceof ProgressDialog && dialog.isShowing())
                    && (((TextView) activity.findViewById(R.id.nowPlayingTitle)).length() > 0
                    || dialog != null && dialog.isShowing());
        });
    }

    static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Idles the main looper until the condition holds, as the real threads finish. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The wait is 15 seconds of real time (15_000_000_000 ns), not looper time, because the
        // condition may depend on real threads.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // Idle first so posted callbacks run, then sleep 20 ms so background threads can
            // progress before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
