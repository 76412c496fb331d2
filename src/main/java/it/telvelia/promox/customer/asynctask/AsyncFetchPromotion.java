/*
 * Fetches one promotion for an activity and decides from its status how to show it. doInBackground
 * parses the "data" object into a Promotion, using the GenericActivity auth token. When the status
 * is 1, onPostExecute opens PromoListDetailsActivity with the promotion under ".tPromo" and picks
 * the request code from the activity's class. For any other status it either still opens the
 * details from the preferred list, or reports STOP and shows a not-available dialog. An exception
 * cancels the task, which shows a toast and finishes the activity.
 */
package it.telvelia.promox.customer.asynctask;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.LockListDetailsActivity;
import it.telvelia.promox.customer.PreferredPromoListFragment;
import it.telvelia.promox.customer.PromoListDetailsActivity;
import it.telvelia.promox.customer.PromoxMainActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.ShowFragmentActivity;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;
import it.telvelia.promox.customer.entity.Promotion;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Asynchronous fetching of the details of a promotion
 * 
 * @category AsyncTask
 */
public class AsyncFetchPromotion extends AsyncTask<String, Void, Promotion> implements LocationListener {
	private static final String TAG = AsyncFetchPromotion.class.getName();

	/**
	 * Must be a GenericActivity, because doInBackground, onCancelled and the dialog all cast it
	 * without a check.
	 */
	private Context context;
	private HttpParams params;
	/**
	 * Dialog title, chosen in onPostExecute just before the dialog is shown.
	 */
	private String title;

	public AsyncFetchPromotion(Context context, HttpParams params) {
		this.context = context;
		this.params = params;
	}

	@Override
	protected Promotion doInBackground(String... url) {
		Promotion tPromotion = null;
		try {
			JSONObject jsonResponseObject = new JSONObject(HttpUtils.doGet(url[0], params, ((GenericActivity) context).getAuthToken()));
			String status = jsonResponseObject.getString("status");
			if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
				JSONObject jsonObject = jsonResponseObject.getJSONObject("data");
				tPromotion = new Promotion();
				tPromotion.fromJSON(jsonObject);
			} else {
				// A non-OK status leaves the result null without cancelling, so onPostExecute
				// skips everything and the activity stays open.
				Log.e(TAG, "Status: " + status + ", Details: " + jsonResponseObject.getString("details"));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			cancel(true);
		}
		return tPromotion;
	}

	@Override
	protected void onPostExecute(Promotion result) {
		if (result != null) {
			Intent i = new Intent(context, PromoListDetailsActivity.class);
			i.putExtra(".tPromo", result);
			// Status 1 opens the details. Any other value is treated as not available, except from
			// the preferred list, which still opens them.
			if (result.getStatus().intValue() == 1) {
				if (context instanceof PromoxMainActivity) {
					((PromoxMainActivity) context).startActivityForResult(i, Constants.STOP);
				} else if (context instanceof LockListDetailsActivity) {
					// Here the details start with no result expected, and the current activity is
					// then given code LOCK_NEW directly.
					context.startActivity(i);
					((LockListDetailsActivity) context).onActivityResult(Constants.LOCK_NEW, Constants.LOCK_NEW, null);
				} else if (context instanceof ShowFragmentActivity) {
					// The switch value is fixed at 2, so only request code SALE_POINT_PREMIUM is used.
					switch (2) {
						case 1:
							((ShowFragmentActivity) context).startActivityForResult(i, Constants.SALE_POINT_BASE);
							break;
						case 2:
							((ShowFragmentActivity) context).startActivityForResult(i, Constants.SALE_POINT_PREMIUM);
							break;
						default:
							break;
					}
				}
			} else {
				title = context.getString(R.string.dialog_promo_title);
				if (context instanceof PromoxMainActivity) {
					// The preferred-list fragment is looked up by its tag. If it is present, the
					// details open anyway with request code STOP.
					Fragment currentFragment = ((PromoxMainActivity) context).getFragmentManager().findFragmentByTag(PreferredPromoListFragment.FRAGMENT_TAG);
					if (currentFragment instanceof PreferredPromoListFragment) {
						((PromoxMainActivity) context).startActivityForResult(i, Constants.STOP);
					} else {
						((GenericActivity) context).onActivityResult(Constants.STOP, Constants.STOP, null);
						// A start from a notification uses the notification title. The extra is
						// then removed, so a later fetch in the same activity falls back to the
						// regular title.
						if (((PromoxMainActivity) context).getIntent().hasExtra(".notificationType")) {
							title = context.getString(R.string.promo_publication_notification_title);
							((PromoxMainActivity) context).getIntent().removeExtra(".notificationType");
						}
						showPromoNotAvailableDialog(result.getTitle().toUpperCase(Locale.getDefault()));
					}
				} else if (context instanceof ShowFragmentActivity) {
					((GenericActivity) context).onActivityResult(Constants.STOP, Constants.STOP, null);
					showPromoNotAvailableDialog(result.getTitle().toUpperCase(Locale.getDefault()));
				}
			}
		}
	}
	
	private void showPromoNotAvailableDialog(String promoTitle) {
		String message = context.getString(R.string.error_promo_not_available_message, promoTitle);
		GenericInfoDialog infoDialog = GenericInfoDialog.newInstance();
		// Reads the title field, so it relies on onPostExecute having set it first. The promotion
		// title arrives already upper-cased in the default locale.
		infoDialog.setArguments(title, message, R.drawable.dialog_title_bg_layout_promo, R.drawable.btn_promo_solid);
		infoDialog.show(((GenericActivity) context).getFragmentManager(), "info_dialog_promo_not_available");
	}
	
	 @Override
	protected void onCancelled() {
		super.onCancelled();
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
		((GenericActivity) context).finish();
    }

	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}
}
