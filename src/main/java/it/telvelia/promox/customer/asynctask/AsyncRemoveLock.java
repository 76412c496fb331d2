/*
 * Sends an authenticated form POST that removes a lock and turns the JSON reply into feedback on
 * screen. onPreExecute shows a progress overlay, doInBackground performs the request and parses
 * the body, and onPostExecute branches on the reply's "status" field. A network or parse failure
 * cancels the task, and the framework then calls onCancelled, which drops the overlay and shows a
 * connection-error toast. The same context is used by every callback and must also be an Activity
 * so that the error dialog can be shown.
 */
package it.telvelia.promox.customer.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.LockListDetailsActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;
import it.telvelia.promox.customer.dialog.TransparentProgressDialog;

import org.json.JSONObject;

/**
 * Posts a lock-removal request and, on success, closes the calling LockListDetailsActivity with
 * result code STOP. The context must be a GenericActivity because its auth token is read. uri[0]
 * is the endpoint.
 */
public class AsyncRemoveLock extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = AsyncRemoveLock.class.getName();
	private HttpParams params;
	private Context context;
	private TransparentProgressDialog transparentProgressDialog;
	
	public AsyncRemoveLock(Context context, HttpParams params) {
		this.context = context;
		this.params = params;
	}
	
	@Override
    protected void onPreExecute() {
		// Built on the UI thread just before the request starts; onPostExecute and onCancelled
		// both dereference it, so the task has to be started through execute for this to run
		// first.
		transparentProgressDialog = new TransparentProgressDialog(context);
		transparentProgressDialog.show();
    }
	
	@Override
	protected JSONObject doInBackground(String... uri) {
 
		JSONObject jsonObject = null;
 
		try {
			// Blocking call off the UI thread. If the context is not a GenericActivity, the cast
			// throws ClassCastException, which the catch below handles like any network error.
			jsonObject = new JSONObject(HttpUtils.doPost(uri[0], params, ((GenericActivity) context).getAuthToken()));
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Once cancelled, the framework calls onCancelled instead of onPostExecute, so the
			// null returned below never reaches the status handling.
			cancel(true);
		}
        
        return jsonObject;
	}

	@Override
    protected void onPostExecute(JSONObject result) {
		
		if(result != null) {
			
			if(transparentProgressDialog.isShowing()) {
				transparentProgressDialog.dismiss();
			}
			
			try {
				String status = result.getString("status");
				String errorMsg = null;
				
				// The comparison ignores case, so "ok" and "OK" both match the string of
				// JSONResponse.OK.
				if(status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					// From any other context, a successful removal has no visible effect beyond
					// the closed overlay.
					if(context instanceof LockListDetailsActivity) {
						LockListDetailsActivity detailActivity = (LockListDetailsActivity) context; 
						// setResult must come before finish() for the caller to receive code STOP.
						detailActivity.setResult(Constants.STOP);
						detailActivity.finish();
						
						Toast.makeText(context,  context.getResources().getString(R.string.promo_lock_remove_toast), Toast.LENGTH_SHORT).show();
					}
				}
				else {
					// Each known error status selects its own message. Any other status leaves
					// errorMsg null and logs the server details, and the dialog below is still
					// shown.
					if(status.equalsIgnoreCase(JSONResponse.ERROR_LOCK_EXPIRED.toString())) {
						errorMsg = context.getResources().getString(R.string.error_lock_cancel_lock_expired);
					}
					else if(status.equalsIgnoreCase(JSONResponse.ERROR_TRANSACTION_ARRANGED.toString())) {
						errorMsg = context.getResources().getString(R.string.error_lock_cancel_transaction_arranged);
					}
					else if(status.equalsIgnoreCase(JSONResponse.ERROR_TRANSACTION_COMPLETE.toString())) {
						errorMsg = context.getResources().getString(R.string.error_lock_cancel_transaction_complete);
					}
					else {
						Log.w(TAG, "Status: " + status + ", Details: " + result.getString("details"));
					}
					
					// Shown for every non-OK status, with the locks title and locks styling.
					GenericInfoDialog infoDialog = GenericInfoDialog.newInstance();
			        infoDialog.setArguments(context.getResources().getString(R.string.menu_locks_title), errorMsg, R.drawable.dialog_title_bg_layout_locks, R.drawable.btn_lock_solid);
			        infoDialog.show(((Activity)context).getFragmentManager(), "dialog_lock_cancel_error");
				}
			}
			catch(Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// A reply that lacks "status", or an unknown status without "details", ends here
				// with the same toast as a network failure.
				onCancelled();
			}
		}
    }
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		transparentProgressDialog.dismiss();
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
	}
}
