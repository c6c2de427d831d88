/*
 * Runs speech recognition on a worker thread: run() loops, taking one pending command posted by
 * start(), stop() or shutdown() under a lock, then, while listening, blocking for each audio
 * buffer that Audio puts on the queue. Buffers are first used to measure a noise level, then
 * skipped until their RMS reaches that level, then fed to a pocketsphinx Decoder whose changed
 * hypotheses go to the RecognitionListener. start() also arms a timer that reports a timeout and
 * calls shutdown(). The command slot holds one value, so a second post replaces an unread first
 * one.
 */
package com.qualevik.identityx.api.platform.speech;

import android.os.SystemClock;
import android.util.Log;

import com.qualevik.identityx.api.platform.Audio;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class Recognizer implements Runnable {
	enum State { IDLE, LISTENING }
	enum Command { NONE, START, STOP, SHUTDOWN }
	
	RecognitionListener listener;
	
	/**
	 * Milliseconds until the timer armed by each start() fires: 1000 * 120 = 120000, that is 120
	 * s.
	 */
	private long timeout = 1000 * 120;

	private State state;
	private Decoder decoder;
	private Config config;
	/**
	 * Filled by Audio; drained one buffer per loop pass by take() while listening, and emptied on
	 * STOP.
	 */
	private LinkedBlockingQueue<Audio.AudioBuffer> audioQueue;
	private Audio audio = null;
	/**
	 * Written by start/stop/shutdown on caller threads, read and reset to NONE by run() under
	 * lock.
	 */
	private Command command;
	// Guards command: the field itself is reassigned, so it cannot be the lock
	private final Object lock = new Object();
	private Timer timer = null;
	
	public Recognizer(Config config, String audioDir) {
		state = State.IDLE;
		this.config = config;
		decoder = new Decoder(this.config);
		audioQueue = new LinkedBlockingQueue<Audio.AudioBuffer>();
		command = Command.NONE;
	}
	
	public RecognitionListener getRecognitionListener() {
		return listener;
	}

	public void setRecognitionListener(RecognitionListener listener) {
		this.listener = listener;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Population standard deviation of the samples around their mean, rounded half up; null or
	 * empty gives 0. Example: {1, 3} has mean 2, squared deviations 1 and 1, average 1, root 1, so
	 * 1. A constant buffer gives 0 because the mean is removed.
	 */
	public static int rms(short[] buffer) {
		if (buffer == null || buffer.length == 0)
			return 0;
		
		double rms = 0;
		double mean = 0;
		for(int i = 0; i < buffer.length; i++)
			mean += (double)buffer[i];
		mean = mean / (double)buffer.length;
		for(int i = 0; i < buffer.length; i++)
			rms += Math.pow((double)buffer[i] - mean, 2);
		rms /= (double)buffer.length;
		rms = Math.pow(rms, 0.5);
			
		return (int)(rms + 0.5);
	}
	
	/**
	 * Reads state without the lock, and state only changes when run() handles a command, so this
	 * stays false right after start() until the worker processes START.
	 */
	public boolean isListening() {
		return (state == State.LISTENING);
	}
	
	/**
	 * Ends only on SHUTDOWN or a failed audio start; each pass handles at most one command and
	 * then, if listening, exactly one buffer.
	 */
	public void run() {
		boolean running = true;
		state = State.IDLE;
		boolean startListenUtterance = false;
		String last_hyp = null;
		// Set when a new Audio is created; while true, buffers only calibrate the noise level and
		// are not decoded.
		boolean first_run = false;
		int noiseLevel = 0;
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		while (running) {
			
            Command current = Command.NONE;
            Audio.AudioBuffer ab = null;

            synchronized(lock) {
            	current = command;
            
	            // Waits only when idle with nothing posted; while listening, take() below paces
	            // the loop instead. An interrupt is treated as SHUTDOWN.
	            if (state == State.IDLE && current == Command.NONE) {
	            	try {
	                	lock.wait();
	                	current = command;
	            	}
	            	catch (InterruptedException ioe) {
	                	Log.e(this.getClass().getSimpleName(), "Interrupted shutting down");
	            		current = Command.SHUTDOWN;
	            	}
	            }
	            
	            // Clears the slot so each posted command is acted on once.
	            command = Command.NONE;
            }
            
            switch(current) {
            	case START:
            		if (state == State.IDLE) {
            			
            			// The Audio is kept across STOP (only paused) and reused, so calibration
            			// runs again only after SHUTDOWN or a failed start discards it.
            			if (audio == null) {
                            audio = new Audio(8000, audioQueue);
                            first_run = true;
                		}
            			
            			// If audio cannot start, the loop ends with state IDLE and the listener
            			// gets error code -1.
            			if (audio.start()) {
	            			decoder.startUtt();
	            			state = State.LISTENING;
            			}
                        else {
                        	// Fatal error. cancel this thread.
                        	audio = null;
                        	state = State.IDLE;
                        	running = false;
                        	
                        	if (listener != null)
                        		listener.onRecognizerError(-1);
                        }
            		}
            		break;
            		
            	case STOP:
            		// STOP while idle is ignored; draining the queue discards buffers captured
            		// before the pause so the next START does not decode them.
            		if (state != State.IDLE) {
		            	audio.pause();
		            	decoder.endUtt();
		            	
		            	if (audioQueue != null)
		            		while(audioQueue.poll() != null) {}
		            	
		            	state = State.IDLE;
		            }
            		break;
            		
            	// Stops audio, hands the listener the recorded WAV bytes as a stream, then ends
            	// the loop; exceptions from getWavData or the listener are only logged.
            	case SHUTDOWN:
	            	if (audio != null)
            		{
	            		audio.stop();
	            		
	            		try {
	            			if (listener != null) {
		            			byte[] d = audio.getWavData();
			            		InputStream is = new ByteArrayInputStream(d);
	            				listener.onRecognizerDone(is);
	            			}
	            		}
	            		catch (Exception e) {
	            			Log.e(this.getClass().getSimpleName(), e.getMessage());
	            		}
            		}
	            	
	            	decoder.endUtt();
	            	audio = null;
	            	state = State.IDLE;
	            	
            		running = false;
	            	break;
            }
            
			// Runs on the same pass as the command, so a START is followed at once by reading a
			// buffer.
			if (state == State.LISTENING) {
				try {
	            	// Blocks until Audio queues a buffer, so a STOP or SHUTDOWN posted meanwhile
	            	// is seen only after the next buffer arrives.
	            	ab = audioQueue.take();
	            	
	            	// The first buffer with nonzero RMS becomes the noise level; all-zero buffers
	            	// keep calibration going. Example: RMS 0, 0, 37 sets noiseLevel 37 on the
	            	// third buffer.
	            	if (first_run) {
	            		short[] b = ab.buffer;
	            		noiseLevel = rms(b);
	                    if (noiseLevel > 0) {
		                    first_run = false;
		                    
		                    if (listener != null)
		                    	listener.onRecognizerStartListening();
	                    }
	            	}
	            	else
	            	{
		    			// Wait for the signal to rise above the noise level
		    			if (startListenUtterance == false) {
		    				short[] b = ab.buffer;
		    				int r = rms(b);
		    				// Only strictly below the noise level counts as silence, so a buffer
		    				// at exactly noiseLevel starts decoding; the first report passes
		    				// signal 0.
		    				boolean silence = (r < noiseLevel);
		    				if (silence == false) {
		    					startListenUtterance = true;
		    					
		                        if (listener != null)
		                        	listener.onRecognizerSpeechDetected(noiseLevel, 0);
		    				}
		    			}
		    			
		    			// Once speech is detected, every buffer is reported with its RMS and
		    			// decoded until a new hypothesis appears.
		    			if (startListenUtterance == true) {
		    				if (listener != null) {
		    					listener.onRecognizerSpeechDetected(noiseLevel, rms(ab.buffer));
		    				}
		    				
		                    decoder.processRaw(ab.buffer, ab.buffer.length, false, false);
		                    Hypothesis hyp = decoder.getHyp();
		                    if (hyp != null) {
		                    	String hyp_str = hyp.getHypstr();
		                    	// Only a non-null string that differs from the previous one is
		                    	// reported; last_hyp is updated either way.
		                    	if (hyp_str != null && hyp_str.equals(last_hyp) == false) {
		                    		
		                    		// Milliseconds since audio started minus a fixed 2500, floored
		                    		// at 0; the length reported is always 2500. Example: 4000 ms
		                    		// since start gives 1500, 1000 ms gives 0.
		                    		long utteranceStartTime = SystemClock.uptimeMillis() - audio.getStartTime();
		                    		
		                    		long protocolTime = 2500;
		                    		utteranceStartTime = utteranceStartTime - protocolTime;
		                    		
		                    		if (utteranceStartTime < 0)
		                    			utteranceStartTime = 0;
		                    		
		                    		if (listener != null)
		                    			listener.onRecognizerPartialResults(hyp_str, utteranceStartTime, protocolTime);
		                    		
		    						// Makes the next buffer rise to the noise level again before
		    						// decoding resumes.
		    						startListenUtterance = false;
		                    	}
		                    	
		            			last_hyp = hyp_str;
		                    }
		    			}
	            	}
				}
				catch (Exception e) {
					// A failure on one buffer is logged and the loop continues with the next.
					Log.e(this.getClass().getSimpleName(), e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Each call cancels the previous timer and arms a new one, so the timeout counts from the
	 * latest start(). START is not posted over a pending SHUTDOWN, so a timeout that already fired
	 * is not undone.
	 */
	public void start() {
		
		if (timer != null)
			timer.cancel();

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public final void run() {
				if(listener != null)
					listener.onRecognizerTimedOut();
				
				shutdown();
			}
		}, timeout);
		
		synchronized(lock) {
			if (command != Command.SHUTDOWN) {
		        lock.notifyAll();
				command = Command.START;
			}
		}
	}
	
	/**
	 * Cancels the timeout and replaces any unread command with STOP.
	 */
	public void stop() {
		
		if (timer != null)
			timer.cancel();
		
		synchronized(lock) {	
			lock.notifyAll();
			command = Command.STOP;
		}
	}
	
	/**
	 * Also called by the timer task after onRecognizerTimedOut; once read, the worker loop ends.
	 */
	public void shutdown() {
		
		if (timer != null)
			timer.cancel();
		
		synchronized(lock) {	
			lock.notifyAll();
			command = Command.SHUTDOWN;
		}
	}
}
