package it.telvelia.promox.customer.image.thumbcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews in the background: memory cache, then disk cache, then
 * download, downsampled to the image size. Work can be paused (e.g. while a list flings) and
 * told to exit early (while the activity is paused).
 */
public class ImageFetcher {

    private static final String TAG = ImageFetcher.class.getName();
    private static final int TIMEOUT = 15000;

    // Cache open, flush and close run one after the other, off the UI thread.
    private static final Executor CACHE_EXECUTOR = Executors.newSingleThreadExecutor();

    private int imageSize;
    private int noImageResId;
    private ImageCache imageCache;
    private boolean exitTasksEarly = false;
    private boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();

    // The task loading into each ImageView, touched on the UI thread only.
    private final Map<ImageView, BitmapWorkerTask> tasks = new WeakHashMap<>();

    public ImageFetcher(Context context, int imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * Side in px the downloaded images are downsampled to (at least this size).
     */
    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * Image shown when an image cannot be loaded.
     */
    public void setNoImage(int resId) {
        noImageResId = resId;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        imageCache = ImageCache.getInstance(fragmentManager, cacheParams);
        final ImageCache cache = imageCache;
        CACHE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                cache.initDiskCache();
            }
        });
    }

    /**
     * Loads url into imageView. The progress bar (may be null) is shown while the image loads.
     */
    public void loadImage(String url, ImageView imageView, ProgressBar progressBar) {
        if (url == null) {
            return;
        }
        BitmapWorkerTask current = tasks.get(imageView);
        if (current != null) {
            if (url.equals(current.url)) {
                return;
            }
            current.cancel(true);
            tasks.remove(imageView);
        }

        Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromMemCache(url) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        BitmapWorkerTask task = new BitmapWorkerTask(url, imageView, progressBar, imageSize);
        tasks.put(imageView, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Paused tasks wait before reading the disk or the network until work is resumed.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * When true, running tasks stop without loading or showing their image.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    public void flushCache() {
        final ImageCache cache = imageCache;
        if (cache != null) {
            CACHE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    cache.flush();
                }
            });
        }
    }

    public void closeCache() {
        final ImageCache cache = imageCache;
        if (cache != null) {
            CACHE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    cache.close();
                }
            });
        }
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;
        private final ImageView imageView;
        private final ProgressBar progressBar;
        private final int size;

        BitmapWorkerTask(String url, ImageView imageView, ProgressBar progressBar, int size) {
            this.url = url;
            this.imageView = imageView;
            this.progressBar = progressBar;
            this.size = size;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (pauseWorkLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            Bitmap bitmap = null;
            if (imageCache != null && !isCancelled() && !exitTasksEarly) {
                bitmap = imageCache.getBitmapFromDiskCache(url);
            }
            if (bitmap == null && !isCancelled() && !exitTasksEarly) {
                bitmap = downloadBitmap(url, size);
                if (bitmap != null && imageCache != null) {
                    imageCache.addBitmapToCache(url, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (tasks.get(imageView) != this) {
                return;
            }
            tasks.remove(imageView);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (!exitTasksEarly && noImageResId != 0) {
                imageView.setImageResource(noImageResId);
            }
        }
    }

    /**
     * Downloads the image and decodes it downsampled by a power of two so that both sides stay at
     * least size px. Returns null on any failure.
     */
    private static Bitmap downloadBitmap(String url, int size) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            byte[] data = out.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = 1;
            while (size > 0 && options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            Log.w(TAG, "Cannot load image " + url + " - " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
