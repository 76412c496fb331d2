/*
 * Renders each Promotion of a list as one list row, inflating the row layout only when no recycled
 * view is offered and keeping its looked-up child views in a ViewHolder stored as the row's tag.
 * For each row, getView loads the promo image through the shared ImageFetcher, fills the text
 * fields, and then works through four decisions in turn: the sale point's lock function, the price
 * display option, the distance text and the expiry text. Because rows are reused, each of those
 * branches sets visibility, text or colour on the views it handles. setPromotionList swaps the
 * backing list that getCount and getItem read.
 */
package it.telvelia.promox.customer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.image.ImageUtils;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;

import java.util.List;

public class PromoListFragmentAdapter extends BaseAdapter {
    
	/**
	 * Must be a GenericActivity, because getView casts it to read the user's position preference.
	 */
	private Context context;
    private List<Promotion> tPromotionList;
    private ImageFetcher mImageFetcher;
    /**
     * Read once in the constructor from the "userdetails" preferences; while it is null, no row
     * loads an image.
     */
    private String cloudName;
    
    public PromoListFragmentAdapter(Context context, List<Promotion> promotionList, ImageFetcher mImageFetcher){
    	
        this.context = context;
        this.tPromotionList = promotionList;
        this.mImageFetcher = mImageFetcher;
        cloudName = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString("cloudName", null);
    }

    public void setPromotionList(List<Promotion> promotionList){
        // Only the reference is replaced, so getCount and getItem read the new list from the next
        // call on.
        this.tPromotionList = promotionList;
    }

    public int getCount(){
        return tPromotionList.size();
    }

    public Promotion getItem(int position){
        return tPromotionList.get(position);
    }

    public long getItemId(int position){
        // The id is the row's position, so an id names whichever promotion sits at that index, not
        // a fixed promotion.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){
    	ViewHolder holder;  
    	Promotion promotion = getItem(position);  
        
        // A null convertView means a new row: inflate it and look up its children once; otherwise
        // the holder stored in the tag gives back the same views.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_promo_list, parent, false);
            holder = new ViewHolder();
            holder.promoImg = (ImageView)convertView.findViewById(R.id.promoImg);
            holder.promoLockedImgMask = (ImageView)convertView.findViewById(R.id.promoLockedImgMask);
            holder.promoPreferredImgMask = (ImageView)convertView.findViewById(R.id.promoPreferredImgMask);
            holder.priceBadge = (ImageView)convertView.findViewById(R.id.priceBadge);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.description = (TextView)convertView.findViewById(R.id.description);
            holder.category = (TextView)convertView.findViewById(R.id.category);
            holder.stockPriceFull = (TextView)convertView.findViewById(R.id.stockPriceFull);
            holder.stockPricePromo = (TextView)convertView.findViewById(R.id.stockPricePromo);
            holder.priceOption = (TextView)convertView.findViewById(R.id.priceOption);
            holder.stockAvailable = (TextView)convertView.findViewById(R.id.stockAvailable);
            holder.duration = (TextView)convertView.findViewById(R.id.duration);
        	holder.distance = (TextView)convertView.findViewById(R.id.distance);
        	holder.progressBarPromoImg = (ProgressBar)convertView.findViewById(R.id.progressBarPromoImg);
        	// Captured in pixels from the freshly inflated layout, before any setTextSize call, so
        	// that a recycled row can later be put back to its layout size with COMPLEX_UNIT_PX.
        	holder.stockAvailableSize = holder.stockAvailable.getTextSize();
            convertView.setTag(holder);  
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
        
        // With no image or no cloudName, the drawable is cleared so that a recycled row does not
        // keep the previous promotion's picture.
        if (promotion.getPromoImg()!=null && cloudName != null){
            String url = ImageUtils.getUrl(context, promotion, cloudName, true, false);
    		mImageFetcher.loadImage(url, holder.promoImg, holder.progressBarPromoImg);
        } else {
        	holder.promoImg.setImageDrawable(null);
        }
        
		holder.title.setText(promotion.getTitle());
		holder.description.setText(promotion.getDescription());
		holder.category.setText(promotion.getCategory().getCategory());
		holder.priceOption.setText(promotion.getPriceOption().getPriceOpt());
		
		/* Lock Function */
        int lockFunctionId = promotion.getSalePoint().getLockFunction().getId().intValue();
        // Lock function 1 shows the stock count and, when getLocked is true, the locked mask; 2
        // hides the stock and shows the preferred mask when getLiked is true. A null flag counts
        // as false, and any other id changes none of these views.
        switch (lockFunctionId){
        case 1:
        	holder.promoPreferredImgMask.setVisibility(View.INVISIBLE);
        	if (promotion.getLocked() != null && promotion.getLocked())
        		holder.promoLockedImgMask.setVisibility(View.VISIBLE);
        	else
        		holder.promoLockedImgMask.setVisibility(View.INVISIBLE);
        	holder.stockAvailable.setVisibility(View.VISIBLE);
        	// A stock above 999 (four digits or more) switches the count to text size 20; a smaller
        	// one gets the row's own size back.
        	if (promotion.getStockAvailable().intValue() > 999) holder.stockAvailable.setTextSize(20);
        	else holder.stockAvailable.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.stockAvailableSize);
        	holder.stockAvailable.setText(String.valueOf(promotion.getStockAvailable()));
        	break;
        case 2:
        	holder.stockAvailable.setVisibility(View.INVISIBLE);
        	holder.promoLockedImgMask.setVisibility(View.INVISIBLE);
        	if (promotion.getLiked() != null && promotion.getLiked())
        		holder.promoPreferredImgMask.setVisibility(View.VISIBLE);
        	else
        		holder.promoPreferredImgMask.setVisibility(View.INVISIBLE);
        	break;
        }
        
