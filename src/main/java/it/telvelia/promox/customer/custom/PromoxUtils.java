package it.telvelia.promox.customer.custom;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Static helpers shared by activities, fragments, tasks and services.
 */
public class PromoxUtils {

	private static final String TAG = PromoxUtils.class.getName();

	private PromoxUtils() {
	}

	/**
	 * Returns the string value of the application's manifest meta-data named key, or null when it
	 * is missing. Server values carry their own slashes and are joined without a separator.
	 */
	public static String getManifestMetadata(Context context, String key) {
		String value = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				value = appInfo.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return value;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Device and OS description sent as loginInfo, e.g. "Android 15 (SDK 35) - Google Pixel".
	 */
	public static String getSDKCodeNameComplete() {
		return "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ") - " + Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * Lowercase hex MD5 of the text, or null when MD5 is not available.
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Formats the amount as a currency of the locale string, e.g. "it_IT" gives "12,50 €".
	 */
	public static String getLocalizedPrice(String locale, double price) {
		Locale loc = Locale.getDefault();
		if (locale != null) {
			String[] parts = locale.split("[_-]");
			loc = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		}
		return NumberFormat.getCurrencyInstance(loc).format(price);
	}

	/**
	 * Distance in metres between two points.
	 */
	public static double calcDistance(double lat1, double lng1, double lat2, double lng2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	public static int convertDpToPixel(float dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
