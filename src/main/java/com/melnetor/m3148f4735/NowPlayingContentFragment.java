/*
 * Shows the now-playing view: an album cover framed by two rings, a logo and an optional
 * sleep-timer countdown. onCreateView finds the views and restarts the countdown from the shared
 * ConfigSingleton. It then sizes and tints the rings in setCover and loads the cover and logo
 * images. Ring colour comes from the config's accent colour; while that is still null, a 100 ms
 * timer polls until it appears. onDestroyView cancels both timers, and onResume and
 * onConfigurationChanged can rebuild the view by detaching and reattaching the fragment.
 */
package com.melnetor.m3148f4735;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class NowPlayingContentFragment extends Fragment {
    View v;
    RoundedImageView albumCover;
    ConfigSingleton config;
    TextView sleepTimer;
    CountDownTimer countDownTimer;
    View innerRound;
    View outerRound;
    ImageView logoImage;
    /**
     * Set true in onCreateView and cleared in onPause, so onResume rebuilds the view only when
     * returning from a pause.
     */
    boolean isOnFocus;
    /**
     * Filled from the logo_margin dimension in setCover, then subtracted from the logo's top
     * margin in onCreateView.
     */
    int logoMargin;
    /**
     * Poll timer from callUpdateUITask; it cancels itself once the accent colour has been applied.
     */
    Timer timer;
    /**
     * True while the cover is shown; cleared when it is hidden or the configuration changes.
     */
    boolean logoOnTop = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.now_playing, container, false);
        isOnFocus = true;
        albumCover = (RoundedImageView) v.findViewById(R.id.albumCover);
        logoImage = (ImageView) v.findViewById(R.id.logoImage);
        innerRound = v.findViewById(R.id.albumCoverRoundInner);
        outerRound = v.findViewById(R.id.albumCoverRoundOuter);

        sleepTimer = (TextView) v.findViewById(R.id.nowPlayingSleepTimer);
        config = ConfigSingleton.getInstance();

        //use stored sleep timer counter
        if(config.getCountDownTimer()!=null) {
            sleepTimer.setVisibility(View.VISIBLE);
            startTimer(config.getCountDownRemains());
        } else
            sleepTimer.setVisibility(View.INVISIBLE);

        // Must run before the margin adjustment below, because it sets logoMargin.
        setCover();
        // An empty URL makes reloadCover fall back to the current song's big image URL.
        reloadCover("");
        reloadLogo();

        //adjust logo top margin
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) logoImage.getLayoutParams();
        mlp.topMargin -=logoMargin;
        logoImage.setLayoutParams(mlp);

        return v;
    }
    /**
     * Ticks every 1000 ms and formats the remaining time as HH:MM:SS, e.g. 3,725,000 ms gives
     * hours 1, minutes 62 - 60 = 2, seconds 3725 - 3720 = 5, so "01:02:05".
     */
    private void startTimer(long time) {
        countDownTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                // convert to hours/min/sec
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Clearing the field means onDestroyView has nothing to cancel after the countdown
                // has ended.
                countDownTimer = null;
                sleepTimer.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    /**
     * A background Timer ticks every 100 ms, and each tick posts to a Handler bound to the calling
     * thread, so the view changes run there. Once the accent colour exists, it sets density-scaled
     * strokes (1 dp outer, 2 dp inner) and cancels itself. Any exception, such as an unparseable
     * colour, also cancels it, so polling never outlives a failure.
     */
    public void callUpdateUITask() {
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask updateMetadata = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if( config.getAccentColor()!=null) {
                                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                                GradientDrawable drawableOuter = (GradientDrawable) outerRound.getBackground();
                                drawableOuter.setStroke((int) (1 * metrics.density), Color.parseColor(config.getAccentColor())); // set stroke width and stroke color
                                GradientDrawable drawable = (GradientDrawable) innerRound.getBackground();
                                drawable.setStroke((int) (2 * metrics.density), Color.parseColor(config.getAccentColor())); // set stroke width and stroke color
                                timer.cancel();
                            }
                        } catch (Exception e) {
                            timer.cancel();
                        }
                    }
                });
            }

        };
        timer.schedule(updateMetadata, 0, 100);
    }

    /**
     * Tints the rings now if the accent colour is known; here the widths 1 and 2 are raw pixels.
     * Otherwise it starts polling. On portrait phones it sizes the rings and cover from the
     * smaller screen side in dp.
     */
    private void setCover(){
        logoMargin = (int) getResources().getDimension(R.dimen.logo_margin);
        if( config.getAccentColor()!=null) {
            GradientDrawable drawableOuter = (GradientDrawable) outerRound.getBackground();
            drawableOuter.setStroke(1, Color.parseColor(config.getAccentColor())); // set stroke width and stroke color
            GradientDrawable drawable = (GradientDrawable) innerRound.getBackground();
            drawable.setStroke(2, Color.parseColor(config.getAccentColor())); // set stroke width and stroke color
        } else
            callUpdateUITask();

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float dpHeight = metrics.heightPixels / metrics.density;
        float dpWidth = metrics.widthPixels / metrics.density;
        //do resizing for phones only
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !getResources().getBoolean(R.bool.isTablet)){
            float albumScale = 2.18f;
            float coverRoundOuterScale = 1.8f;
            float coverRoundInnerScale = 1.94f;
            float marginScale = 11.1f;

                // Smaller sides strictly between 150 and 320 dp use smaller divisors, so the cover
                // fills more of the width. At 300 dp the album is 300 / 1.8 ≈ 167 dp instead of
                // 300 / 2.18 ≈ 138 dp.
                if(Math.min(dpHeight,dpWidth)>150f && Math.min(dpHeight,dpWidth)<320f) {
                    albumScale = 1.8f;
                    coverRoundOuterScale = 1.49f;
                    coverRoundInnerScale = 1.59f;
                }

            float coverRoundSizeOuter = Math.min(dpHeight,dpWidth) / coverRoundOuterScale;
            float coverRoundSizeInner = Math.min(dpHeight,dpWidth) / coverRoundInnerScale;
            float albumSize = Math.min(dpHeight,dpWidth) / albumScale;

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) outerRound.getLayoutParams();
            // Converts dp back to pixels with +0.5 rounding. At 360 dp and density 3, the outer
            // ring is 360 / 1.8 = 200 dp, so (int) 600.5 = 600 px. The inner ring is ≈ 557 px, the
            // album ≈ 495 px, and the top margin is 600.5 / 11.1 ≈ 54 px.
            mlp.width = (int) (coverRoundSizeOuter * metrics.density + 0.5f);
            mlp.height = (int) (coverRoundSizeOuter * metrics.density + 0.5f);
            mlp = (ViewGroup.MarginLayoutParams) innerRound.getLayoutParams();
            mlp.width = (int) (coverRoundSizeInner * metrics.density + 0.5f);
            mlp.height = (int) (coverRoundSizeInner * metrics.density + 0.5f);
            mlp = (ViewGroup.MarginLayoutParams) albumCover.getLayoutParams();
            mlp.width = (int) (albumSize * metrics.density + 0.5f);
            mlp.height = (int) (albumSize * metrics.density + 0.5f);
            mlp.topMargin = (int)((coverRoundSizeOuter * metrics.density + 0.5f)/marginScale);
        }

    }

    /**
     * URL must be non-null because its length is read. The avatar drawable is passed with each
     * load. An artwork setting of "none" hides the cover; null or any other value shows it.
     */
    public void reloadCover(String URL){
        ImageLoader imageLoader = new ImageLoader();
        if(URL.length()==0)
            imageLoader.DisplayImage(config.getCurrentSong().bigImageUrl, albumCover, R.drawable.avatar);
        else
            imageLoader.DisplayImage(URL, albumCover, R.drawable.avatar);
        if(config.getArtwork()!=null && config.getArtwork().equals("none"))
            hideCoverNoAnimation();
        else
            showCoverNoAnimation();
    }


    /**
     * The animated flag is ignored; the cover is always shown without animation.
     */
    public void showCover(boolean animated){
        showCoverNoAnimation();
    }

    private void showCoverNoAnimation(){
        outerRound.setVisibility(View.VISIBLE);
        innerRound.setVisibility(View.VISIBLE);
        albumCover.setVisibility(View.VISIBLE);
        logoOnTop = true;
    }

    public void hideCoverNoAnimation(){
        outerRound.setVisibility(View.INVISIBLE);
        innerRound.setVisibility(View.INVISIBLE);
        albumCover.setVisibility(View.INVISIBLE);
        logoOnTop = false;
    }

    public void reloadLogo(){
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.DisplayImage(config.getLogoImage(), logoImage,android.R.color.transparent);
    }

    /**
     * While in focus and attached, detach plus attach recreates the view, so onCreateView reruns
     * the sizing for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logoOnTop = false;
        if(isOnFocus){
            if(!isDetached()) {
                getFragmentManager()
                        .beginTransaction()
                        .detach(this)
                        .attach(this)
                        .commit();
            }
            isOnFocus = true;
        }
    }

    @Override
    public void onDestroyView() {
        // Both timers are stopped so neither touches the views of a destroyed layout.
        if(countDownTimer!=null)
            countDownTimer.cancel();
        if(timer!=null)
            timer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        isOnFocus = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after creation skips this because onCreateView set the flag. After a
        // pause, the view is rebuilt once.
        if(!isOnFocus){
            if(!isDetached()) {
                getFragmentManager()
                        .beginTransaction()
                        .detach(this)
                        .attach(this)
                        .commit();
            }
            isOnFocus = true;
        }
    }

}
