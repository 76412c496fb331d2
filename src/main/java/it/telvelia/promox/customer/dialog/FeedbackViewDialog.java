/*
 * Read-only view of the feedback already given for one locked promotion: its title, stars and
 * note. The caller stores the PromotionLocked through setArgs before showing the dialog.
 * onCreateView reads it back, logs an analytics screen view, fills the layout and wires the OK
 * button to dismiss.
 */
package it.telvelia.promox.customer.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.entity.PromotionLocked;

import java.util.Locale;

public class FeedbackViewDialog extends DialogFragment {
	
	private PromotionLocked promotionLocked;
	


	public static final FeedbackViewDialog newInstance() {
		return new FeedbackViewDialog();
	}
	
	/**
	 * Must be called before the dialog is shown. promotionLocked is kept in the argument Bundle, so
	 * a dialog recreated by the system still has it, and onCreateView reads it back.
	 */
	public void setArgs(final PromotionLocked promotionLocked) {
		Bundle args = new Bundle();
		args.putSerializable("promotionLocked", promotionLocked);
		setArguments(args);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		promotionLocked = (PromotionLocked) getArguments().getSerializable("promotionLocked");
		
    	final Tracker tracker = AnalyticsTrackerApplication.tracker;
		tracker.setScreenName(GAScreenView.FEEDBACK_SHOW.toString());
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final View view = inflater.inflate(R.layout.dialog_feedback_view, container);
		
		final TextView title = (TextView) view.findViewById(R.id.title);
		// The title is upper-cased with the device locale, so case rules follow the user's
		// language.
		title.setText(promotionLocked.getTPromotion().getTitle().toUpperCase(Locale.getDefault()));
		
		final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		// intValue drops any fraction, so the bar shows whole stars only.
		ratingBar.setRating(promotionLocked.getShopFeedback().intValue());
		
		final TextView noteText = (TextView) view.findViewById(R.id.shopRatingNote);
		// An empty note shows a fixed 'no content' string. Otherwise the note is inserted into a
		// formatted resource string.
		if(promotionLocked.getShopFeedbackNote().isEmpty()) {
			noteText.setText(getString(R.string.feedback_no_content));
		} else {
			noteText.setText(getString(R.string.feedback_content, promotionLocked.getShopFeedbackNote()));
		}
		
		final Button okBtn =  (Button) view.findViewById(R.id.okBtn);
		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return view;
    }
}
