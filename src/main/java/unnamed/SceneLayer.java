/*
 * Holds one parsed scene frame: an item list with tile ids, source numbers and positions, plus a
 * frame offset and size. parse fills it from a big-endian byte record. draw paints the items from
 * last to first; source 99 items are fill and clear-colour commands, and other items are images
 * fetched from GameData sprite bins.
 */
package unnamed;

public final class SceneLayer {
	private int itemCount;
	protected int offsetX;
	protected int offsetY;
	protected int frameWidth;
	protected int frameHeight;
	private int[] tileIds;
	private int[] xs;
	private int[] ys;
	private int[] sources;
	protected int layer = 0;
	private ResourceBin imageSource = null;

	protected SceneLayer(int layerId) {
		this.layer = layerId;
	}

	protected final void clear() {
		this.itemCount = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.tileIds = null;
		this.xs = null;
		this.ys = null;
		this.imageSource = null;
		this.sources = null;
	}

	protected final void draw(int a, int b, int flip, boolean flag, int imageArg, int imageScale) {
		for (int i = this.itemCount - 1; i >= 0; --i) {
			// The low 12 bits select the tile or command; bits 12 to 14 go to ImageScaler as the
			// per-item transform.
			int tile = this.tileIds[i] & 4095;
			if (this.sources[i] == 99) {
				// Codes 0, 2 and 4 fill a 100 by 100 square at the item position, 1, 3 and 5 set
				// Device's clear colour, and other codes draw nothing.
				switch (tile) {
					case 0:
						Device.graphics.setColor(0);
						Device.graphics.fillRect(a + this.xs[i], b + this.ys[i], 100, 100);
						break;
					case 1:
						Device.setClearColor(0);
						break;
					case 2:
						Device.graphics.setColor(16711680);
						Device.graphics.fillRect(a + this.xs[i], b + this.ys[i], 100, 100);
						break;
					case 3:
						Device.setClearColor(16711680);
						break;
					case 4:
						Device.graphics.setColor(16777215);
						Device.graphics.fillRect(a + this.xs[i], b + this.ys[i], 100, 100);
						break;
					case 5:
						Device.setClearColor(16777215);
				}
			} else {
				this.imageSource = GameData.getSprite(this.sources[i]);
				this.imageSource.getImage(tile, (byte) imageArg, imageScale);
				// getImage leaves its result in currentImage, which is null for an empty or failed
				// entry.
				if (this.imageSource.currentImage != null) {
					ImageScaler.drawImage(this.imageSource.currentImage, this.xs[i], this.ys[i], a, b, offsetX, offsetY, tileIds[i] >> 12 & 7, flip);
				}
			}
		}

	}

	protected final void parse(byte[] data, int offset) {
		try {
			// Layout: a count byte; signed 16-bit offsetX, offsetY, frameWidth and frameHeight;
			// then 7 bytes per item (tile id, source byte, x, y), so 2 items take 9 + 14 = 23
			// bytes. A short record stops the parse with the fields filled so far.
			this.itemCount = data[offset] & 255;
			++offset;
			this.offsetX = readShortValue(data, offset);
			offset += 2;
			this.offsetY = readShortValue(data, offset);
			offset += 2;
			this.frameWidth = readShort(data, offset);
			offset += 2;
			this.frameHeight = readShort(data, offset);
			offset += 2;
			this.tileIds = new int[this.itemCount];
			this.xs = new int[this.itemCount];
			this.ys = new int[this.itemCount];
			this.sources = new int[this.itemCount];

			for (int i = 0; i < this.itemCount; ++i) {
				this.tileIds[i] = readShortValue(data, offset);
				offset += 2;
				this.sources[i] = data[offset] & 255;
				++offset;
				this.xs[i] = readShort(data, offset);
				offset += 2;
				this.ys[i] = readShort(data, offset);
				offset += 2;
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	private static short readShort(byte[] data, int offset) {
		// Big-endian and signed: bytes 255 and 254 give -2.
		return (short) (data[offset] << 8 | data[offset + 1] & 255);
	}

	private static int readShortValue(byte[] data, int offset) {
		return readShort(data, offset);
	}
}
