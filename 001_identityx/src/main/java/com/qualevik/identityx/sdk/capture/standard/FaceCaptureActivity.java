package com.qualevik.identityx.sdk.capture.standard;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.platform.Image;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.CaptureFeedbackHelper;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.Settings;
import com.qualevik.identityx.sdk.capture.CaptureController;
import com.qualevik.identityx.sdk.internal.common.CameraPreview;
import com.qualevik.sdk.face.FaceEngine;
import com.qualevik.sdk.face.FaceEngineListener;
import com.qualevik.sdk.face.ImageInfo;
import com.qualevik.sdk.face.Verifier;

/**
 * Shows a camera preview, takes a photo, optionally runs an enrollment quality check, and submits
 * the photo to the transaction.
 */
public class FaceCaptureActivity extends StandardCaptureActivity implements Camera.PictureCallback, View.OnTouchListener {
	protected CameraPreview preview;
	/**
	 * submit() fills only element 0 and passes the whole array as the credential value.
	 */
	protected byte[][] images = new byte[3][];
	
	private Bitmap capturedImage = null;
	private FaceEngine faceEngine = null;
	private CaptureFeedbackHelper feedbackHelper = new CaptureFeedbackHelper();

	/**
	 * Images handed to the face engine by this activity instance. It is compared with the attempts
	 * setting in enrollQualityImage.
	 */
	private int enrollAttempts = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentLayout(R.layout.capture_face);
		
		setTitle(R.string.photo_title);

