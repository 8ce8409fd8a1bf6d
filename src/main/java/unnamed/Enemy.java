package unnamed;

/**
 * A pickup: placed on the map, spawned by a script, or thrown out by a defeated fighter or
 * monster. Its type (1-8) decides the effect in GameWorld. It starts hidden; states are 1 (idle
 * or flying), 3 (landed) and 4 (gone). Table 4 gives each type its picture and size.
 */
public final class Enemy extends Sprite {
	public int kind;
	/** Order among the map's pickups (saved flag index); -1 for drops and spawned pickups. */
	public int slot = -1;
	private static DataTable typeTable;

	public Enemy() {
		setActive(false);
	}

	public Enemy(int type) {
		this();
		init(type);
	}

	/**
	 * Table 4 columns: type, sprite bin, first frame, frame count, delay, width, height. The map
	 * position is the top-left corner, so the offsets put the feet at the bottom centre.
	 */
	public final void init(int type) {
		kind = type;
		if (typeTable == null) {
			typeTable = GameData.getTable(4);
		}
		String[] rows = GameData.findRows(typeTable, new int[]{0}, new String[]{String.valueOf(type)});
		if (rows == null || rows.length < 1) {
			return;
		}
		String row = rows[0];
		Animation animation = new Animation(true);
		animation.setSource(GameData.intField(row, 1), GameData.intField(row, 2));
		animation.setFrameCount(GameData.intField(row, 3));
		animation.setDelay(GameData.intField(row, 4));
		setAnimation(animation);
		width = GameData.intField(row, 5);
		height = GameData.intField(row, 6);
		halfWidth = width >> 1;
		topOffset = height;
		setOffsetX(width >> 1);
		setOffsetY(height);
	}

	public final int getType() {
		return kind;
	}

	public final boolean isKind(int type) {
		return kind == type;
	}

	public final void setState(int state) {
		this.state = state;
		if (state == 4) {
			setActive(false);
		}
	}

	/**
	 * Step before the map collision: refreshes the box.
	 */
	public final void process() {
		updateBoxes();
	}

	/**
	 * Per-tick move by the velocity.
	 */
	public final void act() {
		x += velX;
		y += velY;
		updateBoxes();
	}

	public final void updateBoxes() {
		setBox(x - (width >> 1), y - height, width, height);
	}
}
