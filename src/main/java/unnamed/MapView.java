/*
 * Draws a scrolling tile map through an off-screen buffer that wraps around. The MapLayer in slot
 * tileIndex of a 52-slot array supplies the grid, cell sizes and objects. initView loads that
 * layer and builds a ViewBuffer a couple of cells larger than the fixed 208 by 208 view.
 * scrollHorizontal and scrollVertical shift the buffer origin and redraw only the strip entering
 * view. recenter redraws everything from MapManager's scroll position, and paintView copies the
 * wrapped buffer to Device.graphics before painting objects. initView must run before the other
 * view methods, and release leaves tiles null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView {
	public ViewBuffer view;
	/**
	 * Up to 52 layer slots; drawTiles may read any slot named by a layer-list entry, not only
	 * tileIndex.
	 */
	protected MapLayer[] tiles;
	int mapId;
	int tileIndex;
	/**
	 * Copied from the main layer's cellCount in initView; drawTiles reads that many layer-list
	 * entries.
	 */
	public int layerCount = 0;
	protected int lastIndex;
	protected MapManager world;

	public int[] getViewBounds() {
		return new int[] {0, 0, 208, 208};
	}

	/**
	 * Callers read this by position: 0 background colour, 1 cell width, 2 cell height, 3 rows, 4
	 * columns.
	 */
	public int[] getTileBounds() {
		return new int[] {tiles[this.tileIndex].backgroundColor, tiles[this.tileIndex].cellWidth, tiles[this.tileIndex].cellHeight, tiles[this.tileIndex].rowCount, tiles[this.tileIndex].columnCount};
	}

	public int getScrollX() {
		return MapManager.originX();
	}

	public int getScrollY() {
		return MapManager.originY();
	}

	public void drawTiles(Graphics gfx, int x, int y, int cell) {
		// Entries are walked from last to first, so layers earlier in the list paint over later
		// ones.
		for (int i = this.layerCount - 1; i >= 0; --i) {
			// An entry of 32773, which is bit 15 plus 5, draws from tiles[5]; entries with bit 15
			// clear or any higher bit set are skipped.
			int entry = this.tiles[this.tileIndex].cellIds[i];
			// A layer-list entry with bit 15 set draws from the layer numbered by its low 10 bits.
			// That layer must already be loaded.
			if (entry >> 15 == 1) {
				// Example: with 10 columns, cell 23 is row 2, column 3.
				int row = cell / this.tiles[this.tileIndex].columnCount;
				int col = cell % this.tiles[this.tileIndex].columnCount;
				// The cell's pixel corner maps back through cellIndex to the same index on the
				// main layer's grid.
				this.tiles[entry & 1023].paintTile(gfx, x, y, cellIndex(col * this.tiles[this.tileIndex].cellWidth, row * this.tiles[this.tileIndex].cellHeight));
			}
		}

	}

	public MapView(int mapId, int tileIndex, int option, MapManager world) {
		this.mapId = mapId;
		this.tileIndex = tileIndex;
		this.tiles = new MapLayer[52];
		this.world = world;
	}

	public int getMapWidth() {
		return this.tiles[this.tileIndex].mapWidth;
	}

	public int getMapHeight() {
		return this.tiles[this.tileIndex].mapHeight;
	}

	/**
	 * Afterwards tiles is null, so the accessors and initView throw until a new MapView is built.
	 */
	public void release() {
		for (int i = 0; i < this.tiles.length; ++i) {
			if (this.tiles[i] != null) {
				this.tiles[i].clear();
				this.tiles[i] = null;
			}
		}

		this.tiles = null;
		if (this.view != null) {
			ViewBuffer buffer = this.view;
			buffer.image = null;
			buffer.graphics = null;
			buffer.owner = null;
		}

	}

	public void initView() {
		if (this.tiles[this.tileIndex] == null) {
			this.tiles[this.tileIndex] = new MapLayer(this.tileIndex, this);
		}

		this.tiles[this.tileIndex].loadMapData(this.mapId, this.tileIndex);
		this.tiles[this.tileIndex].loadAttributes(this.mapId + this.tileIndex);
		this.layerCount = this.tiles[this.tileIndex].cellCount;
		this.view = new ViewBuffer(this);
		ViewBuffer buffer = this.view;
		// Two extra rows and columns cover partial cells at both edges. With 16-pixel cells, 208 /
		// 16 + 2 = 15 cells, giving a 240-pixel buffer and an origin of -((240 - 208) / 2) = -16.
		int rows = 208 / this.tiles[this.tileIndex].cellHeight + 2;
		int cols = 208 / this.tiles[this.tileIndex].cellWidth + 2;
		int[] viewBounds = buffer.owner.getViewBounds();
		buffer.viewX = viewBounds[0];
		buffer.viewY = viewBounds[1];
		buffer.viewWidth = viewBounds[2];
		buffer.viewHeight = viewBounds[3];
		int[] tileBounds = buffer.owner.getTileBounds();
		// The buffer uses this fixed colour rather than the layer's own colour from
		// getTileBounds()[0].
		buffer.backgroundColor = 10086399;
		buffer.cellWidth = tileBounds[1];
		buffer.cellHeight = tileBounds[2];
		buffer.rowCount = tileBounds[3];
		buffer.columnCount = tileBounds[4];
		buffer.visibleRows = rows;
		buffer.visibleCols = cols;
		buffer.bufferWidth = buffer.visibleCols * buffer.cellWidth;
		buffer.bufferHeight = buffer.visibleRows * buffer.cellHeight;
		buffer.originX = -((buffer.bufferWidth - buffer.viewWidth) / 2);
		buffer.originY = -((buffer.bufferHeight - buffer.viewHeight) / 2);
		buffer.pixelOffsetX = 0;
		buffer.pixelOffsetY = 0;
		buffer.rowIndex = 0;
		buffer.colIndex = 0;
		// The buffer starts filled with background only; tiles appear once recenter or scrolling
		// calls drawStrip.
		buffer.image = Image.createImage(buffer.bufferWidth, buffer.bufferHeight);
		buffer.graphics = buffer.image.getGraphics();
		buffer.graphics.setColor(buffer.backgroundColor);
		buffer.graphics.fillRect(0, 0, buffer.bufferWidth, buffer.bufferHeight);
	}

	protected int[][] getObjects() {
		this.lastIndex = 0;
		return this.tiles[this.tileIndex].collectObjects();
	}

	protected int getObjectCount() {
		return this.tiles[this.tileIndex].countObjects();
	}

	protected int cellValue(int row, int col) {
		return this.tiles[this.tileIndex].getAttribute(row, col);
	}

	protected int getColumnCount() {
		return this.tiles[this.tileIndex].getColumnCount();
	}

	protected int getRowCount() {
		return this.tiles[this.tileIndex].getRowCount();
	}

	protected int getCellWidth() {
		return this.tiles[this.tileIndex].getCellWidth();
	}

	protected int getCellHeight() {
		return this.tiles[this.tileIndex].getCellHeight();
	}

	/**
	 * Returns the cell height, the same value as getCellHeight.
	 */
	protected int getGridSize() {
		return this.tiles[this.tileIndex].getCellHeight();
	}

	/**
	 * Returns -1 for points outside the grid. Integer division truncates toward zero, so with
	 * 16-pixel cells x from -15 to -1 still maps to column 0.
	 */
	public int cellIndex(int x, int y) {
		int row = y / this.tiles[this.tileIndex].cellHeight;
		int col = x / this.tiles[this.tileIndex].cellWidth;
		return row >= 0 && row < this.tiles[this.tileIndex].rowCount && col >= 0 && col < this.tiles[this.tileIndex].columnCount ? row * this.tiles[this.tileIndex].columnCount + col : -1;
	}

	public void scrollHorizontal(int dx) {
		ViewBuffer buffer = this.view;
		// originX is the buffer's left edge relative to the view; pixelOffsetX is where column
		// colIndex sits inside the wrapping buffer.
		buffer.originX -= dx;

		// While the buffer's right edge falls short of the view's right edge, the column just past
		// the visible range is drawn. Example: bufferWidth 240, originX -16 and dx 20 give -36 and
		// a right edge of 204 < 208, so one column is drawn and originX becomes -20.
		while (buffer.originX + buffer.bufferWidth < buffer.viewX + buffer.viewWidth) {
			buffer.drawStrip(buffer.rowIndex, buffer.colIndex + buffer.visibleCols, buffer.visibleRows, 1);
			buffer.originX += buffer.cellWidth;
			++buffer.colIndex;
			buffer.pixelOffsetX += buffer.cellWidth;
			buffer.pixelOffsetX %= buffer.bufferWidth;
		}

		while (buffer.originX > buffer.viewX) {
			buffer.drawStrip(buffer.rowIndex, buffer.colIndex - 1, buffer.visibleRows, 1);
			buffer.originX -= buffer.cellWidth;
			--buffer.colIndex;
			buffer.pixelOffsetX -= buffer.cellWidth;
			// Adding bufferWidth before the modulo keeps the offset non-negative: 0 - 16 + 240 =
			// 224.
			buffer.pixelOffsetX += buffer.bufferWidth;
			buffer.pixelOffsetX %= buffer.bufferWidth;
		}

	}

	public void scrollVertical(int dy) {
		ViewBuffer buffer = this.view;
		// The same wrapping logic as scrollHorizontal, applied to rows, originY and pixelOffsetY.
		buffer.originY -= dy;

		while (buffer.originY + buffer.bufferHeight < buffer.viewY + buffer.viewHeight) {
			buffer.drawStrip(buffer.rowIndex + buffer.visibleRows, buffer.colIndex, 1, buffer.visibleCols);
			buffer.originY += buffer.cellHeight;
			++buffer.rowIndex;
			buffer.pixelOffsetY += buffer.cellHeight;
			buffer.pixelOffsetY %= buffer.bufferHeight;
		}

		while (buffer.originY > buffer.viewY) {
			buffer.drawStrip(buffer.rowIndex - 1, buffer.colIndex, 1, buffer.visibleCols);
			buffer.originY -= buffer.cellHeight;
			--buffer.rowIndex;
			buffer.pixelOffsetY -= buffer.cellHeight;
			buffer.pixelOffsetY += buffer.bufferHeight;
			buffer.pixelOffsetY %= buffer.bufferHeight;
		}

	}

	public void paintView(int cameraX, int cameraY) {
		Device.graphics.setColor(10086399);
		Device.graphics.fillRect(0, 0, 208, 208);

		try {
			ViewBuffer buffer = this.view;
			Graphics gfx = Device.graphics;
			// Anchor 20 is Graphics.TOP | Graphics.LEFT. Shifting by -pixelOffset puts column
			// colIndex at originX, the copies one buffer width or height further fill in the
			// wrapped part, and the clip keeps them inside the view.
			gfx.setClip(0, 0, 208, 208);
			gfx.setColor(buffer.backgroundColor);
			gfx.fillRect(0, 0, 208, 208);
			// the buffer wraps around, so it is drawn in four quadrants
			gfx.drawImage(buffer.image, buffer.originX - buffer.pixelOffsetX, buffer.originY - buffer.pixelOffsetY, 20);
			gfx.drawImage(buffer.image, buffer.originX + buffer.bufferWidth - buffer.pixelOffsetX, buffer.originY - buffer.pixelOffsetY, 20);
			gfx.drawImage(buffer.image, buffer.originX - buffer.pixelOffsetX, buffer.originY + buffer.bufferHeight - buffer.pixelOffsetY, 20);
			gfx.drawImage(buffer.image, buffer.originX + buffer.bufferWidth - buffer.pixelOffsetX, buffer.originY + buffer.bufferHeight - buffer.pixelOffsetY, 20);
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.tiles[this.tileIndex].paintObjects(cameraX, cameraY);
	}

	public void recenter() {
		ViewBuffer buffer = this.view;
		// Example: scroll x 100, viewX 0, 16-pixel cells and a 240-pixel buffer give colIndex 6,
		// originX 96 - 100 = -4 and pixelOffsetX 96.
		buffer.colIndex = (buffer.owner.getScrollX() + buffer.viewX) / buffer.cellWidth;
		buffer.rowIndex = (buffer.owner.getScrollY() + buffer.viewY) / buffer.cellHeight;
		buffer.originX = buffer.colIndex * buffer.cellWidth - buffer.owner.getScrollX();
		buffer.originY = buffer.rowIndex * buffer.cellHeight - buffer.owner.getScrollY();
		buffer.pixelOffsetX = buffer.colIndex * buffer.cellWidth;
		buffer.pixelOffsetY = buffer.rowIndex * buffer.cellHeight;
		buffer.pixelOffsetX %= buffer.bufferWidth;
		buffer.pixelOffsetY %= buffer.bufferHeight;
		buffer.graphics.setColor(buffer.backgroundColor);
		buffer.graphics.fillRect(0, 0, buffer.bufferWidth, buffer.bufferHeight);
		// Unlike scrolling, this clears the buffer and redraws every visible row and column, so it
		// is what first fills the buffer after initView.
		buffer.drawStrip(buffer.rowIndex, buffer.colIndex, buffer.visibleRows, buffer.visibleCols);
	}
}
