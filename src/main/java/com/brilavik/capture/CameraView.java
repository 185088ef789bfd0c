package com.brilavik.capture;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Preview surface of CameraActivity. The camera previews on it, with the preview callback set,
 * while its surface exists; when the surface is destroyed the preview stops and the camera is
 * released, so the next Camera.open in initCamera succeeds.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;
	private PreviewCallback mPreviewCallback;

	public CameraView(Context context, Camera camera, PreviewCallback previewCallback) {
		super(context);
		mCamera = camera;
		mPreviewCallback = previewCallback;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.e("CameraView", "preview failed", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
	}
}
