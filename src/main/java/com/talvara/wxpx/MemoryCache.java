/*
 * Holds decoded bitmaps by URL through soft references in a synchronized map, so loader threads
 * can write at the same time and the collector can free bitmaps when memory runs short.
 */
package com.talvara.wxpx;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * ImageLoader's in-memory bitmaps by URL, held softly so that the system can reclaim them.
 */
public class MemoryCache {
    private final Map<String, SoftReference<Bitmap>> cache =
            Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    public void put(String id, Bitmap bitmap) {
        // A second put for the same id replaces the earlier reference.
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }

    public void clear() {
        cache.clear();
    }
}
