/*
 * Binds a list of SalePoint entries to list rows, one row per entry. getView reuses a recycled row
 * through the ViewHolder stored as its tag. It fills the owner's shop rating, vote count, name and
 * formatted address, then asks the shared ImageFetcher to load the logo with the row's progress
 * bar. setSalePointList only swaps the backing list, so callers must call notifyDataSetChanged
 * afterwards.
 */
package it.telvelia.promox.customer;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import it.telvelia.promox.customer.entity.SalePoint;
import it.telvelia.promox.customer.image.ImageUtils;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;

import java.util.List;
import java.util.Locale;

public class SalePointListFragmentAdapter extends BaseAdapter{

	private List<SalePoint> salePointList;
	private Context context;
	private ImageFetcher mImageFetcher;
	private String cloudName;

	public SalePointListFragmentAdapter(Context context, List<SalePoint> salePointList, ImageFetcher imgFetcher) {
		this.context = context;
		this.salePointList = salePointList;
		this.mImageFetcher = imgFetcher;
		SharedPreferences userDetails = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		// Read once at construction, so a later change to the stored cloud name is not seen here;
		// null when the key is absent, and passed on as is for every logo.
		cloudName = userDetails.getString("cloudName",null);
	}

	public void setSalePointList(List<SalePoint> salePointList) {
		this.salePointList = salePointList;
	}

	@Override
	public int getCount() {
		// The backing list must be non-null whenever the list view asks for the count.
		return salePointList.size();
	}

	@Override
	public SalePoint getItem(int position) {
		return salePointList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so callers can compare it with ids the list view gives
		// extra rows.
		return position;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		SalePoint salePoint = getItem(position);
		
		// Inflate and look up views only for a new row; a recycled row already carries its holder.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_sale_point_list, parent, false);

			viewHolder = new ViewHolder();

			viewHolder.logoImg = (ImageView) convertView.findViewById(R.id.logoImg);
			viewHolder.progressBarLogoImg = (ProgressBar) convertView.findViewById(R.id.progressBarLogoImg);			
			viewHolder.shopRatingBar = (RatingBar) convertView.findViewById(R.id.shopRatingBar);
			viewHolder.shopRatingVotes = (TextView) convertView.findViewById(R.id.shopRatingVotes);
			viewHolder.shopRatingAverage = (TextView) convertView.findViewById(R.id.shopRatingAverage);
			viewHolder.salePointDenominationText = (TextView) convertView.findViewById(R.id.salePointDenomination);
			viewHolder.salePointAddressText = (TextView) convertView.findViewById(R.id.salePointAddress);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// The same average drives both the text and the star bar, cast to float for the bar.
		viewHolder.shopRatingAverage.setText(String.valueOf(salePoint.getOwner().getFbackRatingAsShop()));
		viewHolder.shopRatingAverage.setVisibility(View.VISIBLE);
		viewHolder.shopRatingBar.setRating((float) salePoint.getOwner().getFbackRatingAsShop());
		viewHolder.shopRatingVotes.setText(context.getString(R.string.feedback_vote_total,salePoint.getOwner().getFbackVotesAsShop()));

		viewHolder.salePointDenominationText.setText(salePoint.getDenomination());
		
		// Arguments are street, zip code, city and the district in upper case for the default
		// locale; a null district would throw here.
		viewHolder.salePointAddressText.setText(
				context.getString(
						R.string.promo_sale_point_address,
						salePoint.getAddrStreet(),
						salePoint.getAddrZipcode(),
						salePoint.getAddrCity(),
						salePoint.getAddrDistrict().toUpperCase(Locale.getDefault())
				)
		);

		String url = ImageUtils.getUrl(context, salePoint.getLogoImg(),salePoint.getOwner().getId(),cloudName,false,false);
		// Called on every bind, so a recycled row requests the logo of its new sale point.
		mImageFetcher.loadImage(url, viewHolder.logoImg, viewHolder.progressBarLogoImg);
		
		return convertView;
	}

	private static class ViewHolder {
		ImageView logoImg;
		ProgressBar progressBarLogoImg;		
		RatingBar shopRatingBar;
		TextView shopRatingVotes;
		TextView shopRatingAverage;
		TextView salePointDenominationText;
		TextView salePointAddressText;
	}

}
