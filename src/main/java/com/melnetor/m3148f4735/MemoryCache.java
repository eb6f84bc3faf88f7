/*
 * Holds bitmaps by URL behind the object's lock, so download threads and the main thread can share
 * it; entries stay until clear.
 */
package com.melnetor.m3148f4735;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class MemoryCache {

    private final Map<String, Bitmap> cache = new HashMap<>();

    public synchronized Bitmap get(String url) {
        return cache.get(url);
    }

    public synchronized void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public synchronized void clear() {
        cache.clear();
    }
}
