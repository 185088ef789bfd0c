package com.brilavik.host;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device side of android.hardware.Camera where Robolectric's ShadowCamera falls
 * short of a camera: a camera that is open and not yet released can't be opened again (open throws,
 * as a device's camera service refuses a busy camera); the picture format is JPEG (ShadowCamera
 * reports 0) and the flash modes include torch (a flash LED); preview frames reach the
 * preview callback only while the preview runs, and the newest one is what the lens sees;
 * takePicture needs a running preview, stops it, and hands the JPEG callback (on the main looper,
 * as a camera's event handler does) a JPEG of the picture size made from that newest frame
 * (ShadowCamera hands an empty array at once).
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
	private static final Set<Integer> held = new HashSet<Integer>();
	@RealObject private Camera camera;
	private int id;
	private byte[] scene;

	@Implementation
	protected static Camera open(int id) {
		if (!held.add(id)) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		Camera c = ShadowCamera.open(id);
		((HostCamera) Shadow.extract(c)).id = id;
		return c;
	}

	@Override
	@Implementation
	protected void release() {
		super.release();
		held.remove(id);
	}

	/** Before each test (AppTest): no camera is held, and each camera id starts from default parameters. */
	public static void reset() {
		held.clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
	}

	@Override
	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters params = super.getParameters();
		if (params.get("picture-format") == null) {
			params.set("picture-format", "jpeg");
			params.set("flash-mode-values", "auto,on,off,torch");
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
