package unnamed;

/**
 * An enemy whose behaviour is driven by two fields. `phase` is the script phase reported through
 * GameWorld.handleKey, and `state` is the animation and behaviour mode. Both the animation and the
 * hitbox come from the layout table row that matches kind and mode.
 */
public final class Monster extends Sprite {
	private static DataTable layoutTable;
	private static DataTable spriteTable;
	private static int[][] layoutData;
	public int kind;
	private int cooldown;
	public EnemySpawner animator;
	private int stateFrames;
	private int phase = 0;
	private int idleTicks;
	private boolean turning;
	private int turnDistance;
	private int turnTimer;
    private int countdown;
    private int stateTimer;
	private int walkTicks, halfExtent, sightX, sightRange, delay;
	/** Script group, map role (actor id), top of the sight strip, and the scripted run and pace. */
	public int group, role, sightY, runTargetX, runSpeed, pace;
	public boolean running;

	public final void setDelay(int delay) {
		this.delay = delay;
	}

    /**
     * Replaces whatever spawner is current with a fresh one. Level indexes 2, 4 and 5 map to
     * spawner levels 2, 3 and 4, and every other index uses level 0. The spawner starts inactive,
     * 86 pixels above this character.
     */
    public final void act() {
		if (EnemySpawner.current != null) {
			EnemySpawner.current.dispose();
		}
		if (animator != null) {
			animator = null;
		}
		int level = 0;
		animator = new EnemySpawner();
		switch (GameWorld.levelIndex) {
		case 2:
			level = 2;
			break;
		case 4:
			level = 3;
			break;
		case 5:
			level = 4;
			break;
		}
		animator.loadLevel(level);
		animator.setPosition(this.x, y - 86);
		animator.setActive(false);
	}

	public final void draw(int drawX, int drawY) {
		// Characters use the opposite blink value to items: facing 2 draws with 0 here and with 2
		// in Item.
		int blink = facing == 2 ? 0 : 2;
		if (isActive() && getAnimation() != null) {
			// While flag 4 is set, the sprite is hidden for two ticks out of every four (idleTicks
			// % 4 of 2 or 3).
			if (!(hasFlag(4) && idleTicks % 4 >= 2)) {
				getAnimation().draw(centerX() - drawX, centerY() - drawY, -1, 100, blink);
			}
		}
		int animY = drawY;
		int animX = drawX;
		Monster self = this;
		if (animator != null) {
			self.animator.updateActors(animX, animY);
		}
		if (enemies != null) {
			int idx = 0;
			while (idx < enemies.length) {
				enemies[idx].render(drawX, drawY);
				idx++;
			}
		}
		if (spriteList != null) {
			spriteList.render(drawX, drawY);
		}
	}

	/**
	 * Every state change restarts the per-state frame count.
	 */
	public final void wake(final int newState) {
		this.phase = newState;
		this.stateFrames = 0;
	}

	private boolean isPhase(final int expected) {
		if (this.phase == expected) {
			return true;
		}
		return false;
	}

