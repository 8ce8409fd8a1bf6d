package unnamed;

/**
 * The map manager and camera. It owns the MapView of the current scene. All state is static, so
 * GameWorld's instance calls (map.render()) and the static ones (MapManager.originX()) reach the
 * same camera.
 */
public class MapManager {
	private static MapView view;
	// world px at the view's top-left corner
	private static int originX;
	private static int originY;
	// screen rectangle of the view
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	// horizontal band for the camera and the player
	private static int minX;
	private static int maxX;
	// height of the walking surface above a cell's bottom
	private static int surfaceOffset;

	/**
	 * bounds is the view rectangle {x, y, width, height}.
	 */
	public MapManager(int[] bounds) {
		viewX = bounds[0];
		viewY = bounds[1];
		viewWidth = bounds[2];
		viewHeight = bounds[3];
	}

	/**
	 * Loads scene of mapId, resets the scroll to 0, 0 and the limits to the whole map width, then
	 * releases the previous scene. The new view is complete before render can see it.
	 */
	public void load(int mapId, int scene) {
		MapView previous = view;
		MapView next = new MapView(mapId, scene, 0, this);
		next.initView();
		originX = 0;
		originY = 0;
		next.recenter();
		view = next;
		setLimits(0, width());
		if (previous != null) {
			previous.release();
		}
	}

	public static void setSurfaceOffset(int offset) {
		surfaceOffset = offset;
	}

	public static int surfaceOffset() {
		return surfaceOffset;
	}

	public static int gridSize() {
		return view.getGridSize();
	}

	public static int tileWidth() {
		return view.getCellWidth();
	}

	public static int tileHeight() {
		return view.getCellHeight();
	}

	public static int width() {
		return view.getMapWidth();
	}

	public static int height() {
		return view.getMapHeight();
	}

	/**
	 * Object rows {x, y, kind, param, subtype, facing}.
	 */
	public static int[][] objectTable() {
		return view.getObjects();
	}

	public static int objectCount() {
		return view.getObjectCount();
	}

	public static void render() {
		view.paintView(originX - viewX, originY - viewY);
	}

	/**
	 * Relative: moves the view by dx, dy.
	 */
	public static void scrollBy(int dx, int dy) {
		originX += dx;
		originY += dy;
		view.scrollHorizontal(dx);
		view.scrollVertical(dy);
	}

	/**
	 * Centres the view on x, y on the chosen axes. x stays inside the limits and y inside the map;
	 * the map edges win.
	 */
	public static void follow(int x, int y, boolean followX, boolean followY, boolean ahead) {
		int targetX = originX;
		int targetY = originY;
		if (followX) {
			targetX = x - viewWidth / 2;
			if (targetX > maxX - viewWidth) {
				targetX = maxX - viewWidth;
			}
			if (targetX < minX) {
				targetX = minX;
			}
			if (targetX > width() - viewWidth) {
				targetX = width() - viewWidth;
			}
			if (targetX < 0) {
				targetX = 0;
			}
		}

		if (followY) {
			targetY = y - viewHeight / 2;
			if (targetY > height() - viewHeight) {
				targetY = height() - viewHeight;
			}
			if (targetY < 0) {
				targetY = 0;
			}
		}

		scrollBy(targetX - originX, targetY - originY);
	}

	public static int originX() {
		return originX;
	}

	public static int originY() {
		return originY;
	}

	public static int viewX() {
		return viewX;
	}

	public static int viewY() {
		return viewY;
	}

	public static int viewWidth() {
		return viewWidth;
	}

	public static int viewHeight() {
		return viewHeight;
	}

	public static int minX() {
		return minX;
	}

	public static int maxX() {
		return maxX;
	}

	public static void setLimits(int min, int max) {
		minX = min;
		maxX = max;
	}

	/**
	 * Collision code of a cell; -1 for an empty cell or outside the map.
	 */
	public static int tileAt(int row, int col) {
		return view.cellValue(row, col);
	}

	/**
	 * Collision code of the cell under the sprite's point moved by dx, dy (its feet).
	 */
	public static int tileUnder(Sprite s, int dx, int dy) {
		return tileAt((s.getY() + dy) / tileHeight(), (s.getX() + dx) / tileWidth());
	}

	/**
	 * The front layer over the player; the maps have none.
	 */
	public static void drawFront() {
	}
}
