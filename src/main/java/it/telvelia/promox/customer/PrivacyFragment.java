/*
 * Displays the privacy policy in a WebView. It first logs a screen view to analytics and sets up
 * the custom action bar. The page URL is the static server address from manifest metadata plus a
 * fixed path.
 */
package it.telvelia.promox.customer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;

@SuppressLint("ValidFragment")
public class PrivacyFragment extends Fragment {
	public static final String FRAGMENT_TAG = PrivacyFragment.class.getSimpleName();
	
	/**
	 * The framework re-creates fragments through a public no-argument constructor, so this one
	 * must stay.
	 */
	public PrivacyFragment() {

	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Tracker tracker = AnalyticsTrackerApplication.tracker;
        // Each time the view is created, the privacy screen is logged once.
        tracker.setScreenName(GAScreenView.PRIVACY_POLICY.toString());
        tracker.send(new HitBuilders.AppViewBuilder().build()); 
        
        // set up the action bar
        final ActionBar actionBar = getActivity().getActionBar();
        if(actionBar!=null){
        final View customActionBarView = getActivity().getLayoutInflater().inflate(
                R.layout.custom_action_bar, new LinearLayout(getActivity()), false);
        actionBar.setCustomView(customActionBarView);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The home button is enabled from ICE_CREAM_SANDWICH upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			actionBar.setHomeButtonEnabled(true);
        }
		
		View rootView = inflater.inflate(R.layout.fragment_privacy, container, false);
		
		WebView privacyHtml = (WebView) rootView.findViewById(R.id.privacyHtml);
		// Loading starts as soon as the view is built.
		privacyHtml.loadUrl(PromoxUtils.getManifestMetadata(this.getActivity(), "PROMOX_STATIC_ADDRESS")+"/disclaimer/privacypolicy.html");
		
		return rootView;
	}
}
