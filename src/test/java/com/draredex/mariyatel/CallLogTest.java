/*
 * Robolectric tests of the call log tab. Rows saved through AppHelper.saveCallLog appear under day
 * headers, a tap dials and a long tap copies the number, and after a logged outgoing call the tab
 * shows a rate dialog worked out from the balance change. openCallLog grants contacts, starts
 * MainActivity and switches to the call log tab. The rate tests talk to a PbxStandIn over loopback
 * and close it at the end.
 */
package com.draredex.mariyatel;

import static com.draredex.TestSupport.app;
import static com.draredex.TestSupport.contacts;
import static com.draredex.TestSupport.idle;
import static com.draredex.TestSupport.pbx;
import static com.draredex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.genusys.commonlib.AppHelper;
import com.genusys.commonlib.CommonUtils;
import com.draredex.service.CommonCallControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import stubs.PbxStandIn;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private static void log(String uid, String type, String number, String name, long date) {
		HashMap<String, String> call = new HashMap<String, String>();
		call.put("uid", uid);
		call.put("type", type);
		call.put("duration", "65");
		call.put("date", String.valueOf(date));
		call.put("number", number);
		call.put("name", name);
		// A fresh AppHelper writes to the app's store whether or not a screen is open, so a row
		// saved after openCallLog must reach the open list by itself.
		new AppHelper(app()).saveCallLog(call);
	}

	private static MainActivity openCallLog() {
		contacts();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.tabCallLog).performClick();
		idle();
		return activity;
	}

	private static RecyclerView callList(MainActivity activity) {
		// Fragment 1 is the call log tab; fragment 0 is contacts.
		return (RecyclerView) activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.defaultList);
	}

	/** Each row of the list as the adapter binds it. */
	@SuppressWarnings("unchecked")
	private static List<ContactViewHolder> rows(MainActivity activity) {
		List<ContactViewHolder> rows = new ArrayList<ContactViewHolder>();
		RecyclerView list = callList(activity);
		RecyclerView.Adapter<ContactViewHolder> adapter = list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Each position gets its own holder of its own view type, so headers and call rows are
			// checked even where the RecyclerView has laid nothing out.
			ContactViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(row, i);
			rows.add(row);
		}
		return rows;
	}

	private static String names(List<ContactViewHolder> rows) {
		List<String> names = new ArrayList<String>();
		for (ContactViewHolder row : rows)
			names.add(row.nameText.getText().toString());
		return names.toString();
	}

	@Test
	public void listsTheBrandsCallsUnderDayHeadersNewestFirstAndRefreshesOnANewCall() {
		MainActivity activity = openCallLog();
		TextView noRecord = (TextView) activity.findViewById(R.id.txtNoRecord);
		assertTrue(noRecord.isShown());

		long now = System.currentTimeMillis(), old = now - 5 * DAY;
		// The empty name makes the row show its number, 5550103, as the name.
		log("", "2", "5550103", "", old);
		log("", "1", "5550102", "Bob", now - DAY);
		// This row's uid is "other", and the expected list below has no "Other brand", so only
		// rows with the empty uid are listed.
		log("other", "0", "5550109", "Other brand", now);
		log("", "0", "5550101", "Anna", now);
		idle();
		// Days older than yesterday are headed by their date in MM-dd-yyyy.
		String oldDay = new SimpleDateFormat("MM-dd-yyyy").format(new Date(old));
		List<ContactViewHolder> rows = rows(activity);
		// Days run newest first, each header followed by its calls; the type-0 row saved last is
		// still listed, so the list refreshed.
		assertEquals("[Today, Anna, Yesterday, Bob, " + oldDay + ", 5550103]", names(rows));
		assertFalse(noRecord.isShown());
		// Row 5 is the 5550103 call saved with type "2", shown as Missed; its 65 s duration reads
		// 00:01:05.
		assertEquals("Missed", ((TextView) rows.get(5).rootView.findViewById(R.id.txtType)).getText().toString());
		assertEquals("00:01:05", ((TextView) rows.get(5).rootView.findViewById(R.id.txtDuration)).getText().toString());
	}

	@Test
	public void aTapDialsAndALongTapCopiesTheNumber() {
		log("", "0", "5550101", "Anna", System.currentTimeMillis());
		MainActivity activity = openCallLog();
		// Child 0 is the Today header, so child 1 is Anna's call row.
		callList(activity).getChildAt(1).performClick();
		idle();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommonCallControl.class.getName(), call.getComponent().getClassName());
		assertEquals("5550101", call.getStringExtra("dialnum"));
		assertEquals("Anna", call.getStringExtra("dialname"));
		// The dialled number is also left in prefs under doDial.
		assertEquals("5550101", CommonUtils.prefs.getString("doDial", ""));

		callList(activity).getChildAt(1).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("5550101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// The expected toast keeps the app's own spelling.
		assertEquals("Number saved to clippboard.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterALoggedOutgoingCallTheRateOfTheCallIsShown() throws Exception {
		// Balance 10, rate 0.5 per minute.
		PbxStandIn pbx = pbx(10, 0.5);
		openCallLog();
		Intent dial = new Intent(app(), CommonCallControl.class).putExtra("dialnum", "5550101").putExtra("dialname", "Anna");
		CommonCallControl call = Robolectric.buildActivity(CommonCallControl.class, dial).setup().get();
		// Waits until the call is up (the chronometer exists) and a balance is known, so the
		// hangup has a starting balance to compare.
		waitFor(() -> call.findViewById(R.id.chronometer) != null && !call.voip.checkBalance().equals(""));
		call.hangupPressed(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// One minute at 0.50 takes 10 down to 9.50.
		assertTrue(text, text.contains("5550101 was \n1 minute.\nRate = $0.50\nCurrent Balance : 9.50"));
		pbx.close();
	}

	@Test
	public void theRateWaitsForANewBalanceAndRoundsUpToWholeMinutes() throws Exception {
		PbxStandIn pbx = pbx(9.4, 0.5);
		MainActivity activity = openCallLog();
		CallLogFragment tab = (CallLogFragment) activity.getSupportFragmentManager().getFragments().get(1);
		activity.voip.getBalance();
		waitFor(() -> !activity.voip.checkBalance().equals(""));

		// lastbalance equals the PBX's 9.40 and the call lasted 61 s. With no change yet, the tab
		// waits for a new balance and shows no dialog.
		CommonUtils.editor.putString("lastbalance", "TOASTBalance : 9.40").putString("lastcallduration", "61").commit();
		activity.sendBroadcast(new Intent(activity.getString(R.string.ActCallLogUpdate)));
		idle();
		assertTrue(tab.awaitingBalance);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The new balance of 10.00 differs by 0.60. The 61 s round up to 2 minutes, giving 0.30
		// per minute.
		CommonUtils.editor.putString("lastbalance", "TOASTBalance : 10.00").commit();
		activity.sendBroadcast(new Intent(activity.getString(R.string.balanceaction)));
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().contains("2 minutes.\nRate = $0.30"));
		alert.dismiss();

		// A further log update after the dialog finds the tab no longer waiting and opens no new
		// dialog; the latest is still the dismissed one.
		activity.sendBroadcast(new Intent(activity.getString(R.string.ActCallLogUpdate)));
		idle();
		assertFalse(tab.awaitingBalance);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		pbx.close();
	}
}
