package it.telvelia.promox.customer.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.cloudinary.Cloudinary;
import com.cloudinary.Transformation;

import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.entity.Promotion;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Image URLs on Cloudinary and small bitmap helpers.
 */
public class ImageUtils {

    private static final String TAG = ImageUtils.class.getName();

    private ImageUtils() {
    }

    /**
     * URL of the promotion's first image (promoImg is '|'-separated), under the owner's folder.
     */
    public static String getUrl(Context context, Promotion promotion, String cloudName, boolean rounded, boolean full) {
        String promoImg = promotion.getPromoImg().split("\\|")[0];
        return getUrl(context, promoImg, promotion.getOwner().getId(), cloudName, rounded, full);
    }

    /**
     * Cloudinary URL of ownerId/imgName; the path and the extension of imgName are dropped. full
     * gives the stored image with no resizing, rounded a list-size square thumbnail cut to a circle
     * (png, so the corners can be transparent), otherwise the image is only scaled down to fit the
     * detail size, keeping its aspect ratio (jpg).
     */
    public static String getUrl(Context context, String imgName, Long ownerId, String cloudName, boolean rounded, boolean full) {
        String imgFileName = imgName.substring(imgName.lastIndexOf("/") + 1);
        if (imgFileName.lastIndexOf(".") >= 0) {
            imgFileName = imgFileName.substring(0, imgFileName.lastIndexOf("."));
        }
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("cloud_name", cloudName);
        config.put("secure", true);
        Cloudinary mobileCloudinary = new Cloudinary(config);
        String publicId = ownerId + "/" + imgFileName;
        if (full) {
            return mobileCloudinary.url().generate(publicId);
        } else if (rounded) {
            int size = getImageListThumbSize(context);
            return mobileCloudinary.url().transformation(new Transformation().width(size).height(size).crop("thumb")
                    .radius("max").gravity("center").fetchFormat("png")).generate(publicId);
        }
        int size = getImageDetailThumbSize(context);
        return mobileCloudinary.url().transformation(new Transformation().width(size).height(size).crop("limit")
                .fetchFormat("jpg")).generate(publicId);
    }

    public static int getImageListThumbSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_list_size);
    }

    public static int getImageDetailThumbSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_detail_size);
    }

    /**
     * Rotation in degrees (0, 90, 180 or 270) from the EXIF orientation of a local file.
     */
    public static int getImageOrientation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, e.toString());
            return 0;
        }
    }

    /**
     * Downloads and decodes an image. A missing image (HTTP 404) throws FileNotFoundException; a
     * body that is not an image gives null.
     */
    public static Bitmap getBitmapFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
