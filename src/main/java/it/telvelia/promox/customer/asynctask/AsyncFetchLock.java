/*
 * Fetches one locked promotion by GET with the hosting activity's auth token and, when the
 * response status is OK, opens its detail screen. doInBackground parses the "data" object into a
 * PromotionLocked. onPostExecute picks the detail activity from the fragment's class and passes
 * the promotion under the extra ".tPromoLocked": LockListFragment opens LockListDetailsActivity
 * and HistoryLockListFragment opens HistoryLockListDetailsActivity. An exception cancels the task,
 * which shows a connection error and closes the activity.
 */
package it.telvelia.promox.customer.asynctask;

import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.HistoryLockListDetailsActivity;
import it.telvelia.promox.customer.HistoryLockListFragment;
import it.telvelia.promox.customer.LockListDetailsActivity;
import it.telvelia.promox.customer.LockListFragment;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.entity.PromotionLocked;

import org.json.JSONObject;

/**
 * Asynchronous fetching of the details of the locked promotion
 * 
 * @category AsyncTask
 */
public class AsyncFetchLock extends AsyncTask<String, Void, PromotionLocked> implements LocationListener {
	private static final String TAG = AsyncFetchLock.class.getName();

	/**
	 * Both the auth token and the activity that starts screens come through this fragment. It must
	 * be attached when the task starts, because doInBackground casts its activity to
	 * GenericActivity.
	 */
	private Fragment context;
	private HttpParams params;

	public AsyncFetchLock(Fragment context, HttpParams params) {
		this.context = context;
		this.params = params;
	}

	@Override
	protected PromotionLocked doInBackground(String... url) {
		PromotionLocked promotionLock = null;
		try {
			JSONObject jsonResponseObject = new JSONObject(HttpUtils.doGet(url[0], params, ((GenericActivity) context.getActivity()).getAuthToken()));
			String status = jsonResponseObject.getString("status");
			if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
				JSONObject jsonObject = jsonResponseObject.getJSONObject("data");
				promotionLock = new PromotionLocked();
				promotionLock.fromJSON(jsonObject);
			} else {
				// A non-OK status only logs and leaves the result null without cancelling, so
				// onPostExecute runs and does nothing, and no error is shown.
				Log.e(TAG, "Status: " + status + ", Details: " + jsonResponseObject.getString("details"));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// cancel(true) makes AsyncTask call onCancelled in place of onPostExecute.
			cancel(true);
		}
		return promotionLock;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPostExecute(PromotionLocked result) {
		// A fragment detached while the request ran has no activity to open the details from.
		if (result != null && context.getActivity() != null) {
			Intent i = null;
			if (context instanceof LockListFragment) {
				i = new Intent(context.getActivity(), LockListDetailsActivity.class);
			} else if (context instanceof HistoryLockListFragment) {
				i = new Intent(context.getActivity(), HistoryLockListDetailsActivity.class);
			}
			if (i != null) {
				i.putExtra(".tPromoLocked", result);
				// The details open with request code STOP, and their result returns to the
				// activity's onActivityResult, not to this task.
				context.getActivity().startActivityForResult(i, Constants.STOP);
			} else {
				// Any other Fragment subclass gets no intent, so nothing opens.
				Log.e(TAG, "Null intent to start");
			}
		}
	}
	
	@Override
    protected void onCancelled() {
        super.onCancelled();
        // A failed request closes the hosting activity after the toast. A fragment detached
        // meanwhile has no activity left to tell or close.
        if (context.getActivity() != null) {
            Toast.makeText(context.getActivity(), R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
            context.getActivity().finish();
        }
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
