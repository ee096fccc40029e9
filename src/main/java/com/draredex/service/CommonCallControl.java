/*
 * Drives the screen for one VoIP call, outgoing or incoming, on top of the shared `voip` object
 * and `utils` helpers from BaseActivity. onCreateActivity picks the layout from the "Incoming"
 * extra, resolves a display name from extras and contact lookups, then registers broadcast
 * actions, a proximity listener and a call-state listener. Broadcasts then move the call along:
 * code 200 swaps in the in-call layout and starts the chronometer through onCallConnected, and
 * listed failure codes start CallFailedRunnable. The end paths (hangupPressed, hangUp, finishCall)
 * set callEnded and go through endCall or logCall before finishing. The flags callConnected,
 * callEnded, hangupRequested, dialpadHidden and onHold are read across these paths and by the
 * listener objects built with this activity.
 */
package com.draredex.service;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.genusys.commonlib.BaseActivity;
import com.genusys.commonlib.CommonUtils;
import com.genusys.commonlib.R;
import com.genusys.commonlib.shimmer.ShimmerEffect;
import com.genusys.commonlib.shimmer.ShimmerTextView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;

public class CommonCallControl extends BaseActivity {
	private TextView statusText, numberText;
	private SensorManager sensorManager;
	/**
	 * callConnected is set only at the end of onCallConnected. callEnded stops the background
	 * notification in onStop and the quality updates. isVoiceMail makes logCall skip the entry
	 * entirely.
	 */
	private boolean callConnected = false, callEnded = false, isVoiceMail = false;
	/**
	 * Flipped only when the server confirms a hold or unhold in onBroadcastReceived;
	 * sendHoldRequest reads it to choose which method to send.
	 */
	public boolean onHold = false;
	private TelephonyManager telephonyManager;
	private SignalStrengthListener phoneStateListener;
	private AudioManager audioManager;
	/**
	 * Set when the call is placed, or when the incoming screen opens, and reset on connect;
	 * logCall derives the logged date and duration from it.
	 */
	private long callStartTime;
	private String phoneNumber;
	private Chronometer cTimer;
	/**
	 * While true, onBtnClicked ignores key presses; onCallConnected reapplies it after swapping
	 * layouts.
	 */
	boolean dialpadHidden = false;
	private ImageView bluethoothImage;
	private Dialog dialog;
	private LinearLayout linBluetooth;
	EditText numberInput;
	/**
	 * Comes from the "Incoming" extra and selects the layout, the audio focus request, the log
	 * type and whether onBacgroundServiceStarted places a call.
	 */
	private boolean isIncoming = false;
	String callMessage = "";

	@Override
	public void onBacgroundServiceStarted() {
		// Only outgoing screens act here: with a "dialnum" extra the call is placed, otherwise
		// there is nothing to dial and the screen closes. Incoming screens wait for the call
		// broadcast instead.
		if (!isIncoming) {
			if (getIntent().hasExtra("dialnum"))
				placeCall();
			else
				finish();
		}

	}

	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		isIncoming = getIntent().hasExtra("Incoming");
		onHold = false;

		if (isIncoming) {
			// Lets the incoming screen appear over the lock screen, wake the display and stay on
			// while ringing.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// onDestroy calls voip.cancelAudioFocus to pair with this request.
			audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

			hangupRequested = false;
		}
		// The views looked up after this must exist in whichever layout is chosen; failed lookups
		// fall into the catch below.
		setContentView(isIncoming ? R.layout.incomingslider : R.layout.calling);
		keepScreenOn();

