package com.peltara.costabravacentre.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.TypedValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Helpers shared by the screens, the API and the database: network state, device and language,
 * dates and sizes.
 */
public class Common {

	/**
	 * Form of the server's dates ("last_update", "2015-03-15 01:00:00") and of date_start/date_end
	 * in the database.
	 */
	public static String dateFormatComplet = "yyyy-MM-dd HH:mm:ss";
	public static String dateFormatCompletToShow = "dd/MM/yyyy HH:mm";
	public static String dateSimpleDay = "dd/MM/yyyy";
	public static String dateSimpleHour = "HH:mm";

	/**
	 * False both when no network is active and when one is active but not connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The device's language ("en", "es", ...), sent as id_language and matched against the
	 * language columns of the database.
	 */
	public static String getMyLanguageCode(Context context) {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Language the dialogs build their Locale from. No language is chosen in the app, so it is the
	 * device's, as in getMyLanguageCode.
	 */
	public static String getLocation(Context context) {
		return getMyLanguageCode(context);
	}

	/**
	 * Reads a date in the given pattern; null when the text is null or not in that form.
	 */
	public static Calendar getCalendar(String date, String pattern) {
		if (date == null)
			return null;
		// A new formatter is made on each call, because a SimpleDateFormat must not be shared
		// between threads. Locale.US keeps the digits the same whatever the device's language.
		try {
			// The parsed time is read in the device's time zone.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(date));
			return calendar;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The calendar must not be null.
	 */
	public static String getCalendarString(Calendar calendar, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
	}

	/**
	 * For example, 10 dip at a density of 1.5 gives 15 px.
	 */
	public static float dipToPixels(Context context, float dipValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
	}
}
