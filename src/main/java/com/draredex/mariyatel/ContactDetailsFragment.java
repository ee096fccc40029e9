/*
 * newInstance stores the contact id and the display name as arguments, and onCreateView reads them
 * back from args. onCreateView queries that contact's phone rows from the contacts provider and
 * wraps each cursor row in a ListItem. It shows them with a ContactListAdapter whose taps come
 * back to onNumberSelected, which broadcasts ActionTabChange for MainActivity to turn into a call.
 */
package com.draredex.mariyatel;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.genusys.commonlib.BaseFragment;
import com.genusys.commonlib.ListItem;

import java.util.ArrayList;

/**
 * A contact's name and phone numbers; a tapped number is dialled.
 */
public class ContactDetailsFragment extends BaseFragment implements NumberSelectListener {

	public static ContactDetailsFragment newInstance(String contactId, String displayName) {
		ContactDetailsFragment f = new ContactDetailsFragment();
		Bundle args = new Bundle();
		args.putString("contactId", contactId);
		args.putString("displayName", displayName);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contactdetails, container, false);
		((TextView) v.findViewById(R.id.txtName)).setText(args.getString("displayName"));
		ArrayList<ListItem> numbers = new ArrayList<ListItem>();
		// Selects every phone row whose CONTACT_ID equals the argument, with all columns and the
		// provider's default order; a contact with no numbers gives an empty list.
		Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { args.getString("contactId") }, null);
		while (cursor.moveToNext())
			numbers.add(new ListItem(cursor));
		// Closed once the loop ends; the adapter only gets the ListItem list.
		cursor.close();
		ContactListAdapter adapter = new ContactListAdapter(activity, numbers, this);
		// The fragment serves as both the adapter's parent and its NumberSelectListener.
		adapter.setListener(this);
		RecyclerView list = (RecyclerView) v.findViewById(R.id.defaultList);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		return v;
	}

	/**
	 * Dials the number as the call log does, with the contact's name.
	 */
	@Override
	public void onNumberSelected(String number) {
		Intent intent = new Intent(getString(R.string.ActionTabChange));
		// Only digits and + * # are kept; for example, "(555) 12-34" becomes "5551234".
		intent.putExtra("number", utils.formatNumber(number));
		intent.putExtra("dialname", args.getString("displayName"));
		activity.sendBroadcast(intent);
	}
}
