package com.qualevik.identityx.sdk.internal.common;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Utility class for handling key pads.
 */
public class KeyPad {

	
	/**
	 * Force key pads to always be shown. Usually this is called in the 
	 * onCreate method to ensure key pad is shown on opening the activity. 
	 * 
	 * @param activity whose key pad is to be shown
	 */
	public static void showAlways(final Activity activity) {
	    // Posted to the UI thread so this can be called from any thread, since window changes
	    // belong on that thread.
	    activity.runOnUiThread(new Runnable() {
	        public void run() {
	            activity.getWindow().setSoftInputMode(
	                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        }
	    });
	}
	
	/**
	 * Hide the keypad 
	 * @param activity whose key pad is to be hidden
	 * @param view used to hide the keypad
	 */
	public static void hide(Activity activity, View view) {
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view must be attached to a window, because its token picks the window whose keypad
        // is hidden.
        mgr.hideSoftInputFromWindow(view.getWindowToken(),
	            InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}

	/**
	 * Show the key pad 
	 * @param activity whose key pad is to be shown
	 * @param view used to show the keypad
	 */
	public static void show(Activity activity, View view) {
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(view, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

    /**
     * Sends a synthetic touch at (0,0) so a focusable text field reacts as if tapped and brings up
     * the keypad itself.
     */
    public static void touch(View view) {
    	//Simulate a click to bring up the keypad
    	view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), 
    			SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
    	// The up event must follow the down event for the view to treat the pair as a click.
    	view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), 
    			SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));		
    }
}
