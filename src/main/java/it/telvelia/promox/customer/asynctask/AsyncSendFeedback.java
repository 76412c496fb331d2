/*
 * Posts a JSON feedback body with the user's auth token, showing a progress overlay while the
 * request runs. On an OK "status" it records a feedback analytics event on the shared tracker and
 * shows a confirmation dialog. Clicking OK in that dialog sets a result and finishes the history
 * detail activity. A network or parse failure cancels the task, and onCancelled removes the
 * overlay and shows a connection-error toast.
 */
package it.telvelia.promox.customer.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.HistoryLockListDetailsActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;
import it.telvelia.promox.customer.dialog.TransparentProgressDialog;

import org.json.JSONObject;

/**
 * Posts user feedback. On success it sends a feedback event and shows a dialog whose OK button
 * closes the history detail screen with result code STOP.
 */
public class AsyncSendFeedback extends AsyncTask<String, Void, JSONObject> {
	
	private static final String TAG = AsyncSendFeedback.class.getName();
	private Context context;
	private TransparentProgressDialog transparentProgressDialog;
	/**
	 * Sent unchanged as the request body.
	 */
	private JSONObject toSend;
	
	public AsyncSendFeedback(Context context, JSONObject toSend) {
		this.context = context;
		this.toSend = toSend;
	}
	
	@Override
    protected void onPreExecute() {
		// Shown before the request; both onPostExecute and onCancelled dereference it.
		transparentProgressDialog = new TransparentProgressDialog(context);
		transparentProgressDialog.show();
    }
    
	@Override
	protected JSONObject doInBackground(String... uri) {
 
		JSONObject jsonObject = null;
 
		try {
			// The GenericActivity cast throws for other contexts, and the catch below treats that
			// like a network failure.
			jsonObject = new JSONObject(HttpUtils.doPostJson(uri[0], toSend, ((GenericActivity) context).getAuthToken()));
		} 
		catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Leads the framework to call onCancelled instead of onPostExecute.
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
				if(status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					// The application-wide tracker. If it is null, send throws and the catch below
					// shows the connection-error toast, with no dialog.
					Tracker tracker = AnalyticsTrackerApplication.tracker; 
					/*
					 * Build and send an Event.
					 */
					tracker.send(new HitBuilders.EventBuilder()
						.setCategory(GAScreenView.EVENT_UI_ACTION.toString())
						.setAction(GAScreenView.EVENT_BTN_PRESSED.toString())
						.setLabel(GAScreenView.EVENT_FEEDBACK_SENT.toString())
						.build());
					
					String dialogTitle = context.getString(R.string.feedback_title);
					String dialogMsg = context.getString(R.string.feedback_send_ok_lbl);
					
					OnClickListener onClickOkListener = new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// This cast is not guarded and sits outside the try, so the dialog
							// must only be shown from that activity; otherwise clicking OK throws.
							HistoryLockListDetailsActivity detailActivity = (HistoryLockListDetailsActivity) context; 
							// Set before finish() so the caller receives code STOP.
							detailActivity.setResult(Constants.STOP);
							detailActivity.finish();
						}
					};
					
					GenericInfoDialog infoDialog = GenericInfoDialog.newInstance();
					// The five-argument form attaches the OK listener, and the history styling
					// matches the screen it closes.
					infoDialog.setArguments(dialogTitle, dialogMsg, R.drawable.dialog_title_bg_layout_history, R.drawable.btn_history_solid, onClickOkListener);
					infoDialog.show(((Activity)context).getFragmentManager(), "info_dialog_feedback_send");
				}
				else {
					// For a non-OK status the user sees only the overlay close; the status and
					// details are logged.
					Log.w(TAG, "Status: " + status + ", Details: " + result.getString("details"));
				}
			}
			catch(Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// A malformed reply ends in the same toast as a network failure.
				onCancelled();
			}
		}
    }
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// No isShowing check, so this also runs when the overlay was already dismissed above.
		transparentProgressDialog.dismiss();
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
	}
}
