package com.qualevik.identityx.sdk.internal.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Internal event handling.
 */
public class Events {

	/**
	 * Each value travels in the intent as its ordinal, so add new values only at the end.
	 * Reordering changes what receivers decode.
	 */
	public enum State {
		//Used to indicate start of an event
		START,
		
		//Used to indicate successful completion of an event
		OK,
		
		//Used to indicate unsuccessful completion of an event
		FAIL
	}	

	/**
	 * Same rule as State: ordinals are sent, so new actions go at the end to keep existing numbers
	 * stable.
	 */
	public enum Action {
		//Used to indicate initialisation request and completion
		INIT,	
		
		//Used to indicate script related events
		SCRIPT,
		
		//Used to indicate push notification related events
		NOTIFICATION,
		
		//Used to indicate transaction related events
		TRANSACTION,
		
		//Used to indicate face biometric related events
		FACE,
		
		//Used to indicate knowledge biometric related events
		KNOWLEDGE,
		
		//Used to indicate voice biometric related events
		VOICE,
		
		//Used to indicate fingerprint biometric related events
		FINGERPRINT,
	}	
	
	
	//Internal event
	public static String EVENT = "event-identityx";

	//Extra field used to indicate the state of the action
	public static String EXTRA_STATE = "state";

	//Extra field used to indicate the action the result corresponds to
	public static String EXTRA_ACTION = "action";

	//Extra field used to return the action result 
	public static String EXTRA_RESULT = "result";

	//Extra field used to return binary data 
	public static String EXTRA_DATA = "data";
	
	
	//Return code returned when a biometric enrollment fails
	public static int ERROR_ENROLL = 1;	

	//Return code returned when an error from server is returned
	public static int ERROR_SERVER_RESPONSE = 2;	
	
	//Result for an enrollment transaction
	public static String RESULT_TRANSACTION_ENROLLMENT = "identityx:enrollment";
	

	//Register for receiving internal events
	public static void register(Context context, BroadcastReceiver receiver) {
		// A null receiver is ignored rather than passed to the broadcast manager.
		if (receiver != null) {
			//Unregister and register to avoid multiple broadcasts 
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
			// Unregistering first means registering the same receiver twice still leaves one
			// registration, so each event is delivered once.
			lbm.unregisterReceiver(receiver);
			lbm.registerReceiver(receiver, new IntentFilter(EVENT));
		}
	}

	//Unregister from receiving internal events
	public static void unregister(Context context, BroadcastReceiver receiver) {
		if (receiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		}
	}

	//Send an internal event
	public static boolean send(Context context, Action action, State state) {
		return send(context, action, state, null, null);
	}	
	
	//Send an internal event
	public static boolean send(Context context, Action action, State state, String result) {
		return send(context, action, state, result, null);
	}	

	//Send an internal event
	public static boolean send(Context context, Action action, State state, int result) {
		// The number is sent as its decimal text, e.g. 2 becomes "2", which getIntResult parses
		// back.
		return send(context, action, state, String.valueOf(result), null);
	}	
	
	
	//Send an internal event
	public static boolean send(Context context, Action action, State state, String result, byte[] data) {
		Intent intent = new Intent(EVENT);
		// Enums are sent as ordinals, and getAction and getState map them back through values().
		intent.putExtra(Events.EXTRA_ACTION, action.ordinal());
		intent.putExtra(Events.EXTRA_STATE, state.ordinal());
		if (result != null)
			intent.putExtra(Events.EXTRA_RESULT, result);
		if (data != null)
			intent.putExtra(Events.EXTRA_DATA, data);
		return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}	
	
	//Send an internal event
		public static boolean send(Context context, Action action, State state, Bundle data) {
		Intent intent = new Intent(EVENT);
		intent.putExtra(Events.EXTRA_ACTION, action.ordinal());
		intent.putExtra(Events.EXTRA_STATE, state.ordinal());
		if (data != null)
			intent.putExtra(Events.EXTRA_RESULT, data);
		return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}	
	
	public static Action getAction(Intent intent) {
		// A missing extra reads as ordinal 0, which is INIT here and START in getState.
		return Action.values()[intent.getIntExtra(EXTRA_ACTION, 0)];
	}
	
	public static State getState(Intent intent) {
		return State.values()[intent.getIntExtra(EXTRA_STATE, 0)];
	}
	
	public static Bundle getBundle(Intent intent) {
		return intent.getBundleExtra(EXTRA_RESULT);
	}

	public static String getResult(Intent intent) {
		return intent.getStringExtra(EXTRA_RESULT);
	}

	public static int getIntResult(Intent intent) {
		try {
			return Integer.parseInt(getResult(intent));
		} catch (Exception error) {
			// Covers a missing result as well as non-numeric text, so -1 means no numeric result
			// and stays distinct from ERROR_ENROLL and ERROR_SERVER_RESPONSE.
			return -1;
		}
	}
	
	public static byte[] getData(Intent intent) {
		return intent.getByteArrayExtra(EXTRA_DATA);
	}

}
