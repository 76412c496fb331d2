/*
 * Asks the server for the locked promotions still awaiting feedback and, if any come back, tells
 * PromoxMainActivity through its onActivityResult. doInBackground parses every element of "data"
 * into a PromotionLocked without filtering, and onPostExecute uses only the count. On a non-OK
 * status or an exception the task cancels, and because onCancelled is not overridden, the user is
 * shown nothing.
 */
package it.telvelia.promox.customer.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import it.telvelia.promox.customer.PromoxMainActivity;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.entity.PromotionLocked;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asynchronous fetching of the locked promotions with pending feedback
 * 
 * @category AsyncTask
 */
public class AsyncFetchPendingFeedback extends AsyncTask<String, Void, ArrayList<PromotionLocked>> {
	private static final String TAG = AsyncFetchPendingFeedback.class.getName();

	private PromoxMainActivity context;
	private HttpParams params;

	public AsyncFetchPendingFeedback(PromoxMainActivity context, HttpParams params) {
		this.context = context;
		this.params = params;
	}

	@Override
	protected ArrayList<PromotionLocked> doInBackground(String... args) {
		ArrayList<PromotionLocked> tPromotionLockedList = null;
		PromotionLocked tPromotionLocked;
		try {
			// The activity itself supplies the auth token, which is read on the background thread.
			JSONObject jsonResponseObject = new JSONObject(HttpUtils.doGet(args[0], params, context.getAuthToken()));
			String status = jsonResponseObject.getString("status");
			if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
				// An OK response with an empty "data" array yields an empty list, which
				// onPostExecute treats the same as no pending feedback.
				tPromotionLockedList = new ArrayList<PromotionLocked>();
				JSONArray jsonArray = jsonResponseObject.getJSONArray("data");
				Log.i(getClass().getName(), "Number of entries " + jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					tPromotionLocked = new PromotionLocked();
					tPromotionLocked.fromJSON(jsonObject);
					tPromotionLockedList.add(tPromotionLocked);
				}
			} else {
				Log.e(getClass().getName(), "Status: " + status + ", Details: " + jsonResponseObject.getString("details"));
				// Cancelling also stops onPostExecute from running, so a failed call never reports
				// pending feedback.
				cancel(true);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			cancel(true);
		}
		return tPromotionLockedList;
	}

	@Override
	protected void onPostExecute(ArrayList<PromotionLocked> result) {
		// The activity is told only when at least one feedback is pending, using code PENDING_FEEDBACK and no
		// Intent.
		if (result != null && result.size() > 0) {
			context.onActivityResult(Constants.PENDING_FEEDBACK, Constants.PENDING_FEEDBACK, null);
		}
	}
}
