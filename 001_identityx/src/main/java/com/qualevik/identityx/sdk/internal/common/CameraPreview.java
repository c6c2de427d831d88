/*
 * Shows a camera preview in a SurfaceView. The constructor picks a camera, preferring a
 * front-facing one, and records its orientation. start opens that camera and sets the display
 * rotation. The surface callbacks attach the display, apply preview and picture settings, start
 * the preview, and release the camera when the surface is destroyed. surfaceCreated attaches the
 * display only if start has already opened the camera. takePicture delivers a JPEG, auto-focusing
 * first when that mode is set. stop releases the camera, and a null mCamera marks the view as
 * stopped.
 */
package com.qualevik.identityx.sdk.internal.common;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{	
	public final String TAG = "DAON";
	
	private Camera mCamera			= null;
	private SurfaceHolder holder 	= null;
	
	/**
	 * Stays -1 unless readCameraInfo finds a camera, and is passed to Camera.open as it is.
	 */
	private int cameraId = -1;
	private int mCameraOrientation	= 0;
	
	/**
	 * The same requested size is used for the preview frames and for pictures in surfaceChanged.
	 */
	private int previewWidth;
	private int previewHeight;
	
	public CameraPreview(Context context) 
	{
		// Defaults to 640 by 480.
		this(context, 640, 480);
	}
	
	public CameraPreview(Context context, int width, int height)
	{
		super(context);
		
		previewWidth = width;
		previewHeight = height;
		
		holder = getHolder();		                // Get the SurfaceHolder
		holder.addCallback(this);				// To receive information about the changes taking place in the surface
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);	// Buffers are supplied by the camera
        
        readCameraInfo();
	}
	
	public int getPreviewWidth()
	{
		return previewWidth;
	}
	
	public int getPreviewHeight()
	{
		return previewHeight;
	}
	
	public void setPreviewFrameCallback(Camera.PreviewCallback callback)
	{
		if (mCamera != null) {
        	mCamera.setPreviewCallback(callback);
		}
	}
	
	public int getScreenRotation()
	{
		int rotation = 0;
	 
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Turns the display rotation into degrees with 90 and 270 swapped: ROTATION_90 gives 270.
		switch (wm.getDefaultDisplay().getRotation())
		{
			case Surface.ROTATION_0:
				rotation = 0;
				break;
			case Surface.ROTATION_90:
				rotation = 270;
				break;
			case Surface.ROTATION_180:
				rotation = 180;
				break;
			case Surface.ROTATION_270:
				rotation = 90;
				break;
		}
		
		return rotation;
	}
		
	public void start()
	{
		// Example: a front camera at 270 with the screen at rotation 0 gives (360 - 270 + 0) % 360
		// = 90. A back camera at 90 is stored as 270 and gives the same 90.
		int orientationCorrection = (360 - mCameraOrientation + getScreenRotation()) % 360;

		start(orientationCorrection);
	}
	
	public boolean isStopped()
	{
		return (mCamera == null);
	}
	
	public void start(int orientation)
	{			
		mCamera = Camera.open(cameraId);		
		// A negative value skips setDisplayOrientation and keeps the camera's default.
		if (orientation >= 0)
			mCamera.setDisplayOrientation(orientation);	
	
	}
	
	public Camera.CameraInfo getCameraInfo()
    {
    	Camera.CameraInfo info = new Camera.CameraInfo();
    	Camera.getCameraInfo( cameraId, info);
    	
    	return info;
    }

	public boolean isMirrored() 
	{
		boolean mirrored = false;
		Camera.CameraInfo info = getCameraInfo();
		if ( info != null )
		{
			mirrored = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		
		return mirrored;
	}

	private boolean isAutoFocusMode() 
	{
		if (mCamera == null)
			return false;
		
		// Get camera parameters
		Camera.Parameters camParameters = mCamera.getParameters();				
		return camParameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO);		
	}
    
	/** Selects the front facing camera if present, otherwise the last camera, and records its orientation. */
	private void readCameraInfo() {

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
		    int numberOfCameras = Camera.getNumberOfCameras();
		    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		    
		    // Each camera overwrites the id and orientation, and the loop stops at the first
		    // front-facing one. Without a front camera, the last camera is kept.
		    for (int i = 0; i < numberOfCameras; i++) {
				
				Camera.getCameraInfo(i, cameraInfo);
				mCameraOrientation = cameraInfo.orientation;
				cameraId = i;

		        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		        	break;
				}
		    }
		    
		    // cameraInfo still holds the last camera inspected. A back camera's orientation is
		    // stored as 360 minus its value, so 90 becomes 270.
		    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
		    	mCameraOrientation = 360 - mCameraOrientation;
		    }
		}
	       
	}	
   
	public boolean takePicture(final Camera.PictureCallback jpeg)
	{
		if (mCamera == null) {
			return false;
		}
		
		try
		{
        	// Without auto focus the picture is taken at once. With it, the picture is taken in
        	// the focus callback whether or not focusing succeeded.
        	if ( !isAutoFocusMode())
        	{
        		mCamera.takePicture(null, null, jpeg);
        	}
        	else 
        	{
        		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			           
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						   
						camera.takePicture(null, null, jpeg); 		   
					}
        			   
				});
        	}
        	
        	// True only means the capture was requested; the JPEG arrives later through the
        	// callback.
        	return true;
        	
        } catch (Exception e)
        {
        	Log.d(this.getClass().getSimpleName(), e.getMessage());
        }
        
        return false;
	}
	
	public void stop() 
	{
		if (mCamera != null) 
		{			
			// Focus and the frame callback are stopped before the preview and the release.
			// Clearing mCamera makes isStopped true and lets later calls skip work.
			mCamera.cancelAutoFocus();
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
		
	public int getOrientation()
	{
		return mCameraOrientation;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{		
		if (mCamera == null) {
			return;
		}
 
		try 
		{
			mCamera.setPreviewDisplay(holder);
			
		} catch (IOException exception) 
		{
			// If the display cannot be attached, the camera is released.
			stop();
		}
	    
		return;
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{	
		// When the surface goes, the camera is released, and start must run again before another
		// preview.
		if (mCamera != null) 
			stop();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{		
		if (holder.getSurface() == null)
		{
			// Preview surface does not exist
			return;
		}
		
		if (mCamera == null) 
		{
			// Camera not available - return;
			return;
		} 
		
		Camera.Parameters parameters = mCamera.getParameters();
		// The same width and height are used for NV21 preview frames and JPEG pictures.
		parameters.setPreviewSize(previewWidth, previewHeight);
		parameters.setPreviewFormat(ImageFormat.NV21);		
		parameters.setPictureSize(previewWidth, previewHeight);
		parameters.setPictureFormat(ImageFormat.JPEG);
		
		//Is Auto focus supported
		if ( parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO) )
		{
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);			
		} 
		
		mCamera.setParameters(parameters);
													
		// The preview starts only after the parameters are applied.
		mCamera.startPreview();
	}		
}