	public final void update() {
		// A dying monster (state 4) is hidden once it throws its drops, and still counts down to
		// its death event.
		if (!isActive() && state != 4) {
			return;
		}
		stateTimer++;
		stateFrames++;
		Monster self = this;
		if (animator != null) {
			self.animator.update();
		}
		switch (this.phase) {
		case 1: {
			// State 1 waits until the spawner reports cleared, then advances exactly once to state
			// 2.
			if (this.animator.isCleared()) {
				GameWorld.boss = this;
				switch (this.kind) {
				case 4:
					GameWorld.handleKey(18, 1);
					break;
				case 5:
					Monster self2 = this;
					GameWorld.handleKey(actorId, 1);
					break;
				default:
					break;
				}
				this.wake(2);
			}
			break;
		}
		case 0: {
			// State 0 only moves to state 3 when handleKey accepts event 2. The world is paused
			// and this character is recorded as the pending item.
			if (GameWorld.getPlayer().isReady() && !GameWorld.game.scriptActive && isActive()) {
				// Player must be within this character's sight range
				if (inSight(GameWorld.getPlayer().centerX(), 
						GameWorld.getPlayer().centerY(),
						sightX + GameWorld.getPlayer().width
						, 0, this.sightX + sightRange, GameWorld.map.height())) {
					switch (this.kind) {
					case 3: {
						Monster self2 = this;
						if (GameWorld.handleKey(actorId, 2)) {
							this.wake(3);
							GameWorld.paused = true;
							GameWorld.boss = this;
						}
						break;
					}
					case 4: {
						Monster self2 = this;
						if (GameWorld.handleKey(actorId, 2)) {
							this.wake(3);
							GameWorld.paused = true;
							GameWorld.boss = this;
						}
						break;
					}
					case 5: {
						Monster self2 = this;
						if (GameWorld.handleKey(actorId, 2)) {
							this.wake(3);
							GameWorld.paused = true;
							GameWorld.boss = this;
						}
						break;
					}
					default:
						break;
					}
				}
			}
			break;
		}
		}
		switch (this.state) {
		case 4: {
			this.setVelocityX(0);
			this.getAnimation().setFrame(0);
			this.idleTicks++;
			// For the first 12 ticks of mode 4, stateTimer is zeroed every tick, so a value of 1
			// below means the first tick after that hold.
			if (this.idleTicks > 12) {
				if (this.stateTimer == 1) {
					final int x = this.x;
					final int n = this.y;
					final int sx = x;
					Monster self3 = this;
					// Scatter the enemies from this character's position
					if (enemies != null) {
						for (int idx = 0; idx < self3.enemies.length; idx++) {
							if (self3.enemies[idx] != null) {
								self3.enemies[idx].setPosition(sx, n);
								final int rnd = Device.random(0, 999);
								// rnd % 20 and rnd % 10 give a horizontal speed from -15 to 4 and
								// an upward speed from 15 to 24.
								self3.enemies[idx].setVelocityX(-15 + rnd % 20);
								self3.enemies[idx].setVelocityY(-(15 + rnd % 10));
								self3.enemies[idx].setOnGround(false);
								self3.enemies[idx].setActive(true);
								self3.enemies[idx].setState(1);
							}
						}
					}
					this.setActive(false);
				}
				if (this.stateTimer > 60 && !this.isPhase(5)) {
					switch (this.kind) {
					case 3: {
						this.wake(5);
						this.setActive(false);
						Monster self4 = this;
						GameWorld.handleKey(actorId, 4);
						break;
					}
					case 4: {
						this.wake(5);
						Monster self4 = this;
						GameWorld.handleKey(actorId, 4);
						this.setActive(false);
						break;
					}
					case 5: {
						this.wake(5);
						Monster self4 = this;
						GameWorld.handleKey(actorId, 4);
						this.setActive(false);
						break;
					}
					default:
						break;
					}
				}
				break;
			}
			this.stateTimer = 0;
			// The isState guard sends event 3 only once, although this block runs on every tick of
			// the hold.
			if (!this.isPhase(4)) {
				switch (this.kind) {
				case 3: {
					this.wake(4);
					Monster self4 = this;
					GameWorld.handleKey(actorId, 3);
					break;
				}
				case 4: {
					this.wake(4);
					Monster self4 = this;
					GameWorld.handleKey(actorId, 3);
					break;
				}
				case 5: {
					this.wake(4);
					Monster self4 = this;
					GameWorld.handleKey(actorId, 3);
					break;
				}
				}
			}
			if (GameWorld.game.scriptActive) {
				this.stateTimer = 0;
				// While the game is halted, the death animation is pinned to its last frame and
				// its timer is kept at zero.
				this.getAnimation().setFrame(this.getAnimation().getFrameCount() - 1);
			}
			break;
		}
		}
		switch (this.state) {
		case 6: {
			this.setVelocityX(0);
			countdown--;
			// The countdown is set to 60 by setState(6), so this mode lasts about 60 ticks. After
			// it there is a 40% chance of mode 1 and otherwise mode 2.
			if (countdown < 0) {
				this.setState(Device.random(0, 100) < 40 ? 1 : 2);
			}
			break;
		}
		case 3:
			if (this.getAnimation().isFinished()) {
				this.setState(1);
				GameWorld.collideWithMap(this);
				break;
			}
			break;
		default:
			switch (this.kind) {
			case 3:
				switch (this.state) {
				case 1:
					settle();
					break;
				case 2:
					this.steer();
					break;

				case 11: {
					this.setVelocityX(0);
					if (this.getAnimation().isFinished()) {
						this.setState(Device.random(0, 100) < 40 ? 1 : 2);
						break;
					}
					break;
				}
				case 13: {
					this.setVelocityX(0);
					if (this.stateTimer < 24) {
						// During the 24-tick windup, the animation is held at frame 1 or earlier.
						// The projectile is spawned on frame 3 afterwards.
						if (this.getAnimation().getFrame() >= 1) {
							this.getAnimation().setFrame(1);
							break;
						}
						break;
					} else {
						if (this.getAnimation().getFrame() == 3) {
							this.spawnProjectile(44);
						}
						if (this.getAnimation().isFinished()) {
							this.setState(Device.random(0, 100) < 40 ? 1 : 2);
							break;
						}
						break;
					}
				}
				case 12: {
					this.setVelocityX(0);
					if (this.stateTimer < 12) {
						if (this.getAnimation().getFrame() > 0) {
							this.getAnimation().setFrame(0);
							break;
						}
						break;
					} else {
						if (this.getAnimation().getFrame() == 3) {
							this.spawnProjectile(43);
						} else if (this.getAnimation().getFrame() == 6) {
							this.spawnProjectile(43);
						}
						if (this.getAnimation().isFinished()) {
							this.setState(Device.random(0, 100) < 40 ? 1 : 2);
							break;
						}
						break;
					}
				}
				}
				break;
			case 5:
				switch (this.state) {
				case 1:
					settle();
					break;
				case 2:
					this.steer();
					break;
				case 14: {
					Monster self5 = this;
					if (!locked) {
						final Monster rob = this;
						if (rob.stateTimer < 12) {
							if (rob.getAnimation().getLoop() > (rob.isKind(4) ? 0
									: (rob.isKind(5) ? 1 : 2))) {
								rob.getAnimation().setFrame(1);
							}
						} else {
							if (rob.stateTimer == 12) {
								// Charge speed is fixed at 15, and facing 1 means moving toward
								// negative x.
								rob.setVelocityX(rob.isDirection(1) ? -15 : 15);
							}
							// Jumping from frame 6 back to 5 keeps the running frames looping for
							// the whole charge.
							if (rob.getAnimation().getFrame() == 6) {
								rob.getAnimation().setFrame(5);
							}
							// Charge forward, then turn round and run back the same distance
							rob.distanceWalked += Math.abs(rob.velX);
							// The character turns once it has run farther than 208 plus twice
							// halfExtent. For example, halfExtent 20 gives 248. The outward
							// distance is stored so the return run stops at the same length.
							if (!rob.turning && rob.distanceWalked > 208 + (rob.halfExtent << 1)) {
								rob.turning = true;
								rob.turnDistance = rob.distanceWalked;
								rob.distanceWalked = 0;
								rob.setDirection(rob.isDirection(1) ? 2 : 1);
								rob.setVelocityX(-rob.speed());
							} else if (rob.turning && rob.distanceWalked + Math.abs(rob.velX) >= rob.turnDistance) {
								rob.turning = false;
								rob.distanceWalked = 0;
								rob.turnDistance = 0;
								rob.setDirection(rob.isDirection(1) ? 2 : 1);
								rob.setVelocityX(0);
								rob.setState(Device.random(0, 100) < 40 ? 1 : 2);
								break;
							}
						}
					}
					break;
				}

				case 11: {
					this.setVelocityX(0);
					if (this.stateTimer < 12) {
						if (this.getAnimation().getFrame() > 0) {
							this.getAnimation().setFrame(0);
							break;
						}
						break;
					} else {
						if (this.getAnimation().getFrame() == 2) {
							this.spawnProjectile(46);
						}
						if (this.getAnimation().isFinished()) {
							this.setState(Device.random(0, 100) < 40 ? 1 : 2);
							break;
						}
						break;
					}
				}
				case 12: {
					this.setVelocityX(0);
					if (this.stateTimer < 12) {
						if (this.getAnimation().getFrame() > 0) {
							this.getAnimation().setFrame(0);
							break;
						}
						break;
					} else {
						if (this.getAnimation().getFrame() == 2) {
							this.spawnProjectile(47);
						}
						if (this.getAnimation().isFinished()) {
							this.setState(Device.random(0, 100) < 40 ? 1 : 2);
							break;
						}
						break;
					}
				}
				case 13: {
					this.setVelocityX(0);
					if (this.stateTimer < 12) {
						if (this.getAnimation().getFrame() > 0) {
							this.getAnimation().setFrame(0);
							break;
						}
						break;
					} else {
						if (this.getAnimation().getFrame() == 2) {
							this.spawnProjectile(48);
						}
						if (this.getAnimation().isFinished()) {
							this.setState(Device.random(0, 100) < 40 ? 1 : 2);
							break;
						}
						break;
					}
				}
				}
				break;
			}
			break;
		}
		// Position moves only after the behaviour above has set this tick's velocity. The hitbox
		// is then rebuilt from the new position.
		this.x += velX;
		this.y += velY;
		this.updateBoxes();
		if (this.spriteList != null) {
			this.spriteList.update();
		}
	}

