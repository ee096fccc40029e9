/*
 * Robolectric tests of MainActivity's contacts tab, fed by a ContactsProviderStandIn under the
 * contacts authority. The list holds only contacts that have a number, sorted by name, and it
 * loads only on a READ_CONTACTS grant for the matching request code. Search filters by any part of
 * the name. A contact opens a details fragment whose numbers dial. The keyboard is hidden when the
 * tab is left or the activity paused. The details fragment, once pushed, is fragment 2.
 */
package com.draredex.mariyatel;

import static com.draredex.TestSupport.contacts;
import static com.draredex.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.draredex.TestSupport;
import com.draredex.service.CommonCallControl;
import com.genusys.commonlib.ListItem;
import com.genusys.commonlib.RequestCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private static ContactsFragment contactsTab(MainActivity activity) {
		// The contacts tab is the first fragment added.
		return (ContactsFragment) activity.getSupportFragmentManager().getFragments().get(0);
	}

	private static List<String> names(ContactsFragment tab) {
		List<String> names = new ArrayList<String>();
		// Reads the tab's loaded and search-filtered list, not what the RecyclerView shows.
		for (ListItem item : tab.contacts)
			names.add(item.displayName);
		return names;
	}

	@Test
	public void listsContactsWithANumberByName() {
		ContactsProviderStandIn stand = contacts();
		stand.addContact("Zoe Park", null, "555-0101");
		// A contact with no number is left out, so the list below has two rows.
		stand.addContact("No Number", null);
		stand.addContact("Anna Berg", null, "555-0102");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		idle();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.defaultList);
		assertEquals(2, list.getChildCount());
		// Anna comes first though added after Zoe, because the list is sorted by name.
		assertEquals("Anna Berg", ((TextView) list.getChildAt(0).findViewById(R.id.cell1)).getText().toString());
		assertEquals("Zoe Park", ((TextView) list.getChildAt(1).findViewById(R.id.cell1)).getText().toString());
	}

	@Test
	public void asksForContactsAndLoadsOnlyOnTheGrantOfItsRequest() {
		contacts().addContact("Anna Berg", null, "555-0102");
		// contacts() granted the permission, so it is taken back here to force the request.
		shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.READ_CONTACTS);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(RequestCodes.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestCode);
		String[] asked = { Manifest.permission.READ_CONTACTS };
		// A denied result loads nothing, and typing a search afterwards still finds nothing.
		activity.onRequestPermissionsResult(RequestCodes.READ_CONTACTS, asked, new int[] { PackageManager.PERMISSION_DENIED });
		((EditText) activity.findViewById(R.id.searchTxt)).setText("a");
		assertTrue(contactsTab(activity).contacts.isEmpty());

		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The permission is granted now, but the result carries another request code, so the list
		// stays empty; loading follows the code and the result together.
		activity.onRequestPermissionsResult(RequestCodes.READ_CONTACTS + 1, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(contactsTab(activity).contacts.isEmpty());
		// Granted twice, as when two requests were answered: the list loads again, not on top.
		activity.onRequestPermissionsResult(RequestCodes.READ_CONTACTS, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		// The second grant replaces the list, so Anna appears once.
		activity.onRequestPermissionsResult(RequestCodes.READ_CONTACTS, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("[Anna Berg]", names(contactsTab(activity)).toString());
	}

	@Test
	public void searchFiltersByAnyPartOfTheName() {
		ContactsProviderStandIn stand = contacts();
		stand.addContact("Anna Berg", null, "555-0102");
		stand.addContact("Joanne Smith", null, "555-0103");
		stand.addContact("Bob Stone", null, "555-0104");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		EditText search = (EditText) activity.findViewById(R.id.searchTxt);
		View noResult = activity.findViewById(R.id.noResultShow);

		// "ann" matches the start of "Anna" and the middle of "Joanne", so the match ignores case
		// and position.
		search.setText("ann");
		assertEquals("[Anna Berg, Joanne Smith]", names(contactsTab(activity)).toString());
		search.setText("xyz");
		assertTrue(names(contactsTab(activity)).isEmpty());
		// With no match the noResult view is shown; clearing the search restores all 3 and hides
		// it.
		assertEquals(View.VISIBLE, noResult.getVisibility());
		search.setText("");
		assertEquals(3, contactsTab(activity).contacts.size());
		assertEquals(View.GONE, noResult.getVisibility());
	}

	@Test
	public void aContactOpensItsNumbersAndANumberDials() {
		// One contact with two numbers, so the details list has two rows.
		contacts().addContact("Anna Berg", null, "+46 70-123", "555 0102");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		idle();
		((RecyclerView) activity.findViewById(R.id.defaultList)).getChildAt(0).performClick();
		idle();
		// The details fragment is added after the two tabs, as fragment 2.
		ContactDetailsFragment details = (ContactDetailsFragment) activity.getSupportFragmentManager().getFragments().get(2);
		assertEquals("Anna Berg", ((TextView) details.getView().findViewById(R.id.txtName)).getText().toString());
		RecyclerView numbers = (RecyclerView) details.getView().findViewById(R.id.defaultList);
		assertEquals(2, numbers.getChildCount());
		// The list shows a number as stored, space included.
		assertEquals("555 0102", ((TextView) numbers.getChildAt(1).findViewById(R.id.cell1)).getText().toString());

		numbers.getChildAt(0).performClick();
		idle();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommonCallControl.class.getName(), call.getComponent().getClassName());
		// Dialling strips spaces and dashes but keeps the plus, so "+46 70-123" becomes
		// "+4670123".
		assertEquals("+4670123", call.getStringExtra("dialnum"));
		assertEquals("Anna Berg", call.getStringExtra("dialname"));

		// Back pops the details fragment's back-stack entry and shows the contacts tab again.
		activity.onBackPressed();
		idle();
		assertTrue(contactsTab(activity).isVisible());
	}

	@Test
	public void leavingOrPausingTheContactsTabHidesTheKeyboard() {
		contacts();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View search = activity.findViewById(R.id.searchTxt);

		imm.showSoftInput(search, 0);
		// Switching to the call log hides the keyboard.
		activity.findViewById(R.id.tabCallLog).performClick();
		idle();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		imm.showSoftInput(search, 0);
		activity.findViewById(R.id.tabContacts).performClick();
		idle();
		// Returning to contacts leaves a keyboard shown just before still visible, so only leaving
		// hides it.
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// Pausing the activity hides it as well.
		controller.pause();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}
}