        // Option 0 hides the badge and both prices. Option 1 shows the badge and one price, taken
        // from getStockPriceFull, in the promo-price view. Option 2 shows the promo price as well
        // as the full price, wrapped in the promo_price_full string.
        int showPriceOptionId = promotion.getShowPriceOption().intValue();
        switch (showPriceOptionId){
        case 0:
        	holder.stockPricePromo.setVisibility(View.INVISIBLE);
		    holder.stockPriceFull.setVisibility(View.INVISIBLE);
		    holder.priceBadge.setVisibility(View.INVISIBLE);
        	break;
        case 1:
		    holder.priceBadge.setVisibility(View.VISIBLE);
    		holder.stockPriceFull.setVisibility(View.INVISIBLE);
        	holder.stockPricePromo.setVisibility(View.VISIBLE);
        	holder.stockPricePromo.setText(PromoxUtils.getLocalizedPrice(promotion.getLocale(), promotion.getStockPriceFull()));
        	break;
        case 2:
        	holder.priceBadge.setVisibility(View.VISIBLE);
		    holder.stockPriceFull.setVisibility(View.VISIBLE);
		    holder.stockPricePromo.setVisibility(View.VISIBLE);
		    holder.stockPricePromo.setText(PromoxUtils.getLocalizedPrice(promotion.getLocale(), promotion.getStockPricePromo()));
		    holder.stockPriceFull.setText(context.getString(R.string.promo_price_full, PromoxUtils.getLocalizedPrice(promotion.getLocale(),promotion.getStockPriceFull())));
		    break;
        }
        
        /* Distance */
		boolean noPosition = ((GenericActivity) context).getPreferences().getBoolean(".userNoPosition", false);
		
    	String distString;
    	if (promotion.getDistance() != null){
    		// Distance is held in metres, e.g. 2345 becomes 2.345 km.
    		double distanceInKmDouble = promotion.getDistance().longValue()/(double)1000;
        	distString = String.valueOf(distanceInKmDouble);
    	} else {
    		// When there is no distance, the text tells whether the user has turned off position
    		// or the value is simply missing.
    		if (noPosition)
    			distString = context.getString(R.string.common_gps_not_available);
    		else
    			distString = context.getString(R.string.common_not_available);
    	}

