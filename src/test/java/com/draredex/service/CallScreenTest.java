/*
 * Robolectric tests of CommonCallControl, the call screen, against a PbxStandIn on loopback and
 * the contacts provider set up through TestSupport. dial starts an outgoing call with one saved
 * contact. connected waits until that call is up and a balance is known. ringing has the PBX ring
 * a known contact and starts the screen from the intent the app launched. The tests check the
 * caller shown, the rows written to the gtalkpbx calllog table, notifications, buttons and keypad,
 * status broadcasts, proximity blanking and how the screen ends.
 */
package com.draredex.service;

import static com.draredex.TestSupport.app;
import static com.draredex.TestSupport.broadcasts;
import static com.draredex.TestSupport.contacts;
import static com.draredex.TestSupport.idle;
import static com.draredex.TestSupport.pbx;
import static com.draredex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.genusys.commonlib.AppHelper;
import com.genusys.commonlib.CommonUtils;
import com.genusys.commonlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.PbxStandIn;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
	private PbxStandIn pbx;

	@After
	public void closePbx() throws Exception {
		// Relies on every test having set pbx through dial, ringing or pbx().
		pbx.close();
	}

	private ActivityController<CommonCallControl> start(Intent intent) {
		// Only create runs, so tests that need the screen started, paused or stopped move the
		// controller on themselves.
		return Robolectric.buildActivity(CommonCallControl.class, intent).create();
	}

	private ActivityController<CommonCallControl> dial(String number) throws Exception {
		pbx = pbx(10, 0.5);
		// The one-byte photo gives the contact a picture; the ringing test expects img_contact to
		// be visible.
		contacts().addContact("Anna Berg", new byte[] { 1 }, "555-0101");
		return start(new Intent(app(), CommonCallControl.class).putExtra("dialnum", number));
	}

	private ActivityController<CommonCallControl> connected() throws Exception {
		ActivityController<CommonCallControl> call = dial("555-0101");
		waitFor(() -> call.get().findViewById(R.id.chronometer) != null && !call.get().voip.checkBalance().equals(""));
		return call;
	}

	private ActivityController<CommonCallControl> ringing() throws Exception {
		pbx = pbx(10, 0.5);
		contacts().addContact("Bob Stone", new byte[] { 1 }, "5550199");
		// A balance reply shows the client has reached the PBX before the ring is sent.
		DraredexVoip.getInstance(app()).getBalance();
		waitFor(() -> !DraredexVoip.getInstance(app()).checkBalance().equals(""));
		pbx.ring("5550199", "Bob");
		// The app starts the call screen itself on a ring, and the test builds it from that
		// intent.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return start(shadowOf(app()).getNextStartedActivity());
	}

	private static String text(CommonCallControl call, int id) {
		return ((TextView) call.findViewById(id)).getText().toString();
	}

	private static int image(CommonCallControl call, int id) {
		// The resource id the drawable was made from, compared with R.drawable values.
		return shadowOf(((ImageView) call.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The types of the logged calls, oldest first. */
	private static String loggedTypes() {
		// Types in insertion order as digits, so "12" is one type-1 row followed by one type-2
		// row.
		Cursor c = app().openOrCreateDatabase("gtalkpbx", 0, null).rawQuery("SELECT type FROM calllog ORDER BY _id", null);
		StringBuilder types = new StringBuilder();
		while (c.moveToNext())
			types.append(c.getInt(0));
		c.close();
		return types.toString();
	}

	@Test
	public void anOutgoingCallShowsTheCallerAndConnects() throws Exception {
		CommonCallControl call = dial("555-0101").get();
		// Before connecting, name and number show on two lines, with the dash stripped from
		// "555-0101"; once connected, only the number remains.
		assertEquals("Anna Berg\n5550101", text(call, R.id.txtNumber));
		waitFor(() -> call.findViewById(R.id.chronometer) != null);
		assertEquals("5550101", text(call, R.id.txtNumber));

		// A new AppHelper makes sure the database and its tables exist before the direct insert.
		new AppHelper(app());
		app().openOrCreateDatabase("gtalkpbx", 0, null).execSQL("INSERT INTO pbxdirectory VALUES ('123456789', 'Front Desk', '12')");
		assertEquals("Front Desk\n123456789", text(start(new Intent(app(), CommonCallControl.class).putExtra("dialnum", "123456789")).get(), R.id.txtNumber));
		// With no dialnum extra, the screen finishes at once.
		assertTrue(start(new Intent(app(), CommonCallControl.class)).get().isFinishing());
	}

	@Test
	public void voiceMailIsNotLogged() throws Exception {
		CommonCallControl call = dial("*2").get();
		// "*2" is shown as Voice Mail, and hanging up finishes the screen without logging a row.
		assertEquals("Voice Mail\n*2", text(call, R.id.txtNumber));
		call.hangupPressed(null);
		assertTrue(call.isFinishing());
		assertEquals("", loggedTypes());
	}

	@Test
	public void anIncomingCallRingsWithTheContactAndIsAnswered() throws Exception {
		CommonCallControl call = ringing().get();
		// The status shows the contact's saved name, not the "Bob" sent with the ring.
		assertEquals("Bob Stone", text(call, R.id.txtStatus));
		assertEquals(View.VISIBLE, call.findViewById(R.id.img_contact).getVisibility());
		// Ringing takes full audio focus.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);
		call.answerpressed(null);
		waitFor(() -> call.findViewById(R.id.chronometer) != null);
		assertEquals("5550199", text(call, R.id.txtNumber));
	}

	@Test
	public void aRejectedCallIsLoggedIncomingAndAnUnansweredOneMissed() throws Exception {
		ringing().get().hangupPressed(null);
		// Rejecting the ringing call logs it as type 1.
		assertEquals("1", loggedTypes());

		pbx.ring("5550199", "Bob");
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		CommonCallControl call = start(shadowOf(app()).getNextStartedActivity()).get();
		// The PBX hangs up before the answer, so the call is logged as type 2 and a missed-call
		// notification is posted.
		pbx.hangup();
		waitFor(call::isFinishing);
		assertEquals("12", loggedTypes());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("You have 1 new misscall", shadowOf(nm).getNotification(CommonUtils.missedCallNotificationId).extras.getString("android.text"));
	}

	@Test
	public void theControlsFollowTheirButtonsAndTheKeysTypeAtTheCursor() throws Exception {
		CommonCallControl call = connected().get();
		call.findViewById(R.id.linSpeaker).performClick();
		call.findViewById(R.id.linMute).performClick();
		// Speaker and mute switch to their green icons, and the mic is muted.
		assertEquals(R.drawable.speker_grn, image(call, R.id.imgSpeaker));
		assertEquals(R.drawable.mute_grn, image(call, R.id.imgMute));
		assertTrue(DraredexVoip.getMicMute());
		call.findViewById(R.id.linBluetooth).performClick();
		assertTrue(call.voip.isBluetoothOn);
		// The Bluetooth icon changes only after the main looper runs.
		idle();
		assertEquals(R.drawable.bluetooth_dim, image(call, R.id.imgBluetooth));

		call.findViewById(R.id.linHold).performClick();
		// Hold completes asynchronously, so the test waits for onHold in each direction.
		waitFor(() -> call.onHold);
		assertEquals(R.drawable.hold_grn, image(call, R.id.imgHold));
		call.findViewById(R.id.linHold).performClick();
		waitFor(() -> !call.onHold);

		call.findViewById(R.id.linDial).performClick();
		assertEquals(View.VISIBLE, call.findViewById(R.id.linDialPad).getVisibility());
		EditText typed = (EditText) call.findViewById(R.id.txtShowNumber);
		typed.setText("13");
		// The cursor sits after "1". The 5 key, the 1 key and a long press on 1 each insert at the
		// cursor, giving "1"+"5"+"1"+"+"+"3" = "151+3".
		typed.setSelection(1);
		call.findViewById(R.id.p5).performClick();
		call.findViewById(R.id.px1).performClick();
		call.findViewById(R.id.px1).performLongClick();
		assertEquals("151+3", typed.getText().toString());
		call.findViewById(R.id.btn_hide).performClick();
		assertEquals(View.GONE, call.findViewById(R.id.linDialPad).getVisibility());
	}

	@Test
	public void hangingUpShowsTheDurationAndLogsTheCall() throws Exception {
		CommonCallControl call = connected().get();
		call.hangupPressed(null);
		// Hanging up right after connecting leaves the duration under 10 s, so it reads 00:00:0
		// followed by one digit.
		assertTrue(text(call, R.id.textView1).startsWith("Duration : 00:00:0"));
		// The outgoing call is logged as type 0, and lastcalled and lastbalance are saved for the
		// call log's rate dialog.
		assertEquals("0", loggedTypes());
		assertEquals("5550101", CommonUtils.prefs.getString("lastcalled", ""));
		assertEquals("TOASTBalance : 10.00", CommonUtils.prefs.getString("lastbalance", ""));
		waitFor(call::isFinishing);
	}

	@Test
	public void aRefusedCallShowsWhyAndCloses() throws Exception {
		// No contacts provider, so the contact lookup fails; the refusal must still be heard.
		pbx = pbx(0, 0.5);
		// With balance 0 the PBX refuses the call; the status must show why before the screen
		// finishes.
		CommonCallControl call = start(new Intent(app(), CommonCallControl.class).putExtra("dialnum", "5550101")).get();
		waitFor(() -> text(call, R.id.txtStatus).equals("Insufficient balance"));
		waitFor(call::isFinishing);
	}

	@Test
	public void theStatusShowsQualityNetworkAndBluetooth() throws Exception {
		CommonCallControl call = connected().get();
		// Quality "2" shows Bad in orange.
		call.sendBroadcast(new Intent(call.getString(R.string.ActionCallQuality)).putExtra("msg", "2"));
		idle();
		assertEquals("Bad", text(call, R.id.txtQuality));
		assertEquals(Color.parseColor("#f57c00"), ((TextView) call.findViewById(R.id.txtQuality)).getCurrentTextColor());
		call.sendBroadcast(new Intent(call.getString(R.string.ActionCallQuality)).putExtra("msg", "0"));
		// With no active network, the connectivity broadcast makes the status read No Network and
		// shows txtoRegister.
		shadowOf((ConnectivityManager) call.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		call.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Both Bluetooth extras true turn the icon green.
		call.sendBroadcast(new Intent(call.getString(R.string.bluetoothaction)).putExtra("bluetooth", true).putExtra("bluetoothstatus", true));
		idle();
		assertEquals("No Network", text(call, R.id.txtQuality));
		assertEquals(View.VISIBLE, call.findViewById(R.id.txtoRegister).getVisibility());
		assertEquals(R.drawable.bluetooth_green, image(call, R.id.imgBluetooth));
	}

	@Test
	public void inTheBackgroundTheCallIsNotifiedAndNearTheFaceTheKeysAreBlocked() throws Exception {
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// A maximum range of 5 makes a reading of 0 near and 5 far.
		shadowOf(proximity).setMaximumRange(5);
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(proximity);
		ActivityController<CommonCallControl> controller = connected();
		CommonCallControl call = controller.get();

		controller.start().resume();
		// Back sends the user home and keeps the call; stopping the screen then posts exactly one
		// notification.
		call.onBackPressed();
		assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		controller.pause().stop();
		assertEquals(1, shadowOf(nm).size());
		controller.restart().resume();

		// Near the face the controls are hidden and keys type nothing.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());
		assertEquals(View.GONE, call.findViewById(R.id.linContainer).getVisibility());
		call.onBtnClicked(call.findViewById(R.id.p5));
		assertEquals("", ((EditText) call.findViewById(R.id.txtShowNumber)).getText().toString());
		// A far reading shows the controls again.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5 }).build());
		assertEquals(View.VISIBLE, call.findViewById(R.id.linContainer).getVisibility());

		// A phone call going off-hook finishes the call screen, and destroying it removes the
		// notification.
		shadowOf((TelephonyManager) call.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(call.isFinishing());
		controller.destroy();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void comingBackAfterTheCallEndedClosesTheScreen() throws Exception {
		ActivityController<CommonCallControl> controller = connected();
		controller.start().resume().pause().stop();
		// The call ends while the screen is stopped, so restarting it finishes the screen.
		controller.get().voip.hangUpcall();
		controller.restart();
		waitFor(controller.get()::isFinishing);
	}

	@Test
	public void losingTheAudioFocusEndsTheCall() throws Exception {
		CommonCallControl call = ringing().get();
		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		// Losing audio focus while ringing finishes the screen.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(call.isFinishing());
	}
}
