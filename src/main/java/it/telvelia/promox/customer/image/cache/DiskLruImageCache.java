/*
 * Wraps one static DiskLruCache. The constructor opens it, or reopens it if closed, under the
 * class lock, and getBitmap and put go through CacheUtils, which stores each key under its MD5. If
 * the first open fails the field stays null; getBitmap then reports a miss and put stores nothing.
 */
package it.telvelia.promox.customer.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import it.telvelia.promox.customer.custom.PromoxUtils;

import java.io.File;
import java.io.IOException;

/**
 * Disk half of the image cache: bitmaps in a DiskLruCache under the app cache directory. All
 * instances share one DiskLruCache, opened on first use.
 */
public class DiskLruImageCache {

    private static final String TAG = DiskLruImageCache.class.getName();
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    /**
     * Static, so every instance uses the cache opened by the first constructor that finds it null
     * or closed.
     */
    private static DiskLruCache diskCache;

    public DiskLruImageCache(Context context) {
        synchronized (DiskLruImageCache.class) {
            if (diskCache == null || diskCache.isClosed()) {
                try {
                    File dir = new File(context.getCacheDir(), CacheUtils.DISK_CACHE_DIR);
                    // DiskLruCache throws away existing entries when APP_VERSION changes.
                    // VALUE_COUNT 1 gives each entry the single stream, index 0, that CacheUtils
                    // uses.
                    diskCache = DiskLruCache.open(dir, APP_VERSION, VALUE_COUNT, CacheUtils.DISK_CACHE_SIZE);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns null on a miss.
     */
    public Bitmap getBitmap(String key) throws IOException {
        if (diskCache == null) {
            return null;
        }
        Bitmap bitmap = CacheUtils.readBitmap(diskCache, key);
        if (bitmap != null) {
            Log.d(TAG, "Image read from disk cache [" + key + "]");
        }
        return bitmap;
    }

    public void put(String key, Bitmap bitmap) {
        if (diskCache == null) {
            return;
        }
        DiskLruCache.Editor editor = null;
        try {
            editor = diskCache.edit(PromoxUtils.md5(key));
            if (editor == null) {
                // another put of the same key is in progress
                return;
            }
            // writeBitmap commits the entry; the flush then writes the journal so the entry is
            // recorded on disk.
            CacheUtils.writeBitmap(editor, bitmap);
            diskCache.flush();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // Aborting releases the entry, so a later put of the same key can get an editor again.
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