	private void steer() {
		final Monster rob = this;
		if (frozen) {
			return;
		}
		// Grounded and airborne handling both run after settle().
		this.settle();
		walkTicks++;
		if (!this.isGrounded()) {
			// Airborne: turn to face away from the surface that was hit
			int surface;
			// This maps each surface to its opposite: 1 and 2 swap, and 3 and 4 swap. Only a
			// result of 1 or 2 changes the heading.
			switch (surface = this.getSurface()) {
			case 2:
				surface = 1;
				break;
			case 1:
				surface = 2;
				break;
			case 3:
				surface = 4;
				break;
			case 4:
				surface = 3;
				break;
			case 0:
				surface = 0;
				break;
			}
			final int dir = surface;
			switch (dir) {
			case 2: {
				rob.setVelocityX(Math.abs(rob.speed()));
				rob.setDirection(dir);
				return;
			}
			case 1: {
				rob.setVelocityX(-Math.abs(rob.speed()));
				rob.setDirection(dir);
				return;
			}
			}
			return;
		}
		switch (MapManager.tileUnder(rob, 0, 0)) {
		case 1:
		case 2: {
			final int dist = (rob.facing == 2) ? rob.speedX : (-rob.speedX);
			final int tile = MapManager.tileUnder(rob, dist, 0);
			// A lookup of -1, offsetDist ahead of a walkable tile, means there is nothing ahead,
			// so the character turns back.
			if (tile == -1) {
				rob.setDirection(rob.facing == 2 ? 1 : 2);
				rob.setVelocityX(-rob.speed());
				return;
			}
			break;
		}
		case 4:
		case 6:
		case 8:
		case 9:
		case 10:
		case 11: {
			rob.setDirection(rob.facing == 2 ? 1 : 2);
			rob.setVelocityX(-rob.speed());
			return;
		}
		case 31:
		case 32: {
			rob.setDirection(rob.facing == 2 ? 1 : 2);
			rob.setVelocityX(-rob.speed());
			break;
		}
		case 99: {
			rob.setDirection(rob.facing == 2 ? 1 : 2);
			rob.setVelocityX(-rob.speed());
			return;
		}
		}
	}

