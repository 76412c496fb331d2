/*
 * A PagerAdapter that shows one zoomable image for each entry of a pipe-separated path string.
 * Each page is inflated from view_pager_item. When an owner id is given, the image is fetched by
 * an AsyncFetchImage task; otherwise it is decoded from a local file and rotated upright.
 * instantiateItem adds the inflated view to the container and returns that same view as the page
 * key, which destroyItem removes and isViewFromObject compares by identity.
 */
package it.telvelia.promox.customer.custom.view.viewpager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.asynctask.AsyncFetchImage;
import it.telvelia.promox.customer.custom.view.TouchImageView;
import it.telvelia.promox.customer.image.ImageUtils;

import java.io.File;

public class ImagePagerAdapter extends PagerAdapter {
    /**
     * Entries come from splitting on a literal "|". "a.jpg|b.jpg" gives two pages, and a string
     * with no pipe gives one.
     */
    private String[] promoImgList;

    private Context context;

    public ImagePagerAdapter(Context context, String pathFile) {
        // Leaves ownerId null, so every page is decoded from a local file.
        this(context, pathFile, null, null);
    }

    private Long ownerId;
    private String cloudName;

    public ImagePagerAdapter(Context context, String pathFile, Long ownerId, String cloudName) {
        super();

        this.context = context;
        this.ownerId = ownerId;
        this.cloudName = cloudName;
        this.promoImgList = pathFile.split("\\|");
    }

    @Override
    @SuppressLint("NewApi")
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.view_pager_item, container, false);

        TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.flag);

        // set max zoom
        imageView.setMaxZoom(4f);

        if(ownerId != null) {
            // With an owner id, the entry and cloudName are passed to the AsyncFetchImage task
            // instead of being read from disk here.
            new AsyncFetchImage(context, null, imageView, ownerId, false, true).execute(promoImgList[position], cloudName);
        } else {
            setImage(imageView, promoImgList[position]);
        }

        container.addView(itemView);

        return itemView;
    }

    private void setImage(ImageView imageView, String pathImage) {
        File imgFile = new File(pathImage);

        /** getting bitmap orientation **/
        Matrix matrix = new Matrix();
        // Rotates by the degrees ImageUtils reports for the file, so photos stored sideways
        // display upright.
        matrix.postRotate(ImageUtils.getImageOrientation(pathImage));

        /** decode the full bitmap, not only its bounds **/
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bmOptions);
        // decodeFile returns null when the file can't be decoded. In that case the null bitmap is
        // set below, leaving the page blank.
        if (bitmap != null)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the item view that instantiateItem returned for this position.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return promoImgList.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
