/*
 * Callers build a map with request, which adds the method, credentials, call id and version, and
 * pass it to send. send encodes the map as key=value pairs joined by "&" and queues the line to
 * the writer thread. The first write opens the socket in connect, which also starts run as the
 * reader thread and queues a BALANCE request. Each line the reader gets is posted to handleMessage
 * on the main thread and dispatched by received. callRunning and callId are set both by the call
 * methods and by received.
 */
package com.draredex.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.genusys.commonlib.AppHelper;
import com.genusys.commonlib.BaseActivity;
import com.genusys.commonlib.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's VoIP client, one per app: the calls' audio routes and one TCP link to the server
 * (the preference "server"), which speaks GSL messages, one a line. Writes go through a
 * background thread, and what the server sends is handled on the main thread and announced by
 * broadcasts.
 */
public class DraredexVoip implements Runnable, Handler.Callback {
	/**
	 * The what codes for the one Handler.Callback that both handlers share: WRITE runs on the
	 * writer thread, while RECEIVED and LINK_FAILED run on the main thread.
	 */
	private static final int WRITE = 0, RECEIVED = 1, LINK_FAILED = 2;
	/**
	 * Replaced by getInstance when the application context differs from the one it was built with.
	 */
	private static DraredexVoip instance;
	/**
	 * Flags that the call screen's listeners read and set; isBluetoothOn is the wanted route,
	 * which checkAndStartBluetooth applies.
	 */
	public boolean isBluetoothOn = false, isSpeakerOn = false, dtmfMode = false;
	public AudioManager audioManager;
	/**
	 * Set by makeCall or taken from an INCOMING message, and sent with every request; it is ""
	 * before either.
	 */
	public String callId = "";
	private final Context context;
	private final AppHelper utils;
	private final Handler mainHandler;
	private final Handler writeHandler;
	/**
	 * out is null whenever the link must be opened again; write and the current reader clear it
	 * when the link fails.
	 */
	private Socket socket;
	private PrintWriter out;
	private String balance = "";
	private boolean callRunning = false;
	/**
	 * The time of the last write; the delay from it to the next reply is the quality measure.
	 */
	private long sentAt;

	private DraredexVoip(Context context) {
		this.context = context;
		utils = new AppHelper(context);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// This object is the callback of both handlers, so handleMessage runs on whichever looper
		// a message was sent to.
		mainHandler = new Handler(Looper.getMainLooper(), this);
		// All writes go through this thread, so connect and println never run on the main thread.
		HandlerThread writer = new HandlerThread("voip-writer");
		writer.start();
		writeHandler = new Handler(writer.getLooper(), this);
	}

