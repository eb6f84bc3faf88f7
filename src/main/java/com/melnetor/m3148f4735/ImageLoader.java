/*
 * Puts remote pictures into image views. Each request is recorded against its view, then answered
 * from the memory cache or downloaded on a shared pool of three threads. The result is applied on
 * the main thread. A view keeps only its latest URL, so late results for a reused view are
 * dropped. A pending count rises per request and falls per result, and the listener fires each
 * time it returns to zero.
 */
package com.melnetor.m3148f4735;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    /**
     * Static, so every ImageLoader instance shares these three download threads.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final MemoryCache memoryCache = new MemoryCache();
    /**
     * Weak keys let views be collected. The value is the last URL asked for that view, with a null
     * URL stored as "null" by String.valueOf.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnImageLoadedListener onImageLoadedListener;
    /**
     * Changed only in DisplayImage and show. Two requests take it from 0 to 2, and the listener
     * fires when the second result brings it back to 0.
     */
    private int pending = 0;

    public interface OnImageLoadedListener {
        void onImageLoaded();
    }

    public void setOnImageLoadedListener(OnImageLoadedListener listener) {
        this.onImageLoadedListener = listener;
    }

    public void clearCache() {
        memoryCache.clear();
    }

    /**
     * Shows the picture at url in imageView, loading it off the main thread;
     * the placeholder (0 for none) stands while it loads or when it fails.
     */
    public void DisplayImage(final String url, final ImageView imageView, final int placeholderResId) {
        imageViews.put(imageView, String.valueOf(url));
        // Raised even on a cache hit, where show lowers it again at once.
        pending++;
        final Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            show(url, imageView, cached, placeholderResId);
            return;
        }
        if (placeholderResId != 0) {
            imageView.setImageResource(placeholderResId);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // Failed or undecodable downloads are not cached, so the next request for that URL
                // tries again.
                if (bitmap != null) {
                    memoryCache.put(url, bitmap);
                }
                // Posting to the main looper puts the view update on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(url, imageView, bitmap, placeholderResId);
                    }
                });
            }
        });
    }

    private void show(String url, ImageView imageView, Bitmap bitmap, int placeholderResId) {
        // a recycled view may ask for another picture meanwhile
        if (String.valueOf(url).equals(imageViews.get(imageView))) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (placeholderResId != 0) {
                imageView.setImageResource(placeholderResId);
            }
        }
        pending--;
        if (pending == 0 && onImageLoadedListener != null) {
            onImageLoadedListener.onImageLoaded();
        }
    }

    private static Bitmap download(String url) {
        // Null or empty URLs, connection errors and undecodable data all yield null, which show
        // treats as a failure.
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
