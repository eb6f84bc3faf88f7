/*
 * Stand-in for ExoMedia 4's AudioPlayer (ExoMedia 4 is not served; 5.0.0 does not resolve
 * and lacks these members): only the members this app calls, handing on to
 * android.media.MediaPlayer.
 */
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.IOException;

/**
 * Forwards each call to one android.media.MediaPlayer created with the object, using the stored
 * Context only to resolve the Uri in setDataSource.
 */
public class AudioPlayer {
    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    public void setDataSource(Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared();
            }
        });
    }

    public void start() {
        mediaPlayer.start();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        mediaPlayer.stop();
    }

    public void release() {
        mediaPlayer.release();
    }
}
