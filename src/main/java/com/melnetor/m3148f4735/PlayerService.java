/*
 * Runs as a started, unbound service that keeps one media-style notification in step with playback
 * state held in ConfigSingleton. INTENT_START puts the notification in the foreground, starts a
 * background looper thread that polls "NowPlaying" every 5 seconds, and registers play, stop and
 * error listeners on ConfigSingleton. The PLAY, PAUSE and QUIT intents come from the notification
 * buttons and are passed on to ConfigSingleton, whose listeners then swap the button set, update
 * the MediaSession playback state and send local broadcasts to the UI. Every notification variant
 * reuses the one builder field, so title, artist and artwork set by the poller carry over when the
 * buttons change. onCreate must have built the builder and session before any onStartCommand or
 * poll uses them.
 */
package com.melnetor.m3148f4735;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    /**
     * Set as the action on the content intent, so tapping the notification body opens MainActivity
     * with this action.
     */
    public static final String ACTION_MAIN = "com.melnetor.m3148f4735.player.action.main";

    /**
     * onStartCommand handles START, PLAY, PAUSE and QUIT; HISTORY and ALARM are only set on the
     * activity intents behind two notification buttons.
     */
    public static final String INTENT_START    = "com.melnetor.m3148f4735.player.intent.start";
    public static final String INTENT_PLAY     = "com.melnetor.m3148f4735.player.intent.play";
    public static final String INTENT_PAUSE    = "com.melnetor.m3148f4735.player.intent.pause";
    public static final String INTENT_QUIT     = "com.melnetor.m3148f4735.player.intent.quit";
    public static final String INTENT_HISTORY  = "com.melnetor.m3148f4735.player.intent.history";
    public static final String INTENT_ALARM    = "com.melnetor.m3148f4735.player.intent.alarm";

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app's process get them.
     */
    public static final String BROADCAST_UPDATE         = "com.melnetor.m3148f4735.player.broadcast.update";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.m3148f4735.player.broadcast.audio.buffering";
    public static final String BROADCAST_AUDIO_STOP     = "com.melnetor.m3148f4735.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_PLAY     = "com.melnetor.m3148f4735.player.broadcast.audio.play";

    /**
     * The same id is used for startForeground, every notify and the cancel, so each update
     * replaces the single notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1337;


    private NotificationManager notificationManager;

    private MediaSessionCompat  mSession;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver   phoneStateReceiver;
    /**
     * Keyed by image URL, so the logo or artwork is downloaded once rather than on every 5-second
     * poll.
     */
    private MemoryCache         cache = new MemoryCache();
    /**
     * Poller started by startUpdaterThread; replaced on each START and interrupted on quit or task
     * removal.
     */
    private Thread              thread;
    private ConfigSingleton     configSingleton;
    /**
     * Shared builder mutated in place by every get*Notification method and by
     * getUpdatedNotification.
     */
    private NotificationCompat.Builder builder;
    private PendingIntent   historyIntent;
    private PendingIntent   alarmIntent;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by intents sent to
        // onStartCommand.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        if (thread != null) {
            thread.interrupt();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so any failure is logged and teardown carries on.
        try {
            // Unregister the receivers
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
        // Drops the singleton so a fresh one is created on next launch; killProcess below then
        // ends the whole process, poller thread included.
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onDestroy() {
        // Undoes the two registrations made in onCreate and releases the media session when the
        // service stops, e.g. after stopSelf on INTENT_QUIT.
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        mSession.release();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // Sets up receivers, pending intents, the notification channel, the media session and the
        // base builder once per service instance; onStartCommand and the poller depend on builder
        // and mSession existing.
        notificationManager = (NotificationManager) super.getSystemService(Context.NOTIFICATION_SERVICE);

        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // Registered at runtime so they live exactly as long as this service and react to
        // connectivity and phone-call state changes.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // All pending intents here use request code 0; they stay distinct because intent matching
        // compares actions, and each intent has its own action.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        PendingIntent pquitIntent = PendingIntent.getService(this, 0,
                quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent aIntent = new Intent(this, MainActivity.class);
        aIntent.setAction(INTENT_ALARM);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0,
                aIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent hIntent = new Intent(this, MainActivity.class);
        hIntent.setAction(INTENT_HISTORY);
        // Unlike the other activity intents, history uses FLAG_ACTIVITY_BROUGHT_TO_FRONT rather
        // than FLAG_ACTIVITY_NEW_TASK.
        hIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0,
                hIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        int icon;

        if (configSingleton.getIsMusicPlaying()) {
            icon = R.drawable.ic_play_arrow_white_24dp;
        } else {
            icon = R.drawable.ic_play_arrow_white_24dp;
        }


        // Initialize the notificationChannel, the channel ID, and the
        // mMediaSession of the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts without sound, which matters because the notification is
            // re-posted on every poll.
            NotificationChannel mChannel =
                    new NotificationChannel("media_playback_channel",
                            "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The session token is attached to the MediaStyle below; its playback state is set by
        // onStartCommand and the listeners in bindAudioEvents.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS  |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Title and text start empty until the first poll fills them; ongoing with no auto-cancel
        // keeps it from being swiped away. setShowActionsInCompactView(0, 1, 2) needs three
        // actions, and every get*Notification method adds exactly three: alarm, play or pause,
        // history.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(pquitIntent)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(pquitIntent)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Clears the builder's action list first so actions don't pile up across calls; the middle
     * button sends INTENT_PLAY back to this service. Used for the stopped and error states.
     */
    private NotificationCompat.Builder getPlayNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Same buttons as the stopped state, with Play still sending INTENT_PLAY, but the content info
     * shows bold "Buffering...".
     */
    private NotificationCompat.Builder getBufferingNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Layout shown while playing; the middle button sends INTENT_PAUSE instead of INTENT_PLAY.
     */
    private NotificationCompat.Builder getPauseNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PAUSE);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Changes only title, text and large icon, so the buttons from the last get*Notification call
     * stay as they were.
     */
    private NotificationCompat.Builder getUpdatedNotification(String track, String artist, Bitmap icon) {

        return builder.setContentTitle(track)
                .setContentText(artist)
                .setLargeIcon(icon);
    }

    /**
     * Called from the poller thread; notify under the same id redraws the existing notification.
     */
    private void updateNowPlaying(String track, String artist, Bitmap icon) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(track, artist, icon).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart delivers a null intent, which falls through here and does
        // nothing.
        if (intent != null && intent.getAction() != null) {

            configSingleton.setParentContext(getBaseContext());

            // The checks are separate ifs, but an intent has one action, so at most one branch
            // runs.
            if (intent.getAction().equals(INTENT_START)) {
                // Starts in the stopped layout; a repeated START replaces the poller and
                // re-registers the listeners.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                bindAudioEvents();
            }

            if (intent.getAction().equals(INTENT_PLAY)) {
                // Tells the UI and media session that it is buffering before startMedia is called,
                // then shows the buffering layout; the play listener later swaps in the pause
                // layout.
                PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
                broadcaster.sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                // Position and speed are both 0; the same is passed for every state this service
                // sets.
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
                        .setState(PlaybackState.STATE_BUFFERING,
                                0,
                                0).build()));

                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            if (intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }

            // Removes the notification along with foreground status; stopSelf then leads to
            // onDestroy, which unregisters the receivers and releases the session.
            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                if (thread != null) {
                    thread.interrupt();
                }
                stopForeground(true);
                stopSelf();
            }
        }
        // Asks the system to recreate the service after killing it, which arrives with the null
        // intent handled above.
        return START_STICKY;
    }

    /**
     * All three callbacks share one PlaybackState.Builder, captured as final so the anonymous
     * classes can use it.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // false leaves the stopped-layout notification visible while the service leaves
                // the foreground, so Play can still be pressed.
                stopForeground(false);

                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
                broadcaster.sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
                    .setState(PlaybackState.STATE_STOPPED,
                            0,
                            0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
                broadcaster.sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
                        .setState(PlaybackState.STATE_PLAYING,
                                0,
                                0).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // On a connection error the notification goes back to the stopped layout, but
                // unlike onStop no broadcast is sent and the session state is unchanged.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
    }

    /**
     * Interrupts any previous poller before the field is overwritten, so the old one can end its
     * loop.
     */
    private void startUpdaterThread() {
        if (thread != null) {
            thread.interrupt();
        }

        thread = new Thread() {
            @Override
            public void run() {
                // Gives this thread its own message queue, so the Handler below runs polls,
                // network calls and bitmap downloads on it rather than on the main thread.
                Looper.prepare();
                final Handler h = new Handler();
                // The first poll runs after 5000 ms and each run reschedules itself for another
                // 5000 ms.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // stopped: end this thread's loop
                        if (Thread.currentThread().isInterrupted()) {
                            // Quitting the looper makes Looper.loop() return, which ends run() and
                            // the thread.
                            Looper.myLooper().quit();
                            return;
                        }
                        // The server is polled only while playing; otherwise the notification is
                        // reset to blank text and the logo.
                        if (configSingleton.isPlaying) {
                            JSONObject json = APIManager.getDataFromServer("NowPlaying");
                            if (json != null) {
                                try {
                                    JSONObject track = json.getJSONObject("current_track");
                                    String title;
                                    String artist;

                                    // A title such as "Foo - Bar - Baz" splits with limit 2 into
                                    // artist "Foo" and title "Bar - Baz"; a title without " - " is
                                    // kept whole with an empty artist.
                                    if (!track.getString("title").contains(" - ")) {
                                        title = track.getString("title");
                                        artist = "";
                                    } else {
                                        String [] separated = track.getString("title").split(" - ", 2);
                                        title = separated[1];
                                        artist = separated[0];
                                    }

                                    // The track's own large artwork is used only in live mode with
                                    // an artwork setting other than null or "none"; otherwise the
                                    // logo is shown.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(title, artist, getBitmapFromURL(track.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
                                    // Tells in-app UI that new track info is available.
                                    broadcaster.sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    // Oh well, try again later...
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        if (!thread.isInterrupted()) {
                            // Reschedules only while not interrupted, so an interrupt stops the
                            // chain after the current run.
                            h.postDelayed(this, 5000);
                        }
                    }
                }, 5000);
                // Blocks here handling posted runnables until quit() is called above.
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Returns the cached bitmap when there is one; otherwise downloads over HttpURLConnection,
     * decodes and caches it. The network call runs on the caller's thread, which here is the
     * poller. Any IOException, a malformed URL included, yields null.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        Bitmap bitmap = null;
        try {
            bitmap = cache.get(strURL);
            if (cache.get(strURL) == null) {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                cache.put(strURL, bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

}
