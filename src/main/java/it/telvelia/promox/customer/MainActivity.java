/*
 * Runs the splash screen each time it resumes: a pulsing image, then a connection check, then a
 * Bluetooth check whose callback queues the category fetch and StartAct. StartAct fetches the
 * cloud name, stores it in the "userdetails" preferences and picks the next step from what is
 * saved there. If a Facebook id is stored it starts a Facebook access, if a user id is stored it
 * starts a password login, and otherwise it opens the main screen. A link that opened the app with
 * a numeric last path segment is kept as an extra and handed to the main screen. Leaving the
 * foreground finishes the activity.
 */
package it.telvelia.promox.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookSdk;

import it.telvelia.promox.customer.asynctask.AsyncAccessFacebook;
import it.telvelia.promox.customer.asynctask.AsyncFetchAllCategories;
import it.telvelia.promox.customer.asynctask.AsyncLogin;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.service.ConnectionDetector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen: checks the connection, loads the categories and the cloud name,
 * then logs the stored user in or opens the main screen.
 */
public class MainActivity extends GenericActivity {

    /**
     * Held so onPause can dismiss it and start does not open a second one while it is showing.
     */
    private AlertDialog bluetoothDialog;

    private static final String TAG = MainActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FacebookSdk.sdkInitialize(this);
    }

    private void start(MainActivity activity) {
        ImageView splashImage = (ImageView) findViewById(R.id.splashHive);
        // Scales from full to half size around the image center and back, 500 ms each way, with no
        // end.
        Animation scaleAnimation = new ScaleAnimation(1, .5f, 1, .5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        splashImage.startAnimation(scaleAnimation);

        ConnectionDetector cd = new ConnectionDetector(activity);
        // With no connection only the settings alert is shown, and nothing is loaded.
        if (!cd.isConnectingToInternet())
            cd.showSettingsAlert();
        else if (bluetoothDialog == null || !bluetoothDialog.isShowing()) {
            bluetoothDialog = ConnectionDetector.thereIsBluetooth(activity, new ConnectionDetector.Callback() {
                @Override
                public void execute(Activity activity) {
                    // check if user has opened the app by clicking on a link
                    Intent intent = getIntent();
                    if (intent != null && intent.getData() != null) {
                        String promoId = intent.getData().getLastPathSegment();
                        // Only an all-digit segment is kept; a link ending in /123 stores 123 as
                        // the Long extra .linkPromoId, and anything else is ignored.
                        if (promoId!=null && promoId.matches("\\d+")) {
                        	intent.putExtra(".linkPromoId", Long.valueOf(promoId));
                        }
                    }
                    // Fetch categories, then the cloud name and the account check
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        		        // Both tasks go onto a serial executor in this order, so StartAct's
        		        // cloud-name request starts only after the category task's background
        		        // work.
        		        new AsyncFetchAllCategories(activity).execute(PromoxUtils.getManifestMetadata(activity, "PROMOX_SERVER_ADDRESS")+PromoxUtils.getManifestMetadata(activity, "PROMOX_API_VERSION")+"/categories/getAllCategories");
        		        new StartAct(activity).execute();
                    }
                    else {
                    	new AsyncFetchAllCategories(activity).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, PromoxUtils.getManifestMetadata(activity, "PROMOX_SERVER_ADDRESS")+PromoxUtils.getManifestMetadata(activity, "PROMOX_API_VERSION")+"/categories/getAllCategories");
                    	new StartAct(activity).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        start(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bluetoothDialog != null)
            bluetoothDialog.dismiss();
        // The splash closes as soon as it leaves the foreground, so it is never resumed from the
        // back stack.
        finish();
    }

    // Fetches the Cloudinary cloud name, then logs the stored user in or opens the main screen
    private class StartAct extends AsyncTask<String, Void, String> { 

    	private Context context;
    	public StartAct(Context context) {
    		this.context = context;
		}

		@Override
		protected String doInBackground(String... strs) {
			String retVal = null;
			try {
				// getAuthToken supplies the token sent with the GET; a body that is not JSON
				// throws and cancels the task.
				JSONObject jsonResponseObject = new JSONObject(HttpUtils.doGet(PromoxUtils.getManifestMetadata(this.context, "PROMOX_SERVER_ADDRESS")+PromoxUtils.getManifestMetadata(this.context, "PROMOX_API_VERSION")+"/cloudinary/getCloudName", getAuthToken()));
				String status = jsonResponseObject.getString("status");
				// Any status other than OK, compared ignoring case, leaves the result null and
				// logs the server's details.
				if (status.equalsIgnoreCase(JSONResponse.OK.toString()))
					retVal = jsonResponseObject.getJSONObject("data").getString("cloud_name");
				else
					Log.e(this.getClass().getName(), "Status: "+status+", Details: "+jsonResponseObject.getString("details"));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// Cancelling makes the task call onCancelled instead of onPostExecute, so no login
				// runs and the activity closes.
				cancel(true);
			}
			return retVal;
		}

		@Override
		protected void onPostExecute(String result) {
			SharedPreferences userDetails = getSharedPreferences("userdetails", MODE_PRIVATE);
			// A null result is stored too; putString with null removes the key, and the list
			// adapter then shows no images. The Facebook check comes first, so a stored Facebook
			// id wins over a stored user id.
			userDetails.edit().putString("cloudName", result).apply();
			// check if the user is already logged
	        if (!userDetails.getString(".facebookId", "").isEmpty()){
	        	String email = userDetails.getString(".email", ""); 
				try {
					// Build the Facebook access request
					JSONObject toSend = new JSONObject();
					toSend.put("facebookId", userDetails.getString(".facebookId", ""));
					toSend.put("email", email);
					toSend.put("loginInfo", PromoxUtils.getSDKCodeNameComplete());
					new AsyncAccessFacebook(this.context, toSend).execute();
				} catch (JSONException je) {
					Log.e(TAG, je.getMessage(), je);
				}
	        }
	        else if (userDetails.getLong(".tUserId", -1)>0) {
				// Reuses the credentials LoginActivity saved, with the password already in the
				// form it was sent.
				String email = userDetails.getString(".email", ""); 
				String password = userDetails.getString(".password", "");
				HttpParams params = new HttpParams();
				params.put("email", email);
				params.put("password", password);
				params.put("loginInfo", PromoxUtils.getSDKCodeNameComplete());
				new AsyncLogin(this.context, params).execute(PromoxUtils.getManifestMetadata(this.context, "PROMOX_SERVER_ADDRESS")+PromoxUtils.getManifestMetadata(this.context, "PROMOX_API_VERSION")+"/accounts/login");
	        }
			else {
				activityIntent = new Intent(getBaseContext(), PromoxMainActivity.class);
				if (getIntent().getExtras()!=null)
		        	activityIntent.putExtras(getIntent().getExtras());
				// Clearing the task leaves the main screen as the only activity in it.
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			 	activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(activityIntent);
	        }
			Log.d(TAG, "Added Cloudinary cloud-name into user bundle preferences ["+result+"]");
		}
		/**
		 * On cancel a Toast shows the error message and the activity is closed
		 */
		@Override
		protected void onCancelled() {
			// Runs on the main thread after a failed fetch; the context is the activity passed in
			// from start, so the cast holds.
			super.onCancelled();
			Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
			((Activity)this.context).finish();
		} 
   }

}
