package it.telvelia.promox.customer.asynctask;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.HistoryLockListFragment;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.entity.PromotionLocked;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the user's locked promotions from the path given as the first execute argument and hands
 * them to the fragment on the UI thread.
 */
public class AsyncFetchUserHistory extends AsyncTask<String, Void, List<PromotionLocked>> {
	
	private static final String TAG = AsyncFetchUserHistory.class.getSimpleName();
	
	private HistoryLockListFragment context;
	private HttpParams params;
	
	public AsyncFetchUserHistory(HistoryLockListFragment context, HttpParams params) {
		this.context = context;
		this.params = params;
	}

	@Override
	protected List<PromotionLocked> doInBackground(String... path) {
		// Stays null unless the status is OK. A non-OK reply cancels the task, so it leaves the
		// fragment's current list as it is. An empty "data" array still gives an empty list,
		// which replaces it.
		List<PromotionLocked> tPromotionLockedList = null;
		try {
			JSONObject jsonResponseObject;
			// The host activity must be a GenericActivity to supply the token. A failed cast or a
			// non-JSON body is caught below.
			jsonResponseObject = new JSONObject(HttpUtils.doGet(path[0], params, ((GenericActivity)this.context.getActivity()).getAuthToken()));
			String status = jsonResponseObject.getString("status");
			if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
				tPromotionLockedList = new ArrayList<PromotionLocked>();
				JSONArray jsonArray = jsonResponseObject.getJSONArray("data");
				Log.i(getClass().getName(), "Number of entries " + jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					PromotionLocked tPromotionLocked = new PromotionLocked();
					tPromotionLocked.fromJSON(jsonObject);
					tPromotionLockedList.add(tPromotionLocked);
				}
			}
			else {
				// A non-OK reply must carry "details". If it is missing, the JSONException goes to
				// the catch and cancels the task. Either way the task is cancelled, so onCancelled
				// tells the fragment of the failure.
				Log.e(getClass().getName(), "Status: "+status+", Details: "+jsonResponseObject.getString("details"));
				cancel(true);
			}
        } catch (Exception e) {
        	Log.e(TAG, e.getMessage(), e);
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so failures end
			// in the toast and not in a list update.
			cancel(true);
		}
		return tPromotionLockedList;
	}
	
	@Override
    protected void onPostExecute(final List<PromotionLocked> result) {
        if (result != null) {
        	context.setPromotionLockedList(result);
        }
    }   
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A fragment detached meanwhile has no activity to show the toast in.
		if (this.context.getActivity() != null) {
			Toast.makeText(this.context.getActivity(), R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
		}
		context.onActivityResult(Constants.ERROR_SERVER_CONNECTION, Constants.ERROR_SERVER_CONNECTION, null);
	}
}
