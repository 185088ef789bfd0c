/*
 * Tests the app's GIF encoder and decoder. A three-frame animation is encoded and decoded again,
 * broken or missing input gives error statuses, and an interlaced GIF with a transparent colour,
 * written by the JDK's ImageIO, is decoded pixel for pixel.
 */
package com.brilavik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifCodecTest {
	private static final int W = 16, H = 12;

	@Test
	public void roundTripKeepsFramesDelayAndColours() {
		int[][] frames = new int[3][W * H];
		for (int i = 0; i < W * H; i++) {
			int x = i % W, y = i / W;
			frames[0][i] = 0xFFFF8000;
			// Frame 0 is one flat colour; frame 1 ramps red by 16 per column and green by 20 per
			// row over fixed blue; frame 2 ramps red down by 10 per column and blue up by 21 per
			// row. At x=15, y=11, frame 1 is 0xFFF0DC80.
			frames[1][i] = 0xFF000080 | x * 16 << 16 | y * 20 << 8;
			frames[2][i] = 0xFF002800 | (255 - x * 10) << 16 | y * 21;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GifEncoder encoder = new GifEncoder();
		assertTrue(encoder.start(bos));
		encoder.setDelay(300);
		encoder.setRepeat(0);
		for (int[] frame : frames) {
			assertTrue(encoder.addFrame(Bitmap.createBitmap(frame, W, H, Bitmap.Config.ARGB_8888)));
		}
		assertTrue(encoder.finish());

		GifDecoder decoder = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(bos.toByteArray())));
		assertEquals(3, decoder.getFrameCount());
		// The delay is set once, before any frame is added, and only frame 0's delay is checked.
		assertEquals(300, decoder.getDelay(0));
		for (int n = 0; n < 3; n++) {
			Bitmap bitmap = decoder.getFrame(n);
			for (int i = 0; i < W * H; i++) {
				int got = bitmap.getPixel(i % W, i / W), want = frames[n][i];
				// the encoder's fallback 6x7x6 palette is off by at most 26 per channel
				for (int shift = 0; shift < 32; shift += 8) {
					// The alpha byte (shift 24) is compared too, so decoded pixels must be opaque
					// within the same tolerance.
					assertTrue("frame " + n + " pixel " + i, Math.abs((got >>> shift & 0xFF) - (want >>> shift & 0xFF)) <= 26);
				}
			}
		}
	}

	@Test
	public void reportsFormatAndOpenErrors() {
		assertEquals(GifDecoder.STATUS_FORMAT_ERROR, new GifDecoder().read(new ByteArrayInputStream("PNG?".getBytes())));
		// A null stream gives an open error, which differs from the format error given for bytes
		// that are not a GIF.
		assertEquals(GifDecoder.STATUS_OPEN_ERROR, new GifDecoder().read(null));
	}

	@Test
	public void readsInterlacedTransparentGifWrittenByImageIo() throws Exception {
		byte[] r = { 0, (byte) 255, 0, 10 }, g = { 0, 0, (byte) 255, 20 }, b = { 0, 0, 0, (byte) 200 };
		// The palette has four entries in 2 bits, with index 0 transparent; each pixel takes index
		// (x + 2y) mod 4, so (0,0) is transparent and (1,0) is opaque red.
		BufferedImage image = new BufferedImage(9, 11, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(2, 4, r, g, b, 0));
		for (int y = 0; y < 11; y++) {
			for (int x = 0; x < 9; x++) {
				image.getRaster().setSample(x, y, 0, (x + 2 * y) % 4);
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT); // interlaced
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(image, null, null), param);
		ios.close();

		GifDecoder decoder = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(bos.toByteArray())));
		assertEquals(1, decoder.getFrameCount());
		Bitmap frame = decoder.getFrame(0);
		// With 11 rows, the four GIF interlace passes write rows 0 and 8, then 4, then 2, 6 and
		// 10, then the odd rows, so every pass is exercised.
		for (int y = 0; y < 11; y++) {
			for (int x = 0; x < 9; x++) {
				int want = image.getRGB(x, y);
				// A transparent pixel is expected as 0, and each opaque pixel must match getRGB
				// exactly, with no tolerance.
				assertEquals(want >>> 24 == 0 ? 0 : want, frame.getPixel(x, y));
			}
		}
	}
}