    	if (promotion.getDistance() != null){
        	// The decimal text is split at the point, e.g. "2.345" gives the km part 2. The m part
        	// is what the metres leave over the km, e.g. 345, or 300 for 2300 ("2.3").
        	String [] elements = distString.split("\\.");
        	
			/* Distance Strings */
    		String kmDistance = context.getString(R.string.promo_distance_km,Integer.parseInt(elements[0]));
    		String mDistance = context.getString(R.string.promo_distance_m,(int)(promotion.getDistance().longValue() % 1000));
    		// The km part is put in front only when it is above zero, e.g. 345 m gives just the
    		// metre text, while 2345 m gives the km text for 2, a space, then the metre text for
    		// 345.
    		distString = ((Integer.parseInt(elements[0])>0) ? kmDistance + " ":"") + mDistance;
        	
        	holder.distance.setText(distString);
        } else {
        	holder.distance.setText(distString);
        }
        
        /* Expiring time */
        if (promotion.getExpiringString() != null){
        	// The expiry text is split on colons as days:hours:minutes. For example, "3:5:40"
        	// shows days and hours with the minutes dropped, while "0:2:15" shows hours and
        	// minutes.
        	String [] elements = promotion.getExpiringString().split("\\:");
        	
        	/* Expiring time Strings */
            String daysLabel = (Integer.parseInt(elements[0]) > 0) ? context.getResources().getQuantityString(R.plurals.common_days, Integer.parseInt(elements[0]), elements[0]) + " " : "";
            String hoursLabel = (Integer.parseInt(elements[1]) > 0) ? context.getResources().getQuantityString(R.plurals.common_hours, Integer.parseInt(elements[1]), elements[1]) + " " : "";
            String minsLabel = (Integer.parseInt(elements[2]) > 0) ? context.getString(R.string.promo_deadline_mins, Integer.parseInt(elements[2])): "";
            
            /* Coloring the expiring time text */
            if (Integer.parseInt(elements[0])==0 && Integer.parseInt(elements[1])==0 && Integer.parseInt(elements[2]) <=30){
            	holder.duration.setTextColor(ContextCompat.getColor(context, R.color.layout_locks));
            } else {
            	holder.duration.setTextColor(ContextCompat.getColor(context, R.color.custom_text));
            }
            
            // "0:0:0" shows the less-than-one-minute string instead of empty labels.
            String expiringTime = (Integer.parseInt(elements[0]) == 0 && Integer.parseInt(elements[1]) == 0 && Integer.parseInt(elements[2]) == 0) ? context.getResources().getString(R.string.promo_deadline_less_1_min) : (Integer.parseInt(elements[0])>0) ?  daysLabel + hoursLabel:hoursLabel+minsLabel;
        	holder.duration.setText(expiringTime);
        } else {
        	// A null expiry string is shown as expired, in the same colour as the near-deadline
        	// case.
        	holder.duration.setTextColor(ContextCompat.getColor(context, R.color.layout_locks));
        	holder.duration.setText(R.string.promo_expired);
        }
        
        return convertView;
    }
    
    /**
     * Holds one row's child views so that a recycled row skips findViewById; a row gets one holder
     * when it is inflated, and it is reused from then on.
     */
    private static class ViewHolder  {  
        
    	ImageView promoImg;
    	ImageView promoLockedImgMask;
		ImageView promoPreferredImgMask;
    	ImageView priceBadge;
    	
        TextView title;
        TextView description;
        TextView category;
        TextView stockPriceFull;
        TextView stockPricePromo;
        TextView priceOption;
        TextView stockAvailable;
        float stockAvailableSize;
        TextView duration;
        TextView distance;
        ProgressBar progressBarPromoImg;
        
    }  
}
