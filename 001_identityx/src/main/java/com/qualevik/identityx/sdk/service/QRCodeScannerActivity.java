package com.qualevik.identityx.sdk.service;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.qualevik.identityx.sdk.R;
import com.dm.zbar.android.scanner.ZBarScannerFragment;

/**
 * Hosts the ZBar scanner fragment in the preview container of the capture layout.
 */
public class QRCodeScannerActivity extends FragmentActivity {

	/**
	 * The fragment is added on every creation, including recreation, and replaces whatever the
	 * container holds.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the content layout.
		setContentView(R.layout.capture_qrcode);

		// Set the activity's title.
		setTitle(R.string.qrcode_scan_title);

		// Create a fragment for QR code capture (from ZBar SDK)
		ZBarScannerFragment zBarScannerFragment = new ZBarScannerFragment();

		// Get the current fragment manager from the Fragment Manager Support Library.
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Create a new transaction.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Replace the placeholder FrameLayout with the new fragment.
		fragmentTransaction.replace(R.id.preview, zBarScannerFragment);

		// Commit the asynchronous transaction to replace the fragment in the UI.
		fragmentTransaction.commit();
	}

	public void onBackPressed() {
		super.onBackPressed();

		// On return set the result to Canceled.
		setResult(RESULT_CANCELED, null);
	}

}
