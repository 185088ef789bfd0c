package com.brilavik.host;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stands in for the device side of android.hardware.Camera where Robolectric's ShadowCamera falls
 * short of a camera: the picture format is JPEG (ShadowCamera reports 0); preview frames reach the
 * preview callback only while the preview runs, and the newest one is what the lens sees;
 * takePicture needs a running preview, stops it, and hands the JPEG callback (on the main looper,
 * as a camera's event handler does) a JPEG of the picture size made from that newest frame
 * (ShadowCamera hands an empty array at once).
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
	@RealObject private Camera camera;
	private byte[] scene;

	@Override
	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters params = super.getParameters();
		if (params.get("picture-format") == null) {
			params.set("picture-format", "jpeg");
		}
		return params;
	}

	@Override
	public void invokePreviewCallback(byte[] data) {
		if (isPreviewing()) {
			scene = data;
			super.invokePreviewCallback(data);
		}
	}

	@Override
	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		if (!isPreviewing()) {
			throw new RuntimeException("takePicture failed");
		}
		stopPreview();
		final byte[] picture = jpeg();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (raw != null) {
					raw.onPictureTaken(null, camera);
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(picture, camera);
				}
			}
		});
	}

	/** The newest preview frame scaled (nearest pixel) to the picture size, as a JPEG. */
	private byte[] jpeg() {
		Camera.Parameters params = getParameters();
		Camera.Size pic = params.getPictureSize();
		Camera.Size pre = params.getPreviewSize();
		int[] frame = scene == null ? new int[pre.width * pre.height]
				: HostYuvImage.argb(scene, pre.width, pre.height, pre.width, pre.width);
		int[] out = new int[pic.width * pic.height];
		for (int y = 0; y < pic.height; y++) {
			for (int x = 0; x < pic.width; x++) {
				out[y * pic.width + x] = 0xFF000000 | frame[(y * pre.height / pic.height) * pre.width + x * pre.width / pic.width];
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Bitmap.createBitmap(out, pic.width, pic.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		return bytes.toByteArray();
	}
}
