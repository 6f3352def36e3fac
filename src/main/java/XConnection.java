/*
 * Hosts the game as a MIDlet and provides the static helpers the rest of the game calls:
 * record-store saves, text splitting, outlined and clipped drawing, and loaders for packed
 * resource files. The constructor reads the platform, fills keyCodes, builds the Battle canvas
 * (which sets the screen size) and only then picks the font and shows the canvas. All resource
 * loaders go through readResource, which keeps one stream open on the last pack with its offset
 * table, so reading higher indices of the same pack skips forward instead of reopening.
 * decodeShorts unpacks run-length data that loadShortTable and loadByteTable shape into rows,
 * loadString and loadStringArray unmask text, and loadImages rebuilds images chunk by chunk,
 * optionally recoloring a palette.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class XConnection extends MIDlet {

	Battle canvas;
	Display display;

	static boolean soundOn;
	static boolean gameOver;
	static boolean isNokia;
	static boolean paused;
	static boolean loaded;
	static boolean dirty;
	static boolean touchEnabled;
	static boolean running;
	static boolean fullScreen;
	static boolean needsRedraw;
	/**
	 * The full clip area that drawClippedImage resets to before narrowing the clip.
	 */
	static int clipWidth;
	static int clipHeight;
	/**
	 * The real display size, read by the canvas once it is full screen; gameWidth and gameHeight
	 * receive the logical size the game draws at.
	 */
	static int deviceWidth;
	static int deviceHeight;
	static int gameWidth;
	static int gameHeight;
	static boolean wideScreen;
	static boolean resumeGame;
	/** Operator channel builds; a plain device is on none of them. */
	static boolean mobileChannel;
	static boolean mmChannel;
	static boolean spChannel;
	static boolean cpChannel;
	static boolean versionChannel;
	/** Nokia devices draw the translucent layers through DirectGraphics in 16-bit pixels. */
	static boolean shortPixelMode;
	static boolean useDirectGraphics;
	static boolean landscapeMode;
	static boolean touchScreen;
	static boolean skipUiBackground;
	static boolean blackLogoBackground;
	static boolean altMenu;
	static boolean altMenuOverride;
	/** Plays only tracks 0 and 1 instead of the tracks of each level. */
	static boolean fixedMusic;
	/** Traditional instead of simplified Chinese. */
	static boolean traditional;

	public XConnection() {
		try {
			// A missing property gives null, so startsWith throws and the catch below falls back
			// to false.
			String phoneStr = System.getProperty("microedition.platform");
			isNokia = phoneStr.startsWith("Nokia");
		} catch (Exception ex) {
			isNokia = false;
		}
		shortPixelMode = useDirectGraphics = isNokia;
		// Slot order matters to the code reading keyCodes: soft keys, the four directions, fire,
		// then the numeric keys 0, 2 and 8.
		keyCodes = new int[10];
		keyCodes[0] = keySoftLeft;
		keyCodes[1] = keySoftRight;
		keyCodes[2] = keyUp;
		keyCodes[3] = keyDown;
		keyCodes[4] = keyLeft;
		keyCodes[5] = keyRight;
		keyCodes[6] = keyFire;
		keyCodes[7] = Canvas.KEY_NUM0;
		keyCodes[8] = Canvas.KEY_NUM2;
		keyCodes[9] = Canvas.KEY_NUM8;
		canvas = new Battle(this);
		// The canvas has set screenHeight to the display height, so a 200-high display takes the
		// medium font.
		if (screenHeight == 200) {
			Battle.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		}
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	/**
	 * Per image-entry recolor tables used by loadImages: byte 0 is the number of replacement
	 * colours n, then each entry is a 3-byte RGB key followed by n 3-byte replacements.
	 */
	static byte[][] shortTables;
	/**
	 * Entry 0 is put before and entry 5 after each rebuilt image; entries 1 to 4 supply the 4-byte
	 * chunk type chosen by the type index in the packed data.
	 */
	static byte[][] pngChunkTypes = new byte[][]{
			{(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A},
			{(byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52},
			{(byte) 0x50, (byte) 0x4C, (byte) 0x54, (byte) 0x45},
			{(byte) 0x74, (byte) 0x52, (byte) 0x4E, (byte) 0x53},
			{(byte) 0x49, (byte) 0x44, (byte) 0x41, (byte) 0x54},
			{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44, (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82}
    };

	/**
	 * Keeps one record per key: a fresh store gets it added, and later writes overwrite record 1,
	 * the first ID a store hands out. Failures are dropped, and the store is closed in every case.
	 */
	static void writeRecord(byte[] b, String key) {
		RecordStore s = null;
		try {
			s = RecordStore.openRecordStore(key, true);
			if (s.getNumRecords() == 0) {
				s.addRecord(b, 0, b.length);
			} else {
				s.setRecord(1, b, 0, b.length);
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (s != null) {
					s.closeRecordStore();
				}
			} catch (Exception ex) {
			}
			s = null;
		}
	}

	/**
	 * Returns null when the store is empty or anything fails, so callers must handle a missing
	 * save.
	 */
	static byte[] readRecord(String key) {
		byte[] b = null;
		try {
			RecordStore s = RecordStore.openRecordStore(key, true);
			if (s.getNumRecords() == 0) {
				b = null;
			} else {
				b = s.getRecord(1);
			}
			s.closeRecordStore();
		} catch (Exception ex) {
		}
		return b;
	}

	/**
	 * Always returns len ints: with null input all are zero, and if b holds fewer than len ints
	 * the EOF is swallowed and the rest stay zero.
	 */
	static int[] bytesToInts(byte[] b, int len) {
		int[] ret = new int[len];
		if (b != null) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
			try {
				for (int i = 0; i < ret.length; i++) {
					ret[i] = dis.readInt();
				}
				dis.close();
			} catch (IOException e) {
			}
		}
		return ret;
	}

	/**
	 * Inverse of bytesToInts: 4 big-endian bytes per int, so {1} becomes {0,0,0,1}.
	 */
	static byte[] intsToBytes(int[] i) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int j = 0; j < i.length; j++) {
				dos.writeInt(i[j]);
			}
		} catch (IOException e) {
		}
		byte[] arr = baos.toByteArray();
		try {
			dos.close();
			baos.close();
		} catch (IOException e) {
		}
		return arr;
	}

	/**
	 * Cuts the string after each match until indexOf finds none; "a@b@c" with '@' gives 2.
	 */
	static int countChar(String str, char chr) {
		int count = 0;
		for (int idx = 0; idx != -1; ) {
			if ((idx = str.indexOf(chr)) != -1) {
				count++;
				str = str.substring(idx + 1);
			}
		}
		return count;
	}

	/**
	 * '@' separates lines and '$' separates parts of a line, so "a$b@c" yields {{a, b}, {c}}. Each
	 * part becomes a TextPanel laid out with the same font, width and start.
	 */
	static TextPanel[][] splitLines(String str, Font font, int width, int start) {
		TextPanel[][] lines;
		int from, end, count = countChar(str, '@') + 1;
		lines = new TextPanel[count][];
		for (int i = from = 0; i < count; i++) {
			end = str.indexOf('@', from);
			if (end == -1) {
				lines[i] = splitParts(str.substring(from), font, width, start);
			} else {
				lines[i] = splitParts(str.substring(from, end), font, width, start);
			}
			// After the last segment end is -1, so from becomes 0, which is harmless because the
			// loop then stops.
			from = end + 1;
		}
		return lines;
	}

	static TextPanel[] splitParts(String str, Font font, int width, int start) {
		TextPanel[] parts;
		int from, end, count = countChar(str, '$') + 1;
		parts = new TextPanel[count];
		for (int i = from = 0; i < count; i++) {
			end = str.indexOf('$', from);
			if (end == -1) {
				parts[i] = new TextPanel(str.substring(from), font, width, start);
			} else {
				parts[i] = new TextPanel(str.substring(from, end), font, width, start);
			}
			from = end + 1;
		}
		return parts;
	}

	protected void startApp() throws MIDletStateChangeException {
	}

	/**
	 * Loads the first image of entry 0 in the named pack file; returns null if loading fails.
	 */
	static Image loadImage(String fileName) {
		Image ret = null;
		String path = "/" + fileName;
		try {
			ret = loadImages(path, 0, 0)[0];
		} catch (Exception e) {
			System.out.println("初始化图片数据<" + path + ">失败");
		}
		return ret;
	}

	/**
	 * Loads a plain image file directly, without the pack format.
	 */
	static Image loadImageRaw(String fileName) {
		Image ret = null;
		String path = "/" + fileName;
		try {
			ret = Image.createImage(path);
		} catch (IOException e) {
			System.out.println("初始化图片原图<" + path + ">失败");
		}
		return ret;
	}

	public static void drawClippedImage(Graphics g, Image image, int x, int y, int iX, int iY, int w, int h) {
		// Resets the clip first because clipRect only narrows the current clip, which an earlier
		// draw may have shrunk.
		g.setClip(0, 0, clipWidth, clipHeight);
		g.clipRect(x, y, w, h);
		// Offsetting by the source corner puts the w by h area at (iX, iY) of the image at (x, y).
		g.drawImage(image, x - iX, y - iY, Graphics.TOP | Graphics.LEFT);
	}

	final static int bgShift = 1;
	final static int bgNone = 0;
	final static int bgOutline = 1;
	final static int bgShadow = 2;

	/**
	 * The background copies are drawn before the foreground so the text sits on top. bgNone still
	 * draws one copy one pixel down and right, bgShadow one copy one pixel right, and bgOutline
	 * four copies one pixel away on each side.
	 */
	public static void drawOutlinedString(Graphics g, String str, int color, int bgColor, int x, int y, int anchor, int bgStyle) {
		g.setColor(bgColor);
		if (bgStyle == bgNone) {
			g.drawString(str, x + bgShift, y + bgShift, anchor);
		} else if (bgStyle == bgOutline) {
			g.drawString(str, x + bgShift, y, anchor);
			g.drawString(str, x - bgShift, y, anchor);
			g.drawString(str, x, y - bgShift, anchor);
			g.drawString(str, x, y + bgShift, anchor);
		} else if (bgStyle == bgShadow) {
			g.drawString(str, x + bgShift, y, anchor);
		}
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Despite the name, the byte at the lowest position ends up least significant: {0x01, 0x02,
	 * 0x03} with length 3 gives 0x030201, and a last byte of 0xFF makes the result negative.
	 */
	public static final int readBigEndian(byte data[], int offset, int length) {
		int result = 0;
		for (int i = length; --i >= 0; ) {
			// the byte at the highest position keeps its sign
			result = result << 8 | data[i + offset] & (i == length - 1 ? -1 : 0xff);
		}
		return result;
	}

	/**
	 * The pack stream and its state are shared by every loader, so calls must not interleave from
	 * different threads.
	 */
	static InputStream resourceStream = null;
	static String currentResource = "";
	static int currentIndex = -1;
	static int resourceOffsets[] = null;
	static byte cachedData[];
	static byte header[] = new byte[4];
	/**
	 * Running total of bytes skipped and read from pack streams.
	 */
	public static int bytesRead;

	/**
	 * A pack begins with a 3-byte count and that many 3-byte offsets, relative to the end of that
	 * header; entry i spans offsets[i] to offsets[i+1], so the last usable index is count - 2. The
	 * returned array is the cached one, so a repeat call for the same entry returns the same
	 * array.
	 */
	private static final byte[] readResource(String resourceName, int index) {
		byte bytes[] = null;
		try {
			int skip = 0;
			int skipEntries = 0;
			boolean isSame = resourceName.equals(currentResource);
			if (resourceStream != null) {
				if (isSame && index > currentIndex) {
					// The open stream stands at the end of the current entry, offsets[currentIndex
					// + 1], so only the gap up to the wanted entry is skipped.
					skip += resourceOffsets[index] - resourceOffsets[currentIndex + 1];
				} else {
					if (isSame && index == currentIndex && cachedData != null) {
						return cachedData;
					}
					resourceStream.close();
					resourceStream = null;
					cachedData = null;
				}
			}
			// A negative index has closed any open stream above and loads nothing, which releases
			// the pack.
			if (index < 0) {
				return null;
			}
			if (resourceStream == null) {
				final int nbBytesForIndex = 3;
				resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
				if (isSame) {
					// Same pack, reopened for a lower index: the offset table is still in memory,
					// so the header (count plus entries) is skipped unread.
					skipEntries = (resourceOffsets.length + 1) * nbBytesForIndex;
					bytesRead += resourceStream.skip(skipEntries);
				} else {
					byte[] bloc = new byte[nbBytesForIndex];
					bytesRead += resourceStream.read(bloc);
					final int nbOffsets = readBigEndian(bloc, 0, nbBytesForIndex);
					bloc = new byte[nbOffsets * nbBytesForIndex];
					resourceOffsets = new int[nbOffsets];
					bytesRead += resourceStream.read(bloc);
					for (int i = 0; i < nbOffsets; i++) {
						resourceOffsets[i] = readBigEndian(bloc, i * nbBytesForIndex, nbBytesForIndex);
					}
					currentResource = resourceName;
				}
				skip = resourceOffsets[index];
			}
			int size = resourceOffsets[index + 1] - resourceOffsets[index];
			currentIndex = index;
			cachedData = new byte[size];
			bytesRead += resourceStream.skip(skip);
			bytesRead += resourceStream.read(cachedData);
			bytes = cachedData;
		} catch (IOException e) {
			bytes = null;
		}
		return bytes;
	}

	/**
	 * params is in-out: params[0] is the entry index on input, and on success slots 1 to 4 receive
	 * height, width, total count and the one-line flag.
	 */
	public static final short[] decodeShorts(String resourceName, int[] params) {

		final int index = 0;
		final int height = 1;
		final int width = 2;
		final int size = 3;
		final int unique = 4;

		short[] shortsTab = null;
		byte[] byteTab = null;
		if ((byteTab = readResource(resourceName, params[index])) != null) {
			int out = 0;
			int b;
			byte b1;
			int k = 0;
			int length = 0;
			int pos;
			// The 4-byte header is big-endian: the top 16 bits are the height, the low 15 bits the
			// width, and bit 15 marks the row-length layout.
			for (pos = 0; pos < 4; ) {
				out = out << 8 | byteTab[pos++] & 0xff;
			}
			final int h = out >>> 16;
			final int w = out & 0x7fff;
			final boolean uniqueLine = (out & 0x8000) > 0;
			// In the row-length layout the data holds h row lengths followed by w values in all,
			// so the total is w + h instead of w * h.
			final int l = uniqueLine ? w + h : w * h;
			shortsTab = new short[l];
			while (length < l) {
				// -128 starts a run: 4 bits of mode and 12 bits of count follow
				if ((b1 = byteTab[pos++]) == -128) {
					k = (byteTab[pos++] << 8) | (byteTab[pos++] & 0xff);
					b = k & 0xfff;
					switch (k >> 12) {
					case 1:
						for (int j = 0; j++ < b; ) {
							shortsTab[length] = (short) (byteTab[pos++] << 8);
							shortsTab[length++] |= (short) (byteTab[pos++] & 0xff);
						}
						break;
					default:
						// Mode 2 repeats one signed byte, other modes repeat a 16-bit value; for
						// example the bytes 0x80 0x20 0x05 0x07 give five 7s.
						if ((k >> 12) == 2) {
							k = byteTab[pos++];
						} else {
							k = (byteTab[pos++] << 8) | (byteTab[pos++] & 0xff);
						}
						for (int j = 0; j++ < b; ) {
							shortsTab[length++] = (short) k;
						}
						break;
					}
				} else {
					// Any other byte is one literal value, sign-extended, so -128 itself can only
					// appear inside a run.
					shortsTab[length++] = b1;
				}
			}
			params[height] = h;
			params[width] = w;
			params[size] = l;
			params[unique] = uniqueLine ? 1 : 0;
		}
		return shortsTab;
	}

	/**
	 * Returns null when the entry cannot be read. Rows are filled backward from the end of the
	 * decoded data: with w = 3 and h = 2 (l = 6), row 1 receives values 3 to 5 and row 0 values 0
	 * to 2.
	 */
	public static final short[][] loadShortTable(String str, int index) {
		short[][] dst = null;
		int line;
		int[] params = {index, 0, 0, 0, 0};
		final int height = 1;
		final int width = 2;
		final int size = 3;
		final int unique = 4;
		try {
			short[] shortsTab;
			if ((shortsTab = decodeShorts(str, params)) != null) {
				int h = params[height];
				final int w = params[width];
				final int l = params[size];
				final boolean uniqueLine = params[unique] == 1;
				final int endIndex = uniqueLine ? h : 0;
				line = 0;
				dst = new short[h][];
				for (int i = l; i > endIndex; ) {
					if (line == 0) {
						h--;
						// In the row-length layout shortsTab[h] is the length of row h, read from
						// the leading h values that the loop stops before.
						line = uniqueLine ? shortsTab[h] : w;
						dst[h] = new short[line];
					}
					if (line > 0) {
						dst[h][--line] = shortsTab[--i];
					}
				}
				// Rows not reached by the fill loop, such as leading zero-length rows, get empty
				// arrays instead of staying null.
				while (h > 0) {
					dst[--h] = new short[0];
				}
			}
		} catch (Exception e) {
			System.out.println("加载数据<" + str + ">失败");
		}
		return dst;
	}
	/**
	 * Same table as loadShortTable with each value narrowed to its low byte.
	 */
	public static final byte[][] loadByteTable(String str, int index) {
		byte[][] dst = null;
		short[][] shortTab;
		if ((shortTab = loadShortTable(str, index)) != null) {
			int z = shortTab.length;
			int w = shortTab[0].length;
			dst = new byte[z][];
			while (--z >= 0) {
				int length = shortTab[z].length;
				dst[z] = new byte[length];
				while (--length >= 0) {
					dst[z][length] = (byte) shortTab[z][length];
				}
			}
		}
		return dst; 
	}
	
	public static final String loadString(String resourceName, int index) {
		int i;
		byte[] nameTab = null;
		char[] chars = null;
		String ret = null;
		if ((nameTab = readResource(resourceName, index)) != null) {
			// the first two bytes are skipped; each char is stored big-endian and XOR-masked
			chars = new char[nameTab.length / 2 - 1];
			for (i = 1; i < nameTab.length / 2; i++) {
				chars[i - 1] = (char) (readBigEndian(nameTab, i << 1, 2) ^ 0xaaaa);
			}
			ret = new String(chars);
		}
		return ret; 
	}

	/**
	 * The text has the form "count|a|b|...", so "3|x|y|z" gives {"x", "y", "z"}.
	 */
	public static final String[] loadStringArray(String resourceName, int index) {
		String str = loadString(resourceName, index);
		int start = 0;
		int end = str.indexOf("|", start);
		// the first field holds the number of '|'-separated entries that follow
		int count = Integer.parseInt(str.substring(start, end));
		String[] ret = new String[count];
		start = end + 1;
		for (int i = 0; i < count; ) {
			ret[i++] = (end = str.indexOf("|", start)) > 0 ? str.substring(start, end) : str.substring(start);
			start = end + 1;
		}
		return ret;
	}

	/**
	 * Entry layout: one byte with the image count, then per image a chunk-count byte and, per
	 * chunk, a 2-byte length, a 1-byte type index and length + 4 bytes of data plus stored CRC.
	 * Any exception is swallowed and returns the array as filled so far, or null.
	 */
	public static final Image[] loadImages(String resourceName, int index, int specificColor) {
		byte[] data = null;
		int i = 0;
		int pos = 0;
		int palette = 0;
		int recolored = 0;
		int cpt = 0;
		byte nbChunks;
		int offset;
		int totalLength;
		Image[] loadedImages = null;
		try {
			if ((data = readResource(resourceName, index)) != null) {
				i = 0;
				pos = 0;
				palette = 0;
				cpt = 0;
				offset = 0;

				cpt = data[pos++] & 0xff;
				loadedImages = new Image[cpt];
				for (int imgLoop = 0; imgLoop < cpt; imgLoop++) {
					byte bChunk = 0;
					totalLength = 0;
					offset = 0;
					nbChunks = data[pos++];
					// Slots 0 and last get the fixed leading and trailing entries of
					// pngChunkTypes; slots 1 to nbChunks get the packed chunks.
					byte[][] chunks = new byte[nbChunks + 2][0];
					chunks[0] = pngChunkTypes[0];
					chunks[chunks.length - 1] = pngChunkTypes[5];
					for (i = 1; i <= nbChunks; i++) {
						bChunk = 0;
						int length = (data[pos++] << 8) | (data[pos++] & 0xff);
						if ((bChunk = data[pos++]) == 2) {
							palette = i;
						}
						// The 12 extra bytes are the 4-byte length, 4-byte type and 4-byte CRC;
						// only the two low length bytes are set, so lengths stay below 65536.
						chunks[i] = new byte[length + 12];
						chunks[i][2] |= length >>> 8;
						chunks[i][3] |= length & 0xff;

						for (int k = 0; k < 4; k++) {
							chunks[i][4 + k] = pngChunkTypes[bChunk][k];
						}
						for (int j = 0; j < length + 4; j++) {
							chunks[i][8+j] = data[pos++];
						}
					}
					// specificColor is 1-based and selects which replacement colour is used; a
					// recolor table of 7 bytes or fewer leaves the image as packed.
					if (specificColor > 0 && shortTables[index].length > 7) {
						// swap matching palette colours and recompute the chunk CRC
						byte[] shortsTab = shortTables[index];
						byte[] c = chunks[palette];
						int a = c.length - 4;
						offset = 8;
						int key1 = 0;
						int key2 = 0;
						int key3 = 0;
						// The CRC is seeded with the register value after the chunk type "PLTE"
						// and walks only the palette entries, three bytes at a time. It is then
						// inverted and written big-endian over the chunk's final 4 bytes.
						int crc = 0xb45776aa;
						while (offset < a) {
							// each entry is an RGB key followed by shortsTab[0] replacement colours
							for (int j = 1; j < shortsTab.length; j += shortsTab[0] * 3) {
									key1 = shortsTab[j++];
									key2 = shortsTab[j++];
									key3 = shortsTab[j++];
									if ((c[offset] == key1) & (c[offset + 1] == key2) & (c[offset + 2] == key3)) {
										System.arraycopy(shortsTab, j + 3 * (specificColor - 1), c, offset, 3);
										break;
									}
							}
							for (int j = 3; j-- > 0;) {
								crc = crc32Step(c[offset++], crc);
							}
						}
						crc = ~crc;
						for (int xor, j = 24; j >= 0; j -= 8) {
							xor = crc >> j;
							
							c[offset++] = (byte) xor;
						}
						recolored++;
					}

					for (int x = 0; x < (nbChunks + 2); x++) {
						totalLength += chunks[x].length;
					}

					byte[] p = new byte[totalLength];
					// palette doubles as the write position, so it carries over to the next image
					palette = 0;
					for (i = 0; i < nbChunks + 2; i++) {
						System.arraycopy(chunks[i], 0, p, palette, chunks[i].length);
						palette += chunks[i].length;
					}
					// Each rebuilt byte array is decoded by the platform image decoder.
					loadedImages[imgLoop] = Image.createImage(p, 0, totalLength);
				}
			}
		} catch (Exception ex) {
		}
		return loadedImages;
	}
	
	/**
	 * Feeds one byte into a reflected CRC-32 using polynomial 0xEDB88320; the byte is taken
	 * unsigned and the register shifts in zeros.
	 */
	static int crc32Step(byte b, int crc) {
		int key = crc ^ (b & 0xff),
				crc32 = 0xedb88320;
		for (int i = 0; 8 > i; i++) {
			key = (key & 1) != 0 ? (key >>> 1 ^ crc32) : (key >>> 1);
		}
		return key;
	}

	/**
	 * Passing the pause on to the canvas lets its hideNotify handling run when the platform pauses
	 * the MIDlet.
	 */
	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	static final boolean debugMode = false;
	/**
	 * Defaults until the canvas overwrites them with the real display size.
	 */
	static int screenWidth = 176;
	static int screenHeight = 208;

	static final boolean useCache = true;

	static int[] keyCodes;
	final static boolean verbose = false;

	/**
	 * Runs the app's own destroy step before telling the platform the MIDlet has ended.
	 */
	public final void quit() {
		try {
			destroyApp(false);
			notifyDestroyed();
		} catch (MIDletStateChangeException e1) {
		}
	}

	/**
	 * These negative codes keep the special keys apart from the positive KEY_NUM codes stored
	 * alongside them in keyCodes.
	 */
	static final int 
	keyUp = -1, 
	keyDown = -2, 
	keyLeft = -3, 
	keyRight = -4, 
	keyFire = -5, 
	keySoftLeft = -6, 
	keySoftRight = -7;

	static boolean active;
}
