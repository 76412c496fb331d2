package it.telvelia.promox.customer.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

import it.telvelia.promox.customer.R;

/**
 * Checks the network at start-up and offers the Wi-Fi or data settings when it is missing. It also
 * asks to switch Bluetooth on and starts the beacon service.
 */
public class ConnectionDetector {

	private Context context;

	/**
	 * Continues the start-up flow once the Bluetooth check is done.
	 */
	public interface Callback {
		void execute(Activity activity);
	}

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		return false;
	}

	/**
	 * Alert with the Wi-Fi and the data roaming settings. context must be an Activity.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(R.string.network_not_available_title);
		alertDialog.setMessage(R.string.network_not_available_msg);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(R.string.network_wifi, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openSettings(Settings.ACTION_WIFI_SETTINGS);
			}
		});
		alertDialog.setNegativeButton(R.string.network_data_roaming, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openSettings(Settings.ACTION_DATA_ROAMING_SETTINGS);
			}
		});
		alertDialog.show();
	}

	private void openSettings(String action) {
		Toast.makeText(context, R.string.network_not_available_toast, Toast.LENGTH_LONG).show();
		context.startActivity(new Intent(action));
	}

	/**
	 * Without Bluetooth LE the callback runs at once and null is returned. With Bluetooth on, the
	 * beacon service is started first. With Bluetooth off, the returned dialog asks to enable it:
	 * "ok" enables it and starts the service, "no" skips it; both then run the callback.
	 */
	public static AlertDialog thereIsBluetooth(final Activity activity, final Callback callback) {
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null || !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			callback.execute(activity);
			return null;
		}
		if (bluetoothAdapter.isEnabled()) {
			activity.startService(new Intent(activity, SilentBeaconService.class));
			callback.execute(activity);
			return null;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setMessage(R.string.enable_bluetooth);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				bluetoothAdapter.enable();
				activity.startService(new Intent(activity, SilentBeaconService.class));
				callback.execute(activity);
			}
		});
		alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.execute(activity);
			}
		});
		return alertDialog.show();
	}
}
