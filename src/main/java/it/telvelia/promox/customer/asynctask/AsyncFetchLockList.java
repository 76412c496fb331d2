/*
 * Fetches the list of locked promotions for a LockListFragment and hands it back through
 * setPromotionList. doInBackground parses each element of "data" into a PromotionLocked. It keeps
 * only entries whose LockStatus value is above zero and drops any later entry whose id was already
 * kept. On a non-OK status or an exception the task cancels, and onCancelled shows a connection
 * error toast and reports ERROR_SERVER_CONNECTION to the fragment.
 */
package it.telvelia.promox.customer.asynctask;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.LockListFragment;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.entity.LockStatus;
import it.telvelia.promox.customer.entity.PromotionLocked;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asynchronous fetching of the locked promotion list
 * 
 * @category AsyncTask
 */
public class AsyncFetchLockList extends AsyncTask<String, Void, List<PromotionLocked>> {
	private static final String TAG = AsyncFetchLockList.class.getName();

	private LockListFragment context;
	private HttpParams params;

	public AsyncFetchLockList(LockListFragment context, HttpParams params) {
		this.context = context;
		this.params = params;
	}

	@Override
	protected List<PromotionLocked> doInBackground(String... args) {
		List<PromotionLocked> tPromotionLockedList = null;
		// Holds the ids already added, so the first entry with a given id wins; for example, ids
		// 5, 7, 5 give a list of 5 and 7 in that order.
		List<Long> lockIdList = new ArrayList<Long>();
		PromotionLocked tPromotionLocked;
		LockStatus lockStatus;
		try {
			JSONObject jsonResponseObject = new JSONObject(HttpUtils.doGet(args[0], params, ((GenericActivity) context.getActivity()).getAuthToken()));
			String status = jsonResponseObject.getString("status");
			if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
				tPromotionLockedList = new ArrayList<PromotionLocked>();
				JSONArray jsonArray = jsonResponseObject.getJSONArray("data");
				Log.i(getClass().getName(), "Number of entries " + jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					tPromotionLocked = new PromotionLocked();
					tPromotionLocked.fromJSON(jsonObject);
					lockStatus = tPromotionLocked.getStatus();
					// Entries with status 0 or below are left out. A null status throws here, and
					// the catch below turns that into a cancel.
					if (lockStatus.getStatus().intValue() > 0) {
						if (!lockIdList.contains(tPromotionLocked.getId())) {
							lockIdList.add(tPromotionLocked.getId());
							tPromotionLockedList.add(tPromotionLocked);
						}
					}
				}
			} else {
				// The cancel makes onCancelled tell the fragment of the failure, so it stops waiting.
				Log.e(getClass().getName(), "Status: " + status + ", Details: " + jsonResponseObject.getString("details"));
				cancel(true);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			cancel(true);
		}
		// A non-OK status returns null and cancels, and the fragment's list is left unchanged.
		return tPromotionLockedList;
	}

	@Override
	protected void onPostExecute(List<PromotionLocked> result) {
		// A cancelled task never reaches this method. An OK response with no kept entries still
		// passes an empty list.
		if (result != null) {
			context.setPromotionLockedList(result);
		}
	}
	
	 @Override
	protected void onCancelled() {
		super.onCancelled();
		// A fragment detached meanwhile has no activity to show the toast in.
		if (context.getActivity() != null) {
			Toast.makeText(context.getActivity(), R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
		}
		// On failure the fragment receives request and result code ERROR_SERVER_CONNECTION with no Intent.
		context.onActivityResult(Constants.ERROR_SERVER_CONNECTION, Constants.ERROR_SERVER_CONNECTION, null);
    }
}
