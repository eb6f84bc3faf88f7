/*
 * Robolectric tests of MainActivity's main screen against the RadioCoServer station: theming from
 * the config, retry after a failed or incomplete config, the not-active dialog, the play button,
 * now-playing updates, song history, sharing and the drawer. Several tests edit station.config or
 * station.playlist before launching, to shape what the app fetches. They then read views, the
 * notification and the intents the activity started. The station's clock follows
 * SystemClock.uptimeMillis, so idleFor moves its playout forward along with the looper.
 */
package com.melnetor.m3148f4735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.radioco.RadioCoServer;

public class MainScreenTest extends AppHost {

    /** The stand-in's current track, read as the app reads it. */
    static String currentTrack() throws Exception {
        try (InputStream in = new URL(ConfigSingleton.getInstance().getStatusURL()).openStream()) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body. The track title is in "artist - title" form, which callers split.
            return new JSONObject(new Scanner(in).useDelimiter("\\A").next()).getJSONObject("current_track").getString("title");
        }
    }

    @Test
    public void launchThemesScreenFromConfig() throws Exception {
        MainActivity activity = launchStation();
        assertEquals("Stand-in FM", activity.getTitle());
        assertEquals("Stand-in FM", text(activity, R.id.nowPlayingTitle));
        assertEquals("Stand-in FM", text(activity, R.id.radioTitle));
        assertEquals(station.config.getString("websiteURL"), text(activity, R.id.radioWeb));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The toolbar background is a plain ColorDrawable holding the colour the config supplies.
        assertEquals(Color.parseColor("#1E2A38"), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.now_playing_layout).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.logoImage)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.soundcloudIcon).getVisibility());
        // The notification exists before any play, reporting "Stopped".
        assertEquals("Stopped", notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
    }

    @Test
    public void connectionErrorRetryLoadsConfig() throws Exception {
        // The station is stopped before launch, so the config fetch fails and the error dialog
        // appears.
        station.stop();
        MainActivity activity = launch(Intent.ACTION_MAIN);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please try again", ((TextView) error.findViewById(android.R.id.message)).getText().toString());

        // A fresh server may listen on a new URL, so the system property is pointed at it again
        // before Retry.
        station = new RadioCoServer(new File("stubs/radioco/station.json"));
        station.setActive(true);
        System.setProperty("radioco.config.url", station.configUrl());
        // a config that lacks a key is an error too
        Object email = station.config.remove("email");
        // Retry fetches the config without the email key. The result must be a second AlertDialog,
        // not the first one still showing.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The key is restored before the second Retry, so this fetch succeeds.
        station.config.put("email", email);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The service is built only now, after the successful load, and the title then fills in.
        startPlayerService();
        waitFor(() -> text(activity, R.id.nowPlayingTitle).equals("Stand-in FM"));
    }

    @Test
    public void inactiveStationShowsAppNotActive() throws Exception {
        // setActive(true) is never called here. The app shows the AppNotActive dialog fragment
        // tagged "NotActive" and leaves the title empty.
        MainActivity activity = launch(Intent.ACTION_MAIN);
        startPlayerService();
        waitForScreen(activity);
        Fragment notActive = activity.getSupportFragmentManager().findFragmentByTag("NotActive");
        assertTrue(notActive instanceof AppNotActive);
        assertTrue(((AppNotActive) notActive).getDialog().isShowing());
        assertEquals("", text(activity, R.id.nowPlayingTitle));
    }

    @Test
    public void fabPlaysAndStops() throws Exception {
        MainActivity activity = launchStation();
        ImageView fab = (ImageView) activity.findViewById(R.id.fab);
        fab.performClick();
        // The spinner shows at once on click, before the stream is playing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_button_spinner).getVisibility());
        waitFor(() -> ConfigSingleton.getInstance().getIsMusicPlaying());
        // Idling after the play flag flips runs the UI updates posted by the play, before the icon
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConfigSingleton.getInstance().getMediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertEquals("Now Playing", notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals("Pause", notification().actions[1].title.toString());

        // A second click stops the stream, restores the play icon and sets the notification to
        // "Stopped".
        fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertEquals("Stopped", notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());

        // a call while the stream buffers stops it and gives the button back
        registerStream(10_000);
        fab.performClick();
        assertFalse(fab.isEnabled());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra("state", TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fab.isEnabled());
    }

    @Test
    public void nowPlayingFollowsStatusWhilePlaying() throws Exception {
        // the second track's title ends with the separator
        station.playlist.getJSONObject(1).put("title", "Mara Quell - ");
        // The loop polls twice for a change of track, each time checking the screen and the
        // notification against the status JSON.
        MainActivity activity = launchStation();
        play(activity);
        String previous = "";
        for (int change = 0; change < 2; change++) {
            // A limit of 2 splits at the first separator only and keeps a trailing empty part. For
            // example, "Artist - " gives ["Artist", ""], where split without a limit would drop
            // the empty part and leave track[1] out of range.
            final String[] track = currentTrack().split(" - ", 2);
            // previous starts empty, and each pass must see a title different from the last one.
            assertNotEquals(previous, track[1]);
            previous = track[1];
            // Five seconds of looper time let the now-playing updater poll the status. waitFor
            // then covers its network thread.
            idleFor(5);
            waitFor(() -> text(activity, R.id.nowPlayingTitle).equals(track[1]));
            assertEquals(track[0], text(activity, R.id.nowPlayingArtist));
            assertEquals(track[1], notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(track[0], notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertNotNull(notification().extras.getParcelable(Notification.EXTRA_LARGE_ICON));
            // The current song's large image URL ends in "-large.png".
            assertTrue(ConfigSingleton.getInstance().getCurrentSong().bigImageUrl.endsWith("-large.png"));
            // on to the next track of the playout
            idleFor(250);
        }
    }

    @Test
    public void songHistoryTabListsRecentTracks() throws Exception {
        // Exceptions on background threads would not fail the test by themselves. They are
        // collected here and asserted empty at the end, and the previous handler is restored in
        // finally.
        final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // A title with two separators. Only the first should split artist from title, as the
            // second history entry checks.
            station.playlist.getJSONObject(3).put("title", "Low Tide Collective - Salt and Static - Live");
            MainActivity activity = launchStation();
            play(activity);
            TabHost host = (TabHost) activity.findViewById(R.id.tabHost);
            ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
            // Tab and pager stay in step both ways: choosing a tab moves the pager, and paging
            // moves the tab.
            host.setCurrentTab(1);
            assertEquals(1, pager.getCurrentItem());
            pager.setCurrentItem(0);
            assertEquals(0, host.getCurrentTab());

            // actions[2] is the Song History action. Its saved intent is sent unsent-style to a
            // second MainActivity, which opens on tab 1.
            assertEquals("Song History", notification().actions[2].title.toString());
            Intent history = shadowOf(notification().actions[2].actionIntent).getSavedIntent();
            MainActivity fromNotification = Robolectric.buildActivity(MainActivity.class, history).setup().get();
            assertEquals(1, ((TabHost) fromNotification.findViewById(R.id.tabHost)).getCurrentTab());
            final ListView list = (ListView) fromNotification.findViewById(R.id.lvMain);
            // The history list fills asynchronously, so the test waits for its four entries.
            waitFor(() -> list.getAdapter().getCount() == 4);
            // Passing a null convertView inflates a fresh row for the first entry.
            View item = list.getAdapter().getView(0, null, list);
            assertFalse(((TextView) item.findViewById(R.id.songTitle)).getText().toString().isEmpty());
            Song first = (Song) list.getAdapter().getItem(0);
            assertTrue(first.imageUrl.endsWith(".png"));
            Song second = (Song) list.getAdapter().getItem(1);
            assertEquals("Low Tide Collective", second.artist);
            assertEquals("Salt and Static - Live", second.title);
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void shareSendsFilledTemplate() throws Exception {
        MainActivity activity = launchStation();
        play(activity);
        // Without a limit the title must have exactly one separator, so track[0] and track[1] are
        // artist and title.
        final String[] track = currentTrack().split(" - ");
        idleFor(5);
        waitFor(() -> text(activity, R.id.nowPlayingTitle).equals(track[1]));
        // The share menu item starts a chooser. The wrapped send intent carries artist, title,
        // station name and website filled into the template.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I'm listening to " + track[0] + " - " + track[1] + " on Stand-in FM " + station.config.getString("websiteURL"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerSwapsScreensAndOpensLinks() throws Exception {
        // The fifth social entry is removed from the config, which the last check sees as the
        // SoundCloud icon gone.
        station.config.getJSONArray("social").remove(4);
        MainActivity activity = launchStation();
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.nav_view);
        // Each drawer swap is idled so the fragment transaction commits before the current
        // fragment is checked.
        drawer.getMenu().performIdentifierAction(R.id.nav_alarm, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof AlarmFragment);
        drawer.getMenu().performIdentifierAction(R.id.nav_timer, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof SleepFragment);
        drawer.getMenu().performIdentifierAction(R.id.nav_playing, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof NowPlayingFragment);

        // Contact, website and rate start activities at once, with no idling. Each is checked by
        // the data URI of the next started intent.
        drawer.getMenu().performIdentifierAction(R.id.nav_contact, 0);
        assertEquals("mailto:studio@standin.example?subject=Hello&body=", shadowOf(activity).getNextStartedActivity().getDataString());
        drawer.getMenu().performIdentifierAction(R.id.nav_website, 0);
        assertEquals(station.config.getString("websiteURL"), shadowOf(activity).getNextStartedActivity().getDataString());
        drawer.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        assertEquals("market://details?id=com.melnetor.m3148f4735", shadowOf(activity).getNextStartedActivity().getDataString());

        // The Facebook icon opens the page address the config supplies.
        activity.findViewById(R.id.facebookIcon).performClick();
        assertEquals("https://www.facebook.com/standinfm", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.soundcloudIcon).getVisibility());
    }
}
