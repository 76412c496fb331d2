/*
 * Posts a lock request for a promotion as form parameters on a background thread, behind a
 * transparent progress dialog, then turns the server's status into UI feedback on the main thread.
 * The context must be a GenericActivity for the auth token. Most branches also expect
 * PromoListDetailsActivity, LockListDetailsActivity or PromoxMainActivity, whose intent extras
 * supply promotion data. An OK status closes or refreshes the hosting screen. Stock, deletion,
 * expiry and lock-expiry statuses open dialogs whose OK buttons may finish the activity, start
 * another AsyncSetLock with a reduced quantity, or start an AsyncFetchPromotion. Failures end in
 * onCancelled, which dismisses the spinner and toasts a connection error.
 */
package it.telvelia.promox.customer.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.LockListDetailsActivity;
import it.telvelia.promox.customer.PromoListDetailsActivity;
import it.telvelia.promox.customer.PromoxMainActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.GenericConfirmDialog;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;
import it.telvelia.promox.customer.dialog.GenericLockConfirmDialog;
import it.telvelia.promox.customer.dialog.TransparentProgressDialog;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.entity.PromotionLocked;
import it.telvelia.promox.customer.service.GPSTracker;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which extends AsyncTask to provide a setLock request for
 * promotions as async operation 
 */
