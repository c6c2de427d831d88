package com.qualevik.identityx.api.util;

import com.qualevik.identityx.api.platform.Files;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A named set of timers keyed by string. Each key holds its timers in start order.
 */
public class Metrics {

	private Hashtable timers;
	private String name;

	/**
	 * Constructor
	 */
	public Metrics(String name) {
		this.name = name;
		this.timers = new Hashtable();
	}

	/**
	 * Resets the metrics.
	 */
	public void reset() {
		this.timers.clear();
	}

	/**
	 * Starts a new metric timer.
	 */
	public void start(String key) {
		Vector timerQueue = (Vector) this.timers.get(key);
		if (timerQueue == null) {
			timerQueue = new Vector();
			this.timers.put(key, timerQueue);
		}
		// Starting the same key again appends a new timer. Earlier timers stay and are still
		// reported.
		timerQueue.addElement(new Timer());
	}

	/**
	 * Stops the latest metric timer for the key.
	 */
	public void stop(String key, boolean success) {
		Vector timerQueue = (Vector) this.timers.get(key);
		if (timerQueue != null) {
			// Only the most recent timer for the key is stopped, and stopping it again overwrites
			// its elapsed time. A queue is only created together with its first timer, so it is
			// never empty here. Unknown keys are ignored.
			Timer timer = (Timer) timerQueue.lastElement();
			if (timer != null) {
				timer.stop(success);
			}
		}
	}

	/**
	 * Gets the metric as a string.
	 * @return The metric as a string
	 */
	@Override
	public String toString() {
		String result = this.name;
		Enumeration enumeration = this.timers.keys();

		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			Vector timerQueue = (Vector) this.timers.get(key);
			if (timerQueue != null) {
				for (int i = 0; i < timerQueue.size(); i++) {
					Timer timer = (Timer) timerQueue.elementAt(i);
					// For example, name "login", key "auth" and one 120 ms successful timer give
					// "login,auth,120,true;". Key order follows the Hashtable enumeration. A timer
					// that was never stopped reports 0,false.
					result += "," + key + "," + timer.getElapsed() + "," + timer.isSucceeded() + ";";
				}
			}
		}

		return result;
	}

	/**
	 * Gets the data file.
	 * @return The data file
	 */
	public String getDataFile(Object context) {
		// The directory string is joined without a separator, so it must already end with one.
		return Files.getExternalStorageDirectory()+"metrics.txt";
	}

	/**
	 * Saves the metrics to a file.
	 */
	public void save(Object context) {
		try {
			Files.write(getDataFile(context), this.toString().getBytes());
		} catch (IOException e) {
			// Write failures are logged, not rethrown.
			Log.error(e.getMessage());
		}
	}

	/*
	 * Timer class
	 */

	/**
	 Timer private class.
	*/

	private static class Timer {

		private long startTime;
		private long elapsed;
		private boolean succeeded;

		/**
		 Constructor.
		*/
		public Timer() {
			this.startTime = System.currentTimeMillis();
		}

		/**
		 Stops the timer.
		 @param success The metric status
		*/
		public void stop(boolean success) {
			this.elapsed = System.currentTimeMillis() - this.startTime;
			// isSucceeded reports this success flag, not whether stop was called.
			this.succeeded = success;
		}

		/**
		 Gets the elapsed value.
		 @return The elapsed value
		*/
		public long getElapsed() {
			return this.elapsed;
		}

		/**
		 Gets the metric status.
		 @return The metric status
		*/
		public boolean isSucceeded() {
			return this.succeeded;
		}

	}

}
