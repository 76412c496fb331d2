package it.telvelia.promox.customer.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import it.telvelia.promox.customer.custom.PromoxUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Defaults shared by the image caches.
 */
public class CacheUtils {

    /** Sub-directory of the app cache directory used by DiskLruImageCache. */
    public static final String DISK_CACHE_DIR = "images";
    public static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    public static final int COMPRESS_QUALITY = 70;

    private CacheUtils() {
    }

    /**
     * Bitmaps with transparency (e.g. the rounded thumbnails) are kept as PNG, the others as JPEG.
     */
    public static Bitmap.CompressFormat getCompressFormat(Bitmap bitmap) {
        return bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    /**
     * The bitmap stored under key, or null on a miss. Disk cache keys may only hold [a-z0-9_-], so
     * entries are stored under the MD5 hex of the key.
     */
    public static Bitmap readBitmap(DiskLruCache cache, String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(PromoxUtils.md5(key));
        if (snapshot == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(snapshot.getInputStream(0));
        } finally {
            snapshot.close();
        }
    }

    /**
     * Writes the bitmap into the entry that editor opened and commits it.
     */
    public static void writeBitmap(DiskLruCache.Editor editor, Bitmap bitmap) throws IOException {
        OutputStream out = editor.newOutputStream(0);
        try {
            bitmap.compress(getCompressFormat(bitmap), COMPRESS_QUALITY, out);
        } finally {
            out.close();
        }
        editor.commit();
    }
}
