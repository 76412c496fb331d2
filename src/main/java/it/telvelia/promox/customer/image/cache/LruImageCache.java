/*
 * Keeps bitmaps in one process-wide, in-memory LRU cache keyed by name, sized to an eighth of the
 * VM heap and measured in kilobytes; getInstance lazily creates the shared instance that every
 * put, get, remove and clear call goes through.
 */
package it.telvelia.promox.customer.image.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

public class LruImageCache {

    private static final String TAG = LruImageCache.class.getName();
    private static LruImageCache instance;

    /**
     * Heap limit in kilobytes, for example a 256 MB max heap gives 262144, so cacheSize becomes
     * 32768 KB.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 8;

    private LruCache<String, Bitmap> imagesCache;

    private LruImageCache() {

        Log.d(TAG, "Images cache size: "+ cacheSize);

        imagesCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in kilobytes rather than number of items.
                int bitmapByteCount = value.getRowBytes() * value.getHeight();
                // Integer division rounds down, so a bitmap under 1024 bytes counts as zero
                // against the budget.
                return bitmapByteCount / 1024;
            }
        };
    }

    public static LruImageCache getInstance() {
        if(instance == null)
            instance = new LruImageCache();
        return instance;
    }

    public void putImage(String name, Bitmap image) {
        if(imagesCache != null && image != null) {
            // Putting an existing name replaces its bitmap; once the total passes cacheSize the
            // least recently used entries are evicted.
            imagesCache.put(name, image);
        }
    }

    public Bitmap getImage(String name) {
        Bitmap retVal = imagesCache.get(name);
        if(retVal != null) {
            Log.d(TAG, "Image read from volatile LRU cache ["+ name +"]");
        }
        return retVal;
    }

    public void removeImage(String name) {
        imagesCache.remove(name);
    }

    public void clearCache() {
        if(imagesCache != null){
            imagesCache.evictAll();
        }
    }
}
