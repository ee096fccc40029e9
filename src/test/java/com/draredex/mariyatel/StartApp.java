/*
 * Builds the main screen with two contacts and a PbxStandIn on loopback, and lays the window out
 * at 480 by 800. It walks the view tree to print every visible non-empty text, then writes the
 * drawn screen to target/main-screen.png. NATIVE graphics mode makes the drawing produce real
 * pixels.
 */
package com.draredex.mariyatel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.ContactsProviderStandIn;
import stubs.PbxStandIn;

/**
 * Starts the app under Robolectric, as a phone would, with the stand-in contacts and PBX; prints
 * the texts of the main screen and saves it as target/main-screen.png. Run by the README's start
 * command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reports. The server pref is
		// written before the activity starts, so the app connects there.
		PbxStandIn pbx = new PbxStandIn(0, 10, 0.5);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server", "127.0.0.1:" + pbx.getPort()).commit();
		ContactsProviderStandIn contacts = Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
		contacts.addContact("Anna Berg", null, "+46 70 123 45 67");
		contacts.addContact("Joanne Smith", null, "555-0100");
		// Granted before the activity starts, so the contacts tab loads at once and shows both
		// names.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out by hand gives the decor view a fixed 480 by 800 size to draw.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream fails if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved as target/main-screen.png");
		pbx.close();
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped with its whole subtree, so the hidden tab's texts
		// are not printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
