/*
 * Interface for recording events, timings and exceptions, with start and stop calls that take an
 * Android Activity.
 */
package com.qualevik.identityx.api;

import android.app.Activity;

public interface IXTracker 
{
	public void sendEvent(String category, String action, String label, Long value);
	
	public void sendTiming(String category, long time, String name, String label);
	
	public void sendException(Exception exception, boolean fatal);	

	public void start(Activity activity);

	public void stop(Activity activity);
}
