/*
 * Holds app-wide radio station settings and one shared audio player in a single lazily created
 * instance. setConfig starts a background thread that loads a "Config" JSON object through
 * APIManager. The thread copies the stream base, theme colours, images, social links and API URLs
 * into private fields, then calls the saved listener. If the fetch returns null or a key is
 * missing, it calls the error listener instead. startMedia, stopMedia and reconnectMedia build the
 * player from baseStreamURL plus streamFormat, and they depend on the context and audio-focus
 * listener assigned in that thread. A countdown timer can stop playback when it expires.
 */
package com.melnetor.m3148f4735;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSingleton {
    private static ConfigSingleton mInstance;
    /**
     * Null whenever no stream is loaded. stopMedia and reconnectMedia release and clear it, and
     * initMediaPlayer creates a fresh player each time.
     */
    AudioPlayer mMediaPlayer;
    /**
     * Set as soon as audio focus is granted, before the stream is prepared. isMusicPlaying only
     * turns true in the prepared callback, so isPlaying true with isMusicPlaying false means the
     * stream is still loading.
     */
    public boolean isPlaying;
    private boolean isMusicPlaying;
    private boolean isActive;
    private boolean live;
    private String stationID;
    private String stationTitle;
    /**
     * Last remaining time in milliseconds reported by a timer tick. Cancelling or finishing does
     * not reset it, so it keeps the last tick's value.
     */
    private long countDownRemains;
    private String baseStreamURL;
    /**
     * Path segment appended to baseStreamURL. It defaults to "listen" and becomes "low" when the
     * config lists an output with that name.
     */
    private String streamFormat;
    private String websiteURL;
    private String contactEmail;
    private String storeID;
    private String backgroundColor;
    private String shadeColor;
    private String accentColor;
    private String textColor;
    private String artwork;
    private String logoImage;
    private String facebookURL;
    private String twitterURL;
    private String soundcloudURL;
    private String youtubeURL;
    private String instagramURL;
    private Song currentSong;
    private String shareTemplate;
    private String statusURL;
    private String historyURL;
    private String backgroundImage;
    private boolean autoplay;
    /**
     * Context used to create the player and reach the audio service. It is set by setParentContext
     * or by the config thread.
     */
    private Context parent;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnConfigSavedListener onConfigSavedListener;
    private String instagramUsername;
    private String youtubeUsername;
    private String soundcloudUsername;
    private String twitterUsername;
    private String facebookUsername;
    private OnPlayMediaListener onPlayMediaListener;
    private OnStopMediaListener onStopMediaListener;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private NotificationPanel nPanel;
    private CountDownTimer countDownTimer;

    {
        // Runs before every construction, so each new instance, including one made after
        // resetInstance, starts with no timer, listeners or panel. It also gets an empty
        // placeholder song instead of null.
        this.countDownTimer = null;
        this.countDownRemains = 0;
        this.currentSong = new Song("", "", "", "", "");
        this.onPlayMediaListener = null;
        this.onStopMediaListener = null;
        this.nPanel = null;
        this.afChangeListener = null;
        this.isMusicPlaying = false;
    }

    public void setOnConfigSavedListener(OnConfigSavedListener listener) {
        this.onConfigSavedListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        this.onConnectionErrorListener = listener;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        this.onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        this.onPlayMediaListener = listener;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    public void setParentContext(Context context) {
        this.parent = context;
    }

    /**
     * Counts down updateTime milliseconds, ticking once per second and recording the remainder on
     * each tick. For example, 600000 gives ten minutes with countDownRemains near 540000 after one
     * minute. When the countdown ends, stopMedia runs. The context argument is not used.
     */
    public void setCountDownTimer(long updateTime, Context context) {
        countDownTimer = new CountDownTimer(updateTime, 1000) {
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            public void onFinish() {
                // The reference is cleared before stopping, so getCountDownTimer returns null once
                // the timer has fired.
                countDownTimer = null;
                stopMedia();
            }
        };
        countDownTimer.start();
    }

    /**
     * Stops a pending timer so playback is no longer stopped later. A timer must exist, because
     * cancel is called without a null check.
     */
    public void cancelCountDownTimer() {
        countDownTimer.cancel();
        countDownTimer = null;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public boolean getIsMusicPlaying() {
        return isMusicPlaying;
    }

    public NotificationPanel getnPanel() {
        return nPanel;
    }

    /**
     * Only drops the stored reference; the posted notification itself is not removed here.
     */
    public void cancelNotificationPanel() {
        nPanel = null;
    }

    public String getStationID() {
        return stationID;
    }

    public String getStationTitle() {
        return stationTitle;
    }

    public String getWebsiteURL() {
        return websiteURL;
    }

    public String getBaseStreamURL() {
        return baseStreamURL;
    }

    public String getStoreID() {
        return storeID;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getShadeColor() {
        return shadeColor;
    }

    public String getAccentColor() {
        return accentColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getFacebookURL() {
        return facebookURL;
    }

    public String getFacebookUsername() {
        return facebookUsername;
    }

    public String getTwitterURL() {
        return twitterURL;
    }

    public String getTwitterUsername() {
        return twitterUsername;
    }

    public String getSoundcloudURL() {
        return soundcloudURL;
    }

    public String getYoutubeURL() {
        return youtubeURL;
    }

    public String getInstagramURL() {
        return instagramURL;
    }

    public String getInstagramUsername() {
        return instagramUsername;
    }

    public String getShareTemplate() {
        return shareTemplate;
    }

    public String getStatusURL() {
        return statusURL;
    }

    public String getHistoryURL() {
        return historyURL;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public boolean getLive() {
        return live;
    }

    public AudioPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Creates the shared instance on the first call and returns that same object until
     * resetInstance clears it.
     */
    public static ConfigSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new ConfigSingleton();
        }
        return mInstance;
    }

    /**
     * The next getInstance builds a fresh instance with default fields. The old instance's player
     * and any running config thread are left as they are.
     */
    public static void resetInstance(){
        mInstance=null;
    }

    /**
     * Builds a new player on the music stream pointed at base + "/" + format, so a base with
     * format "listen" yields that base followed by "/listen". Preparation is asynchronous, so
     * callers attach a prepared listener afterwards. Errors are printed and swallowed, leaving an
     * unprepared player assigned.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new AudioPlayer(parent);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mMediaPlayer.setDataSource(Uri.parse(baseStreamURL + "/" + streamFormat));
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears isPlaying even when no player exists. The later steps run only with a player, so a
     * second call just clears the flag. Focus is abandoned with the same listener that requested
     * it, which is what lets the system match the request.
     */
    public void stopMedia() {
        isPlaying = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.stopPlayback();
            mMediaPlayer.release();
            mMediaPlayer = null;
            onStopMediaListener.onStop();
            isMusicPlaying = false;
            AudioManager am = (AudioManager) parent.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(afChangeListener);
        }
    }

    /**
     * Does nothing while isPlaying is true, so repeated calls never create a second player. It
     * requests permanent focus for music, and if that is denied no state changes. Playback and the
     * onPlay notification happen only when the stream reports it is prepared.
     */
    public void startMedia() {
        if (!isPlaying) {
            AudioManager am = (AudioManager) parent.getSystemService(Context.AUDIO_SERVICE);
            int result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                isPlaying = true;
                initMediaPlayer();
                // Attached right after prepareAsync returns; start is called only once the stream
                // is ready, never directly here.
                mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared() {
                        mMediaPlayer.start();
                        onPlayMediaListener.onPlay();
                        isMusicPlaying = true;
                    }
                });
            }
        }
    }

    /**
     * Tears down any current player and builds a new one from the same URL. Audio focus, isPlaying
     * and the listeners are left untouched, and unlike startMedia its prepared callback does not
     * call onPlay.
     */
    public void reconnectMedia() {

        if (mMediaPlayer != null) {
            mMediaPlayer.stopPlayback();
            mMediaPlayer.release();
            mMediaPlayer = null;
            isMusicPlaying = false;
        }

        initMediaPlayer();
        mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                mMediaPlayer.start();
                isMusicPlaying = true;
            }
        });
        Log.d("DEBUG", "RECONNECTING");
    }

    public void setConfig(Context context) {
        getConfig(context);
    }

    /**
     * Does the network fetch off the calling thread. Both listener callbacks are invoked on this
     * background thread, so receivers that touch views must switch to the UI thread themselves.
     */
    private void getConfig(final Context context) {

        new Thread() {
            @Override
            public void run() {
                parent = context;
                // Transient and permanent focus loss both stop playback, and regaining focus
                // restarts it through startMedia. Other changes, such as a request to lower
                // volume, are ignored.
                afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            stopMedia();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            startMedia();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            stopMedia();
                        }
                    }
                };

                JSONObject json = APIManager.getDataFromServer("Config");
                if (json != null) {

                    try {
                        // Reset to the default before parsing, so a config without a "low" output
                        // falls back to "listen".
                        streamFormat = "listen";

                        // Each getString or getBoolean throws JSONException on a missing key. That
                        // aborts the rest of the parsing, keeps fields assigned so far, and calls
                        // the error listener instead of the saved listener.
                        stationID = json.getString("stationID");
                        isActive = json.getBoolean("active");
                        autoplay = json.getBoolean("autoplay");
                        live = json.getBoolean("live");
                        stationTitle = json.getString("title");
                        websiteURL = json.getString("websiteURL");
                        contactEmail = json.getString("email");
                        baseStreamURL = json.getString("baseStreamURL");
                        storeID = json.getString("storeID");

                        JSONArray outputs = json.getJSONArray("outputs");
                        // Only an output named "low" changes the format; every other entry is
                        // skipped.
                        for (int i = 0; i < outputs.length(); i++) {
                            JSONObject output = outputs.getJSONObject(i);
                            if (output.getString("name").equals("low")) {
                                streamFormat = output.getString("name");
                            }
                        }

                        //theme
                        JSONObject theme = json.getJSONObject("theme");

                        backgroundColor = theme.getString("backgroundColor");
                        shadeColor = theme.getString("shadeColor");
                        accentColor = theme.getString("accentColor");
                        textColor = theme.getString("textColor");
                        artwork = theme.getString("artwork");

                        //images
                        JSONObject images = json.getJSONObject("images");
                        logoImage = images.getString("logo");
                        backgroundImage = images.getString("background");

                        //social
                        JSONArray socials = json.getJSONArray("social");
                        for (int i = 0; i < socials.length(); i++) {

                            JSONObject social = socials.getJSONObject(i);

                            // Unknown types are skipped, and a repeated type overwrites the values
                            // from an earlier entry.
                            switch (social.getString("type")) {
                                case "facebook":
                                    facebookURL = social.getString("url");
                                    facebookUsername = social.getString("username");
                                    break;
                                case "twitter":
                                    twitterURL = social.getString("url");
                                    twitterUsername = social.getString("username");
                                    break;
                                case "instagram":
                                    instagramURL = social.getString("url");
                                    instagramUsername = social.getString("username");
                                    break;
                                case "youtube":
                                    youtubeURL = social.getString("url");
                                    youtubeUsername = social.getString("username");
                                    break;
                                case "soundcloud":
                                    soundcloudURL = social.getString("url");
                                    soundcloudUsername = social.getString("username");
                                    break;
                            }
                        }
                        shareTemplate = json.getString("shareTemplate");
                        statusURL = json.getString("status_api_url");
                        historyURL = json.getString("history_api_url");

                        // Reached only after every required key has parsed successfully.
                        onConfigSavedListener.onConfigSaved();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onConnectionErrorListener.onError();
                    }
                } else {
                    onConnectionErrorListener.onError();
                }

            }
        }.start();
    }

    /**
     * Returns the empty placeholder song until setCurrentSong replaces it.
     */
    public Song getCurrentSong() {
        return this.currentSong;
    }

    public void setCurrentSong(Song newSong) {
        this.currentSong = newSong;
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnConfigSavedListener {
        void onConfigSaved();
    }
}