	/**
	 * Entering any mode clears the timer and the charge bookkeeping, then loads that kind and
	 * mode's animation and hitbox.
	 */
	public final void setState(final int mode) {
		this.stateTimer = 0;
		this.state = mode;
		this.turning = false;
		this.distanceWalked = 0;
		this.turnDistance = 0;
		this.turnTimer = 0;
		switch (this.state) {
		case 1:
			setVelocityY(0);
			this.setVelocityX(0);
			this.setAttacking(false);
			break;
		case 2: {
			Monster self = this;
			if (!self.frozen && this.isGrounded()) {
				this.setDirection((GameWorld.getPlayer().centerX() < this.centerX()) ? 1 : 2);
			}
			break;
		}
		case 4: {
			this.idleTicks = 0;
			this.setVelocityX(0);
			break;
		}
		case 6: {
			this.hitOffsetX = 0;
			this.hitOffsetY = 0;
			this.hitWidth = 0;
			this.hitHeight = 0;
			this.updateBoxes();
			this.countdown = 60;
			this.setVelocityY(0);
			this.setVelocityX(0);
			this.setAttacking(false);
			break;
		}
		case 11: {
			this.setDirection((GameWorld.getPlayer().centerX() < this.centerX()) ? 1 : 2);
			if (this.isKind(3)) {
				this.cooldown = 0;
			}
			this.setAttacking(true);
			break;
		}
		case 12: {
			this.setDirection((GameWorld.getPlayer().centerX() < this.centerX()) ? 1 : 2);
			this.setAttacking(true);
			break;
		}
		case 13: {
			boolean flag = true;
			this.setDirection((GameWorld.getPlayer().centerX() < this.centerX()) ? 1 : 2);
			switch (this.kind) {
			case 5:
			case 3:
				flag = true;
				break;
			case 4:
				flag = false;
				break;
			}
			// Kind 4 has no mode 13. It falls back to mode 1, and because this.state is then 1, the
			// lookup below also resolves mode 1.
			if (!flag) {
				this.setState(1);
				break;
			}
			if (this.isKind(3)) {
				this.setSpeedValue(0);
				this.setAttacking(true);
				break;
			}
			if (this.isKind(5)) {
				this.setSpeedValue(0);
			}
			this.setAttacking(true);
			break;
		}
		case 14: {
			Monster self = this;
			if (!self.locked) {
				if (this.isGrounded()) {
					this.setDirection((GameWorld.getPlayer().centerX() < this.centerX()) ? 1 : 2);
				}
				this.setVelocityX(0);
				this.setAttacking(true);
				break;
			}
			break;
		}
		}
		Monster self = this;
		// Parse the layout table into int rows on first use
		if (layoutTable == null) {
			layoutTable = GameData.getTable(0);
			if (layoutTable == null) {
				layoutData = null;
			} else {
				layoutData = new int[(layoutTable).rows][];
				for (int i = 0; i < layoutData.length; i++) {
					final String[] parts = DataTable.split(layoutTable.getRow(i), "|");
					layoutData[i] = new int[parts.length];
					for (int j = 0; j < layoutData[i].length; j++) {
						layoutData[i][j] = GameData.intField(layoutTable.getRow(i), j);
					}
				}
			}
		}
		Monster rob = self;
		if (layoutData == null) {
			rob.setAnimation(null);
		} else {
			// Columns used are: 0 kind, 1 mode, 2-3 offset, 4 looping flag, 5 delay, 6 timer (if
			// positive), 7 priority, 8-9 hit offset, 10-11 hit size. With no matching row, the
			// previous animation and hitbox stay in place.
			for (int i = 0; i < layoutData.length; i++) {
				if (layoutData[i][0] == self.kind && layoutData[i][1] == self.state) {

					Animation anim = null;
					anim = new Animation(layoutData[i][4] > 0);
					anim.setOffset(layoutData[i][2], layoutData[i][3]);
					anim.setDelay(layoutData[i][5]);
					anim.setPriority(layoutData[i][7]);
					rob.setAnimation(anim);

					if (layoutData[i][6] > 0) {
						rob.setTimer(layoutData[i][6]);
					}
					int width = layoutData[i][10];
					final int height = layoutData[i][11];
					final int offX = layoutData[i][8];
					final int offY = layoutData[i][9];

					final int hitH = height;
					final int hitOffX = offX;
					final int hitOffY = offY;
					final int hitW = width;
					Sprite sprite = rob;
					sprite.hitWidth = hitW;
					sprite.hitHeight = hitH;
					sprite.hitOffsetX = hitOffX;
					sprite.hitOffsetY = hitOffY;
					return;
				}
			}
			return;
		}
	}

