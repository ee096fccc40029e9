/*
 * Base screen for the app's activities. onCreate builds utils, calls hideTitleBar before
 * super.onCreate, registers for the GSL server-message action, runs the subclass's
 * onCreateActivity, and only then gets the voip client and calls onBacgroundServiceStarted. One
 * receiver is registered once per distinct action through addBroadcastAction, and
 * dispatchBroadcast handles each intent it gets. Server messages are parsed into a key/value map,
 * every intent goes to onBroadcastReceived, and then a copy goes to every attached BaseFragment.
 * Permission results reach the fragments the same way, as an intent carrying the request code.
 */
package com.genusys.commonlib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;

import com.draredex.service.DraredexVoip;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The app's screens: sets up utils and the VoIP client, and hands every broadcast it listens for
 * to the screen and to its BaseFragments.
 */
public class BaseActivity extends FragmentActivity {
	/**
	 * Set before super.onCreate, because fragments restored there run BaseFragment.onAttach, which
	 * copies activity.utils; setting it later would leave their utils null.
	 */
	public AppHelper utils;
	/**
	 * Assigned only after onCreateActivity returns, so it is still null inside hideTitleBar and
	 * onCreateActivity; code that needs it belongs in onBacgroundServiceStarted.
	 */
	public DraredexVoip voip;
	/**
	 * Actions already registered, so the same action is never given a second filter and delivered
	 * twice.
	 */
	private final HashSet<String> actions = new HashSet<String>();
	/**
	 * A single receiver serves every filter, so onDestroy can drop all of them with one unregister
	 * call.
	 */
	private final BroadcastReceiver receiver = new ActivityReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		utils = new AppHelper(this);
		hideTitleBar();
		super.onCreate(savedInstanceState);
		addBroadcastAction(getString(R.string.ACTION_GSLMESSAGE));
		onCreateActivity(savedInstanceState);
		voip = DraredexVoip.getInstance(this);
		onBacgroundServiceStarted();
	}

	@Override
	protected void onDestroy() {
		// onCreate always registers at least the GSL message action, so the receiver is registered
		// by the time this runs.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public void hideTitleBar() {
	}

	public void onCreateActivity(Bundle savedInstanceState) {
	}

	/** Called once voip is set. */
	public void onBacgroundServiceStarted() {
	}

	public void onBroadcastReceived(Intent intent) {
	}

	public void onServerMessage(String message, HashMap<String, String> params) {
	}

	/**
	 * HashSet.add returns false for a duplicate, so calling this twice with one action registers
	 * one filter.
	 */
	public void addBroadcastAction(String action) {
		if (actions.add(action))
			registerReceiverFilter(new IntentFilter(action));
	}

	public void registerAction(String action) {
		addBroadcastAction(action);
	}

	public void registerReceiverFilter(IntentFilter filter) {
		// From API 33 the flagged overload is used, and RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	void dispatchBroadcast(Intent intent) {
		if (intent.getAction().equals(getString(R.string.ACTION_GSLMESSAGE))) {
			String message = intent.getStringExtra(getString(R.string.GSLMESSAGE));
			onServerMessage(message, parseParams(message));
		}
		onBroadcastReceived(intent);
		// The copy leaves the delivered intent untouched and adds its action under GSLFRAGACTION.
		// Fragments see it after the activity's own onBroadcastReceived.
		sendToFragments(new Intent(intent).putExtra(getString(R.string.GSLFRAGACTION), intent.getAction()));
	}

	private void sendToFragments(Intent intent) {
		// getFragments includes hidden fragments, so a hidden tab still gets every broadcast;
		// fragments that are not BaseFragments are skipped.
		for (Fragment f : getSupportFragmentManager().getFragments())
			if (f instanceof BaseFragment)
				((BaseFragment) f).onBroadcast(intent);
	}

	public boolean hasPermission(String permission) {
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public void requestPermission(String permission, int requestCode) {
		requestPermissions(new String[] { permission }, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The grant results are not passed on, only the request code under fReqCode. A fragment
		// must check again with hasPermission.
		String action = getString(R.string.ActionPermissionCallback);
		sendToFragments(new Intent(action).putExtra(getString(R.string.GSLFRAGACTION), action)
				.putExtra(getString(R.string.fReqCode), requestCode));
	}

	public void showAlert(String html, boolean cancelable, String title, String button) {
		// The positive button has no listener, so tapping it only dismisses the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(Html.fromHtml(html)).setCancelable(cancelable)
				.setPositiveButton(button, null).show();
	}

	/** Sends the params to the server as one GSL message. */
	public void sendRequest(HashMap<String, String> params) {
		voip.send(params);
	}

	/**
	 * The key=value pairs of a GSL message, joined by "&" and URL-encoded.
	 */
	public static HashMap<String, String> parseParams(String message) {
		HashMap<String, String> params = new HashMap<String, String>();
		// A null message yields an empty map, never null.
		if (message == null)
			return params;
		for (String pair : message.split("&")) {
			int eq = pair.indexOf('=');
			// Pairs with no '=' or an empty key are dropped, and a later duplicate key overwrites
			// an earlier one. Only the first '=' splits, so "a=1&=z&c&k=x=y" gives {a=1, k=x=y}.
			if (eq > 0)
				params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
		return params;
	}

	private static String decode(String text) {
		try {
			// URLDecoder also turns '+' into a space, so "b=x+y" gives "x y". Java always supports
			// UTF-8, so the catch only keeps the compiler satisfied.
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
