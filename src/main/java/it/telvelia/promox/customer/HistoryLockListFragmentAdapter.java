/*
 * Binds each PromotionLocked to a history row showing its feedback rating, a missing-shop-feedback
 * icon, thumbnail, title, description, prices multiplied by the locked quantity, the quantity
 * itself and the completion date and time. Rows are recycled, with their views cached in a
 * ViewHolder kept as the row's tag. cloudName is read from preferences once at construction, and
 * without it no thumbnail is requested. The fragment swaps the list through setPromotionLockedList
 * and then notifies the adapter itself.
 */
package it.telvelia.promox.customer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.entity.PromotionLocked;
import it.telvelia.promox.customer.image.ImageUtils;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class HistoryLockListFragmentAdapter extends BaseAdapter {

    /**
     * getCount dereferences this list, so it must be set before the adapter serves rows.
     */
    private List<PromotionLocked> promotionLockedList;
    private Context context;
    private ImageFetcher mImageFetcher;
    private String cloudName;

    public HistoryLockListFragmentAdapter(Context context, List<PromotionLocked> tPromotionLockedList, ImageFetcher mImageFetcher) {
        this.context = context;
        this.promotionLockedList = tPromotionLockedList;
        this.mImageFetcher = mImageFetcher;

        SharedPreferences shPref = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        cloudName = shPref.getString("cloudName", null);
    }

    @Override
    public int getCount() {
        return promotionLockedList.size();
    }

    @Override
    public PromotionLocked getItem(int position) {
        return promotionLockedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so data rows always have ids of 0 or more, which the fragment's
        // click handler relies on.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = null;

        // A new row is inflated and its views looked up once. A recycled convertView reuses the
        // holder stored in its tag.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.adapter_history_lock_list, parent, false);

            ViewHolder holder = new ViewHolder();

            holder.title = (TextView) v.findViewById(R.id.title);
            holder.promoImg = (ImageView) v.findViewById(R.id.promoImg);

            holder.description = (TextView) v.findViewById(R.id.description);

            holder.stockPriceFull = (TextView) v.findViewById(R.id.stockPriceFull);
            holder.stockPricePromo = (TextView) v.findViewById(R.id.stockPricePromo);
            holder.lockedQty = (TextView) v.findViewById(R.id.lockedQty);
            // Captures the layout's own quantity text size in pixels before any override, so
            // recycled rows can revert after being set to 20 sp.
            holder.lockedQtySize = holder.lockedQty.getTextSize();

            holder.completeTime = (TextView) v.findViewById(R.id.completeTime);

            holder.ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
            holder.ratingVotes = (TextView) v.findViewById(R.id.ratingVotes);
            holder.ratingAlertImg = (ImageView) v.findViewById(R.id.ratingAlertImg);

            holder.progressBarPromoImg = (ProgressBar) v.findViewById(R.id.progressBarPromoImg);

            v.setTag(holder);

        } else {
            v = convertView;
        }

        ViewHolder holder = (ViewHolder) v.getTag();

        PromotionLocked tPromotionLocked = getItem(position);
        Promotion tPromotion = tPromotionLocked.getTPromotion();

        // rating
        if (tPromotionLocked.getCustomerFeedback() != null) {
            // Customer feedback is truncated to a whole number of stars, and the vote count is 1
            // when feedback exists and 0 otherwise.
            holder.ratingBar.setRating(tPromotionLocked.getCustomerFeedback().intValue());
            holder.ratingVotes.setText(context.getString(R.string.feedback_vote_total, 1));
        } else {
            holder.ratingBar.setRating(0f);
            holder.ratingVotes.setText(context.getString(R.string.feedback_vote_total, 0));
        }

        // rating icon
        if (tPromotionLocked.getShopFeedback() == null) {
            // The alert icon marks rows without shop feedback. INVISIBLE rather than GONE keeps
            // the row layout stable.
            holder.ratingAlertImg.setVisibility(View.VISIBLE);
        } else {
            holder.ratingAlertImg.setVisibility(View.INVISIBLE);
        }

        if (tPromotion.getPromoImg() != null && cloudName != null) {

            String url = ImageUtils.getUrl(context, tPromotion, cloudName, true, false);
            mImageFetcher.loadImage(url, holder.promoImg, holder.progressBarPromoImg);
        } else {
            // Clearing the image stops a recycled row from showing the previous promotion's
            // thumbnail.
            holder.promoImg.setImageDrawable(null);
        }

        holder.title.setText(tPromotion.getTitle());
        holder.description.setText(tPromotion.getDescription());

        int lockQty = tPromotionLocked.getLockedQty();
        int showPriceOptionId = tPromotion.getShowPriceOption().intValue();

        // Option 0 hides both prices. Option 1 shows a single figure in the promo slot, computed
        // from the full price. Option 2 shows the promo total next to a struck-through full total:
        // full price 10 with quantity 3 shows 30. Any other value leaves the visibility the
        // recycled row already had.
        switch (showPriceOptionId) {
            case 0:
                holder.stockPriceFull.setVisibility(View.INVISIBLE);
                holder.stockPricePromo.setVisibility(View.INVISIBLE);
                break;
            case 1:
                holder.stockPriceFull.setVisibility(View.INVISIBLE);
                holder.stockPricePromo.setVisibility(View.VISIBLE);
                holder.stockPricePromo.setText(PromoxUtils.getLocalizedPrice(tPromotion.getLocale(), tPromotion
                        .getStockPriceFull() * lockQty));
                break;
            case 2:
                holder.stockPriceFull.setVisibility(View.VISIBLE);
                holder.stockPricePromo.setVisibility(View.VISIBLE);
                holder.stockPricePromo.setText(PromoxUtils.getLocalizedPrice(tPromotion.getLocale(), tPromotion
                        .getStockPricePromo() * lockQty));
                holder.stockPriceFull.setText(PromoxUtils.getLocalizedPrice(tPromotion.getLocale(), tPromotion
                        .getStockPriceFull() * lockQty));
                holder.stockPriceFull.setPaintFlags(holder.stockPriceFull.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                break;
            default:
                break;
        }

        // Quantities of four or more digits get text size 20 sp; smaller ones get the row's own
        // size back.
        if (lockQty > 999)
            holder.lockedQty.setTextSize(20);
        else
            holder.lockedQty.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.lockedQtySize);

        holder.lockedQty.setText(String.valueOf(lockQty));

        // The formatters use the device's default locale, with a long date and a short time. Both
        // parts are combined through the promo_date_time string, and the timestamp is formatted as
        // milliseconds.
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        long completeTimeMillis = tPromotionLocked.getCompleteTimestamp();
        String completeDateString = context.getString(R.string.promo_date_time,
                dateFormatter.format(completeTimeMillis), timeFormatter.format(completeTimeMillis));
        holder.completeTime.setText(completeDateString);

        return v;
    }


    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged.
     */
    public void setPromotionLockedList(List<PromotionLocked> promotionLockedList) {
        this.promotionLockedList = promotionLockedList;
    }

    /**
     * Caches a row's view lookups plus the quantity's original text size for reuse across recycled
     * rows.
     */
    private static class ViewHolder {
        TextView title;

        ImageView promoImg;

        TextView description;

        TextView stockPriceFull;
        TextView stockPricePromo;
        TextView lockedQty;
        float lockedQtySize;

        TextView completeTime;

        RatingBar ratingBar;
        TextView ratingVotes;

        ImageView ratingAlertImg;

        ProgressBar progressBarPromoImg;
    }

}
