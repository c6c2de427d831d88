package com.qualevik.identityx.api.util;

import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXTracker;
import com.qualevik.identityx.api.platform.Device;

import java.util.Vector;

/**
 * Logging singleton class
 */

public class Log {

	private Vector entries;
	private final Object lock = new Object();

	/**
	 * Constructor
	 */
	private Log() {
		this.entries = new Vector();
		// Runs once, because the constructor is only reached through the holder class.
		Device.initSystemLog();
	}

	/*
	 * Singleton function
	 */

	private static class InstanceHolder {
		/**
		 * The holder defers creating the log until the first getInstance call, and class
		 * initialisation makes that creation happen exactly once across threads.
		 */
		public static final Log instance = new Log();
	}

	public static Log getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Sets the log level.
	 */
	public static void setLevel() {
		// not used by this implementation
	}

	/*
	 * Internal logging
	 */

	/**
	 * Writes a logging entry to the system log and keeps it in memory.
	 * Once more than 100 entries are kept, the oldest 50 are dropped.
	 * @param type The type of logging information
	 * @param msg The logging message
	 */
	private void log(String type, String msg) {
		// Null messages are dropped entirely: not written to the system log and not kept.
		if (msg != null) {
			String entry = "[" + Device.getTimeAsString() + "]";
			entry += "[" + type + "] " + msg;
			// This write happens outside the lock, so under concurrent calls its order may differ
			// from the in-memory order.
			Device.writeToSystemLog(entry);
			synchronized (lock) {
				this.entries.addElement(entry);
				// The trim runs at 101 entries and removes the 50 oldest, leaving 51. Each removal
				// at index 0 shifts the rest down.
				if (this.entries.size() > 100) {
					for (int i = 0; i < 50; i++) {
						this.entries.removeElementAt(0);
					}
				}
			}
		}
	}

	/**
	 * Inserts a debugging level log entry.
	 * @param msg The log entry message
	 */
	public static void debug(String msg) {
		getInstance().log("DBG", msg);
	}

	/**
	 * Inserts an error level log entry.
	 * @param msg The log entry message
	 */
	public static void error(String msg) {
		getInstance().log("ERR", msg);
	}

	/**
	 * Inserts an exception level log entry and reports the exception to the tracker.
	 * @param e The exception to log
	 * @param fatal Whether the exception is fatal
	 */
	public static void exception(Exception e, boolean fatal) {
		if (e != null) {
			// If the exception has a null message, nothing is kept in the log, but the tracker is
			// still notified.
			getInstance().log("EXC", e.getMessage());
			IXTracker tracker = IXService.getTracker();
			if (tracker != null) {
				tracker.sendException(e, fatal);
			}
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a informative level log entry.
	 * @param msg The log entry message
	 */
	public static void info(String msg) {
		getInstance().log("INF", msg);
	}

	/**
	 * Converts the log to a string.
	 * @return The log as a string
	 */
	@Override
	public String toString() {
		// Holding the lock gives a consistent snapshot while other threads keep logging.
		synchronized (lock) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < this.entries.size(); i++) {
				sb.append((String) this.entries.elementAt(i));
				sb.append("\n");
			}
			return sb.toString();
		}
	}

	/**
	 * Gets the current object log.
	 * @return The log entries
	 */
	public String[] getCurrent() {
		synchronized (lock) {
			String[] lines = new String[this.entries.size()];
			for (int i = 0; i < lines.length; i++) {
				lines[i] = (String) this.entries.elementAt(i);
			}
			return lines;
		}
	}

}
