/*
 * Shows a promotion's image and price block. onCreateView inflates the layout and caches the
 * views. setInfo stores the promotion and fills the price texts according to its show-price
 * option. fetchPromoImg loads the image through the given fetcher and makes it open a gallery when
 * tapped. setInfo writes to the cached views, so it needs onCreateView to have run first.
 * fetchPromoImg reads the stored promotion for the URL and the click extras, so setInfo must come
 * before it.
 */
package it.telvelia.promox.customer;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.image.ImageUtils;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;

public class PromoImagePriceDetailFragment extends Fragment {
	
	private Promotion promotion;
	private ImageView promoImg;
	private ImageView productBadge;
	private ProgressBar progressBarPromoImg;
	private TextView stockPriceFullText;
	private TextView stockPricePromoText;
	private TextView stockPriceDiscountText;
	private RelativeLayout priceLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The views are cached in fields here because setInfo and fetchPromoImg use them later,
		// outside the view-creation callback.
		View v = inflater.inflate(R.layout.fragment_detail_promo_image_price, container, false);
		this.promoImg = (ImageView) v.findViewById(R.id.promoImg);
		this.productBadge = (ImageView) v.findViewById(R.id.productBadge);
		this.progressBarPromoImg = (ProgressBar) v.findViewById(R.id.progressBarPromoImg);
		this.stockPricePromoText = (TextView) v.findViewById(R.id.stockPricePromo);
		this.stockPriceFullText = (TextView) v.findViewById(R.id.stockPriceFull);
		this.stockPriceDiscountText = (TextView) v.findViewById(R.id.stockPriceDiscount);
		this.priceLayout = (RelativeLayout) v.findViewById(R.id.priceLinear);
		return v;
	}
	
	public void setInfo(Promotion promotion) {
		this.promotion = promotion;
		// Any positive option first scales the text sizes by the length of the formatted full
		// price, with a space counting as one extra character; lengths up to 7 keep the layout's
		// own sizes.
		int showPriceOptionId = promotion.getShowPriceOption().intValue();
		if (showPriceOptionId > 0) {
			String fullPrice = PromoxUtils.getLocalizedPrice(promotion.getLocale(), promotion.getStockPriceFull());
			int fullPriceLength = fullPrice.length();
			if (fullPrice.contains(" ")) {
				fullPriceLength++;
			}
			// Example: a 9-character price that contains a space counts as 10. That falls in the
			// 10–11 band, so the promo text gets size 18 and the full price gets size 14.
			if (fullPriceLength > 7 && fullPriceLength <= 9) {
				this.stockPricePromoText.setTextSize(24.0f);
				this.stockPriceFullText.setTextSize(18.0f);
			}
			else if (fullPriceLength > 9 && fullPriceLength <= 11) {
				this.stockPricePromoText.setTextSize(18.0f);
				this.stockPriceFullText.setTextSize(14.0f);
			}
			else if (fullPriceLength > 11) {
				this.stockPricePromoText.setTextSize(16.0f);
				this.stockPriceFullText.setTextSize(12.0f);
			}
		}
		// Option 0 shrinks the price block to 100x50 dp at a 55/100 dp offset and shows the empty
		// badge. Option 1 puts the full price in the promo text view. Option 2 shows the promo
		// price, the struck-through full price and the discount percentage. Any other value leaves
		// the texts untouched.
		switch (showPriceOptionId){
		case 0:
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(PromoxUtils.convertDpToPixel(100),PromoxUtils.convertDpToPixel(50));
			params.setMargins(PromoxUtils.convertDpToPixel(55), PromoxUtils.convertDpToPixel(100), 0, 0);
			this.priceLayout.setLayoutParams(params);
			this.productBadge.setImageResource(R.drawable.product_badge_void);
			break;
		
		case 1:
			this.stockPricePromoText.setText(PromoxUtils.getLocalizedPrice(promotion.getLocale(), promotion.getStockPriceFull()));
   			break;
			
		case 2:
			this.stockPricePromoText.setText(PromoxUtils.getLocalizedPrice(promotion.getLocale(), promotion.getStockPricePromo()));
			this.stockPriceFullText.setText(PromoxUtils.getLocalizedPrice(promotion.getLocale(), promotion.getStockPriceFull()));
			// The strike-through flag is OR-ed in so the paint flags already on the view are kept.
			this.stockPriceFullText.setPaintFlags(this.stockPriceFullText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			this.stockPriceDiscountText.setText(getString(R.string.promo_discount_perc, promotion.getStockDiscountPerc()));
   			break;
			
		default:
			break;
		}
	}
	
	public void fetchPromoImg(final String cloudName, ImageFetcher mImageFetcher) {
		// Nothing happens before onCreateView has run or when no cloud name is known.
		// mImageFetcher itself must not be null.
		if(promoImg != null && cloudName != null) {
			mImageFetcher.setImageSize(ImageUtils.getImageDetailThumbSize(getActivity()));
			String url = ImageUtils.getUrl(getActivity(), promotion, cloudName, false, false);
			mImageFetcher.loadImage(url, promoImg, progressBarPromoImg);
			// Each tap sends an analytics event and then starts ViewPagerActivity. It passes the
			// promotion's image string, the owner id and the cloud name captured by this call.
			promoImg.setOnClickListener(new View.OnClickListener() {
				public void onClick( View v) {
					Tracker tracker = AnalyticsTrackerApplication.tracker;
					tracker.send(new HitBuilders.EventBuilder()
						.setCategory(GAScreenView.EVENT_UI_ACTION.toString())
						.setAction(GAScreenView.EVENT_BTN_PRESSED.toString())
						.setLabel(GAScreenView.EVENT_PROMO_GALLERY.toString())
						.build());
					Intent promoGalleryIntent = new Intent(PromoImagePriceDetailFragment.this.getActivity(), ViewPagerActivity.class);
					promoGalleryIntent.putExtra(".tPromoImgUri", promotion.getPromoImg());
					promoGalleryIntent.putExtra(".tUserId", promotion.getOwner().getId());
					promoGalleryIntent.putExtra(".cloudName", cloudName);
					getActivity().startActivity(promoGalleryIntent);
				}
			});
		}
	}
}
