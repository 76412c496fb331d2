package it.telvelia.promox.customer.image.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Defaults shared by the image caches.
 */
public class CacheUtils {

    /** Sub-directory of the app cache directory used by DiskLruImageCache. */
    public static final String DISK_CACHE_DIR = "images";
    public static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    public static final int COMPRESS_QUALITY = 70;

    /** Same sizes as the dimens image_thumbnail_list_size and image_thumbnail_detail_size. */
    private static final int LIST_IMAGE_SIZE_DP = 80;
    private static final int DETAIL_IMAGE_SIZE_DP = 240;

    private CacheUtils() {
    }

    /**
     * Side in px of the square list thumbnails, from the system density since no Context is
     * passed.
     */
    public static int getDefaultCacheListImageSize() {
        return Math.round(LIST_IMAGE_SIZE_DP * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Largest side in px of the detail image.
     */
    public static int getDefaultCacheDetailImageSize() {
        return Math.round(DETAIL_IMAGE_SIZE_DP * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Bitmaps with transparency (e.g. the rounded thumbnails) are kept as PNG, the others as JPEG.
     */
    public static Bitmap.CompressFormat getCompressFormat(Bitmap bitmap) {
        return bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    /**
     * MD5 hex of the key, since disk cache keys may only hold [a-z0-9_-].
     */
    public static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(key.getBytes())) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