	/**
	 * The app's one client, made again when the application context differs.
	 */
	public static synchronized DraredexVoip getInstance(Context context) {
		// Keying on the application context means that any activity's context maps to the same
		// client.
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app)
			instance = new DraredexVoip(app);
		return instance;
	}

	public static boolean getMicMute() {
		return instance.audioManager.isMicrophoneMute();
	}

	public void setSpeakerMute(boolean mute) {
		audioManager.setMicrophoneMute(mute);
	}

	public void makeCall(String number) {
		// The call id is the current time in milliseconds as a decimal string, so each outgoing
		// call gets a new one.
		callId = String.valueOf(System.currentTimeMillis());
		callRunning = true;
		// Audio focus and communication mode are taken before the CALL request is queued;
		// cancelAudioFocus undoes both.
		audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		HashMap<String, String> params = request("CALL");
		params.put("number", number);
		send(params);
	}

	public void AnswerCall() {
		send(request("ANSWER"));
	}

	public void hangUpcall() {
		// Cleared before BYE is queued, so isCallRunning turns false at once, whether or not the
		// send succeeds.
		callRunning = false;
		send(request("BYE"));
	}

	public boolean isCallRunning() {
		return callRunning;
	}

	/**
	 * code 0-9 for the digits, 10 for "*", 11 for "#".
	 */
	public void sendDTMFToServer(int code, int mode) {
		HashMap<String, String> params = request("DTMF");
		params.put("code", String.valueOf(code));
		// mode is passed on as given and is not interpreted here.
		params.put("mode", String.valueOf(mode));
		send(params);
	}

	/** The text of the last balance reply, "" before any. */
	public String checkBalance() {
		return balance;
	}

	public void getBalance() {
		send(request("BALANCE"));
	}

	/**
	 * Routes the call's audio to the Bluetooth headset when asked for and possible, else off it,
	 * and announces the state.
	 */
	public void checkAndStartBluetooth() {
		// With the flag on but no usable headset, the else branch turns SCO off, so the route
		// depends on both conditions.
		if (isBluetoothOn && canBluetooth()) {
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
		} else {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
		Intent intent = new Intent(context.getString(R.string.bluetoothaction));
		// "bluetooth" tells whether a headset route is possible, and "bluetoothstatus" whether SCO
		// is on now.
		intent.putExtra("bluetooth", canBluetooth());
		intent.putExtra("bluetoothstatus", audioManager.isBluetoothScoOn());
		context.sendBroadcast(intent);
	}

	public boolean canBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Needs a default adapter that is turned on and SCO support for off-call use; a device
		// without Bluetooth has a null adapter and gets false.
		return adapter != null && adapter.isEnabled() && audioManager.isBluetoothScoAvailableOffCall();
	}

	public void cancelAudioFocus() {
		audioManager.abandonAudioFocus(null);
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	/**
	 * A request of the given method with the user's credentials, the call id and the version.
	 */
	private HashMap<String, String> request(String method) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Every key except "Token" comes from string resources; the values are the stored user
		// name and password, each "" when unset.
		params.put(context.getString(R.string.METHOD), method);
		params.put(context.getString(R.string.MUSER), utils.prefs.getString(context.getString(R.string.user_name), ""));
		params.put("Token", utils.prefs.getString(context.getString(R.string.password), ""));
		// callId is "" for requests made before any call.
		params.put(context.getString(R.string.CallId), callId);
		params.put(context.getString(R.string.MVersion), context.getString(R.string.application_version));
		return params;
	}

	/** Sends the params as one GSL message, opening the link first when it is not open. */
	public void send(HashMap<String, String> params) {
		StringBuilder line = new StringBuilder();
		// Pairs come out in HashMap order, which is unspecified; URLEncoder turns a space into
		// "+", so {B=x y} gives "B=x+y".
		for (Map.Entry<String, String> e : params.entrySet())
			line.append(line.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		// Only the finished line passes to the writer thread; the line is built on the caller's
		// thread.
		writeHandler.obtainMessage(WRITE, line.toString()).sendToTarget();
	}

	private static String encode(String text) {
		try {
			// A null value becomes empty, and Java requires UTF-8 support, so the catch branch is
			// not reached in practice.
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == WRITE)
			write((String) msg.obj);
		else if (msg.what == RECEIVED)
			received((String) msg.obj);
		else
			announceQuality(0);
		return true;
	}

	/** On the writer thread. */
	private void write(String line) {
		try {
			// The first write after start, or after a failure, opens the link.
			if (out == null)
				connect();
			// Stamped before the write, so the round trip includes the send.
			sentAt = System.currentTimeMillis();
			out.println(line);
			// PrintWriter does not throw IOExceptions, so checkError is the only sign of a failed
			// write; this line turns it into an exception for the catch below.
			if (out.checkError())
				throw new IOException("write failed");
		} catch (Exception e) {
			utils.log("link failed: " + e);
			// Clearing out makes the next send reconnect; the line that failed is not sent again.
			out = null;
			mainHandler.sendEmptyMessage(LINK_FAILED);
		}
	}

	/**
	 * Opens the link, starts its reader and asks for the balance.
	 */
	private void connect() throws IOException {
		// The setting has the form "host:port": server[0] is the host and server[1] the port.
		String[] server = utils.prefs.getString("server", context.getString(R.string.server)).split(":");
		socket = new Socket();
		// Waits at most 5000 ms for the connection.
		socket.connect(new InetSocketAddress(server[0], Integer.parseInt(server[1])), 5000);
		// autoFlush true sends each println to the socket at once.
		out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
		// The reader starts after socket and out are set, so run captures this socket.
		new Thread(this, "voip-reader").start();
		// Runs on the writer thread, so this request is queued behind the line being written.
		getBalance();
	}

	/** The reader: hands each line the server sends to the main thread. */
	@Override
	public void run() {
		// The socket is captured so that a reader of an older link can tell the link has been
		// replaced.
		Socket link = socket;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), "UTF-8"));
			String line;
			// readLine returns null when the server closes the link, which ends the loop just as
			// an error does.
			while ((line = in.readLine()) != null)
				mainHandler.obtainMessage(RECEIVED, line).sendToTarget();
		} catch (IOException e) {
			utils.log("link closed: " + e);
		}
		// Only the reader of the current socket clears out and reports the failure; a reader of a
		// replaced socket exits quietly.
		if (link == socket) {
			out = null;
			mainHandler.sendEmptyMessage(LINK_FAILED);
		}
	}

	private void received(String line) {
		HashMap<String, String> params = BaseActivity.parseParams(line);
		String seq = params.get(context.getString(R.string.MSEQ));
		String msg = value(params, "msg");
		// A reply carries a sequence field with the original request's parameters; a message
		// without one was sent by the server on its own.
		if (seq != null) {
			if (callRunning) {
				long roundTrip = System.currentTimeMillis() - sentAt;
				// Round trip to quality: under 100 ms gives 5, under 200 gives 4, under 400 gives
				// 3, under 800 gives 2, and anything longer gives 1; for example, 250 ms gives 3.
				announceQuality(roundTrip < 100 ? 5 : roundTrip < 200 ? 4 : roundTrip < 400 ? 3 : roundTrip < 800 ? 2 : 1);
			}
			// The request method is read from inside the sequence field, so a reply to a CALL
			// request gives "CALL".
			String method = value(BaseActivity.parseParams(seq), context.getString(R.string.METHOD));
			// A missing or non-numeric result code becomes 0.
			int code = utils.toInt(params.get(context.getString(R.string.MResCode)));
			if (method.equals("CALL") || method.equals("ANSWER")) {
				announceCallState(code, msg);
			} else if (method.equals("BALANCE")) {
				// balance keeps the text, and the broadcast carries none, so receivers read it
				// with checkBalance.
				balance = msg;
				context.sendBroadcast(new Intent(context.getString(R.string.balanceaction)));
			} else {
				announceMessage(line);
			}
		} else {
			String method = value(params, context.getString(R.string.METHOD));
			if (method.equals("INCOMING")) {
				// The incoming call's id replaces callId, so later ANSWER and BYE requests carry
				// it.
				callId = value(params, context.getString(R.string.CallId));
				callRunning = true;
				Intent intent = new Intent(context, CommonCallControl.class);
				// The application context has no task, so starting an activity from it needs
				// NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("Incoming", true);
				intent.putExtra("msg", msg);
				intent.putExtra("name", value(params, "name"));
				intent.putExtra("num", value(params, "num"));
				intent.putExtra("uid", value(params, "uid"));
				// IsPbx is true only for the text "true" in any case; when it is absent it gives
				// false.
				intent.putExtra("IsPbx", Boolean.parseBoolean(params.get("IsPbx")));
				context.startActivity(intent);
			} else if (method.equals("CALLSTATE")) {
				announceCallState(utils.toInt(params.get("code")), msg);
			} else {
				announceMessage(line);
			}
		}
	}

	private static String value(HashMap<String, String> params, String key) {
		// Missing keys read as "", so the method comparisons in received never see null.
		return params.containsKey(key) ? params.get(key) : "";
	}

	private void announceCallState(int code, String msg) {
		// Codes of 400 and up end the call: 486 clears callRunning, while 180 leaves it set.
		if (code >= 400)
			callRunning = false;
		Intent intent = new Intent(context.getString(R.string.callbroadcast));
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		context.sendBroadcast(intent);
	}

	private void announceMessage(String line) {
		Intent intent = new Intent(context.getString(R.string.ACTION_GSLMESSAGE));
		intent.putExtra(context.getString(R.string.GSLMESSAGE), line);
		context.sendBroadcast(intent);
	}

	/** 5 for the shortest round trip down to 1, 0 when the link fails. */
	private void announceQuality(int level) {
		Intent intent = new Intent(context.getString(R.string.ActionCallQuality));
		intent.putExtra("msg", String.valueOf(level));
		context.sendBroadcast(intent);
	}
}
