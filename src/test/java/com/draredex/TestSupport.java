package com.draredex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ContactsProviderStandIn;
import stubs.PbxStandIn;

/** What the tests share: the stand-ins, the main looper and the broadcasts sent. */
public final class TestSupport {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle();
			if (condition.getAsBoolean())
				return;
		}
		throw new AssertionError("timed out");
	}

	/** A stand-in PBX on a free loopback port, set as the app's server. */
	public static PbxStandIn pbx(double balance, double rate) throws IOException {
		PbxStandIn pbx = new PbxStandIn(0, balance, rate);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("server", "127.0.0.1:" + pbx.getPort()).commit();
		return pbx;
	}

	/** The contacts stand-in, with READ_CONTACTS granted. */
	public static ContactsProviderStandIn contacts() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		return Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
	}

	public static List<Intent> broadcasts(int action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (i.getAction().equals(app().getString(action)))
				found.add(i);
		return found;
	}
}
