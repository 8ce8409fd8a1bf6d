package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ring buffer image behind a MapView. Cell (row, col) always sits at the buffer position of
 * its world position modulo the buffer size, so scrolling only redraws the new strip.
 */
public class ViewBuffer {
	Image image;
	Graphics graphics;
	MapView owner;
	int viewX;
	int viewY;
	int viewWidth;
	int viewHeight;
	int backgroundColor;
	int cellWidth;
	int cellHeight;
	int rowCount;
	int columnCount;
	int visibleRows;
	int visibleCols;
	int bufferWidth;
	int bufferHeight;
	int originX;
	int originY;
	int pixelOffsetX;
	int pixelOffsetY;
	int rowIndex;
	int colIndex;

	public ViewBuffer(MapView owner) {
		this.owner = owner;
	}

	/**
	 * Redraws rows x cols cells from (row, col). Rows and columns can be negative at the map's
	 * left and top edges, so the ring position is kept non-negative.
	 */
	public void drawStrip(int row, int col, int rows, int cols) {
		for (int r = row; r < row + rows; ++r) {
			for (int c = col; c < col + cols; ++c) {
				int x = (c * this.cellWidth % this.bufferWidth + this.bufferWidth) % this.bufferWidth;
				int y = (r * this.cellHeight % this.bufferHeight + this.bufferHeight) % this.bufferHeight;
				this.graphics.setClip(x, y, this.cellWidth, this.cellHeight);
				// The cell is cleared first, because it still holds the cell it replaces.
				this.graphics.setColor(this.backgroundColor);
				this.graphics.fillRect(x, y, this.cellWidth, this.cellHeight);
				this.owner.drawTiles(this.graphics, x, y, this.owner.cellIndex(c * this.cellWidth, r * this.cellHeight));
			}
		}

		this.graphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
	}
}
