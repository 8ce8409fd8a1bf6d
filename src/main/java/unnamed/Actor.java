/*
 * Builds sprites from data tables and runs their per-update behaviour. loadSprite creates an Actor
 * from the first row of table 3 whose column 0 matches the id, setting half sizes, anchor and
 * bounds. setState then picks the animation for the current id and state from table 2, which is
 * parsed once into a static array shared by all actors. update moves the actor by rules chosen by
 * spriteId, and some rules take it out of the parent's spriteList and mark it dead. Ids 4, 30 and
 * 45 read getAnimator() without a null check in state 3, and id 4 also in its default branch, so
 * setState must have found an animation first.
 */
package unnamed;

public final class Actor extends Sprite {
	public int spriteId;
	/**
	 * Column 5 of the sprite row; actors spawned by id 44 take it as their horizontal speed,
	 * signed by facing.
	 */
	int halfWidth;
	/**
	 * Column 6 of the sprite row; actors spawned by id 44 take it as their vertical speed.
	 */
	int halfHeight;
	/**
	 * Columns 7 and 8 of the sprite row; placeAt offsets the requested position by these.
	 */
	private int anchorX;
	private int anchorY;
	/**
	 * Owner of the spriteList the actor removes itself from; when it is null, removal is skipped.
	 */
	private Sprite parent;
	/**
	 * Static caches shared by all actors; tables 3 and 2 are fetched on first use.
	 */
	private static DataTable spriteTable;
	private static DataTable frameTable;
	private static int[][] spriteData;

	private Actor(Sprite parent) {
		this.parent = parent;
	}

	/**
	 * The frame table is parsed once into spriteData. Columns 0 and 1 match the sprite id and
	 * state. Columns 2 to 6 hold the sprite bin, first frame, a loop flag, delay and frame count.
	 */
	public final void setState(int state) {
		this.state = state;
		// If table 2 cannot be fetched, frameTable stays null, spriteData is null, and the fetch
		// is retried on the next call.
		if (frameTable == null) {
			if ((frameTable = GameData.getTable(2)) == null) {
				spriteData = null;
			} else {
				spriteData = new int[frameTable.rows][];
				for (int row = 0; row < spriteData.length; ++row) {
					String[] fields = DataTable.split(frameTable.getRow(row), "|");
					// Each row array is sized by its count of '|' fields, and each cell is read
					// with GameData.intField from the raw row.
					spriteData[row] = new int[fields.length];

					for (int col = 0; col < spriteData[row].length; ++col) {
						spriteData[row][col] = GameData.intField(frameTable.getRow(row), col);
					}
				}
			}
		}

		Animation motion = null;
		if (spriteData != null) {
			for (int row = 0; row < spriteData.length; ++row) {
				// The first row matching both id and state wins; later duplicates are ignored.
				if (spriteData[row][0] == this.spriteId && spriteData[row][1] == this.state) {
					motion = new Animation(spriteData[row][4] > 0);
					motion.setSource(spriteData[row][2], spriteData[row][3]);
					motion.setDelay(spriteData[row][5]);
					motion.setFrameCount(spriteData[row][6]);
					break;
				}
			}
		}

		this.setAnimation(motion);
	}

	public final void render(int cameraX, int cameraY) {
		if (this.isActive()) {
			// Facing 1 passes flip code 2 to the animator; every other facing passes 0.
			int flip = this.facing == 1 ? 2 : 0;
			if (this.getAnimator() != null) {
				// Screen position is world position minus the camera offset.
				this.getAnimator().draw(this.getX() - cameraX, this.getY() - cameraY, -1, 100, flip);
			}

		}
	}