public class AsyncSetLock extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = AsyncSetLock.class.getName();
	private GenericConfirmDialog confirmDialog;
	private GenericInfoDialog infoDialog;
	private GenericLockConfirmDialog lockConfirmDialog;
	private Context context;
	private TransparentProgressDialog transparentProgressDialog;
	/**
	 * Form parameters of the lock request, posted unchanged by doInBackground. The retry in the
	 * stock-exceeded branch builds a new set instead of altering this one.
	 */
	private HttpParams params;

	public AsyncSetLock(Context context, HttpParams params) {
		this.context = context;
		this.params = params;
	}

	@Override
	protected void onPreExecute() {
		transparentProgressDialog = new TransparentProgressDialog(context);
		transparentProgressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		JSONObject result = null;
		try {
			// Any exception, including a ClassCastException when the context is not a
			// GenericActivity, triggers cancel(true). AsyncTask then calls onCancelled instead of
			// onPostExecute, so a null result is never treated as a reply.
			result = new JSONObject(HttpUtils.doPost(args[0], params, ((GenericActivity)context).getAuthToken()));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			cancel(true);
		}
		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null) {
			// The spinner is closed before any branch runs, so the dialogs opened below appear on
			// their own.
			if (transparentProgressDialog.isShowing()) {
				transparentProgressDialog.dismiss();
			}
			try {
				String status = result.getString("status");
				// Each OK branch depends on the hosting activity. The two details activities
				// finish with result code STOP, while PromoxMainActivity stays open.
				if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					// These three instanceof checks are separate ifs. A context that is none of
					// them gets no feedback on OK beyond the closed spinner.
					if (context instanceof PromoListDetailsActivity) {
						// Send Google Analytics event (set Lock pressed) and its location
						GPSTracker gps = new GPSTracker(context);
						if (gps.canGetLocation()) {
							// Send location
							HttpParams params = new HttpParams();
							params.put("lat", gps.getLatitude());
							params.put("lon", gps.getLongitude());
							// Send event
						    Map<String, String> trackerEvent = new HitBuilders.EventBuilder()
									.setCategory(GAScreenView.EVENT_UI_ACTION.toString())
									.setAction(GAScreenView.EVENT_BTN_PRESSED.toString())
									.setLabel(GAScreenView.EVENT_PROMO_LOCK.toString())
									.build();
							new AsyncSendGAnalyticsLocation(params, trackerEvent).execute(
									PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS") +
									PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION")	+
									"/utils/geoloc/point");
						}
						// Perform common operations and close current activity
						((PromoListDetailsActivity)context).setResult(Constants.STOP);
						((PromoListDetailsActivity)context).finish();
						// Notify lock confirmation
						Toast.makeText(context,
									   context.getResources().getString(R.string.promo_lock_confirm_toast),
									   Toast.LENGTH_SHORT).show();
					}
					// The OK reply here uses the renewal toast string instead of the confirmation
					// one, and no analytics event is sent from this screen.
					if (context instanceof LockListDetailsActivity) {
						// Perform common operations and close current activity
						((LockListDetailsActivity)context).setResult(Constants.STOP);
						((LockListDetailsActivity)context).finish();
						// Notify lock renewal
						Toast.makeText(context,
									   context.getResources().getString(R.string.promo_lock_renew_toast),
									   Toast.LENGTH_SHORT).show();
					}
					// This activity is not finished. Its result handler is called directly with
					// STOP/STOP and no intent so it can react in place.
					if (context instanceof PromoxMainActivity) {					
						// Perform common operations
						((PromoxMainActivity)context).onActivityResult(Constants.STOP, Constants.STOP, null);
						// Notify lock confirmation
						Toast.makeText(context,
									   context.getResources().getString(R.string.promo_lock_confirm_toast),
									   Toast.LENGTH_SHORT).show();
					}
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_NO_STOCK_AVAILABLE.toString())) {
					// Log server status
					Log.w(TAG, result.getString("details"));
					// Show "No availability" info dialog
					String title = context.getString(R.string.promo_lock_confirm_title);
					String message = context.getString(R.string.promo_lock_reservation_qty_zero_message);		
					
					// Only PromoListDetailsActivity is finished, with STOP and an explicit intent;
					// in any other activity OK just closes the dialog. infoDialog is read when the
					// button is clicked, after it has been assigned below.
					View.OnClickListener okBtnListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {							
							// Set result and then finish activity
							if (context instanceof PromoListDetailsActivity) {
								Intent returnIntent = new Intent(context, PromoListDetailsActivity.class);
								((Activity)context).setResult(Constants.STOP, returnIntent);
								((Activity)context).finish();
							}
							// Close dialog
							infoDialog.dismiss();	
						}
					};
					
					infoDialog = GenericInfoDialog.newInstance();
					infoDialog.setArguments(title,
											message,
					   						R.drawable.dialog_title_bg_layout_locks,
					   						R.drawable.btn_lock_solid,
											okBtnListener);
					infoDialog.show(((Activity)context).getFragmentManager(), "info_dialog_lock_no_available");
					
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_EXCEED_STOCK_AVAILABILITY.toString())) {
					try {
						// Get returned details in Json format
						JSONObject detailsObject = new JSONObject(result.getString("details"));
						// Get max available quantity bookable for promotion and log it
						final int availableQty = detailsObject.getInt("maxAvailable");
						Log.e(this.getClass().getName(), JSONResponse.ERROR_EXCEED_STOCK_AVAILABILITY.toString() + availableQty);
						// Show "Quantity exceed" confirm dialog
						String title = context.getString(R.string.promo_lock_confirm_title);
						String message = context.getString(R.string.promo_lock_reservation_qty_exceed_message, availableQty);					
						
						View.OnClickListener okBtnListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Create an AsyncSetLock task with availableQty parameter
								long accountId = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE)
										 .getLong(".tUserId", 0);
								// Requires the hosting activity's intent to carry a Serializable
								// Promotion under .tPromo; only its id goes into the retry.
								Promotion promo = (Promotion)((Activity)context).getIntent().getExtras().getSerializable(".tPromo");
								HttpParams params = new HttpParams();
								// accountId comes from the userdetails preferences and falls back
								// to 0 when .tUserId is absent.
								params.put("accountId", accountId);
								params.put("promotionId", promo.getId());
								params.put("stockQty", availableQty);
								// The retry is a new task on the same context, so its reply runs
								// through this same status handling with its own spinner.
								new AsyncSetLock(context, params).execute(
										PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS") + 
							    		    PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION") +
							    		    "/locks/setLock");
								// Close dialog
								confirmDialog.dismiss();	
							}
						};
						
						// Kept in a field because the listener above dismisses it through that
						// field at click time.
						confirmDialog = GenericConfirmDialog.newInstance();
						confirmDialog.setArguments(R.layout.dialog_confirm,
												   title,
												   message,
												   okBtnListener);
						confirmDialog.show(((Activity)context).getFragmentManager(), "confirm_dialog_lock_available");						
					} catch (JSONException e) {
						// A details value that is not JSON or lacks maxAvailable is only logged.
						// No dialog or toast appears, and the spinner is already gone.
						Log.e(TAG, e.getMessage(), e);
					}
					
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_PROMOTION_DELETED.toString()) ||
						   status.equalsIgnoreCase(JSONResponse.ERROR_PROMOTION_EXPIRED.toString())) {
						// Log server status
						Log.w(TAG, result.getString("details"));
						// Show "Promotion not available" info dialog					
						String title = context.getString(R.string.promo_lock_confirm_title);
						String message = context.getString(R.string.error_lock_promo_not_available);
						
						View.OnClickListener okBtnListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {							
								// Set result and then finish activity
								if (context instanceof PromoListDetailsActivity) {
									Intent returnIntent = new Intent(context, PromoListDetailsActivity.class);
									((Activity)context).setResult(Constants.STOP, returnIntent);
									((Activity)context).finish();
								}
								// Close dialog
								infoDialog.dismiss();	
							}
						};						
												
						// Deleted and expired promotions share one message and the promo colours.
						// On OK, only PromoListDetailsActivity is finished with STOP.
						infoDialog = GenericInfoDialog.newInstance();
						// This dialog uses the same fragment tag as the no-stock dialog; only the
						// message and the promo drawables differ.
						infoDialog.setArguments(title,
												message,
						   						R.drawable.dialog_title_bg_layout_promo,
						   						R.drawable.btn_promo_solid,
												okBtnListener);
						infoDialog.show(((Activity)context).getFragmentManager(), "info_dialog_lock_no_available");
					
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_LOCK_EXPIRED.toString())) {
					// Log server status
					Log.w(TAG, result.getString("details"));
					// Show "lock expired" notification info dialog
					String title = context.getString(R.string.promo_lock_expired_title);
					// Lock expiry is handled only for PromoxMainActivity and
					// LockListDetailsActivity. In any other context the warning log is the only
					// effect.
					if (context instanceof PromoxMainActivity) {
						// The title comes from the .tPromoTitle extra, while the promotion id is
						// read from the .promoId extra only when OK is clicked.
						String promoTitle = ((PromoxMainActivity)context).getIntent().getExtras().getString(".tPromoTitle");
						// Promotion title in uppercase
						String message = context.getString(R.string.promo_lock_expired_notification_dialog_message, promoTitle.toUpperCase(Locale.getDefault()));
						
						View.OnClickListener okBtnListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								HttpParams params = new HttpParams();
								params.put("id", ((PromoxMainActivity)context).getIntent().getExtras().getLong(".promoId"));
								// OK fetches the promotion by id through AsyncFetchPromotion at
								// /promotions/getById. Only this OK listener is supplied, together
								// with separate OK and Cancel labels.
								new AsyncFetchPromotion(context, params).execute(
										PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS") + 
						    				PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION") +
						    				"/promotions/getById");
								lockConfirmDialog.dismiss();
							}
						};
						lockConfirmDialog = GenericLockConfirmDialog.newInstance();						
						lockConfirmDialog.setArguments(title,
													   message,
													   okBtnListener,
													   context.getString(R.string.common_ok_btn),
													   context.getString(R.string.common_cancel_btn));
						lockConfirmDialog.show(((PromoxMainActivity)context).getFragmentManager(), "info_dialog_lock_expired");					
					} else if (context instanceof LockListDetailsActivity) {	
						// Here the title and id come from the PromotionLocked under .tPromoLocked.
						// They are captured as finals when the dialog is built, not read at click
						// time.
						PromotionLocked lock = (PromotionLocked)((LockListDetailsActivity)context).getIntent().getExtras().getSerializable(".tPromoLocked");
						final String promoTitle = lock.getTPromotion().getTitle();
						final long promoId = lock.getTPromotion().getId();
						// Promotion title in uppercase
						String message = context.getString(R.string.promo_lock_expired_notification_dialog_message, promoTitle.toUpperCase(Locale.getDefault()));
						
						View.OnClickListener okBtnListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								HttpParams params = new HttpParams();
								params.put("id", promoId);
								new AsyncFetchPromotion(context, params).execute(
										PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS") +
						    				PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION") +
						    				"/promotions/getById");
								lockConfirmDialog.dismiss();
							}
						};
						lockConfirmDialog = GenericLockConfirmDialog.newInstance();						
						lockConfirmDialog.setArguments(title,
													   message,
													   okBtnListener,
													   context.getString(R.string.common_ok_btn),
													   context.getString(R.string.common_cancel_btn));
						lockConfirmDialog.show(((Activity)context).getFragmentManager(), "info_dialog_lock_expired");	
					}
				} else {
					// Log server status
					Log.w(TAG, "Status: " + status + ", Details: " + result.getString("details"));
				}
			} catch (Exception e) {
				// Covers missing status or details keys and failures inside the branches above.
				// onCancelled is called directly to reuse its dismiss and its error toast.
				Log.e(TAG, e.getMessage(), e);
				onCancelled();
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// On the cancellation path the spinner may still be showing, so it is dismissed here. When
		// reached from the catch in onPostExecute, it was already dismissed there.
		transparentProgressDialog.dismiss();
		// Notify connectivity error
		Toast.makeText(context,
					   R.string.error_generic_server_connection,
					   Toast.LENGTH_LONG).show();
	}

}
