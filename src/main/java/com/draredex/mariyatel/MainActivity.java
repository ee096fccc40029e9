/*
 * Keeps the two tab fragments for the whole life of the activity. Both are added to the container
 * at start, and switching only hides and shows them, so neither is recreated. Every tab change is
 * announced with ActionTabChangeNotice, which carries the position of the tab that was left. The
 * activity listens for ActionTabChange, sent when a number is picked, and opens CommonCallControl
 * with that number and name.
 */
package com.draredex.mariyatel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.draredex.service.CommonCallControl;
import com.genusys.commonlib.BaseActivity;

/**
 * The launcher: the Contacts and Call log tabs, and the call screen for a number dialled from
 * either.
 */
public class MainActivity extends BaseActivity {
	/**
	 * Index 0 is Contacts and 1 is the call log; onTabClicked and showTab use these positions.
	 */
	private final Fragment[] tabs = { new ContactsFragment(), new CallLogFragment() };
	private int currentTab = 0;

	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		setContentView(R.layout.main);
		for (int i = 0; i < tabs.length; i++) {
			Bundle args = new Bundle();
			// Each fragment gets its own position under "tabpos".
			args.putInt("tabpos", i);
			tabs[i].setArguments(args);
		}
		// Both tabs are added once and the call log starts hidden, which matches currentTab 0.
		getSupportFragmentManager().beginTransaction().add(R.id.container, tabs[0])
				.add(R.id.container, tabs[1]).hide(tabs[1]).commit();
		addBroadcastAction(getString(R.string.ActionTabChange));
		addBroadcastAction(getString(R.string.ActionTabChangeNotice));
		addBroadcastAction(getString(R.string.balanceaction));
	}

	public void onTabClicked(View v) {
		showTab(v.getId() == R.id.tabCallLog ? 1 : 0);
	}

	/**
	 * Shows the tab at position and tells the fragments which tab was left.
	 */
	public void showTab(int position) {
		if (position == currentTab)
			return;
		getSupportFragmentManager().beginTransaction().hide(tabs[currentTab]).show(tabs[position]).commit();
		Intent notice = new Intent(getString(R.string.ActionTabChangeNotice));
		// The old tab is read into the notice before currentTab is overwritten.
		notice.putExtra("oldtab", currentTab);
		currentTab = position;
		sendBroadcast(notice);
	}

	@Override
	public void onBroadcastReceived(Intent intent) {
		if (intent.getAction().equals(getString(R.string.ActionTabChange))) {
			Intent call = new Intent(this, CommonCallControl.class);
			call.putExtra("dialnum", intent.getStringExtra("number"));
			call.putExtra("dialname", intent.getStringExtra("dialname"));
			startActivity(call);
		}
	}
}
