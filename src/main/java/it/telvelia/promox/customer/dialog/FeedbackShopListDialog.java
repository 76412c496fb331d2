/*
 * Shows the feedback left for one sale point's owner as a paged list. onCreateView records an
 * analytics screen view, builds the list and a 'more results' footer, and requests page 1.
 * fetchFeedback starts AsyncFetchShopFeedbackList with this dialog and the page spec.
 * setFeedbackList takes a batch of results: it replaces the list for the first page and appends
 * when newPage is set, then decides whether the footer stays. The footer button sets newPage and
 * advances page before fetching, so page, pageItems and newPage must stay in step between these
 * methods.
 */
package it.telvelia.promox.customer.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.FeedbackListAdapter;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.asynctask.AsyncFetchShopFeedbackList;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.entity.Feedback;

import java.util.List;

public class FeedbackShopListDialog extends DialogFragment {

	protected String TAG = getClass().getName();
	
	private Context context;
	private Long ownerId;
	private String salePointDenomination;
	
	
	private ListView listView;
	private ProgressBar progressBar;
    private TextView noResult;
    
    private Button addMoreBtn;
    private View footer;
    /**
     * 1-based number of the page last requested. setFeedbackList steps it back when an extra page
     * comes back empty.
     */
    private int page = 1;
    private int pageItems;
    /**
     * Set once the user asks for more results, so setFeedbackList appends instead of replacing.
     */
    private boolean newPage = false;
    
    private FeedbackListAdapter adapter = null;
    /**
     * Starts null and is filled only by setFeedbackList, so the adapter is first built with a null
     * list.
     */
    private List<Feedback> feedbackList;

	
	

	public static final FeedbackShopListDialog newInstance() {
		return new FeedbackShopListDialog();
	}
	
	/**
	 * Kept in the argument Bundle, so a dialog recreated by the system still has them. The list
	 * adapter gets the hosting activity as its context.
	 */
	public void setArguments(final Context context, final long ownerId, final String salePointDenomination) {
		Bundle args = new Bundle();
		args.putLong("ownerId", ownerId);
		args.putString("salePointDenomination", salePointDenomination);
		setArguments(args);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		context = getActivity();
		ownerId = getArguments().getLong("ownerId");
		salePointDenomination = getArguments().getString("salePointDenomination");
		
		final Tracker tracker = AnalyticsTrackerApplication.tracker;
		tracker.setScreenName(GAScreenView.FEEDBACK_SHOW.toString());
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final View view = inflater.inflate(R.layout.dialog_feedback_list, container);
		
		final TextView feedbackListTitle = (TextView) view.findViewById(R.id.feedbackListTitle);
		feedbackListTitle.setText(getString(R.string.feedback_shop_list_title));
		
		final TextView feedbackListSalePoint = (TextView) view.findViewById(R.id.feedbackListSalePoint);
		feedbackListSalePoint.setText(salePointDenomination);
		
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        noResult = (TextView) view.findViewById(R.id.noPromotionsFound);
        
        pageItems = Constants.PAGE_ITEMS;
        
        listView = (ListView) view.findViewById(R.id.feedbackList);
        
        footer = getActivity().getLayoutInflater().inflate(R.layout.generic_list_footer, container);
        
        addMoreBtn = ((Button) footer.findViewById(R.id.addMoreButton));
        addMoreBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The button is hidden and made unclickable while the page loads, so a second tap
				// cannot request another page meanwhile. setFeedbackList restores it.
				addMoreBtn.setClickable(false);
				addMoreBtn.setVisibility(View.GONE);
				footer.findViewById(R.id.progressBarLyt).setVisibility(View.VISIBLE);
				newPage = true;
				page++;
	  		    fetchFeedback(page, pageItems);
			}
		});
        
        adapter = new FeedbackListAdapter(context, feedbackList);
				
		// Reset on each view creation, so a recreated view starts again from page 1 and replaces
		// the list rather than appending to it.
		page = 1;
		newPage = false;
		
		fetchFeedback(page, pageItems);
		
		return view;
	}
	
	public void setFeedbackList(List<Feedback> feedbackList) {
		if(newPage) {
			// An empty extra page means there are no more results, so page goes back to the last
			// page that had data.
			if(feedbackList.size() == 0) {
				page--;
			} else {
				this.feedbackList.addAll(feedbackList);
			}
		} else {
			this.feedbackList = feedbackList;
		}
		
		// The footer shows only when every requested page came back full and the latest batch was
		// non-empty. With a page size of 10: page 1 returns 10, and 10 >= 10, so the footer shows;
		// page 2 returns 3, and 13 >= 20 fails, so it is removed. Removing before adding keeps
		// just one footer.
		if (this.feedbackList.size() >= page * pageItems && feedbackList.size() != 0) {
			listView.removeFooterView(footer);
			listView.addFooterView(footer);
		} else {
			listView.removeFooterView(footer);
		}
		noResult.setVisibility(this.feedbackList.size() > 0 ? View.GONE:View.VISIBLE);
		adapter.setFeedbackList(this.feedbackList);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
		progressBar.setVisibility(View.INVISIBLE);
		// The footer button is reset after every batch, even when the footer itself has been
		// removed.
		addMoreBtn.setText(R.string.feedback_more_results);
		addMoreBtn.setClickable(true);
		addMoreBtn.setVisibility(View.VISIBLE);
		footer.findViewById(R.id.progressBarLyt).setVisibility(View.GONE);
	}
	
	private void fetchFeedback(final int page, int pageItems) {
		HttpParams params = new HttpParams();
		params.put("userId", ownerId);
		// Page spec as 'page,size', for example '2,10' for the second page of ten.
		params.put("page", page + "," + pageItems);
		
		new AsyncFetchShopFeedbackList(this, params).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/feedbacks/getShopFeedback");
	}

}
