/*
 * Holds app-wide constants: paging size, default range settings, int codes, date-format patterns
 * and a loose email pattern.
 */
package it.telvelia.promox.customer.custom;

import java.util.regex.Pattern;

public class Constants {

	public static final int PAGE_ITEMS = 15;
	public static final int DEFAULT_RANGE_ARRAY_INDEX = 4;
	public static final int DEFAULT_RANGE_VALUE = 50000;
	
	public static final double NOTIFY_RANGE_ZERO_PRICE_PROMO = 10000d;
	
	/**
	 * Each int code in this class is distinct and grouped by its leading digits, so callers can
	 * tell them apart when matching.
	 */
	public static final int ACCESS_FB = 1500;
	public static final int ACCESS_OK = 1600;
	public static final int ACCESS_NEW = 1700;
	public static final int SIGNUP_FINISHED = 1100;
	public static final int STOP = 2000;
	
	public static final int GPS = 6000;
	public static final int GPS_MANUAL = 6100;
	public static final int GPS_CANCEL = 6200;
	
	public static final int SALE_POINT_BASE = 8100;
	public static final int SALE_POINT_LIKE = 8200;
	public static final int SALE_POINT_PREMIUM = 9100;
	
	public static final int LOCK_NEW = 4000;
	public static final int PENDING_FEEDBACK = 4300;
	
	public static final int SEARCH_RESULT = 5000;
	public static final int SETTINGS = 7000;
	
	public static final int ERROR_SERVER_CONNECTION = 3000;
	
	/**
	 * MM here is month and HH is the 24-hour clock; lowercase mm would mean minutes.
	 */
	public static final String DD_MM_YYYY = "dd-MM-yyyy";
	public static final String HH_MM_SS = "HH:mm:ss";
	public static final String DD_MM_YYYY_HH_MM_SS = "dd-MM-yyyy HH:mm:ss";
	
	public static Pattern EMAIL_REGEX = Pattern.compile(".+@.+\\.[a-z]+");
	
}
