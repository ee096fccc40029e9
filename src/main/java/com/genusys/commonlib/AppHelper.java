/*
 * Each instance loads the default shared preferences into prefs and editor, both inherited from
 * CommonUtils, and creates the two tables if they are missing. Every database method opens the
 * database for its own call and closes it before returning, so nothing stays open between calls.
 * The directory lookups share one private query helper. Saving a call announces the change by
 * broadcast.
 */
package com.genusys.commonlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.HashMap;

/**
 * The app's helpers: preferences, logging, number and duration formats, the local database
 * "gtalkpbx" (call log and PBX directory) and notifications.
 */
public class AppHelper extends CommonUtils {
	private static final String TAG = "Mariyatel";
	/**
	 * The columns copied from the details map into calllog; keys not listed here are ignored.
	 */
	private static final String[] LOG_FIELDS = { "uid", "type", "duration", "date", "number", "name" };
	private final Context context;

	public AppHelper(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
		SQLiteDatabase db = openDatabase();
		// IF NOT EXISTS lets every new AppHelper run these statements while existing tables and
		// rows are kept.
		db.execSQL("CREATE TABLE IF NOT EXISTS calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT,"
				+ " type INTEGER, duration TEXT, date TEXT, number TEXT, name TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS pbxdirectory (uid TEXT, name TEXT, extension TEXT)");
		db.close();
	}

	private SQLiteDatabase openDatabase() {
		return context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE, null);
	}

	public void log(String msg) {
		log(msg, TAG);
	}

	public void log(String msg, String tag) {
		// String.valueOf turns a null message into the text "null".
		Log.d(tag, String.valueOf(msg));
	}

	public void logWithTag(String msg, String tag) {
		log(msg, tag);
	}

	public void debug(String msg) {
		log(msg);
	}

	public void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 0 for empty or non-numeric text.
	 */
	public int toInt(String text) {
		try {
			// Surrounding spaces are trimmed, so " 42 " gives 42; null, "" and "4.2" throw and
			// give 0.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Keeps digits, "+", "*" and "#"; drops spaces, dashes, brackets and anything else.
	 */
	public String formatNumber(String number) {
		// For example, "+1 (555) 010-99" becomes "+155501099", and null gives "".
		return number == null ? "" : number.replaceAll("[^0-9+*#]", "");
	}

	/**
	 * Whole seconds as hh:mm:ss.
	 */
	public String formatDuration(String seconds, boolean withHours) {
		int sec = toInt(seconds);
		// Hours are not capped at 24, so "3725" gives "01:02:05" and "90000" gives "25:00:00".
		return String.format("%02d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60);
	}

	/**
	 * The value of key in a GSL message, "" when absent.
	 */
	public String getValue(String message, String key) {
		String value = BaseActivity.parseParams(message).get(key);
		return value == null ? "" : value;
	}

	public String getUserData() {
		return prefs.getString("userdata", "");
	}

	public String getNameForNumber(String number, boolean unusedFlag, boolean fullNumber) {
		// A number matches a row by either its uid or its extension, and the first match is taken.
		return lookup("name", "uid = ? OR extension = ?", number, number);
	}

	public String getPbxName(String uid, boolean unusedFlag) {
		return lookup("name", "uid = ?", uid);
	}

	public String getExtension(String uid) {
		return lookup("extension", "uid = ?", uid);
	}

	/**
	 * One column of the PBX directory for the first row matching where, "" when none does.
	 */
	private String lookup(String column, String where, String... args) {
		SQLiteDatabase db = openDatabase();
		Cursor c = db.query("pbxdirectory", new String[] { column }, where, args, null, null, null);
		// A null column value counts as no match.
		String found = c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
		c.close();
		db.close();
		return found;
	}

	/**
	 * Stores one call in the call log, an empty uid as "null", and announces ActCallLogUpdate.
	 */
	public void saveCallLog(HashMap<String, String> details) {
		ContentValues values = new ContentValues();
		for (String field : LOG_FIELDS)
			values.put(field, details.get(field));
		String uid = details.get("uid");
		// A missing uid counts as empty too, and what is stored is the text, not SQL NULL.
		if (uid == null || uid.equals(""))
			values.put("uid", "null");
		SQLiteDatabase db = openDatabase();
		db.insert("calllog", null, values);
		db.close();
		// Sent after the row is written and the database closed, so a receiver that reloads sees
		// the new row.
		context.sendBroadcast(new Intent(context.getString(R.string.ActCallLogUpdate)));
	}

	public void showNotification(String title, String text, String ticker, Intent intent, boolean ongoing, int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O a notification needs a channel; creating "calls" again with the same
			// id only updates it, and the title becomes the channel's name.
			nm.createNotificationChannel(new NotificationChannel("calls", title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "calls");
		} else {
			builder = new Notification.Builder(context);
		}
		// The notification id is also the request code, so each id gets its own PendingIntent, and
		// UPDATE_CURRENT refreshes its extras.
		PendingIntent pending = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// Ongoing notifications stay after a tap, and the others are cancelled when tapped.
		builder.setSmallIcon(android.R.drawable.sym_action_call).setContentTitle(title).setContentText(text)
				.setTicker(ticker).setContentIntent(pending).setOngoing(ongoing).setAutoCancel(!ongoing);
		nm.notify(id, builder.build());
	}

	public void cancelNotification(int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	public Intent getMainIntent() {
		// The launcher intent of this package, which is null when the package has none.
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}
}
