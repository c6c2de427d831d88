package com.qualevik.identityx.api.util;

import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXTracker;

/**
 * Stop watch class, it helps to time a specific event and report the timing in the tracker
 */

public class StopWatch {

	private long startTime;

	public void start() {
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Measures from the latest start(). The timing goes to the tracker when one is set, and the
	 * debug line is written only when logging is enabled.
	 */
	public void stop(String category, String name, String label) {
		long opTime = System.currentTimeMillis() - this.startTime;

		IXTracker tracker = IXService.getTracker();
		if (tracker != null) {
			tracker.sendTiming(category, opTime, name, label);
		}

		if (IXService.isLoggingEnabled()) {
			Log.debug(category + ":" + name + ":" + label + ":" + "Done: "+opTime+"ms");
		}
	}


}
