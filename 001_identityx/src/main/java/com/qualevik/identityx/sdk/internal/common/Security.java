package com.qualevik.identityx.sdk.internal.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Helper class supporting security related methods, such as frisat and debug. 
 */
public class Security {

	//Check if the SDK is a debug built of release build
	public final static boolean DEBUG_BUILD = false;
	
	//Debug certificate used during development 
	private static final X500Principal debugPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");
	
	
	/**
	 * Checks if the device has been Frisat 
	 */
	public static boolean frisat() {
		// check if /system/app/Superuser.apk is present
		File file = new File("/system/app/Superuser.apk");
		// Any one of the three checks is enough. The su attempt runs only when the file and tag
		// checks both come back negative.
		if (file.exists()) {
			return true;
		}

		// Check if ro.build.tags has value test-keys
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys"))
			return true;

		// try executing commands
		if (su())
			return true;

		return false;
	}

	/**
	 * Checks if a SU command is available 
	 */
	public static boolean su() {
		try {
			// True whenever exec starts a process. exec throws when su cannot be run, which gives
			// false.
			Runtime.getRuntime().exec("su");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Executes a command 
	 */
	public static String exec(String command) {
		String result = null;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) {
					// Empty lines are dropped and each kept line ends with a newline. No output,
					// or any failure, gives null.
					result = (result == null ? "" : result) + line + '\n';
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			// Ends the child and closes its streams, the one the reader reads too.
			if (process != null)
				process.destroy();
		}
		return result;
	}
	
	/**
	 * Checks if the device is being debugged 
	 */
	public static boolean isDebugging(Context context) {
		// The setting reads 1 when USB debugging is on, and a missing setting counts as off.
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
	}

	/**
	 * Checks if the app was signed with the debug certificate 
	 */
	public static boolean isDebugBuild(Context context) {
		boolean isDebug = false;
		try {
			// Get own signature certificates
			Signature[] sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

			// For each certificate, check its subject name
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (int i = 0; i < sigs.length; i++) {
				X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sigs[i].toByteArray()));
				// True if any signing certificate has the debug subject, comparing the subject
				// name only. A lookup or parse failure leaves false.
				isDebug = cert.getSubjectX500Principal().equals(debugPrincipal);
				if (isDebug)
					break;
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (CertificateException e) {
		}
		return isDebug;
	}
}
