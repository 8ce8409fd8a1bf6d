package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One scene slot of a MapView: the tile grid, the layer list, the collision grid and the object
 * rows. Entry slot of the "map" bin holds the scene, entry mapId + slot of "map_attr" its
 * collision codes. Both bins have bias 0.
 */
public class MapLayer {
	int backgroundColor;
	int cellWidth;
	int cellHeight;
	int rowCount;
	int columnCount;
	int mapWidth;
	int mapHeight;
	// Layer list: an entry with bit 15 set draws the layer in slot (entry & 1023).
	int[] cellIds;
	int cellCount;
	private int slot;
	private MapView owner;
	private int mapId;
	// tile frame per cell, row by row; 255 draws nothing
	private byte[] frames;
	// collision code per cell, row by row
	private byte[] attributes;
	// rows {x, y, kind, param, subtype, facing}
	private int[][] objects;
	private int objectCount;

	public MapLayer(int slot, MapView owner) {
		this.slot = slot;
		this.owner = owner;
	}

	/**
	 * Reads cell size, grid size, layer list, tile frames and object rows of scene slot. The
	 * tiles are frames of the sprite bin mapId.
	 */
	public void loadMapData(int mapId, int slot) {
		this.mapId = mapId;
		try {
			ResourceBin bin = new ResourceBin("map", 0, 0);
			DataInputStream in = bin.openEntry(slot);
			this.cellWidth = in.readUnsignedByte();
			this.cellHeight = in.readUnsignedByte();
			this.columnCount = in.readUnsignedShort();
			this.rowCount = in.readUnsignedShort();
			this.mapWidth = this.columnCount * this.cellWidth;
			this.mapHeight = this.rowCount * this.cellHeight;
			this.cellCount = in.readUnsignedByte();
			this.cellIds = new int[this.cellCount];
			for (int i = 0; i < this.cellCount; ++i) {
				this.cellIds[i] = in.readUnsignedShort();
			}

			this.frames = new byte[this.rowCount * this.columnCount];
			in.readFully(this.frames);
			this.objectCount = in.readUnsignedShort();
			this.objects = new int[this.objectCount][6];
			for (int i = 0; i < this.objectCount; ++i) {
				for (int j = 0; j < 6; ++j) {
					this.objects[i][j] = in.readShort();
				}
			}

			bin.closeStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the collision grid from entry index of "map_attr": one signed byte per cell.
	 */
	public void loadAttributes(int index) {
		try {
			ResourceBin bin = new ResourceBin("map_attr", 0, 0);
			DataInputStream in = bin.openEntry(index);
			this.attributes = new byte[this.rowCount * this.columnCount];
			in.readFully(this.attributes);
			bin.closeStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clear() {
		this.cellIds = null;
		this.frames = null;
		this.attributes = null;
		this.objects = null;
		this.cellCount = 0;
		this.objectCount = 0;
	}

	/**
	 * Draws this layer's tile for cell at buffer pixel x, y. Cell -1 is outside the map.
	 */
	public void paintTile(Graphics g, int x, int y, int cell) {
		if (cell < 0) {
			return;
		}

		int frame = this.frames[cell] & 255;
		if (frame == 255) {
			return;
		}

		ResourceBin bin = GameData.getSprite(this.mapId);
		Image img;
		if (bin != null && (img = bin.getCachedImage(frame)) != null) {
			g.drawImage(img, x, y, 20);
		}
	}

	/**
	 * Map objects drawn over the tiles; the scenes have none.
	 */
	public void paintObjects(int cameraX, int cameraY) {
	}

	public int[][] collectObjects() {
		return this.objects;
	}

	public int countObjects() {
		return this.objectCount;
	}

	/**
	 * Collision code at row, col; -1 outside the grid.
	 */
	public int getAttribute(int row, int col) {
		if (row < 0 || row >= this.rowCount || col < 0 || col >= this.columnCount) {
			return -1;
		}

		return this.attributes[row * this.columnCount + col];
	}

	public int getColumnCount() {
		return this.columnCount;
	}

	public int getRowCount() {
		return this.rowCount;
	}

	public int getCellWidth() {
		return this.cellWidth;
	}

	public int getCellHeight() {
		return this.cellHeight;
	}

	public static Image createGrayImage(byte[] png) {
		return recolor(png, 0, 0, 0);
	}

	/**
	 * Exchanges colour channels a and b (0 blue, 1 green, 2 red).
	 */
	public static Image createSwappedImage(byte[] png, int a, int b) {
		return recolor(png, 1, a, b);
	}

	/**
	 * Blends every pixel half way toward color.
	 */
	public static Image createTintedImage(byte[] png, int color) {
		return recolor(png, 2, color, 0);
	}

	private static Image recolor(byte[] png, int mode, int a, int b) {
		Image img = Image.createImage(png, 0, png.length);
		int w = img.getWidth();
		int h = img.getHeight();
		int[] argb = new int[w * h];
		img.getRGB(argb, 0, w, 0, 0, w, h);
		for (int i = 0; i < argb.length; ++i) {
			int p = argb[i];
			switch (mode) {
				case 0: {
					int v = ((p >> 16 & 255) * 30 + (p >> 8 & 255) * 59 + (p & 255) * 11) / 100;
					p = v << 16 | v << 8 | v;
					break;
				}
				case 1: {
					int shiftA = a << 3;
					int shiftB = b << 3;
					int channelA = p >> shiftA & 255;
					int channelB = p >> shiftB & 255;
					p = p & ~(255 << shiftA) & ~(255 << shiftB) | channelA << shiftB | channelB << shiftA;
					break;
				}
				default:
					p = (p & 0xFEFEFE) / 2 + (a & 0xFEFEFE) / 2;
			}
			// alpha is kept
			argb[i] = argb[i] & 0xFF000000 | p & 0xFFFFFF;
		}

		return Image.createRGBImage(argb, w, h, true);
	}
}