		// Create a preview layer for the camera.
		preview = new CameraPreview(this, 640, 480);
		preview.setOnTouchListener(this);
		// Lock the app into the preview orientation.
		if (preview.getOrientation() == 270) {
			// Preview orientation 270 locks portrait and 0 locks landscape. Any other value leaves
			// the requested orientation unchanged.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (preview.getOrientation() == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		Button button;
	
		// Take Photo button.
		button = (Button) findViewById(R.id.takePhotoButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same button retakes (restarts the preview) while a photo is shown, and takes
				// a picture while previewing.
				if (preview.isStopped()) {
					startPreview();
				} else {
					if (!preview.takePicture(FaceCaptureActivity.this)) {
						Dialog.toast(FaceCaptureActivity.this, getResources().getString(R.string.photo_error));
					}
					playFeedback();
				}
			}
		});
		
		// Done button.
		button = (Button) findViewById(R.id.doneButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Submits under credential key 2. Only setPreviewImage makes this button visible,
				// and startPreview hides it and clears the photo.
				submit(IXTransaction.IX_DATA_FACE, capturedImage);
			}
		});

		// Restore the photo if the capture activity has been restarted.
		if (savedInstanceState != null) {
			// The PARCELABLE bundle has been set when the activity is in a paused state so
			// extract the photograph.
			capturedImage = (Bitmap) savedInstanceState.getParcelable("photo");
			// When no photo was saved, onResume starts a fresh preview.
			if (capturedImage != null) {
				// A photo has been saved so present the photo to the user and allow them to
				// retake or verify.
				setPreviewImage(capturedImage);
			}
		}

		try{
			// The engine uses the same 640x480 size as the preview. If creation throws, faceEngine
			// stays null and the quality check is skipped.
			faceEngine = Verifier.getInstance(this, 640, 480, Verifier.OPTION_VERIFICATION | Verifier.OPTION_LIVENESS);
			faceEngine.setListener(new FaceEngineListener(){

				@Override
				public void onImageVerify(ImageInfo imageInfo) {}

				@Override
				public void onImageEnroll(boolean isOk) {
					// An accepted image is shown for confirmation. A rejected one shows a toast
					// and returns to the live preview.
					if(isOk){
						setPreviewImage(capturedImage);
					} else{
						Dialog.toast(FaceCaptureActivity.this, getResources().getString(R.string.photo_valid));
						startPreview();
					}
				}
			});

		} catch (Error err) {
			Log.e(this.getClass().getSimpleName(), String.valueOf(err.getMessage()));
		} catch (Exception ex) {
			Log.e(this.getClass().getSimpleName(), String.valueOf(ex.getMessage()));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the photo as a PARCELABLE bundle entry that can be restored if the
		// activity is paused.
		savedInstanceState.putParcelable("photo", capturedImage);
		// The photo is stored before super. A null photo is stored when none was taken, so nothing
		// is restored.
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A restored or displayed photo stays on screen. The preview restarts only when there is
		// none.
		if (capturedImage == null) {
			// Reset the preview.
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		// Stop the preview.
		preview.stop();
		super.onPause();
	}

	@Override
    protected void onDestroy() {
		// Shutdown failures are ignored so the feedback resources are still released and
		// super.onDestroy still runs.
		try {
			if (faceEngine != null) {
				faceEngine.stop();
			}
		} catch (Exception ex) {
			// Do nothing.
		} catch (Error err) {
			// Do nothing.
		}

		feedbackHelper.releaseResources();
		super.onDestroy();
	}
	
	private void playFeedback() {
		boolean enrollment = false;
		IXTransaction transaction = CaptureController.getInstance().getTransaction();
		if (transaction != null && transaction.isEnrollment()) {
			enrollment = true;
		}	
		feedbackHelper.play(this,enrollment);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the preview also takes a picture. Returning false leaves the event to other
		// handlers.
		if (!preview.takePicture(this)) {
			Dialog.toast(this, getResources().getString(R.string.photo_error));
		}
		playFeedback();
		return false;
	}
    
	/*
	 * Photo was taken so resize and rotate it, then either run the quality check
	 * or present the option to retake or verify the photo.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
		// An undecodable frame is ignored.
		if (image != null) {
			// Resize the image to the size matching the current screen orientation
			// and rotate it to match the screen.
			int rotation = (360 + preview.getOrientation() - preview.getScreenRotation()) % 360;
			// Example: preview orientation 270 and screen rotation 90 give (360 + 270 - 90) % 360
			// = 180. Landscape passes 480, 640 and portrait passes 640, 480.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				capturedImage = Image.resizeAndRotate(image, 480, 640, rotation);
			} else {
				capturedImage = Image.resizeAndRotate(image, 640, 480, rotation);
			}

			// The check runs on the decoded frame, not the resized one. When it returns true,
			// onImageEnroll updates the preview later.
			if(!enrollQualityImage(image)){
				setPreviewImage(capturedImage);
			}
		}
	}

	private void addPreviewViews(FrameLayout layout) {
		layout.addView(preview);
		
		// Add face preview overlay if there is a platform specific one.
		int overlay = getResources().getIdentifier(getPackageName() + ":drawable/preview_overlay", null, null);
		// getIdentifier returns 0 when the app defines no preview_overlay drawable, so no overlay
		// is added.
		if (overlay > 0) {
			ImageView holder = new ImageView(this);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			holder.setLayoutParams(layoutParams);
			holder.setBackgroundResource(overlay);
			layout.addView(holder);
		}
	}
	
	private boolean enrollQualityImage(final Bitmap image){
		final Settings settings = new Settings(this);

		int thresholdAttempts = -1;

		// false means the caller shows the photo now. true means the engine was given the image
		// and its callback decides.
		if(faceEngine == null){
			return false;
		}

		boolean faceQualityCheckPreference = settings.getBoolean("face_quality_check_preference", true);
		if(!faceQualityCheckPreference){
			return false;
		}

		thresholdAttempts = settings.getInt("face_quality_check_attempts_preference", 2);

		// Once the limit is reached (default 2), face is disabled in settings and photos are shown
		// without further checks.
		if(enrollAttempts >= thresholdAttempts){
			settings.setBoolean("device.face.enabled", false);
			return false;
		}

		IXTransaction transaction = CaptureController.getInstance().getTransaction();
		// The quality check applies only to enrollment transactions.
		if (transaction == null || !transaction.isEnrollment()) {
			return false;
		}

		//enroll image
		try {
			if(image == null){
				return false;
			}
			byte[] yuv = Image.bitmapToYuv(image);
			if(yuv != null){
				faceEngine.enrollImage(yuv, true);
				enrollAttempts++;
			}
			return yuv != null;
		} catch (Exception ex) {
			return false;
		} catch (Error err) {
			return false;
		}
	}

	/*
	 * Replace the preview with the static image of the captured frame.
	 */
	protected void setPreviewImage(Bitmap image) {
		if (image == null) {
	      return;
	    }
		
	    FrameLayout previewLayer = (FrameLayout) findViewById(R.id.preview);
	    if (previewLayer != null) {
			ImageView photo = new ImageView(this);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			photo.setLayoutParams(layoutParams);
			photo.setImageBitmap(image);
			
			// Create verified image for overlay.
			ImageView verified = new ImageView(this);
			FrameLayout.LayoutParams verifiedParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
			verified.setLayoutParams(verifiedParams);
			verified.setImageResource(R.drawable.verified);
	
			// Replaces the live preview with the photo and a verified badge in the bottom-right
			// corner.
			previewLayer.removeAllViews();
			previewLayer.addView(photo);
			previewLayer.addView(verified);
			
			// Update the button label and make the done button visible.
			Button button = (Button) findViewById(R.id.takePhotoButton);
			if (button != null) {
				button.setText(R.string.photo_retake);
			}
		
			button = (Button) findViewById(R.id.doneButton);
			if (button != null) {
				button.setVisibility(View.VISIBLE);
			}
	    }
	}
	
	/*
	 * Display the camera preview and allow the user to take a photo.
	 */
	protected void startPreview() {
	    FrameLayout previewLayer = (FrameLayout) findViewById(R.id.preview);
	    // If the layout or preview is missing, nothing changes and capturedImage keeps its value.
	    if (previewLayer != null && preview != null) {
			previewLayer.removeAllViews();
			addPreviewViews(previewLayer);
			
			// Update the button label and hide the done button.
			Button button = (Button) findViewById(R.id.takePhotoButton);
			if (button != null) {
				button.setText(R.string.photo_take);
			}
		
			button = (Button) findViewById(R.id.doneButton);
			if (button != null) {
				button.setVisibility(View.GONE);
			}
			
			preview.start();
			// onResume relies on null here to mean that no photo is being shown.
			capturedImage = null;
	    }
	}
	
	/*
	 * Submit the captured image to the transaction.
	 */
	protected void submit(int credential, Bitmap image) {
		IXTransaction transaction = CaptureController.getInstance().getTransaction();
		if (transaction != null) {
			BusyIndicator.setBusy(this, true, "Verifying Image...");
			images[0] = Image.toByteArray(image, 100 /* quality */);
			IXDictionary dict = new IXDictionary();
			dict.put(credential, images);
			transaction.submit(dict, this);
		}
	}
	
	@Override
    public void transactionFailed(IXTransaction transaction, IXError error) {
		// The base class clears the busy indicator and shows the error. runOnUiThread runs the
		// restart immediately on the UI thread and posts it otherwise.
		super.transactionFailed(transaction, error);
		runOnUiThread(new Runnable() {
			public void run() {
				startPreview();
			}
		});
	}
	
}
