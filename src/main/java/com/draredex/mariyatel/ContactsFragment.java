/*
 * Lists device contacts that have a phone number, sorted by display name, and filters them by name
 * as the user types. onCreateView loads the list when READ_CONTACTS is granted and requests it
 * otherwise; a later permission-callback broadcast then calls loadContacts, which builds the
 * adapter. Each keystroke reaches filterContacts through SearchTextWatcher, which re-queries the
 * provider into the same contacts list the adapter holds. Tab-change broadcasts and onPause hide
 * the keyboard.
 */
package com.draredex.mariyatel;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.genusys.commonlib.BaseFragment;
import com.genusys.commonlib.ListDivider;
import com.genusys.commonlib.ListItem;
import com.genusys.commonlib.RequestCodes;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends BaseFragment {
	private RecyclerView recyclerView;
	public List<String> names=new ArrayList<String>();
	public List<String> numbers=new ArrayList<String>();
	private ContactsAdapter adapter;
	private LinearLayoutManager layoutManager;
	private boolean noResults = false;
	private TextView noResultText;
	private View headerView = null;
	private int tabPosition;
	private EditText searchBox;
	public ArrayList<ListItem> contacts=new ArrayList<ListItem>();
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.contacts, container, false);
		recyclerView = (RecyclerView)v.findViewById(R.id.defaultList);
		noResultText=(TextView)v.findViewById(R.id.noResultShow);
		searchBox=(EditText)v.findViewById(R.id.searchTxt);
		searchBox.addTextChangedListener(new SearchTextWatcher(this));
		layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		if(activity.hasPermission("android.permission.READ_CONTACTS"))
			loadContacts();
		else
			activity.requestPermission("android.permission.READ_CONTACTS", RequestCodes.READ_CONTACTS);
		// If args is null the lookup throws and the tab position falls back to 3; a Bundle without
		// tabpos gives 0 instead.
		try {
			tabPosition= args.getInt("tabpos");
		} catch (Exception e) {
			tabPosition=3;
		}
		return v;

	}

	public void loadContacts(){
		// A second load, such as from a second grant, replaces the list instead of adding to it.
		contacts.clear();

		ContentResolver cr = activity.getContentResolver();
		// The HAS_PHONE_NUMBER='1' selection keeps only contacts with at least one number.
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, 
				null,
				ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'",
				null, 
				"DISPLAY_NAME");
		while (cursor.moveToNext()) {
			contacts.add(new ListItem(cursor));
		}
		cursor.close();

		// The adapter wraps this same contacts list, which filterContacts later edits in place
		// before notifying it.
		adapter=new ContactsAdapter(activity, contacts,this);
		adapter.setListener(new ContactSelectListener(this));
		if(recyclerView.getItemDecorationCount()==0)
			recyclerView.addItemDecoration(new ListDivider(getActivity(),
				ListDivider.VERTICAL
		));
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onBroadcast(Intent i) {
		// Any exception while reading the extras is swallowed, so super.onBroadcast still runs.
		try{
			if(i.hasExtra(getString(R.string.GSLFRAGACTION))){

				if(i.getExtras().get(getString(R.string.GSLFRAGACTION)).toString().equalsIgnoreCase(getString(R.string.ActionTabChangeNotice))){

					int oldPos=i.getExtras().getInt("oldtab");
					// The keyboard is hidden only when the tab being left is this one.
					if(oldPos==tabPosition){
						utils.hideKeyboard( getView());
					}
				}
				else if(i.getExtras().get(getString(R.string.GSLFRAGACTION)).toString().equalsIgnoreCase(getString(R.string.ActionPermissionCallback))){

					// Only the result of this fragment's own contacts request is acted on, and
					// only when permission was granted.
					if(i.getExtras().getInt(getString(R.string.fReqCode))==RequestCodes.READ_CONTACTS){
						if(activity.hasPermission("android.permission.READ_CONTACTS")){
							loadContacts();
						}
					}

				}

			}
		}catch(Exception e){


		}
		super.onBroadcast(i);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Failures while hiding the keyboard are ignored.
		try {
			utils.hideKeyboard( getView());
		} catch (Exception e) {
		}

	}

	protected void filterContacts(CharSequence cs){
		// Until the contacts are loaded there is no adapter, and maybe no permission to query.
		if(adapter==null)
			return;
		// Wrapping the text in % makes LIKE match it anywhere in the name, so "an" matches "Dana";
		// empty text gives %% and matches every name.
		String keyword="%"+cs.toString()+"%";
		String fieldName=ContactsContract.Contacts.DISPLAY_NAME.toLowerCase();
		ContentResolver cr = activity.getContentResolver();
		// the search text is passed as a selection argument so quotes in it cannot break the query
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, 
				null,
				ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1' AND "
						+fieldName+" like ?",
				new String[]{keyword}, 
				"DISPLAY_NAME");
		// Cleared in place because the adapter holds this list; notifyDataSetChanged then redraws
		// it with the new matches.
		contacts.clear();
		while (cursor.moveToNext()) {
			contacts.add(new ListItem(cursor));
		}
		cursor.close();
		adapter.notifyDataSetChanged();
		updateEmptyState();
	}

	private void updateEmptyState(){
		if(contacts.size()==0){
			noResults=true;
			noResultText.setVisibility(View.VISIBLE);
		}
		else{
			noResults=false;
			noResultText.setVisibility(View.GONE);
		}
	}
}
