/*
 * Fetches the user's preferred categories with an authenticated GET on a background thread, then
 * handles the reply on the UI thread. doInBackground only parses the reply. onPostExecute checks
 * the status, stores the category array as a string under ".userPrefCategory" in the "userdetails"
 * preferences, and opens CategoryPreferencesDialog with that array when the host is
 * PromoxMainActivity and an AccountFragment is registered under its tag. A network or parse
 * failure cancels the task, and onCancelled then shows the connection error toast.
 */
package it.telvelia.promox.customer.asynctask;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.AccountFragment;
import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.PromoxMainActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.CategoryPreferencesDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFetchUserPreferences extends AsyncTask<String, Void, JSONObject> {

	private final static String TAG = AsyncFetchUserPreferences.class.getName();
	
	/**
	 * Must be a GenericActivity, because doInBackground casts it to get the auth token. Any other
	 * type throws ClassCastException, which the catch turns into a cancel.
	 */
	private Context context;
	private HttpParams params;
	
	public AsyncFetchUserPreferences(Context context, HttpParams params) {
		this.context = context;
		this.params = params;
	}
	
	@Override
	protected JSONObject doInBackground(String... path) {
		JSONObject jsonResponseObject = null;
		try {
			jsonResponseObject = new JSONObject(HttpUtils.doGet(path[0], params, ((GenericActivity)this.context).getAuthToken()));
        } catch (Exception e) {
        	Log.e(TAG, e.getMessage(), e);
			cancel(true);
		}
		return jsonResponseObject;
	}
	
	@Override
    protected void onPostExecute(final JSONObject result) {
		// Starts empty, so a reply whose "data" is absent or null still stores "[]" and opens the
		// dialog with no entries.
		JSONArray prefCategoryListJSONArray = new JSONArray();
        if (result != null) {
			try {
				String status = result.getString("status");
				// A non-OK status is dropped: nothing is stored, no dialog opens and no toast is
				// shown.
				if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					if (!result.isNull("data") && result.getJSONObject("data") != null) {
						// If "data" is present but has no "categoryList", this throws
						// JSONException and the user gets the error toast.
						prefCategoryListJSONArray = result.getJSONObject("data").getJSONArray("categoryList");
					}
					SharedPreferences userDetails = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE); 
					userDetails.edit().putString(".userPrefCategory", prefCategoryListJSONArray.toString()).apply();
					
					if (context instanceof PromoxMainActivity && ((PromoxMainActivity)context).getFragmentManager().findFragmentByTag(AccountFragment.FRAGMENT_TAG) instanceof AccountFragment) {
						DialogFragment categoryDialog = new CategoryPreferencesDialog(context, prefCategoryListJSONArray, R.drawable.dialog_title_bg_layout_account);
						categoryDialog.show(((GenericActivity) context).getFragmentManager(), "preferred_category_dialog");	
					}
				}
			} catch (JSONException e1) {
				Log.e(TAG, e1.getMessage(), e1);
				// Called directly, so it only shows the toast. The task itself is not marked
				// cancelled.
				onCancelled();
			}
        }
    }
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
	}
}
