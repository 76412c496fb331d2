/*
 * Records a screen view for the legal notes, sets up the custom action bar with up navigation,
 * then loads an HTML page into a WebView from the static server address stored in the manifest
 * metadata.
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
public class LegalNotesFragment extends Fragment {

    public static final String FRAGMENT_TAG = LegalNotesFragment.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // track screen view
        Tracker tracker = AnalyticsTrackerApplication.tracker;
        tracker.setScreenName(GAScreenView.LEGAL_NOTES.toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());

        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {

            LayoutInflater inflator = getActivity().getLayoutInflater();
            // A throwaway LinearLayout parent with attachToRoot false gives the custom bar view
            // layout params without attaching it.
            View v = inflator.inflate(R.layout.custom_action_bar, new LinearLayout(getActivity()), false);
            actionBar.setCustomView(v);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // setHomeButtonEnabled needs API 14. This runtime check keeps older devices off that
            // call, and the TargetApi annotation silences the lint warning for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                actionBar.setHomeButtonEnabled(true);
            }
        }

        View rootView = inflater.inflate(R.layout.fragment_legal_notes, container, false);

        WebView termsCondHtml = (WebView) rootView.findViewById(R.id.termsCondHtml);

        // The URL is the PROMOX_STATIC_ADDRESS manifest value followed directly by a fixed path.
        // No separator is inserted, so the stored address determines whether the joined URL is
        // well formed.
        termsCondHtml.loadUrl(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_STATIC_ADDRESS") + "/disclaimer/condizioniuso.html");

        return rootView;
    }
}
