/*
 * Shows one swipeable page per promotion in the held list, each with the promotion's title,
 * description and an image that the shared ImageFetcher loads from a URL built with the stored
 * cloud name. The constructor reads the user id and cloud name from the "userdetails" preferences
 * once, so both stay fixed for the adapter's lifetime. Tapping a page starts a details fetch for
 * that page's promotion, sent with the stored user id. Pages are added to the container in
 * instantiateItem and removed in destroyItem, and the page view itself is the key object the pager
 * compares.
 */
package it.telvelia.promox.customer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.telvelia.promox.customer.asynctask.AsyncFetchPromotion;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.image.ImageUtils;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

public class SalePointPremiumPromoListFragmentAdapter extends PagerAdapter {
    private List<Promotion> promotionList;
    private Context context;
    private ImageFetcher mImageFetcher;
    private long userId;
    private String cloudName;

    public SalePointPremiumPromoListFragmentAdapter(Context context, ImageFetcher mImageFetcher) {
        // Starts with an empty list, so getCount is 0 until setPromotionList supplies data.
        this(context, new ArrayList<Promotion>(), mImageFetcher);
    }

    public SalePointPremiumPromoListFragmentAdapter(Context context, List<Promotion> promotionList, ImageFetcher mImageFetcher) {
        this.context = context;
        this.promotionList = promotionList;
        this.mImageFetcher = mImageFetcher;

        // Set image size
        this.mImageFetcher.setImageSize(ImageUtils.getImageDetailThumbSize(context));

        // Fetch preference
        SharedPreferences userDetails = this.context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        // Defaults to -1 when no user is stored; the value is sent as accountId on every page
        // click.
        userId = userDetails.getLong(".tUserId", -1);
        // Stays null if no cloud name is stored; it is passed as is to ImageUtils.getUrl.
        cloudName = userDetails.getString("cloudName", null);

        setPromotionList(promotionList);
    }

    public void setPromotionList(List<Promotion> promotionList) {
        // Only swaps the reference; the pager sees a new count only after the caller invokes
        // notifyDataSetChanged.
        this.promotionList = promotionList;
    }

    public Promotion getPromotionAt(int position) {
        return promotionList.get(position);
    }

    @SuppressLint("NewApi")
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.adapter_sale_point_premium_promo_list, container, false);

        ImageView imgflag = (ImageView) itemView.findViewById(R.id.flag);
        // The position tag lets the image view be matched to its page later.
        imgflag.setTag(position);

        Promotion promotion = promotionList.get(position);

        TextView title = (TextView) itemView.findViewById(R.id.title);
        title.setText(promotion.getTitle());

        TextView description = (TextView) itemView.findViewById(R.id.description);
        description.setText(promotion.getDescription());

        String url = ImageUtils.getUrl(context, promotionList.get(position), cloudName, false, false);
        mImageFetcher.loadImage(url, imgflag, null);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpParams httpParams = new HttpParams();
                // The promotion is read from promotionList when the page is clicked, not when it
                // was built, so a list swapped in meanwhile supplies the id at that position.
                httpParams.put("id", promotionList.get(position).getId());
                httpParams.put("accountId", userId);

                new AsyncFetchPromotion(context, httpParams).execute(PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION") + "/promotions/getDetails");
            }
        });

        // The pager expects instantiateItem to add the view itself; destroyItem removes the same
        // view.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return promotionList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view as its key
        // object.
        return view == object;
    }
}
