/*
 * Runs the camera face-capture step of a script: create builds the preview views, and each preview
 * frame goes either to an optional ImageVerifier for local face and blink checks or straight to
 * submission. Frames are turned into rotated JPEGs and sent through the script runner, and the
 * response either advances the script or restarts capture. ScriptState (face detected, blink
 * detected, face accepted) and the verificationStarted flag are shared between the frame callback,
 * the verifier callbacks and the response handlers. setVerifier and setCameraPreviewSize need to
 * run before initialize and create, and initialize before create, because create builds the
 * preview at the stored size and starts the verifier with the stored properties.
 */
package com.qualevik.identityx.sdk.script;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXResponse;
import com.qualevik.identityx.api.network.RequestAdapter;
import com.qualevik.identityx.api.network.RequestListener;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.platform.Image;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorLivenessSettings;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScriptRunner;
import com.qualevik.identityx.sdk.CaptureFeedbackHelper;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.internal.common.CameraPreview;
import com.qualevik.identityx.sdk.internal.common.Events;
import com.qualevik.identityx.sdk.internal.common.SecureKeys;
import com.qualevik.identityx.sdk.internal.script.ScriptFactor;
import com.qualevik.identityx.sdk.internal.script.ScriptState;
import com.qualevik.identityx.sdk.internal.verifier.ImageVerifier;
import com.qualevik.identityx.sdk.internal.verifier.ImageVerifierListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Subclasses get the preview, submission and messaging helpers here and supply the rest of
 * ScriptFactor.
 */
public abstract class UAPScriptFactor implements ScriptFactor {
	
	private final String logTag = "DAON";
	
	protected Activity activity;
	protected CameraPreview preview = null;
	protected IXScriptRunner script;
	protected IXFactor factor;
	protected IXFactorProperties properties;
	private ImageVerifier verifier;
	private Animation fadeInAnimation;
	/**
	 * Set by initialize; while true, frames keep going to the verifier even after a blink instead
	 * of being submitted directly.
	 */
	private boolean enrollImagePresent = false;
	private ViewGroup previewContainer;
	private ImageView faceIcon;
	/**
	 * Lets onFaceVerification submit only once per capture run; setPreviewFrameCapture(true)
	 * clears it.
	 */
	private boolean verificationStarted = false;
	/**
	 * Defaults of 640x480 are read when create builds the preview and again on every YUV to JPEG
	 * conversion.
	 */
	private int previewWidth = 640;
	private int previewHeight = 480;
	private boolean previewMaximized = false;
	private ImageView overlayImage = null;
	protected ScriptState state;
	/**
	 * Plays capture feedback in onSubmitImageData and is released in stop.
	 */
	private CaptureFeedbackHelper feedbackHelper = new CaptureFeedbackHelper();
		