	private void spawnProjectile(int projKind) {
		super.spawnAttack();
		final Actor proj = Actor.loadSprite(projKind, this);
		proj.setState(2);
		proj.setDirection(facing);
		proj.placeAt(this.x, y);
		int vx;
		// Projectile speed equals its halfWidth, with the sign taken from the shared facing. Kind
		// 44 also takes its speed from halfHeight.
		if (proj.isDirection(2)) {
			vx = proj.halfWidth;
		} else {
			vx = -proj.halfWidth;
		}
		proj.setVelocityX(vx);
		switch (projKind) {
		case 44:
			proj.setVelocityY(proj.halfHeight);
			break;
		}
		// Requires spriteList to be set, because it is dereferenced here without a check.
		spriteList.add(proj);
	}

	public final void updateBoxes() {
		// Facing 1 mirrors the boxes about x. For example, with x=100, hitOffsetX=10 and
		// hitWidth=30, facing 2 covers 110..140 and facing 1 covers 60..90. The sight strip that
		// GameWorld.think tests is boxHeight high, centred on the feet.
		sightY = y - (boxHeight >> 1);
		// The sight window that wakes a boss (update, phase 0) is the patrol length that GameWorld
		// gives through setPatrol (Sprite.turnDistance; 360 for bosses), centred on x.
		sightX = x - (super.turnDistance >> 1);
		sightRange = super.turnDistance;
		switch (this.facing) {
		case 1: {
			final int xOff2 = this.x + this.offsetX - this.width;
			final int n2 = this.y - this.offsetY;
			final int width2 = this.width;
			final int tileSheets = this.height;
			setBox(xOff2, n2, width2, tileSheets);
			final int xOff3 = this.x - this.hitOffsetX - this.hitWidth;
			final int n3 = this.y - this.hitOffsetY;
			final int hitWidth = this.hitWidth;
			final int hitHeight = this.hitHeight;
			setHitBox(xOff3, n3, hitWidth, hitHeight);
			break;
		}

		case 2:
		default: {
			final int xOff4 = this.x - this.offsetX;
			final int yOff2 = this.y - this.offsetY;
			final int width3 = this.width;
			final int height3 = this.height;
			setBox(xOff4, yOff2, width3, height3);
			final int xOff5 = this.x + this.hitOffsetX;
			final int n4 = this.y - this.hitOffsetY;
			final int hitWidth2 = this.hitWidth;
			final int hitHeight2 = this.hitHeight;
			setHitBox(xOff5, n4, hitWidth2, hitHeight2);
			break;
		}
		}
	}

