/*
 * Runs the radio player's main screen: a now-playing fragment inside a navigation drawer, a
 * play/stop floating button and a toolbar, all colored from the shared ConfigSingleton. Playback
 * state arrives as local broadcasts that switch the button between play, pause and a spinner. An
 * update broadcast starts a background fetch of the current track, which is parsed into a Song and
 * pushed to the screen and the notification panel. On first launch the UI waits behind a modal
 * progress dialog until the config is saved, then starts PlayerService and styles itself;
 * otherwise styling runs after a one-second delay. Several methods cast the first entry of
 * menuFragments to the now-playing fragment, so it must stay at index 0.
 */
package com.melnetor.m3148f4735;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the drawer's item listener. Receiver and timer callbacks read fields that onCreate
 * sets, and the receiver is registered only after those fields are set.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    // Association and references
    ConfigSingleton config;
    /**
     * Kept so the same instance can be unregistered in onDestroy.
     */
    BroadcastReceiver receiver;
    /**
     * stopBtn cancels this when it is non-null. onCreate schedules its delayed task on a separate
     * local Timer, not on this field.
     */
    Timer timer;
    /**
     * True from onCreate and between onResume and onPause, false once paused.
     */
    boolean isOnFocus;
    ProgressBar spinner;
    FloatingActionButton fab;
    NavigationView navigationView;
    /**
     * Shared loader for the drawer avatar and the current track image; onCreate clears its cache
     * once.
     */
    ImageLoader imageLoader;
    /**
     * Index 0 holds the NowPlayingFragment that playBtn, updateUI and setCurrentSong cast to.
     * onCreate adds it, and the drawer's now-playing item replaces it.
     */
    ArrayList<Fragment> menuFragments;
    NowPlayingFragment nowPlayingFragment;
    /**
     * Hidden until updateUI has applied the config.
     */
    View nowPlayingLayout;
    Toolbar toolbar;

    /**
     * Starts with empty strings so getNowPlaying can compare title and artist without null checks.
     * The first fetched track with a non-empty title or artist differs from it and is displayed.
     */
    Song currentSong = new Song("", "", "", "", "");
    /**
     * Only created while waiting for the first config; updateUI's image callback dismisses it when
     * it is non-null.
     */
    private ProgressDialog progressDialog;
    /**
     * The alarm and sleep drawer items change the activity title only while this is true.
     */
    boolean isBtnOnTop = false;


    /**
     * Marks the activity as focused
     */
    @Override
    protected void onResume(){
        super.onResume();
        isOnFocus = true;
    }

    /**
     * Marks the activity as not focused
     */
    @Override
    protected void onPause(){
        super.onPause();
        isOnFocus = false;
    }



    /**
     * Builds the screen and picks the starting tab from the launch intent. It then registers the
     * playback receiver and either loads the config behind a progress dialog or, when a stream URL
     * is already known, styles the UI after a delay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MACT", "ONCREATE");
        super.onCreate(savedInstanceState);
        Log.d("DEBUG", "MainActivity Created");

        //force portrait if configured
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Set here as well because onResume has not run yet.
        isOnFocus = true;

        // System settings
        this.setContentView(R.layout.activity_main);

        nowPlayingLayout = findViewById(R.id.now_playing_layout);
        // INVISIBLE keeps the layout space, unlike GONE, so nothing shifts when updateUI reveals
        // the view.
        nowPlayingLayout.setVisibility(View.INVISIBLE);

        // Config associations
        this.config = ConfigSingleton.getInstance();
        // showErrorMsg builds its dialog through runOnUiThread, so this callback can run on any
        // thread.
        this.config.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                showErrorMsg();
            }
        });

        this.imageLoader = new ImageLoader();
        this.imageLoader.clearCache();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // FloatingActionButton
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Raises the button above its siblings in the same parent so it stays drawn on top and
        // clickable.
        fab.bringToFront();
        spinner = (ProgressBar) findViewById(R.id.play_button_spinner);

        setFabIcon();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While playing, the first branch stops at once. Otherwise the button is disabled
                // and swapped for the spinner before playback starts, so repeated taps do nothing
                // until a play or stop broadcast re-enables it.
                if(config.getIsMusicPlaying()){
                    config.stopMedia();
                } else {
                    togglePlayPause();
                    config.startMedia();
                }
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle follows drawer slides to animate the hamburger icon; syncState then matches
        // the icon to whether the drawer is open or closed right now.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        this.menuFragments = new ArrayList<>();

        Bundle nowPlayingArguments = new Bundle();
        // This local instance is the one stored at index 0 and committed below.
        NowPlayingFragment nowPlayingFragment = new NowPlayingFragment();


        // Check for shortcuts action
        if (getIntent().getAction().equals("com.melnetor.m3148f4735.player.intent.history")){
            // A launch through the history shortcut opens the song history tab; any other action
            // opens now playing.
            nowPlayingArguments.putString("loadTab", "SONG HISTORY");
        } else {
            nowPlayingArguments.putString("loadTab", "NOW PLAYING");
        }
        nowPlayingFragment.setArguments(nowPlayingArguments);

        // Swipe events are accepted but not acted on here.
        nowPlayingFragment.setOnTabSwipeListener(new NowPlayingFragment.OnTabSwipe() {
            @Override
            public void onSwipe(boolean enable, long delay, boolean isTabSwipe) {

            }
        });
        menuFragments.add(nowPlayingFragment);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // playBtn looks up this tag to tell whether the now-playing screen is visible, and every
        // screen swap in this class reuses it.
        fragmentManager.beginTransaction().replace(R.id.main_root,
                this.menuFragments.get(0), "Current_fragment").commit();


        // Only these four actions reach the receiver, and each maps to one UI update below.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnetor.m3148f4735.player.broadcast.audio.play");
        filter.addAction("com.melnetor.m3148f4735.player.broadcast.audio.stop");
        filter.addAction("com.melnetor.m3148f4735.player.broadcast.audio.buffering");
        filter.addAction("com.melnetor.m3148f4735.player.broadcast.update");

        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // play shows the pause icon, stop shows the play icon, buffering shows the spinner
                // with the button disabled, and update starts a track fetch.
                if (intent.getAction().equals("com.melnetor.m3148f4735.player.broadcast.audio.play")){
                    playBtn();
                } else if (intent.getAction().equals("com.melnetor.m3148f4735.player.broadcast.audio.stop")){
                    stopBtn();
                } else if (intent.getAction().equals("com.melnetor.m3148f4735.player.broadcast.audio.buffering")){
                    togglePlayPause();
                } else if (intent.getAction().equals("com.melnetor.m3148f4735.player.broadcast.update")){
                    getNowPlaying();
                }
            }
        };

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process, on the
        // main thread, so the handlers can touch views directly.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(receiver, filter);


        // A null stream URL takes the first-load path: a blocking dialog while the config loads,
        // with the service started from the saved callback.
        if(this.config.getBaseStreamURL() == null) {
            this.progressDialog = ProgressDialog.show(this, "Loading", "Wait while loading...");
            this.progressDialog.setCancelable(false);
            // Full dimming and no cancel hide the unstyled screen and block input until updateUI's
            // image callback dismisses the dialog.
            this.progressDialog.getWindow().setDimAmount(1f);

            this.config.setOnConfigSavedListener(new ConfigSingleton.OnConfigSavedListener() {
                @Override
                public void onConfigSaved() {
                    Intent startServiceIntent = new Intent(MainActivity.this, PlayerService.class);
                    startServiceIntent.setAction("com.melnetor.m3148f4735.player.intent.start");

                    // Android 8 and later restrict starting services from the background, so there
                    // the service is started with startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(getBaseContext(), startServiceIntent);
                    } else {
                        startService(startServiceIntent);
                    }

                    // after the toolbar's menu, which updateUI tints, is made
                    toolbar.post(new Runnable() {
                        @Override
                        public void run() {
                            updateUI();
                        }
                    });
                }
            });
            // Called after the saved listener is set, so a load that finishes quickly still
            // reaches it.
            this.config.setConfig(getBaseContext());
        } else {
            // A local Timer separate from the timer field. Its task runs on the timer's own thread
            // one second later, and updateUI moves its work back to the UI thread itself.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateUI();
                    // A launch from an alarm then swaps the alarm screen in over the now-playing
                    // one.
                    if (getIntent().getAction().equals("com.melnetor.m3148f4735.player.intent.alarm")){
                        fragmentManager.beginTransaction().replace(R.id.main_root,
                                new AlarmFragment(), "Current_fragment").commit();
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the instance registered in onCreate, so the destroyed activity no longer
        // receives playback broadcasts.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(this.receiver);
        super.onDestroy();
    }


    /**
     * Display an error pop up message
     */
    private void showErrorMsg(){
        // Dialogs must be built and shown on the UI thread, so the work is posted there. Retry
        // repeats the config load started in onCreate.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setTitle("Connection Error");
                adb.setMessage("Please try again");
                adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        config.setConfig(getBaseContext());
                    }
                });
                AlertDialog alert = adb.create();
                alert.show();
            }
        });
    }


    /**
     * Adjust fab icon depending on mediaPlayer state
     */
    private void setFabIcon(){
        // A non-null media player is read as playing and gets the pause icon; no player gets the
        // play icon.
        if(this.config.getMediaPlayer() == null){
            this.fab.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        } else {
            this.fab.setImageResource(R.drawable.ic_pause_white_24dp);
        }
    }


    /**
     * Applies the config colors, images and buttons to the UI
     */
    private void updateUI(){
        // Posted to the UI thread because one caller runs on a Timer thread, and every view and
        // color change below needs the main thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Both branches hide the spinner; playBtn or stopBtn then sets the icon and
                // re-enables the button.
                if(config.getIsMusicPlaying()) {
                    spinner.setVisibility(View.INVISIBLE);
                    playBtn();
                } else {
                    spinner.setVisibility(View.INVISIBLE);
                    stopBtn();
                }

                nowPlayingLayout.setVisibility(View.VISIBLE);

                MainActivity.this.setTitle(config.getStationTitle());
                // Color.parseColor throws IllegalArgumentException on a string it cannot read,
                // such as hex without a leading #, so every config color must be well-formed.
                toolbar.setTitleTextColor(Color.parseColor(config.getTextColor()));

                TabHost host = (TabHost)nowPlayingLayout.findViewById(R.id.tabHost);
                // Tints the hamburger icon set by the drawer toggle; getNavigationIcon returns
                // null if no icon has been set.
                toolbar.getNavigationIcon().setColorFilter(Color.parseColor(config.getTextColor()), PorterDuff.Mode.SRC_ATOP);

                // This view exists only after onCreateOptionsMenu has inflated the menu and the
                // toolbar has laid it out, which is why the first-load path posts this method. Its
                // first compound drawable is the icon being tinted.
                ActionMenuItemView menuItemView = (ActionMenuItemView) findViewById(R.id.action_share);
                menuItemView.getCompoundDrawables()[0].setColorFilter(Color.parseColor(config.getTextColor()), PorterDuff.Mode.SRC_ATOP);
                host.getTabWidget().setBackgroundColor(Color.parseColor(config.getShadeColor()));

                colorLeftMenu();

                ((TextView)findViewById(R.id.nowPlayingTitle))
                        .setTextColor(ColorStateList.valueOf(Color.parseColor(config.getTextColor())));
                ((TextView)findViewById(R.id.nowPlayingArtist))
                        .setTextColor(ColorStateList.valueOf(Color.parseColor(config.getAccentColor())));

                /*
                 this is needed to apply on FAB tint color
                 */
                fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(config.getAccentColor())));


                // Set again after the earlier text-color call, so the toolbar title ends up in the
                // accent color.
                toolbar.setTitleTextColor(Color.parseColor(config.getAccentColor()));

                toolbar.setBackgroundColor(Color.parseColor(config.getShadeColor()));

                // A separate loader from the field, so its listener reacts only to the background
                // and logo loads started below.
                ImageLoader configImageLoader = new ImageLoader();
                configImageLoader.clearCache();

                configImageLoader.setOnImageLoadedListener(new ImageLoader.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded() {
                        // Dismissing here ends the first-load wait begun in onCreate. On the
                        // delayed path the dialog was never created, so this is skipped.
                        if(MainActivity.this.progressDialog != null){
                            MainActivity.this.progressDialog.dismiss();
                        }

                        // An inactive station gets the not-active dialog instead of a track fetch.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (config.getIsActive()) {
                                    getNowPlaying();
                                } else {
                                    showMsg();
                                }
                            }
                        });
                    }
                });


                // The color goes on the view's background, so it shows behind the image and in its
                // place until the image loads.
                findViewById(R.id.main_backgroundImage)
                        .setBackgroundColor(Color.parseColor(config.getBackgroundColor()));
                configImageLoader.DisplayImage(config.getBackgroundImage(),
                        (ImageView)findViewById(R.id.main_backgroundImage),
                        0);
                configImageLoader.DisplayImage(config.getLogoImage(),
                        (ImageView)findViewById(R.id.logoImage),
                        0);


                /*
                If track artworks are disabled in the config don't show the album cover
                 */
                if(config.getArtwork().equals("none")){
                    NowPlayingFragment nowPlaying = (NowPlayingFragment) menuFragments.get(0);
                    nowPlaying.hideFragmentCover();
                } else {
                    NowPlayingFragment nowPlaying = (NowPlayingFragment) menuFragments.get(0);
                    nowPlaying.showFragmentCover(false);
                }

                configSocialButtons();
            }
        });
    }

    /**
     * Shows a dialog fragment tagged NotActive; updateUI calls it when the config reports the
     * station as inactive.
     */
    public void showMsg() {
        AppNotActive newFragment = new AppNotActive();
        newFragment.show(getSupportFragmentManager(), "NotActive");

    }

    /**
     * Adjust left menu color scheme
     */
    private void colorLeftMenu(){
        ((TextView)findViewById(R.id.radioTitle)).setText(this.config.getStationTitle());
        ((TextView)findViewById(R.id.radioTitle))
                .setTextColor(ColorStateList.valueOf(Color.parseColor(this.config.getTextColor())));

        // Shows the website URL in the drawer header, with the accent color used for link text.
        TextView radioWeb = (TextView) findViewById(R.id.radioWeb);
        radioWeb.setText(this.config.getWebsiteURL());
        radioWeb.setLinkTextColor(ColorStateList.valueOf(Color.parseColor(this.config.getAccentColor())));
        findViewById(R.id.navigationHeader)
                .setBackgroundColor(Color.parseColor(this.config.getShadeColor()));

        // R.drawable.avatar is the placeholder resource passed to the loader for the drawer logo.
        this.imageLoader.DisplayImage(this.config.getLogoImage(),
                (ImageView) findViewById(R.id.avatarImageView),
                R.drawable.avatar);

        // Item text uses a fixed app color resource rather than a config color.
        this.navigationView.setItemTextColor(ColorStateList.valueOf(
                ContextCompat.getColor(getBaseContext(), R.color.iconColor)));
    }


    /**
     * Retrieve social URLs and link to corresponding social buttons on left menu
     */
    private void configSocialButtons(){
        // Each name matches one case in addSocialButtonAction; a network with no URL in the config
        // has its button hidden.
        this.addSocialButtonAction("facebook");
        this.addSocialButtonAction("twitter");
        this.addSocialButtonAction("youtube");
        this.addSocialButtonAction("instagram");
        this.addSocialButtonAction("soundcloud");
    }

    /**
     * Sets onClick listener to activate social network external links
     * @param social String the name of the social network button
     */
    private void addSocialButtonAction(String social){
        // Each case follows the same pattern. If the config URL is null, the button is hidden;
        // otherwise a click opens the native app when it is installed and falls back to the web
        // URL. A name that matches no case changes nothing.
        switch (social){
            case "facebook":
                ImageButton facebook = (ImageButton) findViewById(R.id.facebookIcon);

                if(this.config.getFacebookURL() == null){
                    facebook.setVisibility(View.GONE);
                    break;
                }

                facebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // getPackageInfo throws NameNotFoundException when the app is not
                            // installed, which sends control to the web URL in the catch. A
                            // failing startActivity inside the try falls back the same way.
                            getBaseContext().getPackageManager()
                                    .getPackageInfo("com.facebook.katana", 0);
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("fb://page/" + config.getFacebookUsername())));
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(config.getFacebookURL())));
                        }
                    }
                });
                break;

            case "twitter":
                ImageButton twitter = (ImageButton) findViewById(R.id.twitterIcon);

                if(this.config.getTwitterURL() == null){
                    twitter.setVisibility(View.GONE);
                    break;
                }

                twitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            getBaseContext().getPackageManager()
                                    .getPackageInfo("com.twitter.android", 0);
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("twitter://user?screen_name="
                                            + config.getTwitterUsername())));
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(config.getTwitterURL())));
                        }
                    }
                });
                break;

            case "youtube":
                ImageButton youtube = (ImageButton) findViewById(R.id.youtubeIcon);

                if(this.config.getYoutubeURL() == null){
                    youtube.setVisibility(View.GONE);
                    break;
                }

                youtube.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            getBaseContext().getPackageManager()
                                    .getPackageInfo("com.google.android.youtube", 0);
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(config.getYoutubeURL()));
                            // Pins the intent to the YouTube player activity, so the URL opens
                            // there and no app chooser appears.
                            intent.setComponent(new ComponentName("com.google.android.youtube",
                                    "com.google.android.youtube.PlayerActivity"));

                            startActivity(intent);
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(config.getYoutubeURL())));
                        }
                    }
                });
                break;

            case "instagram":

                ImageButton instagram = (ImageButton) findViewById(R.id.instagramIcon);

                if(this.config.getInstagramURL() == null){
                    instagram.setVisibility(View.GONE);
                    break;
                }

                instagram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            getBaseContext().getPackageManager()
                                    .getPackageInfo("com.instagram.android", 0);
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://instagram.com/_u/" + config.getInstagramUsername())));
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(config.getInstagramURL())));
                        }
                    }
                });

                break;

            case "soundcloud":
                ImageButton soundcloud = (ImageButton) findViewById(R.id.soundcloudIcon);

                if(this.config.getSoundcloudURL() == null){
                    soundcloud.setVisibility(View.GONE);
                    break;
                }

                soundcloud.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            getBaseContext().getPackageManager()
                                    .getPackageInfo("com.soundcloud.android", 0);
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(config.getSoundcloudURL()));
                            intent.setComponent(new ComponentName("com.soundcloud.android",
                                    "com.soundcloud.android"));
                            startActivity(intent);
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(config.getSoundcloudURL())));
                        }
                    }
                });
                break;
        }
    }


    /**
     * Back key override to move the app into background
     * @param keyCode Number of pushed key
     * @param event Key event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with no key repeat and the drawer closed moves the whole task to the background
        // instead of finishing the activity. With the drawer open, the key falls through to
        // default handling, which reaches onBackPressed and closes the drawer.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0
                && !((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Show playing state: pause icon, fab enabled, spinner hidden and cover updated
     */
    public void playBtn(){
        // The cover changes only when artwork is enabled, a notification panel exists, and the
        // tagged current fragment is the now-playing screen. Otherwise only the button state below
        // changes.
        if(!this.config.getArtwork().equals("none") &&
                this.config.getnPanel() != null) {
            findViewById(R.id.nowPlayingImage).setVisibility(View.VISIBLE);
            NowPlayingFragment nowPlaying = (NowPlayingFragment) this.menuFragments.get(0);

            Fragment myFragment = getSupportFragmentManager()
                    .findFragmentByTag("Current_fragment");

            if (myFragment != null && myFragment instanceof NowPlayingFragment) {
                if (myFragment instanceof NowPlayingFragment) {
                    if(!this.config.getArtwork().equals("none")){
                        nowPlaying.showFragmentCover(false);
                    } else {
                        nowPlaying.hideFragmentCover();
                    }
                }
            }
        }

        // Re-enables the button that togglePlayPause disabled and shows the pause icon.
        spinner.setVisibility(View.INVISIBLE);
        fab.setEnabled(true);
        fab.setImageResource(R.drawable.ic_pause_white_24dp);
    }


    private void stopBtn(){
        if(this.timer != null){
            this.timer.cancel();
        }

        // Same end state as playBtn but with the play icon, so a stop that arrives while buffering
        // also clears the spinner.
        fab.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        spinner.setVisibility(View.INVISIBLE);
        fab.setEnabled(true);
    }



    public void togglePlayPause(){
        // Enters the buffering state: the spinner shows, and the button is disabled and blank
        // until playBtn or stopBtn restores it.
        spinner.setVisibility(View.VISIBLE);
        spinner.bringToFront();

        // The button is raised after the spinner, so it ends up drawn above it.
        this.fab.bringToFront();
        this.fab.setEnabled(false);
        fab.setImageResource(android.R.color.transparent);
    }


    /**
     * Must run on the UI thread; getNowPlaying posts it there after updating currentSong.
     */
    private void setCurrentSong(){
        ((TextView)findViewById(R.id.nowPlayingTitle)).setText(this.currentSong.title);
        ((TextView)findViewById(R.id.nowPlayingArtist)).setText(this.currentSong.artist);
        findViewById(R.id.trackView).setBackgroundColor(Color.parseColor(this.config.getShadeColor()));
        imageLoader.DisplayImage(this.currentSong.imageUrl,
                (ImageView)findViewById(R.id.nowPlayingImage), R.drawable.avatar);

        NowPlayingFragment nowPlaying = (NowPlayingFragment) this.menuFragments.get(0);

        // If no Track Artworks option enabled
        if(this.config.getArtwork().equals("none")){
            nowPlaying.hideFragmentCover();
        }

        // Passes the large artwork URL, which is empty for songs built when not live or not
        // playing.
        nowPlaying.reloadUI(this.currentSong.bigImageUrl);

        // The notification gets the small image URL; without a panel, only the screen is updated.
        if(this.config.getnPanel() != null){
            this.config.getnPanel().updateNotification(
                    this.currentSong.title,
                    this.currentSong.artist,
                    this.currentSong.imageUrl
            );
        }
    }

    /**
     * Retrieve JSONObject with current playing track info from server
     */
    private void getNowPlaying(){
        // Runs on a new thread because the server request blocks; results return to the UI thread
        // through runOnUiThread.
        Thread APIRequest = new Thread(){
            @Override
            public void run(){
                Song newSong;
                // While playing, the track comes from the server. Otherwise the station title is
                // shown as the song, with no artist or images.
                if (config.isPlaying) {
                    Log.d("MAIN ACTIVITY", "GETTING NOW PLAYING");
                    JSONObject savedJSON = APIManager.getDataFromServer("NowPlaying");

                    // A null response leaves the current song unchanged.
                    if (savedJSON != null) {
                        try {
                            JSONObject track = savedJSON.getJSONObject("current_track");
                            String songArtist;
                            String songTitle;

                            // Titles split on the first " - " into artist and title. For example,
                            // "Artist - Song - Live" gives artist "Artist" and title "Song -
                            // Live". Without the separator, the whole string is the title and the
                            // artist is empty.
                            if(!track.getString("title").contains(" - ")){
                                songTitle = track.getString("title");
                                songArtist = "";
                            } else {
                                String[] separated = track.getString("title").split(" - ", 2);
                                songTitle = separated[1];
                                songArtist = separated[0];
                            }

                            // Artwork URLs are read only in live mode; otherwise the song carries
                            // empty image URLs.
                            if (config.getLive()){
                                newSong = new Song(
                                        songTitle,
                                        songArtist,
                                        track.getString("artwork_url"),
                                        track.getString("artwork_url_large"),
                                        ""
                                );

                            } else {
                                newSong = new Song(
                                        songTitle,
                                        songArtist,
                                        "",
                                        "", ""
                                );
                            }


                            // Only a change of title or artist refreshes the screen and
                            // notification, so repeated update broadcasts for the same track do no
                            // UI work. A change in artwork alone is not shown.
                            if(!newSong.title.equals(currentSong.title) ||
                                    !newSong.artist.equals(currentSong.artist)){
                                // currentSong is written on this background thread and read on the
                                // UI thread in setCurrentSong and share.
                                currentSong = newSong;
                                config.setCurrentSong(newSong);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setCurrentSong();
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            // A missing key, such as current_track, title or an artwork field in
                            // live mode, ends this update and keeps the previous song.
                            Log.d("MAIN ACTIVITY", "EXCEPTION");
                            e.printStackTrace();
                        }
                    }

                } else {
                    // Unlike the playing branch, this path refreshes with no comparison, even when
                    // the station title is already shown.
                    newSong = new Song(
                            config.getStationTitle(),
                            "",
                            "",
                            "",
                            ""
                    );
                    currentSong = newSong;
                    config.setCurrentSong(newSong);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCurrentSong();
                        }
                    });
                }


            }
        };
        APIRequest.start();
    }



    /**
     * On back press if drawer is open we close it, otherwise default back behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        // Only the share item is handled here; every other item goes to the default handling.
        if (item.getItemId() == R.id.action_share){
            share();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }



    /**
     * Open sharing intent
     */
    private void share(){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        // Braces are stripped first so placeholders can be written as {song_title}. For example,
        // "{song_title} on {station_name}" becomes "Artist - Title on My Station". Any brace or
        // placeholder word meant as plain text is changed too.
        String shareBody = this.config.getShareTemplate()
                .replace("{", "")
                .replace("}", "");

        // With an empty artist the text starts with " - ", as in " - Title".
        shareBody = shareBody.replace("song_title",
                this.currentSong.artist + " - " + this.currentSong.title);
        shareBody = shareBody.replace("station_name", this.config.getStationTitle());
        shareBody = shareBody.replace("station_URL", this.config.getWebsiteURL());

        // Create shared intent
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // createChooser shows the app picker every time instead of using a remembered default.
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }



    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // A new now-playing fragment replaces index 0, so later casts in playBtn, updateUI and
        // setCurrentSong reach the one on screen. commitNow attaches it before returning. Unlike
        // the one built in onCreate, it gets no loadTab argument.
        if (id == R.id.nav_playing) {
            this.setTitle(this.config.getStationTitle());
            NowPlayingFragment nowPlayingFragment = new NowPlayingFragment();
            nowPlayingFragment.setOnTabSwipeListener(new NowPlayingFragment.OnTabSwipe() {
                @Override
                public void onSwipe(boolean enable, long delay, boolean isTabSwipe) {

                }
            });
            menuFragments.set(0, nowPlayingFragment);
            fragmentManager.beginTransaction().replace(R.id.main_root,
                    this.menuFragments.get(0), "Current_fragment").commitNow();


        } else if (id == R.id.nav_alarm) {
            if (this.isBtnOnTop) {
                this.setTitle("Alarm Clock");
            }

            // Reuses the Current_fragment tag, so playBtn sees that the now-playing screen is not
            // shown and leaves the cover alone.
            fragmentManager.beginTransaction().replace(R.id.main_root,
                    new AlarmFragment(), "Current_fragment").commit();

        } else if (id == R.id.nav_timer) {
            if (this.isBtnOnTop) {
                this.setTitle("Sleep Timer");
            }

            fragmentManager.beginTransaction().replace(R.id.main_root,
                    new SleepFragment(), "Current_fragment").commit();

        } else if (id == R.id.nav_contact) {
            // Opens a mail app addressed to the configured email, with a fixed subject and an
            // empty body.
            Intent contactIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"
                    + this.config.getContactEmail() + "?subject=Hello&body="));
            startActivity(contactIntent);
        } else if (id == R.id.nav_website) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.config.getWebsiteURL())));
        } else if (id == R.id.nav_rate) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + this.config.getStoreID())));
        }

        // Close the drawer
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

        // Returning true shows the tapped item as selected in the drawer, including the items that
        // open external links.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
