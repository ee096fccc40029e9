/*
 * Shows the call history stored in the calllog table of the app's gtalkpbx database, grouped under
 * Today, Yesterday or MM-dd-yyyy headers, and after each call reports the last call's per-minute
 * rate from the change in balance. loadCallLog reads the rows for the saved brand code into maps
 * and collects section labels in the order it first meets them. It then builds the header and row
 * items that setupList gives to a new CallLogAdapter. onBroadcast reloads on each call-log update
 * and runs checkBalanceUpdate, whose awaitingBalance flag lets one later balance broadcast repeat
 * the check while the balance has not changed yet.
 */
package com.draredex.mariyatel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.genusys.commonlib.BaseFragment;
import com.genusys.commonlib.ListDivider;
import com.genusys.commonlib.ListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CallLogFragment extends BaseFragment {
	private RecyclerView recyclerView;
	private CallLogAdapter adapter;
	private ArrayList<ListItem> items;
	private LinearLayoutManager layoutManager;
	private ArrayList<String> names;
	public  ArrayList<HashMap<String, Object>> rows;
	public String filterText="";
	public String brandCode="";
	public String tableName = "calllog";
	private String pendingNumber="";
	ArrayList<String> headers = new ArrayList<String>();
	ArrayList<String> sectionNames=new ArrayList<String>();
	TextView noRecordText;
	public boolean awaitingBalance=false;
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.calllog, container, false);
		// With no saved brand code, the literal text "null" is the uid the query matches.
		brandCode= utils.prefs.getString(getString(R.string.brand_code), "");
		if(brandCode.equalsIgnoreCase(""))
			brandCode="null";
		noRecordText=(TextView)v.findViewById(R.id.txtNoRecord);
		names=new ArrayList<String>();
		recyclerView = (RecyclerView)v.findViewById(R.id.defaultList);
		layoutManager = new LinearLayoutManager(activity);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		loadCallLog(false);
		// Registers the update action that onBroadcast checks for.
		activity.registerAction(getString(R.string.ActCallLogUpdate));
		return v;
	}
	
	/**
	 * Clears and refills the four shared lists, so a repeated load replaces the list rather than
	 * adding to it. When forSearch is true, setupList is skipped and only the no-record text is
	 * updated.
	 */
	private void loadCallLog(boolean forSearch){
		if(sectionNames==null)
			sectionNames=new ArrayList<String>();
		else
			sectionNames.clear();
		if(headers==null)
			headers=new ArrayList<String>();
		else
			headers.clear();
		 if(items==null)
			 items=new ArrayList<ListItem>();
		 else
			 items.clear();
		 if(rows==null)
			 rows=new ArrayList<HashMap<String, Object>>();
		 else
			 rows.clear();
			SQLiteDatabase db=activity.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE, null);

			
			String where="uid = ?";
			// Newest rows come first, so sections also come out newest first, because labels are
			// collected in the order they are first seen.
			Cursor c = db.query(tableName, null, where, new String[] {brandCode},null, null,
		           " _id DESC");
			int rwCount=c.getCount();
			if(rwCount>0){
			c.moveToFirst();
			while (!c.isAfterLast()) {
				 int sdateIndex=c.getColumnIndex("date");
				 int sdurIndex=c.getColumnIndex("duration");
				 int snumIndex=c.getColumnIndex("number");
				 int snameIndex=c.getColumnIndex("name");
				 int sIdIndex=c.getColumnIndex("_id");
				 int typeIndex=c.getColumnIndex("type");
				 String sdate= c.getString(sdateIndex);
				 String sdur= c.getString(sdurIndex);
				 String snum= c.getString(snumIndex);
				 String sName=c.getString(snameIndex);
				 int sId=c.getInt(sIdIndex);
				 int sType=c.getInt(typeIndex);
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"MM-dd-yyyy");
				SimpleDateFormat dateFormat1 = new SimpleDateFormat(
						"MM-dd-yyyy hh:mm a");
				// The date column holds epoch milliseconds as text; a non-numeric value makes
				// Long.parseLong throw.
				String headerdate = dateFormat.format(new Date(Long.parseLong(sdate)));
				String finaldate = dateFormat1.format(new Date(Long.parseLong(sdate)));
				Calendar calThen =  Calendar.getInstance();
				calThen.setTimeInMillis(Long.parseLong(sdate));
				Calendar today = Calendar.getInstance();
				Calendar yesterday = Calendar.getInstance();
				// Calendar.add rolls across month and year ends, so on the first day of a year
				// this is the last day of the year before.
				yesterday.add(Calendar.DAY_OF_YEAR, -1);
				if(isSameDay(calThen, today))
					headerdate="Today";
				else if(isSameDay(calThen, yesterday))
					headerdate="Yesterday";
				 HashMap<String, Object> map = new HashMap<String, Object>();
				 map.put("calltype", ""+sType);
				 map.put("did", "000000");
				 map.put("time", formatDuration(sdur));
				 map.put("date",finaldate);
				 map.put("id", ""+sId);
				 map.put("insection",headerdate);
				 if(!sectionNames.contains(headerdate))
					sectionNames.add(headerdate);
				 map.put("callnum", "000000");
				 map.put("number", snum);
				 // A null name from the database is stored as an empty string.
				 if(sName!=null)
				 map.put("name", sName);
				 else
				 map.put("name","");	
				 // isUrl is false for every call row; the loop below passes it as the ListItem
				 // flag, where headers pass true.
				 map.put("isUrl", false);
				 map.put("mcount", false);
				 rows.add(map);
				c.moveToNext();
				
			}
			}
			c.close();
			db.close();
			// For each section, adds its header once and then every row whose insection label
			// matches. Rows tagged Today, Today, Yesterday give header Today, two rows, header
			// Yesterday, one row. The work grows as sections times rows.
			for (int k = 0; k < sectionNames.size(); k++) {
				String row_header;
				if (!headers.contains(sectionNames.get(k))) {
					headers.add(sectionNames.get(k));
					row_header = sectionNames.get(k);
					HashMap<String, Object> h = new HashMap<String, Object>();
					h.put("data", row_header);
					ListItem obj = new ListItem(h, true);
					items.add(obj);
				}
				for (int l = 0; l < rows.size(); l++) {
					HashMap<String, Object> row = rows.get(l);
					boolean bv=((Boolean)row.get("isUrl")).booleanValue();
					ListItem obj = new ListItem(row,bv);
					if (sectionNames.get(k).equals(row.get("insection")))
						items.add(obj);
				}

			}
		if(!forSearch)	
			setupList();
		else
			noRecordText.setVisibility(items.size()==0?View.VISIBLE:View.GONE);	
		
	}

	/**
	 * An update action reloads the list, clears awaitingBalance and checks the balance. A balance
	 * action repeats the check only while an earlier check found the balance unchanged.
	 */
	@Override
	public void onBroadcast(Intent i) {
		super.onBroadcast(i);
		if(i.hasExtra(getString(R.string.GSLFRAGACTION))){
			if(i.getExtras().get(getString(R.string.GSLFRAGACTION)).toString().equalsIgnoreCase(getString(R.string.ActCallLogUpdate))){
				loadCallLog(false);
				awaitingBalance=false;
				utils.log("Calculating last call rate", "Balance");
				checkBalanceUpdate();
			}
			else if(i.getExtras().get(getString(R.string.GSLFRAGACTION)).toString().equalsIgnoreCase(getString(R.string.balanceaction))){
				utils.log("checkbalance received,value = "+awaitingBalance, "Balance");
				if(awaitingBalance)
					checkBalanceUpdate();
			}
		}

	}

	@SuppressLint("NewApi")
	void copyToClipboard(String number){
		// Below Honeycomb only the text-based clipboard exists; later versions take a ClipData
		// holding a plain-text clip.
		if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB){
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(number);
		}
		else{

			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
					activity.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", number);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Compares the balance saved before the call with the one voip reports now. Both are expected
	 * as text with a TOAST marker and a value after a colon, and the part after the first colon is
	 * parsed as a number.
	 */
	private void checkBalanceUpdate(){
		final String lastBalance=utils.prefs.getString(getString(R.string.lastbalance), "");
		final String lastnumber=utils.prefs.getString(getString(R.string.lastcalled), "");
		final String lastDuration=utils.prefs.getString(getString(R.string.lastcallduration), "");
		String currentBalance=activity.voip.checkBalance();
		// Without a saved balance, or without a TOAST marker in the current one, there is nothing
		// to compare, so waiting stops.
		if(!lastBalance.equalsIgnoreCase("")&&currentBalance.contains("TOAST")){
			String oldBalance=lastBalance.replace("TOAST", "");
			String newBalance=currentBalance.replace("TOAST", "");
			String[] oldB=oldBalance.split(":");
			String[] newB=newBalance.split(":");
			oldBalance=oldB[1].trim();
			newBalance=newB[1].trim();
			// Duration seconds round up to whole minutes, with a minimum of one. 125 s is 2
			// minutes with 5 s left over, so 3 minutes; 0 s gives 1.
			int nminutes=utils.toInt(lastDuration)/60;
			if(utils.toInt(lastDuration)%60>0)
				nminutes++;
			if(nminutes==0)
				nminutes=1;
			String mcount=nminutes+" minute";
			mcount+=nminutes>1?"s.":".";
			double bal=0.00;
			double nbal=0.00;
			bal=Double.parseDouble(oldBalance);
			nbal=Double.parseDouble(newBalance);
			utils.log("old balance : "+bal+" new balance "+nbal, "Balance");
			// A drop means the call was charged. The saved values are cleared so the same call is
			// not reported again, and the rate is the drop per minute: 10.00 to 9.40 over 3
			// minutes gives $0.20.
			if(bal>nbal){
				utils.log("Showing balance broadcatst", "Balance");
				utils.editor.putString(getString(R.string.lastbalance), "");
				utils.editor.putString(getString(R.string.lastcalled), "");
				utils.editor.putString(getString(R.string.lastcallduration), "");
				utils.editor.commit();
				double cVal=bal-nbal;
				cVal=cVal/nminutes;
				awaitingBalance=false;
				activity.showAlert("Duration of last Call to  "+lastnumber+" was <br/>"+mcount+"<br/>Rate = $"+String.format("%.2f",cVal)+"<br/>Current Balance : "+newBalance,true,"",getString(R.string.OK));
			}
			else if(bal==nbal){
				utils.log("Balance same,waiting for checkbalance", "Balance");
				if(!awaitingBalance)
					awaitingBalance=true;
				else
					awaitingBalance=false;
			}
		}
		else{
			awaitingBalance=false;
		}
		
	}

	/**
	 * Builds a new adapter over items on every call, with a CallLogActionListener for row actions.
	 */
	private void setupList(){
		adapter=new CallLogAdapter(activity, items,this);
		adapter.setListener(new CallLogActionListener(this));
		// Each update broadcast sets up the list again on the same view; one divider is enough.
		if(recyclerView.getItemDecorationCount()==0)
			recyclerView.addItemDecoration(new ListDivider(getActivity(),
				ListDivider.VERTICAL
		));
		recyclerView.setAdapter(adapter);
        noRecordText.setVisibility(items.size()==0?View.VISIBLE:View.GONE);
	}


	/**
	 * The number is committed to the doDial preference before the tab-change broadcast goes out.
	 * The broadcast carries the formatted number and the name.
	 */
	protected void dialNumber(String number,String name){

		utils.editor.putString("doDial", number);
		utils.editor.commit();

		Intent intent=new Intent(getString(R.string.ActionTabChange));
		intent.putExtra("number", utils.formatNumber(number));
		intent.putExtra("dialname", name);
		activity.sendBroadcast(intent);
		utils.debug("broadcast send ");
	}



	/**
	 * Two calendars fall on the same day when era, year and day of year all match; a null argument
	 * gives false.
	 */
	private boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null)
			return false;
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1
				.get(Calendar.DAY_OF_YEAR) == cal2
				.get(Calendar.DAY_OF_YEAR));
	}
	//duration format
	private String formatDuration(String seconds){
		// Splits whole seconds into zero-padded HH:MM:SS. 3725 is 1 hour with 125 left, which is 2
		// minutes and 5 seconds, giving 01:02:05. Hours of 100 or more print in full, and a
		// non-integer string throws.
		int sInt=Integer.parseInt(seconds);
		String secondsToDisplay="";
		int hours=sInt / 3600;

		int leftOver=sInt % 3600;

		int minutes=leftOver / 60;

		int secondsLeft=leftOver%60;


		secondsToDisplay=(hours<10?"0"+hours:hours)+":"+(minutes<10?"0"+minutes:minutes)+":"+(secondsLeft<10?"0"+secondsLeft:secondsLeft);

		return secondsToDisplay;
		
	}
}
