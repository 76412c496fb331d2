/*
 * Binds each locked promotion in a list to a row of a list view, reusing inflated rows through a
 * view holder kept in the row's tag. The constructor reads the cloud name from the "userdetails"
 * preferences once. Without that name, or without a promotion image, a row shows no picture and
 * the image fetcher is not called. Each row shows the title, the description, the quantity, prices
 * scaled by the locked quantity according to the promotion's price option, the end date and the
 * coupon code.
 */
package it.telvelia.promox.customer;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.entity.LockStatus;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.entity.PromotionLocked;
import it.telvelia.promox.customer.image.ImageUtils;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class LockListFragmentAdapter extends BaseAdapter {
	/**
	 * The caller's list itself, not a copy; getCount and getItem read it on every call, so changes
	 * to it show on the next redraw.
	 */
	private List<PromotionLocked> promotionLockedList;
	private Context context;
	private String cloudName;
	private ImageFetcher mImageFetcher;

	public LockListFragmentAdapter(Context context, List<PromotionLocked> tPromotionLockedList, ImageFetcher mImageFetcher) {
		this.context = context;
		promotionLockedList = tPromotionLockedList;
		this.mImageFetcher = mImageFetcher;
		// Read only here, so a cloud name stored after the adapter is built is not seen until a
		// new adapter is made; a missing key gives null and turns images off.
		cloudName = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString("cloudName", null);
	}

	@Override
	public int getCount() {
		return this.promotionLockedList.size();
	}

	@Override
	public PromotionLocked getItem(int position) {
		return this.promotionLockedList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_lock_list, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.promoImg = (ImageView) convertView.findViewById(R.id.promoImg);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.stockPriceFull = (TextView) convertView.findViewById(R.id.stockPriceFull);
			holder.stockPricePromo = (TextView) convertView.findViewById(R.id.stockPricePromo);
			holder.verificationCode = (TextView) convertView.findViewById(R.id.verificationCode);
			holder.lockedQty = (TextView) convertView.findViewById(R.id.lockedQty);
			// Saves the layout's own text size in pixels, so a recycled row that was shrunk for a
			// large quantity can be set back.
			holder.lockedQtySize = holder.lockedQty.getTextSize();
			holder.endTime = (TextView) convertView.findViewById(R.id.endtime);
			holder.expiringAlertImg = (ImageView) convertView.findViewById(R.id.expiringAlertImg);
			holder.progressBarPromoImg = (ProgressBar) convertView.findViewById(R.id.progressBarPromoImg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row still shows the previous promotion's image; blanking it first keeps
			// that image from lingering while the new one loads, or when no image applies.
			holder.promoImg.setImageResource(R.drawable.image_rounded_blanc);
		}

		PromotionLocked tPromotionLocked = getItem(position);
		Promotion tPromotion = tPromotionLocked.getTPromotion();
		LockStatus status = tPromotionLocked.getStatus();
		// Only status 2 shows the alert icon; INVISIBLE rather than GONE keeps the row layout from
		// shifting.
		if (status.getStatus().intValue() == 2) {
			holder.expiringAlertImg.setVisibility(View.VISIBLE);
		}
		else {
			holder.expiringAlertImg.setVisibility(View.INVISIBLE);
		}
			
		if (tPromotion.getPromoImg()!=null && cloudName!=null) {
			String url = ImageUtils.getUrl(context, tPromotion, cloudName, true, false);
			mImageFetcher.loadImage(url, holder.promoImg, holder.progressBarPromoImg);
		} else {
			holder.promoImg.setImageDrawable(null);
		}
		holder.title.setText(tPromotion.getTitle());
		holder.description.setText(tPromotion.getDescription());
		int lockQty = tPromotionLocked.getLockedQty();
		int showPriceOptionId = tPromotion.getShowPriceOption().intValue();
		// The price option picks the price fields to show: 0 hides both, 1 shows one and 2 shows
		// both; any other value leaves the fields as the recycled row had them.
		switch (showPriceOptionId) {
		case 0:
			holder.stockPriceFull.setVisibility(View.INVISIBLE);
			holder.stockPricePromo.setVisibility(View.INVISIBLE);
			break;
		// Only the promo field is shown, but it carries the full price times the locked quantity;
		// for example, a full price of 10.0 and a quantity of 3 show the localized form of 30.0.
		case 1:
			holder.stockPriceFull.setVisibility(View.INVISIBLE);
			holder.stockPricePromo.setVisibility(View.VISIBLE);
			holder.stockPricePromo.setText(PromoxUtils.getLocalizedPrice(tPromotion.getLocale(), tPromotion.getStockPriceFull() * lockQty));
			break;
		// Both fields show totals for the locked quantity, with the full price struck through next
		// to the promo price.
		case 2:
			holder.stockPriceFull.setVisibility(View.VISIBLE);
			holder.stockPricePromo.setVisibility(View.VISIBLE);
			holder.stockPricePromo.setText(PromoxUtils.getLocalizedPrice(tPromotion.getLocale(), tPromotion.getStockPricePromo() * lockQty));
			holder.stockPriceFull.setText(PromoxUtils.getLocalizedPrice(tPromotion.getLocale(), tPromotion.getStockPriceFull() * lockQty));
			// It is used "Paint.STRIKE_THRU_TEXT_FLAG" in order to strike text
			holder.stockPriceFull.setPaintFlags(holder.stockPriceFull.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			break;
		default:
			break;
		}
		// Quantities of four digits or more use size 20 in scaled pixels; smaller ones get back
		// the pixel size saved at inflation, so 1000 shrinks and 999 keeps the layout size.
		if (lockQty>999)
			holder.lockedQty.setTextSize(20);
		else
			holder.lockedQty.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.lockedQtySize);
		holder.lockedQty.setText(String.valueOf(lockQty));
		// Date and time follow the device locale, not the promotion's locale used for prices; the
		// end timestamp is formatted as epoch milliseconds.
		DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
		DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		long endTimeMillis = tPromotion.getEndTimestamp();
		String endDateString =  context.getString(R.string.promo_date_time, dateFormatter.format(endTimeMillis), timeFormatter.format(endTimeMillis));
		holder.endTime.setText(endDateString);
		holder.verificationCode.setText(context.getString(R.string.promo_coupon_code, tPromotionLocked.getCouponCode()));
		return convertView;
	}

	/**
	 * Replaces the backing list only; the list view shows the new list after notifyDataSetChanged
	 * is called.
	 */
	public void setPromotionLockedList(List<PromotionLocked> tPromotionLockedList) {
		this.promotionLockedList = tPromotionLockedList;
	}

	private static class ViewHolder {
		TextView title;
		ImageView promoImg;
		TextView stockPriceFull;
		TextView stockPricePromo;
		TextView description;
		TextView lockedQty;
		/**
		 * Text size of lockedQty in pixels, captured once when the row is inflated.
		 */
		float lockedQtySize;
		TextView verificationCode;
		TextView endTime;
		ImageView expiringAlertImg;
		ProgressBar progressBarPromoImg;
	}
}
