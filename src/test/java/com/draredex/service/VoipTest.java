package com.draredex.service;

import static com.draredex.TestSupport.app;
import static com.draredex.TestSupport.broadcasts;
import static com.draredex.TestSupport.pbx;
import static com.draredex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.genusys.commonlib.BaseActivity;
import com.genusys.commonlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.PbxStandIn;

@RunWith(RobolectricTestRunner.class)
public class VoipTest {
	private PbxStandIn pbx;
	private DraredexVoip voip;

	/** A client whose link is open: it knows the balance. */
	private void connect(double balance) throws Exception {
		// Returns only once checkBalance is no longer empty, that is after the BALANCE request
		// sent by getBalance has been answered, so every later step has a working link.
		pbx = pbx(balance, 0.5);
		voip = DraredexVoip.getInstance(app());
		voip.getBalance();
		waitFor(() -> !voip.checkBalance().equals(""));
	}

	@After
	public void closePbx() throws Exception {
		// Null when a test, such as the link-failure one, never called connect.
		if (pbx != null)
			pbx.close();
	}

	private static List<String> extras(int action, String key) {
		List<String> found = new ArrayList<String>();
		for (Intent i : broadcasts(action))
			found.add(String.valueOf(i.getExtras().get(key)));
		return found;
	}

	@Test
	public void aCallRingsConnectsAndIsChargedPerStartedMinute() throws Exception {
		connect(10);
		assertEquals("TOASTBalance : 10.00", voip.checkBalance());
		voip.makeCall("5550101");
		waitFor(() -> extras(R.string.callbroadcast, "code").size() == 2);
		assertEquals("[180, 200]", extras(R.string.callbroadcast, "code").toString());
		assertTrue(voip.isCallRunning());
		assertTrue(extras(R.string.ActionCallQuality, "msg").get(0).matches("[1-5]"));

		voip.hangUpcall();
		voip.getBalance();
		waitFor(() -> voip.checkBalance().equals("TOASTBalance : 9.50"));
		assertFalse(voip.isCallRunning());
		assertTrue(broadcasts(R.string.balanceaction).size() >= 2);
	}

	@Test
	public void aNumberWithoutDigitsOrAnEmptyBalanceIsRefused() throws Exception {
		connect(0);
		voip.makeCall("abc");
		voip.makeCall("5550101");
		waitFor(() -> extras(R.string.callbroadcast, "code").size() == 2);
		assertEquals("[400, 600]", extras(R.string.callbroadcast, "code").toString());
		assertFalse(voip.isCallRunning());
	}

	@Test
	public void dtmfOfTheLiveCallIsAcceptedAndOfAnotherCallNot() throws Exception {
		connect(10);
		voip.makeCall("5550101");
		voip.sendDTMFToServer(10, 0);
		voip.callId = "another";
		voip.sendDTMFToServer(11, 0);
		waitFor(() -> broadcasts(R.string.ACTION_GSLMESSAGE).size() == 2);
		List<String> codes = new ArrayList<String>();
		for (String message : extras(R.string.ACTION_GSLMESSAGE, app().getString(R.string.GSLMESSAGE)))
			codes.add(BaseActivity.parseParams(message).get("ResCode"));
		assertEquals("[200, 404]", codes.toString());
	}

	@Test
	public void anIncomingCallStartsTheCallScreenAndTheCallerGivingUpIsAnnounced() throws Exception {
		connect(10);
		pbx.ring("5550199", "Bob");
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent ringing = shadowOf(app()).getNextStartedActivity();
		assertEquals(CommonCallControl.class.getName(), ringing.getComponent().getClassName());
		assertTrue(ringing.hasExtra("Incoming"));
		assertEquals("Bob", ringing.getStringExtra("name"));
		assertEquals("5550199", ringing.getStringExtra("uid"));
		assertTrue(voip.isCallRunning());

		// Hanging up before the call was answered gives 901 rather than 900.
		pbx.hangup();
		waitFor(() -> extras(R.string.callbroadcast, "code").contains("901"));
		assertFalse(voip.isCallRunning());
	}

	@Test
	public void theQualityIsZeroWhenTheLinkFails() throws Exception {
		// Binding to port 0 and closing again yields a port that nothing listens on, so the link
		// to that server fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("server", "127.0.0.1:" + closed.getLocalPort()).commit();
		DraredexVoip.getInstance(app()).getBalance();
		waitFor(() -> extras(R.string.ActionCallQuality, "msg").contains("0"));
	}
}
