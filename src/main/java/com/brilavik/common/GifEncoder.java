package com.brilavik.common;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Writes an animated GIF89a: call start, setDelay and setRepeat, then addFrame for each frame and
 * finish. The logical screen takes the first frame's size; a larger frame is cropped to it. Each
 * frame gets its own 256-entry colour table: its exact colours when it has at most 256, otherwise a
 * fixed 6x7x6 RGB palette (nearest level per channel, no dithering). Alpha is ignored.
 */
public class GifEncoder {
	private static final int HASH_SIZE = 5003;

	private OutputStream out;
	private boolean started, sizeSet;
	private int width, height;
	/** Frame delay in hundredths of a second. */
	private int delay;
	private int repeat;

	// LZW output state: bit accumulator and the current data sub-block
	private int bitBuf, bitCount, blockLen;
	private final byte[] block = new byte[255];
	private final int[] hashKeys = new int[HASH_SIZE];
	private final int[] hashCodes = new int[HASH_SIZE];

	/** Writes the header to os; false if os is null or cannot be written. */
	public boolean start(OutputStream os) {
		if (os == null) {
			return false;
		}
		out = os;
		sizeSet = false;
		try {
			out.write("GIF89a".getBytes("US-ASCII"));
			started = true;
		} catch (IOException e) {
			started = false;
		}
		return started;
	}

	/** Delay of each following frame in ms, stored in hundredths of a second. */
	public void setDelay(int ms) {
		delay = ms / 10;
	}

	/** Loop count for the NETSCAPE2.0 extension, 0 to loop forever; call before the first frame. */
	public void setRepeat(int iter) {
		repeat = Math.max(0, iter);
	}

	public boolean addFrame(Bitmap im) {
		if (!started || im == null) {
			return false;
		}
		try {
			if (!sizeSet) {
				width = im.getWidth();
				height = im.getHeight();
				writeScreen();
			}
			int w = Math.min(im.getWidth(), width);
			int h = Math.min(im.getHeight(), height);
			int[] pixels = new int[w * h];
			im.getPixels(pixels, 0, w, 0, 0, w, h);
			writeFrame(pixels, w, h);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes the trailer; false if nothing was started or no frame was added. */
	public boolean finish() {
		if (!started || !sizeSet) {
			return false;
		}
		started = false;
		try {
			out.write(0x3B);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Logical screen descriptor (no global table) and the NETSCAPE2.0 loop extension. */
	private void writeScreen() throws IOException {
		writeShort(width);
		writeShort(height);
		out.write(0x70); // colour resolution 8 bits, no global colour table
		out.write(0);
		out.write(0);
		out.write(new byte[] { 0x21, (byte) 0xFF, 11 });
		out.write("NETSCAPE2.0".getBytes("US-ASCII"));
		out.write(3);
		out.write(1);
		writeShort(repeat);
		out.write(0);
		sizeSet = true;
	}

	private void writeFrame(int[] pixels, int w, int h) throws IOException {
		byte[] palette = new byte[768];
		byte[] indexes = reduce(pixels, palette);
		out.write(new byte[] { 0x21, (byte) 0xF9, 4, 0 }); // graphic control, no disposal/transparency
		writeShort(delay);
		out.write(0);
		out.write(0);
		out.write(0x2C);
		writeShort(0);
		writeShort(0);
		writeShort(w);
		writeShort(h);
		out.write(0x87); // local colour table of 2^(7+1) entries, not interlaced
		out.write(palette);
		out.write(8);
		compress(indexes);
	}

	/** Fills palette and returns one index per pixel. */
	private static byte[] reduce(int[] pixels, byte[] palette) {
		byte[] indexes = new byte[pixels.length];
		HashMap<Integer, Integer> colours = new HashMap<Integer, Integer>();
		for (int i = 0; i < pixels.length; i++) {
			int rgb = pixels[i] & 0xFFFFFF;
			Integer c = colours.get(rgb);
			if (c == null) {
				if (colours.size() == 256) {
					colours = null;
					break;
				}
				c = colours.size();
				colours.put(rgb, c);
				palette[c * 3] = (byte) (rgb >> 16);
				palette[c * 3 + 1] = (byte) (rgb >> 8);
				palette[c * 3 + 2] = (byte) rgb;
			}
			indexes[i] = (byte) c.intValue();
		}
		if (colours == null) {
			for (int c = 0; c < 252; c++) {
				palette[c * 3] = (byte) (c / 42 * 51);
				palette[c * 3 + 1] = (byte) ((c / 6 % 7 * 255 + 3) / 6);
				palette[c * 3 + 2] = (byte) (c % 6 * 51);
			}
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				int r = ((p >> 16 & 0xFF) * 5 + 127) / 255;
				int g = ((p >> 8 & 0xFF) * 6 + 127) / 255;
				int b = ((p & 0xFF) * 5 + 127) / 255;
				indexes[i] = (byte) (r * 42 + g * 6 + b);
			}
		}
		return indexes;
	}

	/** LZW with 8-bit roots, codes of 9 to 12 bits, a clear code whenever the table fills. */
	private void compress(byte[] indexes) throws IOException {
		final int clear = 256, end = 257;
		int bits = 9, next = end + 1;
		Arrays.fill(hashKeys, -1);
		bitBuf = bitCount = blockLen = 0;
		emit(clear, bits);
		int prefix = indexes.length > 0 ? indexes[0] & 0xFF : 0;
		for (int i = 1; i < indexes.length; i++) {
			int k = indexes[i] & 0xFF;
			int key = k << 12 | prefix;
			int slot = key % HASH_SIZE;
			while (hashKeys[slot] != -1 && hashKeys[slot] != key) {
				slot = (slot + 1) % HASH_SIZE;
			}
			if (hashKeys[slot] == key) {
				prefix = hashCodes[slot];
				continue;
			}
			emit(prefix, bits);
			if (next == 1 << bits && bits < 12) {
				bits++;
			}
			hashKeys[slot] = key;
			hashCodes[slot] = next++;
			if (next == 4096) {
				emit(clear, bits);
				Arrays.fill(hashKeys, -1);
				bits = 9;
				next = end + 1;
			}
			prefix = k;
		}
		emit(prefix, bits);
		if (next == 1 << bits && bits < 12) {
			bits++;
		}
		emit(end, bits);
		if (bitCount > 0) {
			putByte(bitBuf);
		}
		if (blockLen > 0) {
			out.write(blockLen);
			out.write(block, 0, blockLen);
		}
		out.write(0);
	}

	private void emit(int code, int bits) throws IOException {
		bitBuf |= code << bitCount;
		bitCount += bits;
		while (bitCount >= 8) {
			putByte(bitBuf & 0xFF);
			bitBuf >>>= 8;
			bitCount -= 8;
		}
	}

	private void putByte(int b) throws IOException {
		block[blockLen++] = (byte) b;
		if (blockLen == 255) {
			out.write(255);
			out.write(block, 0, 255);
			blockLen = 0;
		}
	}

	private void writeShort(int v) throws IOException {
		out.write(v & 0xFF);
		out.write(v >> 8 & 0xFF);
	}
}