	/**
	 * Does nothing to the camera unless the layout holds the identityx_script_preview container;
	 * otherwise preview stays null and frame capture is a no-op.
	 */
	public void create(Activity activity) {
		this.activity = activity;
		previewContainer = (ViewGroup)activity.findViewById(R.id.identityx_script_preview);
		if (previewContainer != null) {
			preview = new CameraPreview(activity, previewWidth, previewHeight);
			preview.setBackgroundResource(android.R.color.darker_gray);
			
			// Layout for the preview
			FrameLayout previewFrameLayout = new FrameLayout(activity);
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams
    				(FrameLayout.LayoutParams.MATCH_PARENT
    						,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			frameParams.setMargins(5, 5, 5, 5);
			previewFrameLayout.setLayoutParams(frameParams);
			previewFrameLayout.addView(preview);

			// getIdentifier returns 0 when the app has no drawable named preview_overlay, so the
			// overlay only exists when supplied, and it stays hidden until maximize.
			int resId = activity.getResources().getIdentifier(activity.getPackageName() + ":drawable/preview_overlay", null, null);
			if (resId > 0) {
				overlayImage = new ImageView(activity);
				frameParams = new FrameLayout.LayoutParams
	    				(FrameLayout.LayoutParams.MATCH_PARENT
	    						,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
				overlayImage.setLayoutParams(frameParams);
				overlayImage.setBackgroundResource(resId);
				overlayImage.setVisibility(View.GONE);
				previewFrameLayout.addView(overlayImage);
			} 
			
			// Add the small status icon
			faceIcon = new ImageView(activity);
			frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			frameParams.setMargins(15, 35, 15, 35);
			faceIcon.setLayoutParams(frameParams);						
			previewFrameLayout.addView(faceIcon);
			
			// Add the frame to the preview
			previewContainer.addView(previewFrameLayout);								
			previewContainer.setVisibility(View.VISIBLE);
			
			// This is the only place the verifier is started, so a verifier set after create is
			// never started here.
			if (verifier != null) {
				verifier.start(preview, properties, new VerifierCallbacks());
			}			
		}
		
		// Loaded even without a preview, because both message helpers animate with it.
		fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fadein);
	}	
	
	protected boolean isEnrollment() throws Exception {
		// True when either the whole script or just this factor is enrolling.
		return script.isEnrollment() || script.isEnrollment(factor);
	}
	
	protected boolean hasPreview() {
		return previewContainer != null;
	}
			
	protected boolean isPreviewMaximized() {
		return previewMaximized;
	}

	//***********************************************************************************
	// Camera Preview 
	//***********************************************************************************	
		
	public void stop() {
		if (verifier != null) {
			verifier.stop();
		}
		feedbackHelper.releaseResources();
	}
	
	public void resume() {
		startCameraPreview();
	}

	public void pause() {
		if (verifier != null) {
			verifier.stop();
		}

		stopCameraPreview();	
	}

	/**
	 * Only changes the stored size; a preview already built by create keeps its size.
	 */
	public void setCameraPreviewSize(int previewWidthInPixels, int previewHeightInPixels) {
		previewWidth = previewWidthInPixels;
		previewHeight = previewHeightInPixels;
	}
	
	//***********************************************************************************
	// Image verify  
	//***********************************************************************************		
	
	public void setVerifier(ImageVerifier verifier) {
		this.verifier = verifier;
	}
	
	public ImageVerifier getVerifier() {
		return verifier;
	}

	//***********************************************************************************	
	// Initialise 
	//***********************************************************************************		
	
	
	public boolean initialize(IXScriptRunner script, IXFactor factor, IXFactorProperties properties, byte[] enrolledImage) {
		
		// A fresh ScriptState is made on every call, so face, blink and accepted flags start
		// cleared.
		this.script = script; 
		this.factor = factor;
		this.properties = properties;		
		this.state = new ScriptState();
				
		// Returns false for the audio and audio-video factors and when the first image liveness
		// setting is MAD, and true in every other case.
		if (factor.getName().equals("audio-video")
				|| factor.getName().equals("audio")) {
			return false;
		}
		
		// Get the liveness image settings
		if (properties != null) {
			Vector<IXFactorLivenessSettings> images = properties.getImageLivenessSettings();
			// Only the first liveness setting is checked; the vector returned by properties is
			// assumed non-null.
			if (!images.isEmpty()) {
				IXFactorLivenessSettings image = images.firstElement();
				if (image != null && image.isMAD()) {
					return false;
				}
			}
		}
			
		// The enrolled image is only used with a verifier, and it is converted to YUV so that it
		// matches the preview frame format.
		this.enrollImagePresent = verifier != null && enrolledImage != null;
			
		if (enrollImagePresent) {
			byte[] yuv = jpgToYuv(enrolledImage);
			verifier.setEnrollImage(yuv);
		}
		return true;
	}

	public void setPreviewFrameCapture(boolean captureFrames) {
		if (preview == null) {
			return;
		}
		
		if (!captureFrames) {
			preview.setPreviewFrameCallback(null);
			return;
		}
		
		// Field that is set to false so that we can capture
		// a preview frame for enrollment/verification. This is required
		// because the blink detection fires callbacks back on success	
		verificationStarted = false;
		// Exceptions from frame processing are swallowed here, so a failing frame does not
		// propagate into the camera callback.
		preview.setPreviewFrameCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				try {
					if (data != null) {
						processPreviewFrame(data);
					}
				} catch (Exception e) { }
			}
		});
	}
	
	//***********************************************************************************
	// Submit data
	//***********************************************************************************
	
	protected boolean submitScriptResult(RequestListener listener) {
		// Submits with no data and no match result, for example when only the signing metadata is
		// needed.
		return submitScriptResult(null, null, listener);
	}

	/**
	 * Returns false only when an exception is thrown, in which case the listener is never called.
	 */
	protected boolean submitScriptResult(DataInputStream data, String matchResult, RequestListener listener) {
		try {
			// With local matching, enrollment attaches the public key, its name and algorithm,
			// while verification signs the server challenge with the same named key.
			if (factor.isLocalMatching()) {
    			String signedChallenge = null;
    			SecureKeys keys = new SecureKeys(activity, factor.getChallengeKeyName());
        		if (script.isEnrollment() || script.isEnrollment(factor)) {
        			factor.addMetadata("ChallengeKey", keys.getEncodedPublicKeyAsBase64());
        			factor.addMetadata("ChallengeKeyIdentifier", factor.getChallengeKeyName());
        			factor.addMetadata("ChallengeKeyAlgorithm", keys.getKeyAlgorithm());
        		} else {
        			byte[] challenge = factor.getChallenge();
        			// A null or empty challenge adds no signature metadata, but the data is still
        			// submitted.
        			if (challenge != null && challenge.length > 0) {
	    				signedChallenge = keys.signatureAsBase64(challenge);	    				
	    				factor.addMetadata("SignedChallenge", signedChallenge);
	    				factor.addMetadata("ChallengeKeyIdentifier", factor.getChallengeKeyName());
	    				factor.addMetadata("ChallengeSignatureAlgorithm", keys.getSignatureAlgorithm());
        			}
        		}
        	}
			script.submitData(data, matchResult, listener);
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
			return false;
		}
		return true;		
	}	
	
	/**
	 * Hook called just before submission; the JPEG is not used here, and a failing feedback call
	 * is ignored.
	 */
	protected void onSubmitImageData(byte[] jpgData) {
		try {
			feedbackHelper.play(activity, isEnrollment());
		} catch (Exception e) {
			// Do not want to prevent the rest of the script from continuing if
			// this throws an exception
		}
	}

	/**
	 * Only has an effect when a verifier exists, mapping its boolean to "MATCH" or "NO_MATCH".
	 */
	protected void submitImageData(boolean isMatch, byte[] imageData) {
		if (verifier != null) {
			// If the isMatch response is available, local verificaton has
			// been performed. The verification result should also be submitted.
			String matchResult = isMatch ? "MATCH" : 
				"NO_MATCH";
			submitImageData(imageData, matchResult);
		}
	}

	/**
	 * Returns without doing anything if initialize has not set the script.
	 */
	protected void submitImageData(final byte[] imageData, String matchResult) {	
		if (script == null) {
			return;
		}
		try {
			final byte[] jpgData = YuvToJpg(imageData, 100);
			// A failed conversion submits nothing and leaves frame capture on, so the next frame
			// is tried.
			if (jpgData != null) {

				// Turn off any further capturing until the result of
				// verification has be returned.
				setPreviewFrameCapture(false);
				final DataInputStream data = new DataInputStream(new ByteArrayInputStream(jpgData));
					
	       		Events.send(activity, Events.Action.FACE, Events.State.START); 
				onSubmitImageData(jpgData);
				showProgressMessage(R.string.script_face_verify, true);
				
				// Submit the data for verification or enrollment
				// depending on whether this is an enrollment.
				submitScriptResult(data, matchResult, new RequestAdapter() {
					
					@Override
					public void requestSucceeded(Response response) {
						final IXResponse ixResponse = new IXResponse(response);
						final int result = ixResponse.getProcessingResult();

			    		// For enrollment, any valid processing result moves the script on,
			    		// whatever the match string.
			    		if (script.getTransaction().isEnrollment() && ixResponse.isValidProcessingResult()) {
							// The enrollment was a success.
				        	script.next();

			    		} else {
							if (ixResponse.isValidProcessingResult()) {
								
								// The verification was a success
			            		if (matchResult == null || "MATCH".equals(matchResult)) {
				            		Events.send(activity, Events.Action.FACE, Events.State.OK);
				            		showProgressMessage(R.string.script_face_verify_complete, true);
				            		
				            		// Once the verification has succeeded, the submitted
				            		// image is shown in the preview.
				            		state.faceAccepted();
				            		// setPreviewImage also turns frame capture off, so no further
				            		// frames arrive after acceptance.
				            		setPreviewImage(BitmapFactory.decodeByteArray(jpgData, 0, jpgData.length));
			            			script.clearData();
				            		
				            		// Move to the next step if the password or voice
				            		// has already been accepted.
				            		if (state.isPasswordAccepted() || state.isVoiceAccepted()) {
					        			script.next();
					        		}
			            		
			            		} else {
			            			// The local match has failed
				            		showErrorMessage(result, R.string.script_face_verify_failed);
					    			Events.send(activity, Events.Action.FACE, Events.State.FAIL, result);
					    			
					    			// Clear the state and restart the capture process
					    			state.setBlinkDetected(false);
					    			// Restarting capture also clears verificationStarted, which
					    			// lets onFaceVerification submit again after the next blink.
					    			setPreviewFrameCapture(true);
			            		}
		            			
			            	} else {
			            		// The response has failed.
			            		showErrorMessage(result, R.string.script_face_verify_failed);
	                			Dialog.toast(activity, activity.getResources().getString(R.string.script_face_verify_failed));
				    			Events.send(activity, Events.Action.FACE, Events.State.FAIL, result);
				    			
				    			// Clear the state and restart the capture process
				    			state.setBlinkDetected(false);
				    			setPreviewFrameCapture(true);
				    		}
			    		}
					}
					
					@Override
					public void requestFailed(Response response) {
						IXResponse ixResponse = new IXResponse(response);
						// A negative code is treated as a network error; that branch does not
						// restart capture, so frames stay off.
						if (response.getCode() < 0) {
							// A network error has occurred
							Events.send(activity, Events.Action.SCRIPT, Events.State.FAIL);
						} else {
							// A server error has occurred
							int error = ixResponse.getProcessingResult();
			    			Events.send(activity, Events.Action.FACE, Events.State.FAIL, error);
		        			// The server error message stays visible until another message
		        			// replaces it.
		        			showErrorMessage(error, R.string.script_face_verify_failed, true);
		        			state.setBlinkDetected(false);
		        			setPreviewFrameCapture(true);
						}
					}
				});
			}

		} catch (Error e) {
			Log.e(logTag, e.getMessage());
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
		}
	}
	
	protected void showErrorMessage(int code, int resid) {
		showErrorMessage(code, resid, false);
	}
	
	/**
	 * The friendly text for the code wins; the resource string is used only when none exists.
	 */
	protected void showErrorMessage(int code, int resid, boolean displayUntilNextMessageShown) {
		String message = IXError.getFriendlyMessage(code);
		if (message != null) {
			showProgressMessage(message, displayUntilNextMessageShown);
		} else {
			showProgressMessage(resid, displayUntilNextMessageShown);
		}
	}
	
	//***********************************************************************************
	// Image utility  
	//***********************************************************************************	
	
	protected byte[] YuvToJpg(byte[] yuvData, int quality) {
		Bitmap image = Image.YuvToJpg(yuvData, previewWidth, previewHeight, quality);
		if (image != null) {
			
			// Rotate the image to match the screen display.
			Bitmap rotated = null;
			int degrees = (360 + preview.getOrientation() - preview.getScreenRotation()) % 360;
				
			// In landscape the target width and height are swapped before the resize.
			if (activity.getResources().getConfiguration().orientation 
					== Configuration.ORIENTATION_LANDSCAPE) {
				rotated = Image.resizeAndRotate(image, previewHeight, previewWidth, degrees);
			} else {
				rotated = Image.resizeAndRotate(image, previewWidth, previewHeight, degrees);
			}
			image.recycle();
			
			// Convert it back to jpg
			byte[] jpgData = Image.bitmapToJpg(rotated, quality);
			rotated.recycle();
			
			return jpgData;
		}
		return null;			
	}
	
	/**
	 * The rotation is 360 minus the camera orientation, for example 90 becomes 270, or 90 when
	 * create has not yet built a preview; width and height are passed swapped.
	 */
	protected byte[] jpgToYuv(byte[] jpgData) {
		if (jpgData == null) {
			return null;
		}
		
		Bitmap image = BitmapFactory.decodeByteArray(jpgData, 0, jpgData.length);
		if (image != null) {
			
			// Change the image into a Yuv format compatible with the verifier.
			// The JPG image is rotated so it's impact on the liveness detection is 
			// the same as the Yuv images.
			Bitmap rotated = Image.resizeAndRotate(image, previewHeight, previewWidth, 
					preview != null ? 360 - preview.getOrientation() : 90.0F, false); 
			
			image.recycle();
			return Image.bitmapToYuv(rotated);
		}
		return null;			
	}
	
	//***********************************************************************************
	// UI 
	//***********************************************************************************	
	
	public void maximize() {
		// Enlarge the preview and hide all other elements.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Hides every sibling of the preview container except the preview and the message
				// view, shows the overlay, then sizes the container to the full display width and
				// three quarters of its height, for example 1080x1920 becomes 1080x1440.
				if (previewContainer != null) {
					
					// Hide all other views
					ViewGroup rootView = (ViewGroup)previewContainer.getParent();
					if (rootView != null) {
						int childCount = rootView.getChildCount();
						for (int i = 0; i < childCount; i++) {
							View view = rootView.getChildAt(i);
							if (view != null && view.getId() != R.id.identityx_script_preview
									&& view.getId() != R.id.identityx_script_message) {
								view.setVisibility(View.GONE);
							}
						}
					}
					
					// Show the overlay
					if (overlayImage != null) {
						overlayImage.setVisibility(View.VISIBLE);
					}
					
					// Update the size appropriately
					Point size = new Point();
					activity.getWindowManager().getDefaultDisplay().getSize(size);
					int width = size.x;
					int height = (size.y * 3) / 4;
					ViewGroup.LayoutParams params = previewContainer.getLayoutParams();
					params.width = width;
					params.height = height;
					previewContainer.requestLayout();
					
					previewMaximized = true;
				}
			}
		});
	}
	
	/**
	 * Capture is turned off first, so no frame arrives while the live preview is being swapped
	 * out.
	 */
	protected void setPreviewImage(final Bitmap bitmap) {
		setPreviewFrameCapture(false);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (previewContainer != null) {

					// Layout for the preview
					ImageView image = new ImageView(activity);
			        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
			        				(FrameLayout.LayoutParams.MATCH_PARENT
			        						,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			        params.setMargins(5, 5, 5, 5);
			        image.setLayoutParams(params);
			        image.setScaleType(ImageView.ScaleType.FIT_XY);
					image.setImageBitmap(bitmap);
			        
					// Add a small image to indicate the face has been verified
			        ImageView faceDetected = new ImageView(activity);
			        FrameLayout.LayoutParams faceDetectedParams = new FrameLayout.LayoutParams
			        				(FrameLayout.LayoutParams.WRAP_CONTENT
			        						,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.RIGHT);									
			        faceDetected.setLayoutParams(faceDetectedParams);
			        faceDetected.setImageResource(R.drawable.verified);
				        							        
			        // Add the frame to the preview
			        previewContainer.removeAllViews();
			        previewContainer.addView(image);
			        previewContainer.addView(faceDetected);
				}
			}
		});
	}
		
	/**
	 * Picks one of three icons from the face and blink flags; the hint text is shown only while
	 * the preview is maximized.
	 */
	protected void updateIcon() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if (!state.isFaceDetected()) {
					if (isPreviewMaximized()) {
						showMessageResource(R.string.script_face_not_detected);
					}
					faceIcon.setBackgroundResource(R.drawable.face_not_detected);
	    		} else {	    			
	    			if (state.isBlinkDetected()) {
	    				faceIcon.setBackgroundResource(R.drawable.blink_detected);
	    				
	    			} else {
	    				if (isPreviewMaximized()) {
		    				showMessageResource(R.string.script_face_blink_not_detected);
	    				}

	    				faceIcon.setBackgroundResource(R.drawable.blink_not_detected);
	    			}	    		
	    		}
			}
        });
	}
	
	public void stopCameraPreview() {
		if (preview != null) {
			preview.stop();
		}
	}

	/**
	 * Starting also re-enables frame capture, which resets verificationStarted.
	 */
	public void startCameraPreview() {
		if (preview == null) {
			return;
		}
		preview.start();
		setPreviewFrameCapture(true);
	}

	/**
	 * The preview keeps its grey background until the first frame arrives; the flag is never
	 * reset.
	 */
	boolean firstFrame = true;
	
	/**
	 * Synchronized so that frames are handled one at a time on this instance.
	 */
	protected synchronized void processPreviewFrame(byte[] yuvData) {
		
		if (yuvData == null) {
			return;
		}
		
		if (firstFrame) {
			firstFrame = false;
			preview.setBackgroundResource(android.R.color.transparent);
		}
		
		// Nothing more to do once the face has been accepted.
		if (state.isFaceAccepted()) {

		} else  {
			// With a verifier, a blink and no enroll image, the best liveness image is submitted,
			// falling back to the current frame when there is none.
			if (verifier != null) {
				// Verify locally while an enroll image is present or no blink
				// has been detected yet, otherwise submit the best liveness image
				if (enrollImagePresent || !state.isBlinkDetected()) {
					verifier.verify(yuvData);
				} else {
					byte[] data = verifier.getBestLivenessImage();
					if (data == null) {
						data = yuvData;
					}
					submitImageData(data, null);
				}
			} else {
				// Without a verifier, every frame is submitted; submitImageData turns capture off
				// once conversion succeeds, so one request is in flight at a time.
				submitImageData(yuvData, null);
			}
		}
	}
	
	protected void showProgressMessage(String text) {
		showProgressMessage(text, false);
	}

	protected void showProgressMessage(int resid, boolean displayUntilNextMessageShown) {
		showProgressMessage(activity.getResources().getString(resid), displayUntilNextMessageShown);
	}
	
	/**
	 * Null or empty text is ignored; otherwise the text is posted to the view's thread and hidden
	 * 3000 ms later unless displayUntilNextMessageShown is set.
	 */
	protected void showProgressMessage(String text, final boolean displayUntilNextMessageShown) {
		if (text == null || text.length() == 0) {
			return;
		}
		
		final TextView messageView = (TextView)activity.findViewById(R.id.identityx_script_message);
		if (messageView != null) {			
			messageView.post(new Runnable() {
				@Override
				public void run() {
					messageView.setText(text);
					if (messageView.getVisibility() != View.VISIBLE) {
						messageView.setVisibility(View.VISIBLE);
						messageView.startAnimation(fadeInAnimation);							
					}
				}
			});
			
			if (!displayUntilNextMessageShown) {
				messageView.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							messageView.setVisibility(View.GONE);
						} catch (Exception e) { }
					}				
				}, 3000);
			}
		}
	}
	
	/**
	 * Sets the text on the calling thread, so callers need to be on the UI thread, as updateIcon
	 * is.
	 */
	private void showMessageResource(int resId) {
		final TextView messageView = (TextView)activity.findViewById(R.id.identityx_script_message);
		if (messageView != null) {			
			messageView.setText(resId);
			if (messageView.getVisibility() != View.VISIBLE) {
				messageView.setVisibility(View.VISIBLE);
				messageView.startAnimation(fadeInAnimation);							
			}
		}
	}
			

	/**
	 * Turns verifier events into ScriptState changes and submissions.
	 */
	private class VerifierCallbacks implements ImageVerifierListener {

		public void onEyeBlink(float value) {
			// Once the blink flag is set, processPreviewFrame stops sending frames to verify
			// unless an enroll image is present.
			state.setBlinkDetected(true, value);
		}

		public void onFaceDetection(boolean faceDetected) {
			state.setFaceDetected(faceDetected);
			updateIcon();
		}

		/**
		 * A failed enrollment stops the camera and reports the enroll error; success does nothing
		 * here.
		 */
		public void onEnroll(boolean status) {
	    	if (!status) {
	    		stopCameraPreview();
    			Events.send(activity, Events.Action.FACE, Events.State.FAIL, Events.ERROR_ENROLL);
	    	}			
		}

		/**
		 * Ignored until a blink is seen. The first result afterwards sets verificationStarted and
		 * submits the best liveness image only if the score is above 0 and a face is detected, so
		 * a zero score blocks further submissions until capture restarts.
		 */
		public void onFaceVerification(boolean isMatch, final float score, byte[] imageData) {
			if (state.isBlinkDetected()) {
				if (verificationStarted) {
					return;
				}
				
				verificationStarted = true;
				if (score > 0 && state.isFaceDetected()) {
					submitImageData(isMatch, verifier.getBestLivenessImage());
				}
			}
		}
	}
}
