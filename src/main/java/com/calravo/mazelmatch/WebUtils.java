package com.calravo.mazelmatch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: messages, dates, text encoding and stored values.
 */
public class WebUtils {

	/** The date format the service sends and expects. */
	public static final String SERVICE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Closes every screen of the app.
	 */
	public static void closeApp(Context context, Activity activity) {
		// The context argument is not used; finishAffinity closes this activity and every one
		// below it in the same task.
		activity.finishAffinity();
	}

	/**
	 * URL-encodes the text, cut to maxLength characters first.
	 */
	public static String encodeText(String text, int maxLength) {
		try {
			// The cut counts characters before encoding, so the result can be longer than
			// maxLength: "é" is one character but encodes to six, "%C3%A9".
			String theText = text.length() > maxLength ? text.substring(0, maxLength) : text;
			return URLEncoder.encode(theText, "UTF-8");
		} catch (Exception e) {
			// A null text or a negative maxLength also ends here, so callers get an empty string
			// rather than an exception.
			return "";
		}
	}

	/**
	 * The current date and time in the service's format.
	 */
	public static String getCurrentDate() {
		// Locale.US keeps the digits ASCII whatever the device's language. A new formatter is made
		// on each call because SimpleDateFormat must not be shared between threads.
		return new SimpleDateFormat(SERVICE_DATE_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * Hides the soft keyboard of the activity.
	 */
	public static void hidekeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			// With nothing focused, the decor view still carries the window's token, which is all
			// hideSoftInputFromWindow needs.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Reads a value stored with storeKeyValue; null when there is none.
	 */
	public static String loadKeyValue(String key, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	/**
	 * Stores a value under the key, in the given preferences or, when null, the app's default ones.
	 */
	public static void storeKeyValue(String key, String value, Context context, SharedPreferences preferences) {
		SharedPreferences thePreferences = preferences != null ? preferences : PreferenceManager.getDefaultSharedPreferences(context);
		// apply writes to disk in the background, but a loadKeyValue made right after already sees
		// the new value.
		thePreferences.edit().putString(key, value).apply();
	}

	/**
	 * Shows a message box with an OK button.
	 */
	public static void showMessage(String title, String message, Context context) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.BTN_OK), null)
				.show();
	}

	/**
	 * Turns a date of the service into the form shown to the user.
	 */
	public String formatDate(String serviceDate) {
		try {
			// A text not in SERVICE_DATE_FORMAT is returned unchanged rather than failing. The
			// shown form has the day without a leading zero and the month as an English
			// abbreviation.
			Date theDate = new SimpleDateFormat(SERVICE_DATE_FORMAT, Locale.US).parse(serviceDate);
			return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.US).format(theDate);
		} catch (Exception e) {
			return serviceDate;
		}
	}
}
