package it.telvelia.promox.customer.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.Constants;

/**
 * Reads the last known position from the GPS or the network provider when it is built. Safe from
 * any thread and from a Service; showSettingsAlert needs a GenericActivity context.
 */
public class GPSTracker {

	private static final String TAG = GPSTracker.class.getName();

	private Context context;
	private boolean canGetLocation = false;
	private double latitude;
	private double longitude;

	public GPSTracker(Context context) {
		this.context = context;
		getLocation();
	}

	/**
	 * canGetLocation is true only when a provider is enabled and it knows a position. GPS is asked
	 * first, then the network.
	 */
	private void getLocation() {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = null;
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				canGetLocation = true;
			}
		} catch (Exception e) {
			// A missing location permission ends here too.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * "Settings" opens the location settings with request GPS. "Manual" and "Cancel" hand
	 * GPS/GPS_MANUAL and GPS/GPS_CANCEL to the activity's onActivityResult, which passes them to the
	 * current fragment.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(R.string.gps_not_available);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				((Activity) context).startActivityForResult(intent, Constants.GPS);
			}
		});
		alertDialog.setNeutralButton(R.string.gps_manual, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((GenericActivity) context).onActivityResult(Constants.GPS, Constants.GPS_MANUAL, null);
			}
		});
		alertDialog.setNegativeButton(R.string.common_cancel_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((GenericActivity) context).onActivityResult(Constants.GPS, Constants.GPS_CANCEL, null);
			}
		});
		alertDialog.show();
	}
}
