package com.qualevik.identityx.api.platform.speech;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.qualevik.identityx.api.platform.Files;

import edu.cmu.pocketsphinx.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Owns a Recognizer and the thread running it. install() must succeed first, since config and
 * audioDir are static and are set there.
 */
public class SpeechRecognizer {
	private Recognizer recognizer;
	private Thread thread;
	private static Config config;
	private static String audioDir;

	static {
    	try {
        	System.loadLibrary("pocketsphinx_jni");
        }
        catch (Error e) {
        	Log.e(SpeechRecognizer.class.getSimpleName(), e.getLocalizedMessage());
        }
    }
	
	private SpeechRecognizer(Config config) {
		recognizer = new Recognizer(config, audioDir);
		thread = null;
	}
	
	/**
	 * Returns null instead of throwing when the recognizer cannot be built.
	 */
	public static SpeechRecognizer createSpeechRecognizer() {
        try {
        	return new SpeechRecognizer(config);
        }
        catch(Error e) {
        	Log.e(SpeechRecognizer.class.getSimpleName(), e.getLocalizedMessage());
        }
        catch(Exception e) {
        	Log.e(SpeechRecognizer.class.getSimpleName(), e.getLocalizedMessage());
        }
        
        return null;
	}
	
	public void setRecognitionListener(RecognitionListener listener) {
		recognizer.setRecognitionListener(listener);
	}
	
	public void setTimeout(long timeout) {
		recognizer.setTimeout(timeout);
	}
	
	public boolean isReady() {
		return recognizer.isListening();
	}
	
	public void start() {
		// The worker thread is started on the first call, and again once it has ended (a timeout
		// shuts it down); other calls only post START.
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(recognizer);
			thread.start();
		}
		
		recognizer.start();
	}
	
	public void stop() {
		recognizer.stop();
	}
	
	public void shutdown() {
		
		if (thread != null)
			recognizer.shutdown();
		
		// Clearing the reference makes the next start() launch a new thread.
		thread = null;
	}
	
	// Clean up temp audio files
	public static void removeAudioFiles() {
		Files.deleteDir(audioDir);
	}
	
	// Copies the speech models to internal storage and sets up the decoder configuration
	public static boolean install(Object ctx_obj, boolean force) {
		boolean result = false;
		
		try {
			
			// ctx_obj must be an Android Context. Otherwise the cast fails and install returns
			// false.
			Context ctx = (Context)ctx_obj;
			String dir = Files.getInternalStorageDirectory(ctx);
			
			// Models go to internal storage, and existing files are kept unless force is true. A
			// failed copy fails the install, before the config points at the models.
			if (!copyAssets(ctx, "model/hmm/en_US/hub4wsj_sc_8k", dir, force)
					|| !copyAssets(ctx, "model/lm/en_US", dir, force))
				return false;
			
			config = new Config();
			config.setString("-hmm", dir + "model/hmm/en_US/hub4wsj_sc_8k");
			config.setString("-dict", dir + "model/lm/en_US/nato.dic");
			config.setString("-lm", dir + "model/lm/en_US/nato.lm");
			
			// Must match the 8000 Hz rate Recognizer uses to capture audio.
			float sample_rate = 8000;
			config.setFloat("-samprate", sample_rate);
			
			int max_hmmpf = 2000;
			config.setInt("-maxhmmpf", max_hmmpf);
			
			int max_wpf = 10;
			config.setInt("-maxwpf", max_wpf);
			
			int subvq_dwnsmp = 1;
			config.setInt("-ds", subvq_dwnsmp);
			
			int gaussian_top_n_select = 4;
			config.setInt("-topn", gaussian_top_n_select);
			
			int partial_likelihood_window = 4;
			config.setInt("-pl_window", partial_likelihood_window);
			
			int gaussian_kdtree_max_depth = 6;
			config.setInt("-kdmaxdepth", gaussian_kdtree_max_depth);
			
			int gaussian_kdtree_max_bbi = 16;
			config.setInt("-kdmaxbbi", gaussian_kdtree_max_bbi);
			
			boolean backtrace = true;
			config.setBoolean("-backtrace", backtrace);
			
			boolean bestpath = false;
			config.setBoolean("-bestpath", bestpath);
			
			// Temporary audio folder, emptied by removeAudioFiles.
			audioDir = Files.getInternalStorageDirectory(ctx) + "identityx_audio/";
			File f = new File(audioDir);
			f.mkdirs();
			
			result = true;
		}
        catch(Error e) {
        	Log.e(SpeechRecognizer.class.getSimpleName(), e.getMessage());
        }
        catch(Exception e) {
        	Log.e(SpeechRecognizer.class.getSimpleName(), e.getMessage());
        }
		
		return result;
	}

	/**
	 * Copies one asset folder without recursing, treating each listed entry as a file. An error is
	 * logged, ends the copy and gives false; the file it was copying is removed.
	 */
	private static boolean copyAssets(Context context, String assetName, String extract, boolean force) {
		AssetManager assets = context.getAssets();
		String[] files = null;
		try {
			files = assets.list(assetName);
			File dir = new File(extract + assetName);
			dir.mkdirs();
			for (String file : files) {
				String resource = assetName + "/" + file;
				
				File f = new File(extract + resource);
				if (force || !f.exists()) {
					InputStream in = assets.open(resource);
					OutputStream out = null;
					try {
						out = new FileOutputStream(f);
						copyStream(in, out);
						out.flush();
					}
					catch (Exception e) {
						// A partial file would be kept by the next install
						f.delete();
						throw e;
					}
					finally {
						in.close();
						if (out != null)
							out.close();
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(SpeechRecognizer.class.getSimpleName(), e.getMessage());
			return false;
		}
		return true;
	}
	
	private static void copyStream(InputStream in, OutputStream out) throws Exception {
		// Copies in 1 KB chunks until end of stream. Neither stream is closed here.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
