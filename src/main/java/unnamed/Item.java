/*
 * A map object whose per-tick behaviour depends on its kind. act shows a tip when the player
 * touches or nears certain kinds, then moves the object by its velocity and refreshes its box.
 * update fixes the box size and offsets for a few kinds. setState picks an animation from a layout
 * table that is parsed once and shared by all instances, and draw renders that animation for every
 * kind except 25, 26 and 27.
 */
package unnamed;

public final class Item extends Sprite {
	private static DataTable layoutTable;
	public int kind;
	public int variant;
	public static DataTable table;
	private static int[][] layoutData;

	public final void act() {
		
		switch (kind) {
		case 22:
		case 21:
			// Kinds 21 and 22 show tip 3 on every tick that hits reports the player overlapping.
			if (this.hits(GameWorld.getPlayer())) {
				GameWorld.instance.showTip(3);
			}
			break;
		case 26:
			// Tip 15 needs the player within 40 px horizontally (2 * 20), on level 0, beyond x 910
			// and ready.
			if (Math.abs(x - GameWorld.getPlayer().getX()) <= (2 * 20) && GameWorld.levelIndex == 0 && GameWorld.getPlayer().getX() > 910
					&& GameWorld.getPlayer().isReady()) {
				GameWorld.instance.showTip(15);
			}
			break;
		}
		x += velX;
		y += velY;
		setBox(x - offsetX, y - offsetY, width, height);
	}

	public final void update() {
		switch (this.kind) {
		case 2:
			this.width = 36;
			this.height = 36;
			this.offsetX = 0;
			this.offsetY = 0;
			setBox(x - offsetX, y - offsetY, width, height);
			break;
		case 11:
			// Only variant 1 is resized to 30x46; other variants keep their size but still have
			// their offsets zeroed.
			if (variant ==1) {
				this.width = 30;
				this.height = 46;
			}
			this.offsetX = 0;
			this.offsetY = 0;
			setBox(x - offsetX, y - offsetY, width, height);
			break;
		case 1:
			setBox(x - offsetX, y - offsetY, width, height);
			break;
		}
	}

	public final boolean isKind(final int value) {
		if (kind == value) {
			return true;
		}
		return false;
	}

	public final void setState(final int mode) {
		this.state = mode;
		// Parse the layout table into int rows on first use
		if (layoutTable == null) {
			layoutTable = GameData.getTable(5);
			// If table 5 is missing, layoutTable stays null and the load is retried on the next
			// call.
			if (layoutTable == null) {
				layoutData = null;
			} else {
				layoutData = new int[layoutTable.rows][];
				for (int i = 0; i < layoutData.length; i++) {
					// The split only sizes the row; each value is read by column index through
					// GameData.intField.
					final String[] parts = DataTable.split(layoutTable.getRow(i), "|");
					layoutData[i] = new int[parts.length];
					for (int j = 0; j < layoutData[i].length; j++) {
						layoutData[i][j] = GameData.intField(layoutTable.getRow(i), j);
					}
				}
			}
		}
		Animation anim = null;
		if (layoutData != null) {
			for (int i = 0; i < layoutData.length; i++) {
				// The frame count comes from column 6, as in Fighter and Actor. With no matching
				// row the animation becomes null.
				if (layoutData[i][0] == this.kind && layoutData[i][1] == this.state) {
					anim = new Animation(layoutData[i][4] > 0);
					anim.setSource(layoutData[i][2], layoutData[i][3]);
					anim.setDelay(layoutData[i][5]);
					anim.setFrameCount(layoutData[i][6]);
					break;
				}
			}
		}
		this.setAnimation(anim);
	}

	public final void draw(final int camX, final int camY) {
		if (!isActive()) {
			return;
		}
		switch (this.kind) {
		case 25:
		case 27:
		case 26:
			break;
		default:
			final int flip = this.facing == 2 ? 2 : 0;
			if (getAnimation() != null) {
				getAnimation().draw(this.getX() - camX, this.getY() - camY, -1, 100, flip);
			}
			break;
		}
	}

	public final void updateBoxes() {
	}
}
