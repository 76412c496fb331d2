package it.telvelia.promox.customer.image.thumbcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.image.cache.CacheUtils;

import java.io.File;
import java.io.IOException;

/**
 * Memory (LruCache) plus disk (DiskLruCache) cache of the thumbnails. One instance is kept in a
 * retained fragment, so it survives configuration changes. The disk cache is opened off the UI
 * thread by initDiskCache; disk reads wait for it.
 */
public class ImageCache {

    private static final String TAG = ImageCache.class.getName();

    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    private DiskLruCache mDiskLruCache;
    private LruCache<String, Bitmap> mMemoryCache;
    private ImageCacheParams mCacheParams;
    private final Object mDiskCacheLock = new Object();
    private boolean mDiskCacheStarting = true;

    private ImageCache(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;
        Log.d(TAG, "Memory cache size: " + mCacheParams.memCacheSize);
        mMemoryCache = new LruCache<String, Bitmap>(mCacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // in kilobytes, as memCacheSize
                int size = value.getRowBytes() * value.getHeight() / 1024;
                return size == 0 ? 1 : size;
            }
        };
    }

    /**
     * Returns the cache kept in the RetainFragment of this FragmentManager, creating both the
     * first time.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }
        ImageCache imageCache = retainFragment.imageCache;
        if (imageCache == null) {
            imageCache = new ImageCache(cacheParams);
            retainFragment.imageCache = imageCache;
        }
        return imageCache;
    }

    /**
     * Opens the disk cache; does disk I/O, so not on the UI thread.
     */
    public void initDiskCache() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
                try {
                    mDiskLruCache = DiskLruCache.open(mCacheParams.diskCacheDir, APP_VERSION, VALUE_COUNT,
                            mCacheParams.diskCacheSize);
                } catch (IOException e) {
                    mDiskLruCache = null;
                    Log.e(TAG, "initDiskCache - " + e);
                }
            }
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        }
    }

    public void addBitmapToCache(String data, Bitmap bitmap) {
        if (data == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(data, bitmap);

        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                String key = PromoxUtils.md5(data);
                try {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot != null) {
                        snapshot.close();
                        return;
                    }
                    DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                    if (editor != null) {
                        CacheUtils.writeBitmap(editor, bitmap);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "addBitmapToCache - " + e);
                }
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String data) {
        return mMemoryCache.get(data);
    }

    /**
     * Reads the disk cache, waiting until it is open; does disk I/O, so not on the UI thread.
     */
    public Bitmap getBitmapFromDiskCache(String data) {
        synchronized (mDiskCacheLock) {
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
                return null;
            }
            try {
                return CacheUtils.readBitmap(mDiskLruCache, data);
            } catch (IOException e) {
                Log.e(TAG, "getBitmapFromDiskCache - " + e);
                return null;
            }
        }
    }

    public void flush() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                try {
                    mDiskLruCache.flush();
                } catch (IOException e) {
                    Log.e(TAG, "flush - " + e);
                }
            }
        }
    }

    /**
     * Closes the disk cache; initDiskCache opens it again (e.g. for the next activity).
     */
    public void close() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                try {
                    mDiskLruCache.close();
                } catch (IOException e) {
                    Log.e(TAG, "close - " + e);
                }
            }
            mDiskLruCache = null;
        }
    }

    public static class ImageCacheParams {
        public int memCacheSize = 1024 * 5; // 5MB, in kilobytes
        public int diskCacheSize = CacheUtils.DISK_CACHE_SIZE;
        public File diskCacheDir;

        /**
         * diskCacheDirectoryName is a sub-directory of the app cache directory, e.g. "thumbs".
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /**
         * Memory cache size as a share of the heap limit, e.g. 0.25f.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Fragment without a view, retained across configuration changes, that holds the ImageCache.
     */
    public static class RetainFragment extends Fragment {
        private ImageCache imageCache;

        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
