package it.telvelia.promox.customer.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;

import it.telvelia.promox.customer.PromoxMainActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.PromoxUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver and turns promotion and lock payloads into
 * notifications.
 */
public class GcmIntentService extends IntentService {
	private static final String TAG = GcmIntentService.class.getName();
	/**
	 * This is incremented before each notification, so the first one posted uses 2. Being static,
	 * it starts over when the process restarts.
	 */
	public static int NOTIFY_ID = 1;
	
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString(), null);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), null);
            	// If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	String msg = extras.getString("message");
                sendNotification("Received: " + extras.toString(), msg);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    // This is just one simple example of what you might choose to do with
    // a GCM message.
    @SuppressWarnings("deprecation")
	private void sendNotification(String msgMode, String jsonMsg) {
        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notifyIntent = null;
		String appName = getString(R.string.app_name), msg = null, contentTitle = null, contentSubText = null;

		try {
			// Any exception while reading the payload, including a null jsonMsg, ends in the catch
			// below. That catch only logs, so nothing is posted.
			JSONObject jsonResponseObject = new JSONObject(jsonMsg);

			// retrieve general parameters
			String type = jsonResponseObject.getString("type");

			if (JSONResponse.valueOf(type) == JSONResponse.GENERIC_ALERT) {
				msg = jsonResponseObject.getString("message");
			} else {

				// publication of a new promotion
				if (JSONResponse.valueOf(type) == JSONResponse.PROMO_START) {
					// get promotionId
					long publishedPromoId = jsonResponseObject.getLong("id");
					Double lat = jsonResponseObject.getDouble("lat");
					Double lng = jsonResponseObject.getDouble("lng");

					SharedPreferences prefs = getBaseContext()
							.getSharedPreferences("userdetails",
									Context.MODE_PRIVATE);
					// This is -1 when unset, and 0 means no range limit. With -1 the final range
					// check never passes, so no promotion is notified.
					Long notifyRange = prefs.getLong(".notifyRange", -1);

					boolean toNotify = false;
					// The distance uses the same unit as the 10000 limit. With no user position,
					// getDistance returns 10001, which already fails the 10 km test.
					double userDistance = getDistance(lat, lng);

					// A zero price must also be within the 10 km limit. Any other price, or no
					// price, depends only on notifyRange, which is checked again below in all
					// three cases. For example, with range 15000 and distance 12000, price 0 is
					// skipped and price 5 is notified.
					if (!jsonResponseObject.isNull("price")) { //Promotion
						double promoPrice = jsonResponseObject.getDouble("price");
						//notify only promotion less than 10 km from user AND
						//if user set no notification-range OR in his notification-range
						if (
							(promoPrice == 0D
									&& ((notifyRange == 0 && userDistance <= Constants.NOTIFY_RANGE_ZERO_PRICE_PROMO) || (notifyRange > 0
										&& userDistance <= Constants.NOTIFY_RANGE_ZERO_PRICE_PROMO && userDistance <= notifyRange)))
						|| (promoPrice != 0D
								&& ((notifyRange == 0) || (userDistance <= notifyRange)))) {
							toNotify = true;
						}
					} else {
						//downer
						toNotify = true;
					}

					if (toNotify && ((notifyRange == 0) || (userDistance <= notifyRange))) {
						contentTitle = appName;
						msg = getString(R.string.promo_publication_notification_message);
						contentSubText = jsonResponseObject
								.getString("category");
						notifyIntent = new Intent(this, PromoxMainActivity.class);
						notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						// save promotion into intent
						notifyIntent.putExtra(".promoId", publishedPromoId);
						// save notification type into intent
						notifyIntent.putExtra(".notificationType", type);
					}
					// promotion lock notifications
				} else {

					// Every type other than GENERIC_ALERT and PROMO_START is handled as a lock
					// event and must carry a lock object with a nested promotion.
					JSONObject lockObject = jsonResponseObject
							.getJSONObject("lock");
					JSONObject promoObject = lockObject
							.getJSONObject("promotion");

					// retrieve params from JSON response
					long idLock = lockObject.getLong("id"), idPromo = promoObject
							.getLong("id");
					String couponCode = lockObject.getString("couponCode");
					int lockedQty = lockObject.getInt("lockedQty");
					String tPromoTitle = promoObject.getString("title");

					contentSubText = appName;
					contentTitle = tPromoTitle.toUpperCase(Locale.getDefault());
					// For any other type, msg stays null but the notification is still posted.
					if (JSONResponse.valueOf(type) == JSONResponse.LOCK_EXPIRING) {
						msg = getString(R.string.promo_lock_expiring_notification_message);
					} else if (JSONResponse.valueOf(type) == JSONResponse.LOCK_EXPIRED) {
						msg = getString(R.string.promo_lock_expired_notification_message);
					} else if (JSONResponse.valueOf(type) == JSONResponse.LOCK_ARRANGED) {
						msg = getString(R.string.promo_lock_arranged_notification_message);
					}

					notifyIntent = new Intent(this, PromoxMainActivity.class);
					notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					// save notification type into intent
					notifyIntent.putExtra(".notificationType", type);
					// save upper-cased promotion title into intent
					notifyIntent.putExtra(".tPromoTitle", contentTitle);
					// save lock id into intent
					notifyIntent.putExtra(".lockId", idLock);
					// save coupon code into intent
					notifyIntent.putExtra(".lockCouponCode", couponCode);
					// save people number into intent
					notifyIntent.putExtra(".lockQty", lockedQty);
					// save promotion id into intent
					notifyIntent.putExtra(".promoId", idPromo);
				}
				// Only the promotion and lock branches set notifyIntent. A GENERIC_ALERT, or a
				// promotion filtered out above, returns here without a notification.
				if (notifyIntent != null) {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(
							this)
							.setSmallIcon(R.drawable.ic_stat_gcm)
							.setContentTitle(contentTitle).setContentText(msg)
							.setAutoCancel(true);

					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					inboxStyle.setBigContentTitle(contentTitle);
					inboxStyle.addLine(msg);
					inboxStyle.addLine(contentSubText);
					builder.setStyle(inboxStyle);

					// The pre-incremented id serves as the request code here and as the
					// notification id below. Each notification therefore stays separate and keeps
					// its own extras instead of replacing the previous one; an old pending intent
					// left with the same id by an earlier process is cancelled.
					PendingIntent pendingIntent = PendingIntent.getActivity(this, ++NOTIFY_ID,
							notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					builder.setContentIntent(pendingIntent);
					Notification notification = builder.build();

					// This is set after build(), so sound, vibration and lights apply whatever the
					// builder set.
					notification.defaults = Notification.DEFAULT_ALL;

					Log.d(TAG, "Notify: " + type +", ID: "+ NOTIFY_ID);

					mNotificationManager.notify(NOTIFY_ID, notification);
				}
			}
		} catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
		}
	}
        
    private double getDistance(double lat, double lng){

    	LatLng point = this.getPosition();
    	double distance = 10001D;
    	// no user position: keep a distance beyond the 10 km notification limit
    	if(point != null){
    		//compute distance between cell and user position
    		distance = PromoxUtils.calcDistance(lat, lng, point.latitude, point.longitude);

    	}
		return distance;    
    }
    
	private LatLng getPosition(){
		
		SharedPreferences prefs = this.getBaseContext().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		Double lat, lng;
		boolean manualPosition = prefs.getBoolean(".userManualPosition", false);

		if(!manualPosition){
        	
        	// Without a usable GPS fix the position is null, and getDistance falls back to 10001.
        	GPSTracker gps = new GPSTracker(this);
        	
        	if(gps.canGetLocation()){
        	  lat = gps.getLatitude();
        	  lng = gps.getLongitude();
        	  //write selected position in preferences
        	  prefs.edit().putString(".userLat", lat.toString()).apply();
        	  prefs.edit().putString(".userLng", lng.toString()).apply();
        	} 
        	else return null;
        }
        else{
        	// If no position was ever saved, the defaults give latitude and longitude 0.0.
        	lat = Double.valueOf(prefs.getString(".userLat", "0.0"));
        	lng = Double.valueOf(prefs.getString(".userLng", "0.0"));
        }
        return new LatLng(lat, lng);
	}


}
