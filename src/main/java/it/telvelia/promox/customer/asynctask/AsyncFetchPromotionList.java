/*
 * Fetches the promotion list for a PromoListFragment or a PreferredPromoListFragment. Here
 * doInBackground only turns the response into a JSONObject. onPostExecute then checks the status
 * on the main thread and parses each element of "data" into a Promotion before passing the list to
 * the fragment's setPromotionList. An exception during the request cancels the task. A non-OK
 * status or malformed JSON calls onCancelled directly, which shows a toast and reports
 * ERROR_SERVER_CONNECTION to the fragment.
 */
package it.telvelia.promox.customer.asynctask;

import android.app.Fragment;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.PreferredPromoListFragment;
import it.telvelia.promox.customer.PromoListFragment;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.entity.Promotion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous fetching of the promotion list
 * 
 * @category AsyncTask
 */
public class AsyncFetchPromotionList extends AsyncTask<String, Void, JSONObject> {
	private static final String TAG = AsyncFetchPromotionList.class.getName();

	private Fragment context;
	private HttpParams params;

	public AsyncFetchPromotionList(Fragment fragment, HttpParams params) {
		context = fragment;
		this.params = params;
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		JSONObject object = null;		
		try {
			object = new JSONObject(HttpUtils.doGet(args[0], params, ((GenericActivity) context.getActivity()).getAuthToken()));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			cancel(true);
		}			
		return object;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			String status = result.getString("status");
			if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
				List<Promotion> promotionList = new ArrayList<Promotion>();
				Promotion tPromotion;
				JSONArray jsonArray = result.getJSONArray("data");
				int entryCount = jsonArray.length();
				Log.i(getClass().getName(), "Number of entries " + entryCount);				
				String promoListMessage = null;
				// With no entries, the server's "details" text, if present, becomes the message
				// passed along. With entries, the message stays null.
				if (entryCount > 0) {
					for (int i = 0; i < entryCount; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						tPromotion = new Promotion();
						tPromotion.fromJSON(jsonObject);
						promotionList.add(tPromotion);
					}
				} else {
					if (!result.isNull("details")) {
						promoListMessage = result.getString("details");
					}
				}
				// Any other fragment type receives nothing.
				if (context instanceof PromoListFragment) {
					((PromoListFragment) context).setPromotionList(promotionList, promoListMessage);
				} else if (context instanceof PreferredPromoListFragment) {
					((PreferredPromoListFragment) context).setPromotionList(promotionList, promoListMessage);
				}
			} else {
				// onCancelled tells the fragment of the failure, so it stops waiting.
				Log.e(TAG, "Status: " + status + ", Details: " + result.getString("details"));
				onCancelled();
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			onCancelled();
		}
	}
	
	 @Override
	protected void onCancelled() {
		super.onCancelled();
		// A NullPointerException from either call is swallowed. If the toast throws first, the
		// onActivityResult call is skipped.
		try {
			Toast.makeText(context.getActivity(), R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
			context.onActivityResult(Constants.ERROR_SERVER_CONNECTION, Constants.ERROR_SERVER_CONNECTION, null);
		} catch (NullPointerException npe) {
		}
    }
}
