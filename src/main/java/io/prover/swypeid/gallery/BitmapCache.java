/*
 * Keeps one process-wide LRU cache of bitmaps keyed by string, measured in kilobytes of bitmap
 * data. getInstance builds the shared cache on first use, and the budget can switch between a
 * small fixed size and an eighth of the heap limit. cleanup empties the cache and drops the shared
 * instance, so the next getInstance builds a fresh one.
 */
package io.prover.swypeid.gallery;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {
    private static BitmapCache instance;

    /**
     * Small budget in kilobytes, because sizeOf counts kilobytes rather than entries.
     */
    private final int MIN_SIZE = 160;

    private final int largeSize;

    private LruCache<String, Bitmap> mMemoryCache;

    public BitmapCache() {
        // An eighth of the heap limit in kilobytes, e.g. a 256 MB limit gives 262144 / 8 = 32768
        // KB.
        largeSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        mMemoryCache = new LruCache<String, Bitmap>(MIN_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache();
                }
            }
        }
        return instance;
    }

    public void useLargeConfig() {
        if (mMemoryCache.maxSize() != largeSize) {
            mMemoryCache.resize(largeSize);
        }
    }

    public void useSmallConfig() {
        if (mMemoryCache.maxSize() != MIN_SIZE) {
            mMemoryCache.resize(MIN_SIZE);
        }
    }

    public void cleanup() {
        // A negative target size evicts every entry.
        mMemoryCache.trimToSize(-1);
        instance = null;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Adds only when the key is absent, so an existing bitmap is kept rather than replaced.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
}
