/*
 * Loads a bitmap into an ImageView off the main thread. It looks the image up first in the shared
 * in-memory LruImageCache, then in a DiskLruImageCache, and only then downloads it through
 * ImageUtils. onPreExecute shows the progress bar, and doInBackground builds a cache key from the
 * owner id, the image name and the variant, then tries the three sources in turn. onPostExecute or
 * onCancelled sets the bitmap or the noimage drawable and hides the progress bar. A bitmap found
 * on disk or downloaded is written back to the faster caches, so later tasks for the same key stop
 * earlier.
 */
package it.telvelia.promox.customer.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.image.ImageUtils;
import it.telvelia.promox.customer.image.cache.DiskLruImageCache;
import it.telvelia.promox.customer.image.cache.LruImageCache;

import java.io.FileNotFoundException;

/**
 * Asynchronous fetching of an image, using the memory and disk caches
 * 
 * @category AsyncTask
 */
public class AsyncFetchImage extends AsyncTask<String, Void, Bitmap> {
	private static final String TAG = AsyncFetchImage.class.getName();

	private Context context;
	private ProgressBar mProgress;
	private ImageView imageView;
	private Long ownerId = null;
	private boolean rounded = false;
	private boolean full;
	/**
	 * Each task opens its own disk cache from the context, while the memory cache is the shared
	 * instance returned by LruImageCache.getInstance().
	 */
	private DiskLruImageCache imageCache = null;

	public AsyncFetchImage(Context context, ProgressBar mProgress, ImageView imageView, Long ownerId ) {
		this(context, mProgress, imageView, ownerId, false, false);
	}
	public AsyncFetchImage(Context context, ProgressBar mProgress, ImageView imageView, Long ownerId, boolean rounded) {
		this(context, mProgress, imageView, ownerId, rounded, false);
	}

	public AsyncFetchImage(Context context, ProgressBar mProgress, ImageView imageView, Long ownerId, boolean rounded, boolean full) {
		this.context = context;
		this.mProgress = mProgress;
		this.imageView = imageView;
		this.ownerId = ownerId;
		this.rounded = rounded;
		this.full = full;
		this.imageCache = new DiskLruImageCache( context );
	}

	@Override
	protected void onPreExecute() {
		if (mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap retVal = null;
		String localImgFileName = null;
		try {
			// params[0] is the image URL, and params[1] is read only when the image must be
			// downloaded, where it goes to ImageUtils.getUrl. A null or empty URL skips all
			// lookups and returns null, so onPostExecute shows the noimage drawable.
			String imgFileName, imgUrl = params[0];

			if (imgUrl != null && !imgUrl.isEmpty()) {
				// The image name is the last path segment without its extension, e.g.
				// "shop/12/photo.jpg" gives "photo".
				if( imgUrl.lastIndexOf( "/" ) >= 0 )
					imgFileName = imgUrl.substring( imgUrl.lastIndexOf( "/" ) + 1 );
				else
					imgFileName = imgUrl;
				if( imgFileName.lastIndexOf( "." ) >= 0 )
					imgFileName = imgFileName.substring( 0, imgFileName.lastIndexOf( "." ) );
				// The key starts with the owner, whose folder holds the image, and the suffix keeps
				// each variant's bitmap under its own key: "12/photo", "12/photo_rounded" or
				// "12/photo_full".
				localImgFileName = ownerId + "/" + imgFileName;
				if (rounded) {
					localImgFileName += "_rounded";
				}
				// the full image key takes the place of the rounded one
				if (full) {
					localImgFileName = ownerId + "/" + imgFileName + "_full";
				}
				
				// A null ownerId still forms a key such as "null/photo", because string
				// concatenation writes null as text.
				retVal = LruImageCache.getInstance().getImage(localImgFileName);
				if (retVal == null) {
					retVal = imageCache.getBitmap(localImgFileName);
					if (retVal != null) {
						LruImageCache.getInstance().putImage(localImgFileName, retVal);
					} else{
					
					
						String url = ImageUtils.getUrl(context, imgUrl, ownerId, params[1], rounded, full);
						retVal = ImageUtils.getBitmapFromUrl(url);
						if (retVal != null) {
							LruImageCache.getInstance().putImage(localImgFileName, retVal);
							// A downloaded bitmap goes into both caches, so the next task finds it
							// in memory, or on disk if it is no longer in memory.
							imageCache.put(localImgFileName, retVal);
						} else {
							Log.w(TAG, "Cannot load image " + localImgFileName);
						}
					}
				}
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file only logs a warning and does not cancel, so onPostExecute runs with
			// null and shows noimage. Any other exception cancels the task, and AsyncTask then
			// calls onCancelled instead of onPostExecute.
			Log.w(TAG, fnfe.toString(), fnfe);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			cancel(true);
		}
		return retVal;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (imageView != null) {
			if (result != null) {
				imageView.setImageBitmap(result);
			} else {
				imageView.setImageResource(R.drawable.noimage);
			}
		}
		
		if (mProgress != null) {
			mProgress.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
    protected void onCancelled() {
        super.onCancelled();
        if (imageView != null) {
            imageView.setImageResource(R.drawable.noimage);
        }
        if (mProgress != null) {
			mProgress.setVisibility(View.INVISIBLE);
		}
    }
}