	public final void takeDamage(int amount) {
		// Damage is passed as a negative amount and added to health. A positive amount only heals
		// and never triggers a reaction.
		health += amount;
		if (amount <= 0) {
			if (health <= 0) {
				setState(4);
				return;
			}
			// The hurt mode 3 never interrupts an attack (modes 11-14) or an existing hurt
			// animation.
			switch (state) {
			case 3:
			case 11:
			case 12:
			case 13:
			case 14:
				break;
			default:
				setState(3);
				break;
			}
		}
	}

	/** Whether the point lies between the corners (x1, y1) and (x2, y2), right and bottom edges excluded. */
	private static boolean inSight(int px, int py, int x1, int y1, int x2, int y2) {
		return Sprite.overlaps(px, py, x1, y1, x2 - x1, y2 - y1);
	}

	public final boolean isKind(final int expected) {
		if (this.kind == expected) {
			return true;
		}
		return false;
	}

	public final void loadKind(final int kind) {
		this.kind = kind;
		final Monster rob = this;
		final Monster self = this;
		if (spriteTable == null) {
			spriteTable = GameData.getTable(1);
		}
		final DataTable spriteTab = spriteTable;
		final int[] cols = { 0 };
		final String[] keys = new String[1];
		Monster rob2 = self;
		// The row is found by matching column 0 against the kind as text. If no row matches, only
		// the kind is set.
		keys[0] = String.valueOf(self.kind);
		final String[] rows = GameData.findRows(spriteTab, cols, keys);
		if (rows == null || rows.length < 1) {
			return;
		}
		final String row = rows[0];
		rob.setId(GameData.intField(row, 1));
		rob.setFrame(rob.defaultFrame());
		rob.setOffsetX(GameData.shortField(row, 3));
		rob.setOffsetY(GameData.shortField(row, 4));
		rob.setBounds(GameData.intField(row, 7), GameData.intField(row, 8), GameData.intField(row, 5),
				GameData.intField(row, 6));
		rob.setHealth(GameData.intField(row, 2));
		rob.setMaxHealth(rob.getHealth());
		rob.setScore(GameData.intField(row, 13));
		final int a2 = GameData.intField(row, 14);
		final int a3 = GameData.intField(row, 15);
		final int a4 = GameData.intField(row, 16);
		final int a5 = GameData.intField(row, 17);
		final int n3 = a5;
		final int n2 = a4;
		final Sprite sprite = rob;
		sprite.boxOffsetX = n2; sprite.boxWidth = sprite.width = a2;
		sprite.boxOffsetY = n3; sprite.boxHeight = sprite.height = a3;
		// The bounds are centred on the sprite, then shifted by the anchor. For example, a2=40 and
		// a4=5 put the left edge at centerX-15.
		rob.setHitBox(rob.centerX() - a2 / 2 + a4, rob.centerY() - a3 / 2 + a5, a2, a3);
		// Columns 9 and 10 list minion types and how many of each to create
		int count = 0;
		for (int i = 0; i < GameData.splitInts(GameData.stringField(row, 9)).length
				&& i < GameData.splitInts(GameData.stringField(row, 10)).length; ++i) {
			count += GameData.splitInts(GameData.stringField(row, 10))[i];
		}
		final Enemy[] enemyArray = new Enemy[count];
		int pos = 0;
		for (int j = 0; j < GameData.splitInts(GameData.stringField(row, 9)).length
				&& j < GameData.splitInts(GameData.stringField(row, 10)).length; ++j) {
			for (int k = 0; k < GameData.splitInts(GameData.stringField(row, 10))[j]; ++k) {
				enemyArray[pos] = new Enemy(GameData.splitInts(GameData.stringField(row, 9))[j]);
				++pos;
			}
		}
		rob.setEnemies(enemyArray);
		rob.setSpeedX(GameData.intField(row, 11));
		rob.setHurtWeight(GameData.intField(row, 12));
	}
}