	public final void update() {
		if (this.isActive()) {
			// Hit boxes are refreshed on frame 0 before movement, and again after movement at the
			// end of update.
			if (this.getAnimator() != null && this.getAnimator().getFrame() == 0) {
				this.updateBoxes();
			}

			switch (this.spriteId) {
				case 1:
					// Accelerates by 4 per update in the positive direction, whatever the facing.
					this.setVelocityX(this.getVx() + 4);
					this.x += this.velX;
					break;
				case 3:
					// Speed grows by 1 in its current direction; a speed of 0 counts as positive
					// and becomes 1.
					this.setVelocityX(this.getVx() < 0 ? this.getVx() - 1 : this.getVx() + 1);
					this.x += this.velX;
					break;
				case 4:
					switch (this.state) {
						case 1:
							break;
						case 3:
							// State 3 lasts until its animation finishes; the actor is then marked
							// dead even when there is no parent list to leave.
							if (this.getAnimator().isFinished()) {
								if (this.parent != null && this.parent.spriteList != null) {
									this.parent.spriteList.remove(this);
								}

								this.setAlive(false);
							}
							break;
						default:
							// A vertical speed of 0 shows frame 1, rising shows frame 0 and falling
							// shows frame 2.
							if (this.getVy() == 0) {
								this.getAnimator().setFrame(1);
							} else if (this.getVy() < 0) {
								this.getAnimator().setFrame(0);
							} else {
								this.getAnimator().setFrame(2);
							}

							// Gravity adds 5 per update and the downward speed is capped at 20: a
							// speed of 18 becomes 23 and is clamped back to 20.
							this.setVelocityY(this.getVy() + 5);
							if (this.velY > 20) {
								this.setVelocityY(20);
							}

							this.x += this.velX;
							this.y += this.velY;
							GameWorld.collideWithMap(this);
					}
					break;
				case 25:
				case 26:
				case 29:
				case 43:
					this.x += this.velX;
					// Removed once outside the view widened by 32 on each side horizontally and by
					// 64 above and below; without a parent list it keeps moving and stays alive.
					if (!Sprite.overlaps(this.x, this.y, MapManager.originX() - 32, MapManager.originY() - 64, MapManager.viewWidth() + 64, MapManager.viewHeight() + 128) && this.parent != null && this.parent.spriteList != null) {
						this.parent.spriteList.remove(this);
						this.setAlive(false);
					}
					break;
				case 30:
					switch (this.state) {
						case 3:
							if (this.getAnimator().isFinished()) {
								if (this.parent != null && this.parent.spriteList != null) {
									this.parent.spriteList.remove(this);
								}

								this.setAlive(false);
							}
							break;
						default:
							this.y += this.velY;
							GameWorld.collideWithMap(this);
					}
					break;
				case 44:
					this.y += this.velY;
					// Triggers when the next step puts y plus hitHeight above 0: y -30, velY -5
					// and hitHeight 20 give -15.
					if (this.y + this.velY + this.hitHeight < 0) {
						if (this.parent != null && this.parent.spriteList != null) {
							this.parent.spriteList.remove(this);
							this.setAlive(false);
						}

						if (this.parent != null) {
							if (this.parent.spriteList == null) {
								this.parent.spriteList = new SpriteList();
							}

							// Spawns four id-45 actors in state 2 near the player, at x offsets
							// -112, -56, 0 and 56 and at y offsets 0, -24, -48 and -72 from this
							// actor's y.
							for (int i = 0; i < 4; ++i) {
								Actor child = loadSprite(45, this.parent);
								child.setState(2);
								child.facing = this.facing;
								child.placeAt(GameWorld.getPlayer().getX() + (i - 2) * 56, this.y - i * 24);
								// Facing 2 gives +halfWidth and other facings -halfWidth.
								child.setVelocityX((child.isFacing(2) ? child.halfWidth : -child.halfWidth));
								child.setVelocityY(child.halfHeight);
								this.parent.spriteList.add(child);
							}
						}
					}
				default:
					break;
				case 45:
					switch (this.state) {
						case 3:
							if (this.getAnimator().isFinished()) {
								if (this.parent != null && this.parent.spriteList != null) {
									this.parent.spriteList.remove(this);
								}

								this.setAlive(false);
							}
							break;
						default:
							this.x += this.velX;
							this.y += this.velY;
							GameWorld.collideWithMap(this);
					}
					break;
				case 46:
				case 47:
				case 48:
					this.x += this.velX;
			}

			// Distances add absolute speeds, so back-and-forth movement still accumulates.
			this.totalDistX += Math.abs(this.velX);
			this.totalDistY += Math.abs(this.velY);
			this.updateBoxes();
		}
	}

	/**
	 * Facing 2 mirrors the hit offset: with x 100, hitOffsetX 10 and hitWidth 30 the box spans 80
	 * to 110, while other facings span 90 to 120.
	 */
	public final void updateBoxes() {
		switch (this.facing) {
			case 1:
				this.setHitBox(this.x - this.hitOffsetX, this.y - this.hitOffsetY, this.hitWidth, this.hitHeight);
				break;
			case 2:
				this.setHitBox(this.x + this.hitOffsetX - this.hitWidth, this.y - this.hitOffsetY, this.hitWidth, this.hitHeight);
				break;
			default:
				this.setHitBox(this.x - this.hitOffsetX, this.y - this.hitOffsetY, this.hitWidth, this.hitHeight);
		}

	}

	public final void setDirection(int direction) {
		this.facing = direction;
	}

	/**
	 * Facing 2 adds anchorX and other facings subtract it, while anchorY is always subtracted;
	 * with anchorX 8, placeAt(50, y) sets x to 58 or 42.
	 */
	public final void placeAt(int x, int y) {
		int offsetX;
		if (this.isFacing(2)) {
			offsetX = this.anchorX;
		} else {
			offsetX = -this.anchorX;
		}

		this.setPosition(x + offsetX, y - anchorY);
	}

	/**
	 * Returns null when no row matches. Bounds take columns 11, 12, 9 and 10, in that argument
	 * order.
	 */
	public static Actor loadSprite(int spriteId, Sprite parent) {
		if (spriteTable == null) {
			spriteTable = GameData.getTable(3);
		}

		Actor actor = new Actor(parent);
		actor.spriteId = spriteId;
		String[] matches;
		if ((matches = GameData.findRows(spriteTable, new int[] {0}, new String[] {String.valueOf(spriteId)})) != null && matches.length >= 1) {
			String row = matches[0];
			actor.halfWidth = GameData.intField(row, 5);
			actor.halfHeight = GameData.intField(row, 6);
			actor.anchorX = GameData.intField(row, 7);
			actor.anchorY = GameData.intField(row, 8);
			actor.setBounds(GameData.intField(row, 11), GameData.intField(row, 12), GameData.intField(row, 9), GameData.intField(row, 10));
			return actor;
		} else {
			return null;
		}
	}
}
