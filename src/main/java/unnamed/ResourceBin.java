/*
 * Reads a packed binary resource from the classpath and turns its entries into images. The header
 * holds a one-byte bias, an entry count stored plus the bias, and offset i stored plus i times the
 * bias; readHeader undoes both. When a frame count is set, readHeader also loads those entries'
 * bytes into data, subtracting the bias from each byte. getImage either keeps one image per frame
 * (indexed and cached) or uses a small LRU cache keyed by frame, conversion flag and scale.
 * createImage decodes the bytes between consecutive offsets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceBin {
	private String resourceName;
	private int entryCount = 0;
	private int frameCount = 0;
	public byte[] data;
	private int[] offsets;
	public Image currentImage;
	private DataInputStream stream;
	private int offsetBias = 0;
	private boolean indexed = false;
	private boolean cached = false;
	private short cacheSize = 0;
	private Image[] cachedImages;
	private short[] cacheKeys;
	private short[] lruOrder;
	private byte[] cacheFlags;
	private int[] cacheScales;

	/**
	 * Loads the first frameCount entries and keeps cacheSize LRU slots; the stream is closed
	 * afterwards.
	 */
	public ResourceBin(String resourceName, int frameCount, int cacheSize) throws IOException {
		this.resourceName = resourceName;
		this.frameCount = frameCount;
		this.cacheSize = (short) cacheSize;
		this.stream = new DataInputStream("".getClass().getResourceAsStream('/' + resourceName));
		this.readHeader();
		this.closeStream();
		new StringBuffer().append("Bin Files ").append(resourceName).append(" OK").toString();
	}

	/**
	 * Indexed mode sets frameCount and cacheSize to entryCount - 1 inside readHeader; the stream
	 * is left open after the header.
	 */
	public ResourceBin(String resourceName, boolean indexed, boolean cached) throws IOException {
		this.indexed = indexed;
		this.cached = cached;
		this.resourceName = resourceName;
		this.stream = new DataInputStream("".getClass().getResourceAsStream('/' + resourceName));
		this.readHeader();
		new StringBuffer().append("Bin Files ").append(resourceName).append(" OK").toString();
	}

	/**
	 * Reads the bytes up to the last entry's offset as they are, without the per-byte bias
	 * subtraction; entryCount must be at least 1.
	 */
	public ResourceBin(String resourceName) throws IOException {
		this.resourceName = resourceName;
		this.frameCount = 0;
		this.cacheSize = 0;
		this.stream = new DataInputStream("".getClass().getResourceAsStream('/' + resourceName));
		this.readHeader();
		this.data = new byte[this.offsets[this.entryCount - 1]];
		this.stream.readFully(this.data);
		this.stream.close();
		new StringBuffer().append("Bin Files ").append(resourceName).append(" OK").toString();
	}

	public final int getOffset(int entryIndex) {
		return entryIndex >= 0 && entryIndex < this.entryCount ? this.offsets[entryIndex] : -1;
	}

	private void readHeader() throws IOException {
		this.offsetBias = this.stream.readUnsignedByte();
		// Example: bias 3 and a stored count of 13 give 10 entries; a stored offset of 106 for
		// entry 2 becomes 106 - 3 * 2 = 100.
		this.entryCount = this.stream.readUnsignedShort() - this.offsetBias;
		this.offsets = new int[this.entryCount];
		if (this.indexed) {
			this.frameCount = this.entryCount - 1;
			this.cacheSize = (short) (this.entryCount - 1);
		}

		for (int i = 0; i < this.entryCount; ++i) {
			this.offsets[i] = this.stream.readInt() - this.offsetBias * i;
		}

		if (this.frameCount > 0) {
			// data ends at the offset of entry frameCount, so the last loaded frame's length comes
			// from that next offset.
			this.data = new byte[this.offsets[this.frameCount]];
			this.stream.readFully(this.data);

			for (int i = 0; i < this.data.length; ++i) {
				this.data[i] -= (byte) this.offsetBias;
			}

			if (this.cacheSize > 0) {
				this.cachedImages = new Image[this.cacheSize];
				this.cacheKeys = new short[this.cacheSize];
				this.lruOrder = new short[this.cacheSize];
				this.cacheFlags = new byte[this.cacheSize];
				this.cacheScales = new int[this.cacheSize];
				this.resetCache();
			}

		}
	}

	public final DataInputStream openEntry(int entryIndex) throws IOException {
		this.closeStream();
		this.stream = new DataInputStream("".getClass().getResourceAsStream('/' + this.resourceName));
		// Skips the header of 1 + 2 + 4 * entryCount bytes plus the entry's offset, so 43 + offset
		// for 10 entries.
		this.stream.skip((long) (1 + 2 + 4 * this.entryCount + this.offsets[entryIndex]));
		return this.stream;
	}

	public final DataInputStream openNumberedEntry(int entryIndex, boolean numbered) {
		this.closeStream();
		// The suffix is zero-padded to three digits: 7 gives name_007, 42 gives name_042 and 123
		// gives name_123.
		String suffix = entryIndex < 10 ? new StringBuffer().append("00").append(entryIndex).toString() : entryIndex < 100 ? new StringBuffer().append("0").append(entryIndex).toString() : new StringBuffer().append("").append(entryIndex).toString();
		this.stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(this.resourceName).append("_").append(suffix).toString()));
		return this.stream;
	}

	/**
	 * Close errors, including a null stream, are swallowed, and stream is always set to null.
	 */
	public final void closeStream() {
		try {
			this.stream.close();
		} catch (Exception e) {
		}

		this.stream = null;
	}

	/**
	 * Key -1 marks an empty slot, and ranks start at 0 to n-1, so slot 0 is the first evicted.
	 */
	public final void resetCache() {
		this.currentImage = null;

		for (short i = 0; i < this.cacheSize; ++i) {
			this.cacheKeys[i] = -1;
			this.lruOrder[i] = i;
			this.cacheFlags[i] = -1;
			this.cacheScales[i] = 100;
			this.cachedImages[i] = null;
		}

	}

	public final Image getImage(int frameIndex, byte imageArg, int scale) {
		// In per-frame mode, imageArg and scale are ignored.
		return this.indexed && this.cached ? this.getCachedImage(frameIndex) : this.loadCached(frameIndex, imageArg, scale);
	}

	/**
	 * Each frame index has its own slot, filled on first request with an unconverted, unscaled
	 * image; outside indexed cached mode the request goes through the LRU cache with flag -1 and
	 * scale 100.
	 */
	public final Image getCachedImage(int frameIndex) {
		if (this.indexed && this.cached) {
			if (this.cachedImages[frameIndex] == null) {
				this.cachedImages[frameIndex] = this.createImage(frameIndex, (byte) -1, 100);
			}

			this.currentImage = this.cachedImages[frameIndex];
			return this.currentImage;
		} else {
			return this.loadCached(frameIndex, (byte) -1, 100);
		}
	}

	private Image loadCached(int frameIndex, byte imageArg, int scale) {
		this.currentImage = null;
		if (this.cacheSize > 0) {
			short slot = -1;

			for (short i = 0; i < this.cacheSize; ++i) {
				// A hit needs frame, flag and scale all equal, so one frame can occupy several
				// slots at different scales.
				if (this.cacheKeys[i] == frameIndex && this.cacheFlags[i] == imageArg && this.cacheScales[i] == scale) {
					slot = i;
					break;
				}
			}

			if (slot < 0) {
				// reuse the least recently used slot (rank 0)
				slot = 0;

				for (short i = 0; i < this.cacheSize; ++i) {
					if (this.lruOrder[i] == 0) {
						slot = i;
						break;
					}
				}

				this.cachedImages[slot] = this.createImage(frameIndex, imageArg, scale);
				this.cacheKeys[slot] = (short) frameIndex;
				this.cacheFlags[slot] = imageArg;
				this.cacheScales[slot] = scale;
			}

			// The used slot moves to the top rank and every rank above its old one drops by one:
			// ranks [0, 1, 2] with slot 1 used become [0, 3, 2] and then [0, 2, 1].
			short previousRank = lruOrder[slot];
			lruOrder[slot] = cacheSize;

			for (short i = 0; i < cacheSize; ++i) {
				if (lruOrder[i] > previousRank) {
					--lruOrder[i];
				}
			}

			this.currentImage = this.cachedImages[slot];
		} else {
			// With cacheSize 0, every call decodes a new image.
			this.currentImage = this.createImage(frameIndex, imageArg, scale);
		}

		return this.currentImage;
	}

	private Image createImage(int frameIndex, byte flags, int scale) {
		Image img = null;

		try {
			int offset = this.offsets[frameIndex];

			// frameIndex + 1 must be a valid entry, or the outer catch returns null; a zero length
			// also yields null.
			int length = this.offsets[frameIndex + 1] - this.offsets[frameIndex];
			if (length == 0) {
				return null;
			}

			// A negative flag decodes the bytes directly, 100 yields a gray image, and other
			// values index GameScreen.plans and pick a conversion by plan type, leaving null for
			// an unlisted type.
			if (flags < 0) {
				img = Image.createImage(this.data, offset, length);
			} else {
				try {
					byte[] bytes = new byte[length];
					System.arraycopy(this.data, offset, bytes, 0, length);
					if (flags == 100) {
						img = MapLayer.createGrayImage(bytes);
					} else {
						switch (GameScreen.plans[flags].type) {
							case 0:
								img = MapLayer.createSwappedImage(bytes, 0, 0);
								break;
							case 1:
								img = MapLayer.createSwappedImage(bytes, GameScreen.plans[flags].paramA, GameScreen.plans[flags].paramB);
								break;
							case 2:
								img = MapLayer.createTintedImage(bytes, 0);
						}
					}
				} catch (Exception e) {
					// If a conversion throws, the unconverted image for the same frame is returned
					// instead, without scaling.
					return this.getCachedImage(frameIndex);
				}
			}

			if (scale != 100) {
				img = ImageScaler.scale(img, scale);
			}
		} catch (Exception e) {
			new StringBuffer().append("ERR ").append(this.resourceName).toString();
			new StringBuffer().append("createRawTemp @ ").append(frameIndex).toString();
		}

		return img;
	}
}
