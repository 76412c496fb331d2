/*
 * Pages through a promotion's images with an ImagePagerAdapter built from intent extras. Under the
 * pager sits a row of dot views, one per page, whose selected state follows the page the pager
 * reports.
 */
package it.telvelia.promox.customer;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.telvelia.promox.customer.custom.view.viewpager.ImagePagerAdapter;

/**
 * Full-screen gallery of a promotion's images, with a dot per page. Extras: ".tPromoImgUri" (image
 * names separated by '|'), ".tUserId" (the promotion owner's id) and ".cloudName".
 */
public class ViewPagerActivity extends GenericActivity {

	private ImageView[] dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);

		String imgUris = getIntent().getStringExtra(X_PROMO_IMG_PATH);
		// A missing owner id reads as -1 and is boxed into a Long for the adapter.
		Long ownerId = getIntent().getLongExtra(X_USER_ID, -1);
		// The extra ".cloudName", not the "cloudName" preference.
		String cloudName = getIntent().getStringExtra(X_CLOUD_NAME);

		ImagePagerAdapter adapter = new ImagePagerAdapter(this, imgUris, ownerId, cloudName);
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(adapter);

		LinearLayout llDots = (LinearLayout) findViewById(R.id.llDots);
		// The dot count is fixed here from the adapter's count at creation.
		dots = new ImageView[adapter.getCount()];
		for (int i = 0; i < dots.length; i++) {
			dots[i] = new ImageView(this);
			dots[i].setImageResource(R.drawable.dot_selector);
			// Padding values are raw pixels, not dp.
			dots[i].setPadding(4, 0, 4, 0);
			llDots.addView(dots[i]);
		}
		// The page listener reports only later changes, so the first page is marked here.
		selectDot(0);

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
	}

	/**
	 * Marks exactly the dot at position; for example, with three dots and position 1 only dots[1]
	 * is selected.
	 */
	private void selectDot(int position) {
		for (int i = 0; i < dots.length; i++) {
			dots[i].setSelected(i == position);
		}
	}
}