		statusText = (TextView) findViewById(R.id.txtStatus);
		numberText = (TextView) findViewById(R.id.txtNumber);
		try {
			if (!isIncoming) {
				setupSpeakerButton();
				setupBluetooth();

				// A missing "dialnum" extra throws here, and the outer catch logs it and skips the
				// rest of the name setup.
				phoneNumber = getIntent().getExtras().getString("dialnum");

				try {
					if (getIntent().hasExtra("dialname"))
						contactName = getIntent().getExtras().getString("dialname");
				} catch (Exception e) {
					contactName = "";
				}

				// A "*2" prefix forces the name "Voice Mail", which then marks the call as
				// voicemail so logCall writes no entry.
				if (phoneNumber.startsWith("*2")) {
					contactName = "Voice Mail";
				}
				if (contactName.equalsIgnoreCase("Voice Mail"))
					isVoiceMail = true;

				// Only a number of exactly nine characters, such as "123456789", is resolved
				// through utils.getNameForNumber below.
				if (phoneNumber.length() == 9)
					fullNumberFlag = 1;
				// Re-reading "dialname" can replace the "Voice Mail" name, but isVoiceMail has
				// already been decided above and is unaffected.
				try {
					if (getIntent().hasExtra("dialname"))
						contactName = getIntent().getExtras().getString("dialname");
				} catch (Exception e) {
					contactName = "";
				}
				if (fullNumberFlag == 1) {
					String tmpName = utils.getNameForNumber(phoneNumber, false, true);
					if (!tmpName.equalsIgnoreCase(""))
						contactName = tmpName;

				}

				String bivrNumber = CommonUtils.prefs.getString("BIVR", "");

				// A number equal to the stored "BIVR" preference counts as voicemail and skips the
				// contacts lookup; otherwise a non-empty contacts name replaces the current one.
				if (phoneNumber.equalsIgnoreCase(bivrNumber)) {
					isVoiceMail = true;
				} else {
					String tmpName = lookupContactName(phoneNumber);
					contactName = tmpName.equalsIgnoreCase("") ? contactName : tmpName;
				}

				if (!phoneNumber.startsWith("*2")) {
					numberText.setText(phoneNumber);

				} else {
					numberText.setText(contactName);
				}

				// Any "*" prefix marks voicemail, not just "*2".
				if (phoneNumber.startsWith("*")) {
					isVoiceMail = true;
				} else {
					String tmpName = lookupContactName(phoneNumber);
					contactName = tmpName.equalsIgnoreCase("") ? contactName : tmpName;
				}

				// With a name the label has two lines, for example "Office" above the formatted
				// number; without one it shows only the formatted number.
				if (contactName != null && !contactName.equalsIgnoreCase(""))
					numberText.setText(contactName + "\n" + utils.formatNumber(phoneNumber));
				else
					numberText.setText(utils.formatNumber(phoneNumber));

				// From here on phoneNumber holds the formatted form, which is what placeCall dials
				// and logCall records.
				phoneNumber = utils.formatNumber(phoneNumber);

			} else {
				String msg = getIntent().getExtras().getString("msg");
				String name = getIntent().getExtras().getString("name");
				String num = getIntent().getExtras().getString("num");
				String uid = getIntent().getExtras().getString("uid");
				// An empty "uid" falls back to "num"; a null "uid" throws and is caught by the
				// outer catch.
				if (uid.equalsIgnoreCase(""))
					uid = num;
				boolean isPbx = getIntent().getExtras().getBoolean("IsPbx");
				// For PBX calls a non-empty PBX name replaces the "name" extra.
				if (isPbx) {
					String pbxName = utils.getPbxName(uid, true);
					utils.logWithTag("tmpName = " + pbxName, "GCM");
					if (!pbxName.equalsIgnoreCase(""))
						name = pbxName;
				}

				// Returns the contact's name and, as a side effect, may set contactPhoto; the
				// photo is shown before the extension fallback is tried.
				String tmpName = lookupContactNameAndPhoto(this, uid);
				startShimmer();
				if (contactPhoto != null) {
					try {
						ImageView imgContact = (ImageView) findViewById(R.id.img_contact);
						imgContact.setImageBitmap(contactPhoto);
						imgContact.setVisibility(View.VISIBLE);
					} catch (Exception e) {

					}
				}
				if (contactPhoto == null && isPbx) {

					// An empty extension means no second lookup is attempted.
					String xtn = utils.getExtension(uid);
					// only the contact photo is wanted from this lookup
					if (!xtn.equalsIgnoreCase(""))
						lookupContactNameAndPhoto(this, xtn);

				}
				if (contactPhoto != null) {
					try {
						ImageView imgContact = (ImageView) findViewById(R.id.img_contact);
						imgContact.setImageBitmap(contactPhoto);
						imgContact.setVisibility(View.VISIBLE);
					} catch (Exception e) {

					}
				}

				// Name order: the contacts name for the uid, otherwise the "name" extra, which may
				// already be the PBX name.
				contactName = tmpName.equalsIgnoreCase("") ? name : tmpName;
				phoneNumber = utils.formatNumber(uid);

				// Stamped at ring time so that a missed call is still logged with a date.
				callStartTime = System.currentTimeMillis();

				// The number line is filled only when a "msg" extra exists and the shown name
				// differs from the uid; the "num" extra is preferred over the formatted uid.
				if (msg != null) {

					statusText.setText(contactName);

					if (!contactName.equals(uid)) {
						String number = num.equalsIgnoreCase("") ? utils.formatNumber(uid) : num;
						numberText.setText(number);
					}
				}

			}
		} catch (Exception e) {
			utils.log(e.getMessage());
		}
		// Its own try, so that a failed contact lookup above still leaves the screen hearing the
		// call. Runs after the view fields are set, since the handlers update those views.
		try {
			// Its own try, so a failed lookup above still leaves the screen hearing the call.
			registerReceivers();

			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			// The listener is removed in onDestroy.
			sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_FASTEST);
			// The call-state listener is cleared with LISTEN_NONE in onDestroy.
			startPhoneListener();
		} catch (Exception e) {
			utils.log(e.getMessage());
		}
	}

	/**
	 * Held so that stopShimmer can cancel the effect started by startShimmer.
	 */
	private ShimmerEffect shimmerEffect;

	/**
	 * Runs a shimmer with a 2000 ms duration on txtShimmer; a layout without that view throws, and
	 * the exception is ignored.
	 */
	public void startShimmer() {
		try {
			ShimmerTextView tv = (ShimmerTextView) findViewById(R.id.txtShimmer);
			shimmerEffect = new ShimmerEffect();
			shimmerEffect.setDuration(2000);
			shimmerEffect.start(tv);

		} catch (Exception e) {

		}
	}

	/**
	 * Called from endCall and onCallConnected before their layouts replace the ringing screen.
	 */
	public void stopShimmer() {
		try {
			if (shimmerEffect != null)
				shimmerEffect.cancel();

		} catch (Exception e) {

		}
	}

	Animation slideUpAnimation;
	private Animation slideDownAnimation;

	@Override
	public void hideTitleBar() {
		// Android requires requestWindowFeature to run before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Queries the PhoneLookup filter URI for the number and returns the first match's display
	 * name, or "" when there is no match. The cursor is closed in the finally block even when
	 * reading the name throws.
	 */
	public String lookupContactName(String phone) {

		String name = "";
		// define the columns I want the query to return
		String[] projection = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };

		// encode the phone number and build the filter URI
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

		// query time
		Cursor c = getContentResolver().query(contactUri, projection, null, null, null);
		try {
			if (c.moveToFirst())
				name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

		} finally {
			if (c != null) {

				c.close();

			}
		}

		return name;
	}

	/**
	 * A zero-duration AlphaAnimation with fillAfter holds the bluetooth row at 20% opacity; the
	 * null check covers screens where setupBluetooth has not found the row.
	 */
	private void dimBluetooth() {
		if (linBluetooth != null) {
			Animation anim = new AlphaAnimation(1.0f, 0.20f);
			anim.setDuration(0);
			anim.setFillAfter(true);
			linBluetooth.startAnimation(anim);
			bluethoothImage.setImageResource(R.drawable.bluetooth_dim);
		}
	}

	/**
	 * Restores full opacity; the icon turns green only when a device is connected.
	 */
	private void showBluetoothState(boolean isConnected) {
		if (linBluetooth != null) {
			utils.log("setting ui bluetooth");
			Animation anim = new AlphaAnimation(0.20f, 1.0f);
			anim.setDuration(0);
			anim.setFillAfter(true);
			linBluetooth.startAnimation(anim);
			bluethoothImage.setImageResource(isConnected ? R.drawable.bluetooth_green : R.drawable.bluetooth_dim);
		}
	}

	/**
	 * The initial state comes from voip: if bluetooth is on, the icon is green; if it is off and
	 * bluetooth is unavailable, the row is dimmed; if it is off but available, the layout default
	 * stays. With voip null, only the click listener is set.
	 */
	public void setupBluetooth() {
		try {
			linBluetooth = (LinearLayout) findViewById(R.id.linBluetooth);
			bluethoothImage = (ImageView) findViewById(R.id.imgBluetooth);

			linBluetooth.setOnClickListener(new BluetoothClickListener(this));

			if (voip != null) {
				if (voip.isBluetoothOn) {

					showBluetoothState(true);
				} else {
					if (!voip.canBluetooth())
						dimBluetooth();

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void keepScreenOn() {
		// Each setContentView installs a new content view, so endCall and onCallConnected call
		// this again after their layout swaps.
		getWindow().getDecorView().findViewById(android.R.id.content).setKeepScreenOn(true);
	}

	@Override
	protected void onUserLeaveHint() {
		utils.log("user leaving hint");
	}

	@Override
	protected void onStop() {
		utils.log("on stop common call control");
		super.onStop();
		// When the user leaves during a live call, this posts a notification whose intent reorders
		// the existing screen to the front instead of creating another; onDestroy cancels it.
		if (!callEnded && !hangupRequested) {

			if (voip != null) {
				if (voip.isCallRunning()) {
					Intent returnIntent = new Intent(getApplicationContext(), CommonCallControl.class);
					returnIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					utils.showNotification(getString(R.string.draredex_notification), "Call Going On", "Call running in background", returnIntent, true, CommonUtils.callNotificationId);

				}
			}

		}
	}

	@Override
	protected void onPause() {
		utils.log("on pause common call control");
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		try {
			LinearLayout linSlider = (LinearLayout) findViewById(R.id.linContainer);
			// While the call controls are visible and the call is active, Back sends the user to
			// the home screen and keeps this activity alive. In other states the press does
			// nothing, and a layout without linContainer falls through to the default Back.
			if (linSlider.getVisibility() == View.VISIBLE && !callEnded) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);

			}
		} catch (Exception e) {
			super.onBackPressed();
		}
	}

	public void hangup() {

		hangUp();

	}

	/**
	 * Created with the activity; registered in onCreateActivity and unregistered in onDestroy.
	 */
	SensorEventListener proximityListener = new ProximitySensorListener(this);

	private void registerReceivers() {
		try {
			// Intents for these actions, and connectivity changes, are dispatched in
			// onBroadcastReceived.
			addBroadcastAction(getString(R.string.registrationaction));
			addBroadcastAction(getString(R.string.callbroadcast));
			addBroadcastAction(getString(R.string.bluetoothaction));
			addBroadcastAction(getString(R.string.registrationaction));
			addBroadcastAction(getString(R.string.ActionCallQuality));

			IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			networkFilter.setPriority(999999);
			registerReceiverFilter(networkFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void startPhoneListener() {
		phoneStateListener = new SignalStrengthListener(this);

		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	/**
	 * Shows the txtoRegister warning only when there is no active network or it is not connected;
	 * layouts without that view throw, and the exception is ignored.
	 */
	public void updateNetworkState() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			TextView txtNetworkState = (TextView) findViewById(R.id.txtoRegister);
			if (activeNetwork != null && activeNetwork.isConnected()) {
				txtNetworkState.setVisibility(View.GONE);

			} else {
				txtNetworkState.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Set to 1 only for nine-character outgoing numbers, which enables the utils name lookup.
	 */
	public int fullNumberFlag = 0;

	public String contactName = "";
	/**
	 * Guards logCall, so the several end paths write at most one entry per call.
	 */
	public boolean callLogged = false;

	public void logCall() {
		if (!isVoiceMail && !callLogged) {

			HashMap<String, String> logDetails = new HashMap<String, String>();

			// uid source: with log_by_uid "1" and AppIdentity 1 it is the "did" value from user
			// data, with log_by_uid "1" otherwise the stored user name, and otherwise the brand
			// code.
			if (getString(R.string.log_by_uid).equalsIgnoreCase("1")) {

				String did = utils.getUserData();
				if (getResources().getInteger(R.integer.AppIdentity) == 1) {

					logDetails.put("uid", utils.getValue(did, "did"));

				} else {
					if (getResources().getInteger(R.integer.AppIdentity) != 1) {

						logDetails.put("uid", CommonUtils.prefs.getString(getString(R.string.user_name), ""));

					}

				}

			} else {

				logDetails.put("uid", CommonUtils.prefs.getString(getString(R.string.brand_code), ""));
			}

			int mType = 0;

			if (isIncoming) {
				if (callConnected) {
					mType = 1; // incoming and answered

				} else {

					// hangupRequested is set only by hangupPressed, so rejecting from this screen
					// logs type 1, while a caller who gives up logs type 2 and raises the
					// missed-call notification.
					if (hangupRequested)
						mType = 1;// incoming and rejected
					else

						mType = 2;// incoming and unanswered

				}
			} else {
				mType = 0; // outgoing call
			}

			logDetails.put("type", mType + "");
			String duration = "";
			if (callConnected) {

				// Whole seconds, truncated: a start at 1,000,000 ms and an end at 1,065,500 ms
				// gives "65". Calls that never connected log "00".
				duration = (System.currentTimeMillis() - callStartTime) / 1000 + "";
				logDetails.put("duration", duration);

			} else {
				logDetails.put("duration", "00");

			}
			logDetails.put("date", callStartTime + "");
			logDetails.put("number", phoneNumber);
			logDetails.put("name", contactName);

			utils.saveCallLog(logDetails);

			callLogged = true;
			// The count is shown before it is stored: with a stored mCount of 2, the text reads
			// "You have 3 new misscall" and 3 is saved.
			if (mType == 2) {

				int mCount = CommonUtils.prefs.getInt("mCount", 0);
				utils.showNotification(getString(R.string.app_name), "You have " + (mCount + 1) + " new misscall", "New misscall", utils.getMainIntent(), false, CommonUtils.missedCallNotificationId);
				CommonUtils.editor.putInt("mCount", mCount + 1);
				CommonUtils.editor.commit();
			}

			// Outgoing calls qualify when they connected or ran more than one second; 1500 ms
			// truncates to 1 and is skipped, while 2000 ms is saved. duration is still "" for an
			// unconnected call.
			if (!isIncoming && (callConnected || ((System.currentTimeMillis() - callStartTime) / 1000) > 1)) {
				CommonUtils.editor.putString(getString(R.string.lastbalance), voip.checkBalance());
				CommonUtils.editor.putString(getString(R.string.lastcalled), phoneNumber);
				CommonUtils.editor.putString(getString(R.string.lastcallduration), duration);
				CommonUtils.editor.commit();
				voip.getBalance();

			}

		}
	}

	/**
	 * Replaces the screen with the end-call layout, shows the talk time, logs the call and hands
	 * the rest to EndCallRunnable on a new thread. Its callers invoke it only when cTimer is
	 * non-null, which the getBase call below relies on.
	 */
	public void endCall() {
		stopShimmer();

		if(cTimer != null)
		cTimer.stop();
		setContentView(R.layout.endcallscreen);
		keepScreenOn();
		TextView txtduration = (TextView) findViewById(R.id.textView1);
		// Measured from the chronometer base set on connect; for example, 65,000 ms elapsed
		// becomes "65" before formatting.
		long elapsedMillis = SystemClock.elapsedRealtime() - cTimer.getBase();
		txtduration.setText("Duration : " + utils.formatDuration(elapsedMillis / 1000 + "", true));
		logCall();



		Thread destroyCallControl = new Thread(new EndCallRunnable(this));

		destroyCallControl.start();

	}

	
	/**
	 * Does nothing when voip is null. It finishes without the end screen and leaves
	 * hangupRequested false, so an unanswered incoming call ended here is logged as missed.
	 */
	public void hangUp() {
		if (voip != null) {
			voip.hangUpcall();
			callEnded = true;
			if (cTimer != null) {
				cTimer.stop();
			}
			logCall();
			finish();
		}

	}

	public void setupSpeakerButton() {
		LinearLayout linSpeaker = (LinearLayout) findViewById(R.id.linSpeaker);
		linSpeaker.setOnClickListener(new SpeakerClickListener(this));
	}

	public void setupHoldButton() {
		LinearLayout linHold = (LinearLayout) findViewById(R.id.linHold);

		ImageView imgHold = (ImageView) findViewById(R.id.imgHold);
		imgHold.setImageResource(R.drawable.hold);

		linHold.setOnClickListener(new HoldClickListener(this));
	}

	public void hideHoldButton() {
		try {

			LinearLayout linHold = (LinearLayout) findViewById(R.id.linHold);
			linHold.setVisibility(View.GONE);

		} catch (Exception e) {

		}
	}

	/**
	 * The request asks for the opposite of the current state; onHold is changed only when the
	 * server's reply arrives in onBroadcastReceived.
	 */
	protected void sendHoldRequest() {
		HashMap<String, String> holdParams = new HashMap<String, String>();

		String mUser = CommonUtils.prefs.getString(getString(R.string.user_name), "");
		String mToken = CommonUtils.prefs.getString(getString(R.string.password), "");

		holdParams.put(getString(R.string.METHOD), onHold ? getString(R.string.MUNHOLD) : getString(R.string.MHOLD));
		holdParams.put(getString(R.string.MUSER), mUser);
		holdParams.put("Token", mToken);
		holdParams.put(getString(R.string.CallId), voip.callId);
		holdParams.put(getString(R.string.MVersion), getString(R.string.application_version));

		sendRequest(holdParams);

	}

	public void setupMuteButton() {
		LinearLayout linMute = (LinearLayout) findViewById(R.id.linMute);
		linMute.setOnClickListener(new MuteClickListener(this));
	}

	public void hangupPressed(View v) {
		// Both flags are set before the hang-up so that onStop posts no notification and logCall
		// treats an unanswered incoming call as rejected.
		callEnded = true;

		hangupRequested = true;
		voip.hangUpcall();

		// A running chronometer means the call was connected, so the end screen is shown;
		// otherwise the call is logged and the screen closes.
		if (cTimer != null) {
			endCall();
		} else {
			logCall();
			finish();

		}
	}

	public void answerpressed(View v) {

		// Answering only asks voip; the screen changes when the call broadcast arrives with code
		// 200.
		if (voip != null)
			voip.AnswerCall();

	}

	/**
	 * End path for failures and remote hang-ups; hangupRequested stays false here.
	 */
	protected void finishCall() {
		callEnded = true;
		if (cTimer != null) {
			endCall();
		} else {
			logCall();
			finish();
		}

	}

	/**
	 * Swaps in the in-call layout, so every control is looked up again and rewired, and the hold
	 * button is shown only when AppIdentity is 1. The dialpad visibility is then restored from
	 * dialpadHidden.
	 */
	protected void onCallConnected() {
		utils.log("call connected");
		stopShimmer();
		setContentView(R.layout.incomingtestdetails);
		keepScreenOn();
		setupSpeakerButton();
		setupDialpad();
		setupBluetooth();
		if (getResources().getInteger(R.integer.AppIdentity) == 1)
			setupHoldButton();
		else
			hideHoldButton();

		ImageView imgSpeaker = (ImageView) findViewById(R.id.imgSpeaker);
		imgSpeaker.setImageResource(voip.isSpeakerOn ? R.drawable.speker_grn : R.drawable.speker);

		if (dialpadHidden) {

			hideCallControls();

		} else {

			showCallControls();
		}
		setupMuteButton();
		numberText = (TextView) findViewById(R.id.txtNumber);
		// A placeholder keeps startsWith from throwing; "*2" numbers keep the layout's default
		// text.
		if (phoneNumber == null)
			phoneNumber = "000000";

		if (phoneNumber.startsWith("*2")) {

		} else {
			numberText.setText(phoneNumber);
		}

		// Resetting the start time here makes the logged duration count talk time rather than
		// ringing time.
		callStartTime = System.currentTimeMillis();
		cTimer = (Chronometer) findViewById(R.id.chronometer);
		// With the base set to now, the chronometer counts from zero, and endCall reads the same
		// base.
		cTimer.setBase(SystemClock.elapsedRealtime());
		cTimer.start();
		// Set last; logCall and showNetworkQuality read it.
		callConnected = true;

	}

	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener(this);
	private View.OnTouchListener touchListener = new DialpadTouchListener(this);

	@SuppressLint("NewApi")
	private void setupDialpad() {

		numberInput = (EditText) findViewById(R.id.txtShowNumber);

		LinearLayout linDial = (LinearLayout) findViewById(R.id.linDial);
		LinearLayout linDetails = (LinearLayout) findViewById(R.id.linDetails);
		LinearLayout linDialpad = (LinearLayout) findViewById(R.id.linDialPad);
		Button btnHide = (Button) findViewById(R.id.btn_hide);

		slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slideup);
		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slidedown);
		slideUpAnimation.setFillAfter(false);
		ImageView imgDial = (ImageView) findViewById(R.id.imgDial);

		// On API 14 and above, the field stays selectable with a hidden cursor and a touch
		// listener; older versions get TYPE_NULL and a click listener instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// API 14 and above
			numberInput.setTextIsSelectable(true);
			numberInput.setOnTouchListener(touchListener);
			numberInput.setCursorVisible(false);
		} else {
			numberInput.setInputType(InputType.TYPE_NULL);
			numberInput.setOnClickListener(new NumberInputClickListener(this));
		}

		ImageButton onePlusBtn = (ImageButton) findViewById(R.id.px1);

		onePlusBtn.setOnClickListener(new OnePlusClickListener(this));
		onePlusBtn.setOnLongClickListener(new OnePlusLongClickListener(this));
		// Showing and hiding the dialpad are handled by the two listeners, which receive the
		// layout views they toggle.
		linDial.setOnClickListener(new ShowDialpadClickListener(this, onePlusBtn, linDetails, btnHide, linDialpad));

		btnHide.setOnClickListener(new HideDialpadClickListener(this, linDetails, btnHide, linDialpad, imgDial, onePlusBtn));

	}

	public void onBtnClicked(View v) {

		if (!dialpadHidden) {

			String digit = "";
			int digitCode = 0;
			// Keys map to DTMF codes 0 to 9, with "*" sent as 10 and "#" as 11.
			if (v.getId() == R.id.p0) {
				digit = "0";
				digitCode = 0;

			} else if (v.getId() == R.id.p1) {
				digit = "1";
				digitCode = 1;
			} else if (v.getId() == R.id.p2) {
				digit = "2";
				digitCode = 2;
			} else if (v.getId() == R.id.p3) {
				digit = "3";
				digitCode = 3;
			} else if (v.getId() == R.id.p4) {
				digit = "4";
				digitCode = 4;
			} else if (v.getId() == R.id.p5) {
				digit = "5";
				digitCode = 5;
			} else if (v.getId() == R.id.p6) {
				digit = "6";
				digitCode = 6;
			} else if (v.getId() == R.id.p7) {
				digit = "7";
				digitCode = 7;
			} else if (v.getId() == R.id.p8) {
				digit = "8";
				digitCode = 8;
			} else if (v.getId() == R.id.p9) {
				digit = "9";
				digitCode = 9;
			} else if (v.getId() == R.id.phash) {
				digit = "#";
				digitCode = 11;
			} else if (v.getId() == R.id.pstars) {
				digit = "*";
				digitCode = 10;
			}

			if (numberInput != null && !digit.equalsIgnoreCase("")) {

				appendDigit(digit);

			}

			sendDtmf(digitCode);

		}
	}

	private void sendDtmf(int digitCode) {

		if (voip != null) {

			// The second argument is 1 when voip.dtmfMode is true and 0 otherwise.
			voip.sendDTMFToServer(digitCode, voip.dtmfMode ? 1 : 0);
		}

	}

	private void appendDigit(String str) {

		EditText eTxt = (EditText) findViewById(R.id.txtShowNumber);
		String strNo = eTxt.getText().toString();

		// Inserts at the cursor: "123" with the cursor at 1 and "9" pressed becomes "1923", with
		// the cursor at 2.
		if (strNo.length() != 0) {
			int cursorPos = eTxt.getSelectionStart();

			eTxt.setText(strNo.substring(0, cursorPos) + str + strNo.substring(cursorPos));

			eTxt.setSelection(cursorPos + 1);

		} else

			eTxt.append(str);

		eTxt.setCursorVisible(false);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			utils.log("On Restart common callcontrol");
			Timer timer = new Timer();
			// RestartTimerTask runs once after 1500 ms and is given the timer.
			timer.schedule(new RestartTimerTask(this, timer), 1500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			utils.log("On destroy common call control");
			utils.cancelNotification(CommonUtils.callNotificationId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If unregistering the proximity listener throws, this path releases audio focus and
		// returns early, skipping the telephony unregister below.
		try {
			if (sensorManager != null) {

				sensorManager.unregisterListener(proximityListener);

			}
		} catch (Exception e) {
			e.printStackTrace();

			voip.cancelAudioFocus();
			super.onDestroy();

			return;
		}
		try {

			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
		}

		voip.cancelAudioFocus();

		super.onDestroy();

	}

	public void toggleSpeaker() {

		if (voip != null) {
			utils.log("speaker");
			// The flag is flipped first, then pushed to the audio manager and mirrored by the
			// icon.
			voip.isSpeakerOn = !voip.isSpeakerOn;
			voip.audioManager.setSpeakerphoneOn(voip.isSpeakerOn);
			ImageView imgspker = (ImageView) findViewById(R.id.imgSpeaker);
			voip.audioManager.setSpeakerphoneOn(voip.isSpeakerOn);
			imgspker.setImageResource(voip.isSpeakerOn ? R.drawable.speker_grn : R.drawable.speker);

		}

	}

	public void toggleMute() {
		if (voip != null) {
			// The new state is the opposite of the current microphone mute; the icon turns green
			// while muted.
			boolean muteOn = !DraredexVoip.getMicMute();
			voip.setSpeakerMute(muteOn);
			utils.log("mute");
			ImageView imgmute = (ImageView) findViewById(R.id.imgMute);

			imgmute.setImageResource(muteOn ? R.drawable.mute_grn : R.drawable.mute);

		}

	}

	protected void placeCall() {

		voip.makeCall(phoneNumber);
		// Stamped after makeCall returns, then replaced on connect.
		callStartTime = System.currentTimeMillis();

	}

	public void hideCallControls() {
		LinearLayout linSlider = (LinearLayout) findViewById(R.id.linContainer);
		linSlider.setVisibility(View.GONE);
		// Hiding the controls also disables keypad input through dialpadHidden.
		dialpadHidden = true;
		if (dialog != null)
			dialog.dismiss();
	}

	public void showCallControls() {
		LinearLayout linSlider = (LinearLayout) findViewById(R.id.linContainer);
		linSlider.setVisibility(View.VISIBLE);
		dialpadHidden = false;

	}


	

	/**
	 * Set by hangupPressed and reset for incoming calls in onCreateActivity; read by onStop and
	 * logCall.
	 */
	boolean hangupRequested = false;

	@Override
	public void onBroadcastReceived(Intent intent) {
		utils.log("found message from broadcastwith action" + intent.getAction());

		// Registration broadcasts are ignored; each other action is matched in turn, and only the
		// first match is handled.
		if (!intent.getAction().equalsIgnoreCase(getString(R.string.registrationaction))) {

			if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))
				updateNetworkState();
			else {
				if (intent.getAction().equalsIgnoreCase(getString(R.string.ActionCallQuality)))
					showNetworkQuality(intent.getExtras().getString("msg"));

				else if (intent.getAction().equalsIgnoreCase(getString(R.string.bluetoothaction))) {

					utils.log("got bluetooth action broadcast");
					boolean btsupported, btstatus;
					btsupported = intent.getExtras().getBoolean("bluetooth");
					btstatus = intent.getExtras().getBoolean("bluetoothstatus");


					if (!btsupported)
						dimBluetooth();
					else
						showBluetoothState(btstatus);

				} else if (intent.getAction().equalsIgnoreCase(getString(R.string.callbroadcast))) {
					utils.log("received callback call");
					int code = intent.getExtras().getInt("code");
					String message = intent.getExtras().getString("msg");

					// The status is updated only while statusText already shows some text.
					if (statusText != null && statusText.length() > 0) {
						statusText.setText(message);
					}


					// On code 200 an incoming call first starts bluetooth and reapplies the
					// speaker setting; codes 900, 901, 400, 500 and 600 run CallFailedRunnable on
					// a new thread, and other codes change only the status text.
					if (code == 200) {

						if (isIncoming) {

							voip.checkAndStartBluetooth();
							voip.audioManager.setSpeakerphoneOn(voip.isSpeakerOn);
						}

						onCallConnected();
					} else if (code == 900 || code == 901 || code == 400 || code == 500 || code == 600) {
						Thread t = new Thread(new CallFailedRunnable(this));
						t.start();
					}
					
					
				}else if (intent.getAction().equalsIgnoreCase(getString(R.string.ACTION_GSLMESSAGE))) {

					try {
						String gslMessage = intent.getExtras().getString(getString(R.string.GSLMESSAGE));
						String seq = utils.getValue(gslMessage, getString(R.string.MSEQ));
	
						// The method comes from the message's sequence field; onHold changes only
						// when the hold or unhold reply carries the OK response code.
						String method = parseParams(seq).get(getString(R.string.METHOD));

						if (method.equalsIgnoreCase(getString(R.string.MHOLD)) || method.equalsIgnoreCase(getString(R.string.MUNHOLD))) {
							utils.log("got hold response");
							String responseCode = utils.getValue(gslMessage, getString(R.string.MResCode));
							if (responseCode.equalsIgnoreCase(getString(R.string.Res_Ok))) {
								utils.log("hold data " + gslMessage);
	
								onHold = method.equalsIgnoreCase(getString(R.string.MHOLD));
								updateHoldIcon();
							}
						}

					} catch (Exception e) {
	
					}
				}
			}
		}
	}


	private void showNetworkQuality(String msg) {

		// Ignored before connect and after the end. "0" to "5" map to labels and colour resources;
		// any other value leaves an empty label and the previous colour.
		if (callConnected && !callEnded) {
			TextView txtLabel = (TextView) findViewById(R.id.txtLabelNetwork);
			TextView txtQuality = (TextView) findViewById(R.id.txtQuality);

			if (txtQuality != null) {
				String quality = "";

				if (msg.equalsIgnoreCase("0")) {
					quality = "No Network";
					txtQuality.setTextColor(Color.parseColor(getString(R.color.NONETWORK)));

				}
				else if (msg.equalsIgnoreCase("1")) {
					txtQuality.setTextColor(Color.parseColor(getString(R.color.VeryBad)));

					quality = "Very Bad";
				} else if (msg.equalsIgnoreCase("2")) {
					txtQuality.setTextColor(Color.parseColor(getString(R.color.Bad)));
					quality = "Bad";
				} else if (msg.equalsIgnoreCase("3")) {
					quality = "Normal";
					txtQuality.setTextColor(Color.parseColor(getString(R.color.Normal)));
				} else if (msg.equalsIgnoreCase("4")) {
					txtQuality.setTextColor(Color.parseColor(getString(R.color.Good)));
					quality = "Good";
				} else if (msg.equalsIgnoreCase("5")) {
					txtQuality.setTextColor(Color.parseColor(getString(R.color.VeryGood)));
					quality = "Very Good";
				}

				txtLabel.setText("Network Quality :  ");
				txtQuality.setText(quality);

			}

		}

	}


	/**
	 * The green icon marks an active hold; a layout without imgHold throws, and the exception is
	 * logged.
	 */
	private void updateHoldIcon() {
		try {
			ImageView img = (ImageView) findViewById(R.id.imgHold);

			img.setImageResource(onHold ? R.drawable.hold_grn : R.drawable.hold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onServerMessage(String message, HashMap<String, String> params) {


		
	}

	@SuppressLint("NewApi")
	public String lookupContactNameAndPhoto(Context ctx, String phone) {


		String name = "";

		String[] projection = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };

		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

		Cursor c = ctx.getContentResolver().query(contactUri, projection, null, null, null);
		try {
			if (c.moveToFirst()) {
				name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

				long contactId = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID));

				try {
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

						InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri, true);
						contactPhoto = BitmapFactory.decodeStream(is);
						if (is != null)
							is.close();

					} else {
						ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);


					}



				} catch (Exception e) {

				}


			}

		} finally {
			if (c != null) {

				c.close();

			}
		}

		return name;

	}

	/**
	 * Written only by lookupContactNameAndPhoto and never cleared there, so a later lookup with no
	 * photo keeps the earlier bitmap; onCreateActivity shows it in img_contact.
	 */
	public Bitmap contactPhoto = null;

}
