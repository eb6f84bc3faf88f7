/*
 * Builds and updates an ongoing media notification whose custom layout holds a title, artist,
 * artwork, a spinner and play/pause buttons. The constructor wires the buttons to PlayerService
 * actions and registers a receiver for the notification's delete broadcast, which stops playback
 * through the ConfigSingleton instance. startIcon, stopIcon and spinnerIcon switch which of btn2,
 * btn3 and the spinner is visible, then return a rebuilt Notification without posting it.
 * updateNotification sets the text and a placeholder image, then fetches the cover in the
 * background and posts the notification itself once the image arrives. Every method edits one
 * shared RemoteViews and builder, so visibility set by one call carries into later builds.
 */
package com.melnetor.m3148f4735;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationPanel {

    public static final String NOTIFY_PAUSE = "com.melnetor.m3148f4735.pause";
    public static final String NOTIFY_PLAY = "com.melnetor.m3148f4735.play";

    private Service service;
    private Context parent;
    private NotificationCompat.Builder nBuilder;
    private RemoteViews remoteView;
    private NotificationManager nManager;

    /**
     * Uses the service's base context for the builder, the layout package, the manager and the
     * receiver registration.
     */
    public NotificationPanel(Service service) {
        this.service = service;
        parent = this.service.getBaseContext();
        nBuilder = new NotificationCompat.Builder(this.parent)
                .setContentTitle("Now Playing")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setAutoCancel(false)
                .setOngoing(true);
        remoteView = new RemoteViews(parent.getPackageName(), R.layout.notification_view);
        setListeners(remoteView);
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);

        // The receiver listens for the same action that the delete intent broadcasts. Dismissing
        // the notification therefore reaches MyReceiver, and FLAG_UPDATE_CURRENT reuses any
        // existing PendingIntent for that action.
        MyReceiver receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter("com.melnetor.m3148f4735.cancelNotif");
        parent.registerReceiver(receiver, filter);

        Intent deleteIntent = new Intent("com.melnetor.m3148f4735.cancelNotif");
        PendingIntent pdeleteIntent = PendingIntent.getBroadcast(parent, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        nBuilder.setDeleteIntent(pdeleteIntent);
    }

    public Notification build() {
        return nBuilder.build();
    }

    /**
     * Shows btn2, which is wired to the play action, and hides btn3. The spinner's visibility is
     * not changed, so it stays as the last call left it.
     */
    public Notification startIcon() {
        remoteView.setViewVisibility(R.id.btn2, View.VISIBLE);
        remoteView.setViewVisibility(R.id.btn3, View.GONE);
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);

        return nBuilder.build();
    }

    /**
     * Shows btn3, which is wired to the pause action, and hides both btn2 and the spinner.
     */
    public Notification stopIcon() {
        remoteView.setViewVisibility(R.id.btn3, View.VISIBLE);
        remoteView.setViewVisibility(R.id.btn2, View.GONE);
        remoteView.setViewVisibility(R.id.notification_spinner, View.GONE);
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);

        return nBuilder.build();
    }

    public void showArtwork(){
        remoteView.setViewVisibility(R.id.notifArtwork, View.VISIBLE);
    }

    /**
     * Hides both buttons while loading, so neither play nor pause can be tapped until another icon
     * method runs.
     */
    public Notification spinnerIcon(){
        remoteView.setViewVisibility(R.id.notification_spinner, View.VISIBLE);
        remoteView.setViewVisibility(R.id.btn3, View.GONE);
        remoteView.setViewVisibility(R.id.btn2, View.GONE);
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);

        return nBuilder.build();
    }

    /**
     * The returned Notification carries the placeholder avatar. The real cover replaces it only if
     * the download succeeds, through onPostExecute.
     */
    public Notification updateNotification(final String title, String artist, String cover) {

        remoteView.setTextViewText(R.id.notificationTitle, title);
        remoteView.setTextViewText(R.id.notificationArtist, artist);
        remoteView.setImageViewResource(R.id.notifArtwork, R.drawable.avatar);
        new ImageLoadTask(cover).execute();
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);

        return nBuilder.build();
    }

    /**
     * Both PendingIntents use request code 0, but their actions differ, so the system keeps them
     * as separate intents instead of merging them.
     */
    public void setListeners(RemoteViews view) {

        Intent playIntent = new Intent(service, PlayerService.class).setAction("com.melnetor.m3148f4735.player.intent.play");
        PendingIntent pendingPlayIntent = PendingIntent.getService(service, 0, playIntent, 0);
        view.setOnClickPendingIntent(R.id.btn2, pendingPlayIntent);

        Intent pauseIntent = new Intent(service, PlayerService.class).setAction("com.melnetor.m3148f4735.player.intent.pause");
        PendingIntent pendingPauseIntent = PendingIntent.getService(service, 0, pauseIntent, 0);
        view.setOnClickPendingIntent(R.id.btn3, pendingPauseIntent);
    }

    /**
     * Downloads the cover on a background thread. Any failure, such as a malformed URL, a network
     * error or an undecodable image, yields null and leaves the placeholder in place.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String url;

        public ImageLoadTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                URL imageUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) imageUrl
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                remoteView.setImageViewBitmap(R.id.notifArtwork, result);
                nBuilder.setContent(remoteView);
                nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.notify(64, nBuilder.build());
            }
        }
    }

    /**
     * Acts only while a player exists: it drops the panel reference, then stops playback, which
     * also abandons audio focus.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (ConfigSingleton.getInstance().getMediaPlayer() != null) {
                ConfigSingleton.getInstance().cancelNotificationPanel();
                ConfigSingleton.getInstance().stopMedia();
            }
        }
    }
}
