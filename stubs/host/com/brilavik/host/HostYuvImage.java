package com.brilavik.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the native side of android.graphics.YuvImage.compressToJpeg, which writes nothing
 * under Robolectric: NV21 data (the preview frames a camera hands over) is converted to ARGB
 * (BT.601, as the device's converter does) and compressed as a JPEG of the given rectangle. Other
 * formats give false, as an unsupported format would.
 */
@Implements(YuvImage.class)
public class HostYuvImage {
	@RealObject private YuvImage yuv;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		if (yuv.getYuvFormat() != ImageFormat.NV21) {
			return false;
		}
		int[] strides = yuv.getStrides();
		int[] argb = argb(yuv.getYuvData(), yuv.getWidth(), yuv.getHeight(), strides[0], strides[1]);
		Bitmap bm = Bitmap.createBitmap(argb, rect.top * yuv.getWidth() + rect.left, yuv.getWidth(),
				rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		return bm.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	/** NV21 (Y plane, then interleaved V/U at half resolution) to ARGB pixels. */
	static int[] argb(byte[] data, int width, int height, int yStride, int uvStride) {
		int[] out = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int l = data[y * yStride + x] & 0xFF;
				int uv = height * yStride + (y >> 1) * uvStride + (x & ~1);
				int v = (data[uv] & 0xFF) - 128;
				int u = (data[uv + 1] & 0xFF) - 128;
				int r = clamp(l + 1.402f * v);
				int g = clamp(l - 0.344f * u - 0.714f * v);
				int b = clamp(l + 1.772f * u);
				out[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return out;
	}

	private static int clamp(float c) {
		return c < 0 ? 0 : c > 255 ? 255 : Math.round(c);
	}
}
