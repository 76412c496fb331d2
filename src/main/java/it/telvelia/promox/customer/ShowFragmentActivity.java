/*
 * Hosts one fragment, chosen by the "fragmentTag" intent extra, inside a custom action bar.
 * displayFragment puts it in the frame container under its FRAGMENT_TAG, and for the two
 * sale-point lists it keeps the sale point read from the ".salePoint" extra. Back and home
 * navigation go to PromoxMainActivity instead of the previous screen when the lock flag set for
 * the sale-point list is on or when the beacon type read in onResume is 1 or 2. Activity results
 * are forwarded to whichever sale-point fragment is found by tag and then passed on to this
 * activity's caller. Each focus change asks the premium fragment to fetch the sale point's logo.
 */
package it.telvelia.promox.customer;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import it.telvelia.promox.customer.entity.SalePoint;

public class ShowFragmentActivity extends GenericActivity {
    private Fragment fragment;
    private SalePoint salePoint;
    /**
     * Holds -1 until onResume finds ".notificationBeaconType" in the intent extras.
     */
    private Integer beaconType = -1;
    /**
     * Set only when the plain sale-point promo list is shown; back, home and any other menu item
     * clear it.
     */
    private boolean lockBeaconTypeOne = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_fragment);

        //Setting custom actionbar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View customActionBar = getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(this), false);
            actionBar.setCustomView(customActionBar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) actionBar.setHomeButtonEnabled(true);
        }

        // The intent must carry extras with a FragmentType under "fragmentTag"; a null value makes
        // the enum switch in displayFragment throw NullPointerException.
        FragmentType fragmentTag = (FragmentType)getIntent().getExtras().getSerializable("fragmentTag");
        displayFragment(fragmentTag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The beacon type is read on each resume and then removed; a later resume of the same
        // intent keeps the type already read.
        beaconType = getIntent().getExtras().getInt(".notificationBeaconType", beaconType);
        // Removing the extra makes the next onResume fall back to the value already held in
        // beaconType.
        getIntent().removeExtra(".notificationBeaconType");
    }

    @Override
    public void onBackPressed() {
        // With the lock or beacon type 1 or 2, back opens the main activity and closes this one
        // instead of returning to the previous screen.
        if (lockBeaconTypeOne || beaconType == 2 || beaconType == 1) {
            lockBeaconTypeOne = false;
            startActivity(new Intent(this, PromoxMainActivity.class));
            finish();
        } else {
            lockBeaconTypeOne = false;
            super.onBackPressed();
        }
    }

    public void displayFragment(FragmentType type) {
        switch (type) {
            case LEGAL_NOTES :
                fragment = new LegalNotesFragment();
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, LegalNotesFragment.FRAGMENT_TAG).commit();
                break;
            case PRIVACY :
                fragment = new PrivacyFragment();
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, PrivacyFragment.FRAGMENT_TAG).commit();
                break;
            case SALE_POINT_PROMO_LIST :
                // Kept in a field because onWindowFocusChanged reads the logo and owner from it.
                salePoint = (SalePoint)getIntent().getExtras().get(".salePoint");
                fragment = new SalePointPromoListFragment(salePoint);
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, SalePointPromoListFragment.FRAGMENT_TAG).commit();

                lockBeaconTypeOne = true;
                break;
            case SALE_POINT_PREMIUM_PROMO_LIST :
                salePoint = (SalePoint)getIntent().getExtras().get(".salePoint");
                fragment = new SalePointPremiumPromoListFragment(salePoint);
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, SalePointPremiumPromoListFragment.FRAGMENT_TAG).commit();
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, gained or lost, so the logo fetch may start more than once;
        // salePoint is set whenever the premium fragment is shown.
        if (fragment instanceof SalePointPremiumPromoListFragment) {
            String cloudName = getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString("cloudName", null);

            if (salePoint.getLogoImg() != null && cloudName != null) {
                ((SalePointPremiumPromoListFragment)fragment).fetchLogoImg(cloudName, salePoint.getOwner());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment fragment = null;
        // The premium fragment is looked up first; the plain list is tried only when no premium
        // fragment is found under its tag.
        if (getFragmentManager().findFragmentByTag(SalePointPremiumPromoListFragment.FRAGMENT_TAG) instanceof SalePointPremiumPromoListFragment) {
            fragment = getFragmentManager().findFragmentByTag(SalePointPremiumPromoListFragment.FRAGMENT_TAG);
        } else if (getFragmentManager().findFragmentByTag(SalePointPromoListFragment.FRAGMENT_TAG) instanceof SalePointPromoListFragment) {
            fragment = getFragmentManager().findFragmentByTag(SalePointPromoListFragment.FRAGMENT_TAG);
        }

        if (fragment != null) {
            // Results of activities started from this activity arrive here, so forwarding is the
            // only way the list fragment sees codes such as GPS, STOP or ERROR_SERVER_CONNECTION.
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        // Passes the same result code and data on to whoever started this activity.
        setResult(resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Unlike back, home always finishes this activity; the main activity is started
                // first only under the same lock or beacon-type condition.
                if (lockBeaconTypeOne || beaconType == 2 || beaconType == 1) {
                    startActivity(new Intent(this, PromoxMainActivity.class));
                }

                lockBeaconTypeOne = false;
                finish();
                break;
            default :
                lockBeaconTypeOne = false;
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Values read from the "fragmentTag" extra; each one selects a case in displayFragment.
     */
    public enum FragmentType {
        LEGAL_NOTES,
        PRIVACY,
        SALE_POINT_PROMO_LIST,
        SALE_POINT_PREMIUM_PROMO_LIST
    }
}
