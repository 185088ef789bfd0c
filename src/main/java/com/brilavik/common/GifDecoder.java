package com.brilavik.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a GIF (87a or 89a) into full logical-screen ARGB frames, compositing each image onto the
 * canvas with its transparency and the previous image's disposal (2 clears to transparent, 3
 * restores). A stream that ends early keeps the frames decoded so far.
 */
public class GifDecoder {
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;
	private static final int MAX_PIXELS = 1 << 25;

	private final ArrayList<int[]> frames = new ArrayList<int[]>();
	private final ArrayList<Integer> delays = new ArrayList<Integer>();
	private byte[] data;
	private int pos, width, height;

	/** Decodes the whole stream; returns STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR. */
	public int read(InputStream is) {
		frames.clear();
		delays.clear();
		if (is == null) {
			return STATUS_OPEN_ERROR;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			for (int n; (n = is.read(buf)) > 0; ) {
				bytes.write(buf, 0, n);
			}
			data = bytes.toByteArray();
		} catch (IOException e) {
			return STATUS_OPEN_ERROR;
		}
		pos = 0;
		try {
			parse();
		} catch (IOException e) {
			// truncated or corrupt: keep what was decoded
		}
		data = null;
		return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
	}

	public int getFrameCount() {
		return frames.size();
	}

	/** Delay of frame n in ms, or -1 for a bad index. */
	public int getDelay(int n) {
		return n >= 0 && n < delays.size() ? delays.get(n) : -1;
	}

	/** Frame n as an ARGB_8888 bitmap of the logical screen size, or null for a bad index. */
	public Bitmap getFrame(int n) {
		if (n < 0 || n >= frames.size()) {
			return null;
		}
		return Bitmap.createBitmap(frames.get(n), width, height, Bitmap.Config.ARGB_8888);
	}

	private void parse() throws IOException {
		if (u8() != 'G' || u8() != 'I' || u8() != 'F') {
			throw new IOException("not a GIF");
		}
		pos += 3;
		width = u16();
		height = u16();
		int packed = u8();
		pos += 2;
		if (width == 0 || height == 0 || (long) width * height > MAX_PIXELS) {
			throw new IOException("bad screen size");
		}
		int[] global = (packed & 0x80) != 0 ? readTable(packed) : null;
		int[] canvas = new int[width * height];
		int[] saved = null;
		int delay = 0, transparent = -1, disposal = 0;
		int lastDisposal = 0, lx = 0, ly = 0, lw = 0, lh = 0;
		while (true) {
			int b = u8();
			if (b == 0x21) {
				int label = u8();
				if (label == 0xF9) {
					int size = u8();
					int start = pos;
					int flags = u8();
					delay = u16() * 10;
					int index = u8();
					transparent = (flags & 1) != 0 ? index : -1;
					disposal = flags >> 2 & 7;
					pos = start + size;
				}
				skipBlocks();
			} else if (b == 0x2C) {
				int x = u16(), y = u16(), w = u16(), h = u16();
				packed = u8();
				int[] table = (packed & 0x80) != 0 ? readTable(packed) : global;
				if (table == null) {
					throw new IOException("no colour table");
				}
				if ((long) w * h > MAX_PIXELS) {
					throw new IOException("image too large");
				}
				byte[] indexes = new byte[w * h];
				int count = decodeLzw(indexes);
				// dispose of the previous image before drawing this one
				if (lastDisposal == 2) {
					for (int r = ly; r < Math.min(ly + lh, height); r++) {
						for (int c = lx; c < Math.min(lx + lw, width); c++) {
							canvas[r * width + c] = 0;
						}
					}
				} else if (lastDisposal == 3 && saved != null) {
					System.arraycopy(saved, 0, canvas, 0, canvas.length);
				}
				if (disposal == 3) {
					saved = canvas.clone();
				}
				int[] rows = rowOrder(h, (packed & 0x40) != 0);
				for (int k = 0; k < count; k++) {
					int row = y + rows[k / w], col = x + k % w, index = indexes[k] & 0xFF;
					if (index != transparent && row < height && col < width && index < table.length) {
						canvas[row * width + col] = table[index];
					}
				}
				frames.add(canvas.clone());
				delays.add(delay);
				lastDisposal = disposal;
				lx = x;
				ly = y;
				lw = w;
				lh = h;
				delay = 0;
				transparent = -1;
				disposal = 0;
			} else {
				return; // trailer 0x3B, or an unknown block: stop
			}
		}
	}

	/** Image rows in the order they are stored, with the four interlace passes when set. */
	private static int[] rowOrder(int h, boolean interlaced) {
		int[] rows = new int[h];
		int k = 0;
		int[] starts = interlaced ? new int[] { 0, 4, 2, 1 } : new int[] { 0 };
		int[] steps = interlaced ? new int[] { 8, 8, 4, 2 } : new int[] { 1 };
		for (int p = 0; p < starts.length; p++) {
			for (int r = starts[p]; r < h; r += steps[p]) {
				rows[k++] = r;
			}
		}
		return rows;
	}

	/** Decodes the LZW data sub-blocks into out; returns the number of pixels decoded. */
	private int decodeLzw(byte[] out) throws IOException {
		int minSize = u8();
		if (minSize < 1 || minSize > 11) {
			throw new IOException("bad LZW code size");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int n; (n = u8()) > 0; pos += n) {
			if (pos + n > data.length) {
				throw new EOFException();
			}
			bytes.write(data, pos, n);
		}
		byte[] in = bytes.toByteArray();
		int clear = 1 << minSize, end = clear + 1;
		int bits = minSize + 1, next = clear + 2, old = -1, first = 0, count = 0;
		int[] prefix = new int[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		for (int bit = 0; count < out.length && bit + bits <= in.length * 8; ) {
			int code = 0;
			for (int i = 0; i < bits; i++, bit++) {
				code |= (in[bit >> 3] >> (bit & 7) & 1) << i;
			}
			if (code == clear) {
				bits = minSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end || code > next || (old == -1 && code > clear)) {
				break;
			}
			if (old == -1) {
				out[count++] = suffix[code];
				old = first = code;
				continue;
			}
			int sp = 0, c = code;
			if (c == next) {
				stack[sp++] = (byte) first;
				c = old;
			}
			while (c > clear) {
				stack[sp++] = suffix[c];
				c = prefix[c];
			}
			first = suffix[c] & 0xFF;
			stack[sp++] = (byte) first;
			if (next < 4096) {
				prefix[next] = old;
				suffix[next] = (byte) first;
				next++;
				if (next == 1 << bits && bits < 12) {
					bits++;
				}
			}
			old = code;
			while (sp > 0 && count < out.length) {
				out[count++] = stack[--sp];
			}
		}
		return count;
	}

	/** Colour table of 2^(n+1) entries, n being the low three bits of packed, as opaque ARGB. */
	private int[] readTable(int packed) throws IOException {
		int[] table = new int[2 << (packed & 7)];
		for (int i = 0; i < table.length; i++) {
			table[i] = 0xFF000000 | u8() << 16 | u8() << 8 | u8();
		}
		return table;
	}

	private void skipBlocks() throws IOException {
		for (int n; (n = u8()) > 0; ) {
			pos += n;
		}
	}

	private int u16() throws IOException {
		return u8() | u8() << 8;
	}

	private int u8() throws IOException {
		if (pos >= data.length) {
			throw new EOFException();
		}
		return data[pos++] & 0xFF;
	}
}
