package unnamed;

/**
 * An enemy whose behaviour is driven by two fields. `phase` is the script phase reported through
 * GameWorld.handleEvent, and `state` is the animation and behaviour mode. Both the animation and the
 * hitbox come from the layout table row that matches kind and mode.
 */
public final class Monster extends Sprite {
	private static DataTable layoutTable;
	private static DataTable spriteTable;
	private static int[][] layoutData;
	public int kind;
	private int cooldown;
	public EnemySpawner spawner;
	private int phaseFrames;
	private int phase = 0;
	private int dyingTicks;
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
		if (spawner != null) {
			spawner = null;
		}
		int level = 0;
		spawner = new EnemySpawner();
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
		spawner.loadLevel(level);
		spawner.setPosition(this.x, y - 86);
		spawner.setActive(false);
	}

	public final void draw(int drawX, int drawY) {
		// Characters use the opposite blink value to items: facing 2 draws with 0 here and with 2
		// in Item.
		int blink = facing == 2 ? 0 : 2;
		if (isActive() && getAnimation() != null) {
			// While flag 4 is set, the sprite is hidden for two ticks out of every four (dyingTicks
			// % 4 of 2 or 3).
			if (!(hasFlag(4) && dyingTicks % 4 >= 2)) {
				getAnimation().draw(getX() - drawX, getY() - drawY, -1, 100, blink);
			}
		}
		if (spawner != null) {
			spawner.drawFighters(drawX, drawY);
		}
		if (drops != null) {
			int idx = 0;
			while (idx < drops.length) {
				drops[idx].render(drawX, drawY);
				idx++;
			}
		}
		if (spriteList != null) {
			spriteList.render(drawX, drawY);
		}
	}

	/**
	 * Every phase change restarts the per-phase frame count.
	 */
	public final void wake(final int newPhase) {
		this.phase = newPhase;
		this.phaseFrames = 0;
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
		phaseFrames++;
		if (spawner != null) {
			spawner.update();
		}
		switch (this.phase) {
		case 1: {
			// Phase 1 waits until the spawner reports cleared, then advances exactly once to phase
			// 2.
			if (this.spawner.isCleared()) {
				GameWorld.boss = this;
				switch (this.kind) {
				case 4:
					GameWorld.handleEvent(18, 1);
					break;
				case 5:
					GameWorld.handleEvent(actorId, 1);
					break;
				default:
					break;
				}
				this.wake(2);
			}
			break;
		}
		case 0: {
			// Phase 0 only moves to phase 3 when handleEvent accepts event 2. The world is paused
			// and this character is recorded as the pending item.
			if (GameWorld.getPlayer().isReady() && !GameWorld.game.scriptActive && isActive()) {
				// Player must be within this character's sight range
				if (inSight(GameWorld.getPlayer().getX(), 
						GameWorld.getPlayer().getY(),
						sightX + GameWorld.getPlayer().width
						, 0, this.sightX + sightRange, GameWorld.map.height())) {
					switch (this.kind) {
					case 3: {
						if (GameWorld.handleEvent(actorId, 2)) {
							this.wake(3);
							GameWorld.paused = true;
							GameWorld.boss = this;
						}
						break;
					}
					case 4: {
						if (GameWorld.handleEvent(actorId, 2)) {
							this.wake(3);
							GameWorld.paused = true;
							GameWorld.boss = this;
						}
						break;
					}
					case 5: {
						if (GameWorld.handleEvent(actorId, 2)) {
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
			this.dyingTicks++;
			// For the first 12 ticks of mode 4, stateTimer is zeroed every tick, so a value of 1
			// below means the first tick after that hold.
			if (this.dyingTicks > 12) {
				if (this.stateTimer == 1) {
					final int dropX = this.x;
					final int dropY = this.y;
					// Scatter the drops from this character's position
					if (drops != null) {
						for (int idx = 0; idx < drops.length; idx++) {
							if (drops[idx] != null) {
								drops[idx].setPosition(dropX, dropY);
								final int rnd = Device.random(0, 999);
								// rnd % 20 and rnd % 10 give a horizontal speed from -15 to 4 and
								// an upward speed from 15 to 24.
								drops[idx].setVelocityX(-15 + rnd % 20);
								drops[idx].setVelocityY(-(15 + rnd % 10));
								drops[idx].setOnGround(false);
								drops[idx].setActive(true);
								drops[idx].setState(1);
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
						GameWorld.handleEvent(actorId, 4);
						break;
					}
					case 4: {
						this.wake(5);
						GameWorld.handleEvent(actorId, 4);
						this.setActive(false);
						break;
					}
					case 5: {
						this.wake(5);
						GameWorld.handleEvent(actorId, 4);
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
			// The isPhase guard sends event 3 only once, although this block runs on every tick of
			// the hold.
			if (!this.isPhase(4)) {
				switch (this.kind) {
				case 3: {
					this.wake(4);
					GameWorld.handleEvent(actorId, 3);
					break;
				}
				case 4: {
					this.wake(4);
					GameWorld.handleEvent(actorId, 3);
					break;
				}
				case 5: {
					this.wake(4);
					GameWorld.handleEvent(actorId, 3);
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
					if (!locked) {
						if (this.stateTimer < 12) {
							if (this.getAnimation().getLoop() > (this.isKind(4) ? 0
									: (this.isKind(5) ? 1 : 2))) {
								this.getAnimation().setFrame(1);
							}
						} else {
							if (this.stateTimer == 12) {
								// Charge speed is fixed at 15, and facing 1 means moving toward
								// negative x.
								this.setVelocityX(this.isDirection(1) ? -15 : 15);
							}
							// Jumping from frame 6 back to 5 keeps the running frames looping for
							// the whole charge.
							if (this.getAnimation().getFrame() == 6) {
								this.getAnimation().setFrame(5);
							}
							// Charge forward, then turn round and run back the same distance
							this.distanceWalked += Math.abs(this.velX);
							// The character turns once it has run farther than 208 plus twice
							// halfExtent. For example, halfExtent 20 gives 248. The outward
							// distance is stored so the return run stops at the same length.
							if (!this.turning && this.distanceWalked > 208 + (this.halfExtent << 1)) {
								this.turning = true;
								this.turnDistance = this.distanceWalked;
								this.distanceWalked = 0;
								this.setDirection(this.isDirection(1) ? 2 : 1);
								this.setVelocityX(-this.getVx());
							} else if (this.turning && this.distanceWalked + Math.abs(this.velX) >= this.turnDistance) {
								this.turning = false;
								this.distanceWalked = 0;
								this.turnDistance = 0;
								this.setDirection(this.isDirection(1) ? 2 : 1);
								this.setVelocityX(0);
								this.setState(Device.random(0, 100) < 40 ? 1 : 2);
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
				this.setVelocityX(Math.abs(this.getVx()));
				this.setDirection(dir);
				return;
			}
			case 1: {
				this.setVelocityX(-Math.abs(this.getVx()));
				this.setDirection(dir);
				return;
			}
			}
			return;
		}
		switch (MapManager.tileUnder(this, 0, 0)) {
		case 1:
		case 2: {
			final int dist = (this.facing == 2) ? this.speedX : (-this.speedX);
			final int tile = MapManager.tileUnder(this, dist, 0);
			// A lookup of -1, dist ahead of a walkable tile, means there is nothing ahead,
			// so the character turns back.
			if (tile == -1) {
				this.setDirection(this.facing == 2 ? 1 : 2);
				this.setVelocityX(-this.getVx());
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
			this.setDirection(this.facing == 2 ? 1 : 2);
			this.setVelocityX(-this.getVx());
			return;
		}
		case 31:
		case 32: {
			this.setDirection(this.facing == 2 ? 1 : 2);
			this.setVelocityX(-this.getVx());
			break;
		}
		case 99: {
			this.setDirection(this.facing == 2 ? 1 : 2);
			this.setVelocityX(-this.getVx());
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
			if (!this.frozen && this.isGrounded()) {
				this.setDirection((GameWorld.getPlayer().getX() < this.getX()) ? 1 : 2);
			}
			break;
		}
		case 4: {
			this.dyingTicks = 0;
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
			this.setDirection((GameWorld.getPlayer().getX() < this.getX()) ? 1 : 2);
			if (this.isKind(3)) {
				this.cooldown = 0;
			}
			this.setAttacking(true);
			break;
		}
		case 12: {
			this.setDirection((GameWorld.getPlayer().getX() < this.getX()) ? 1 : 2);
			this.setAttacking(true);
			break;
		}
		case 13: {
			boolean flag = true;
			this.setDirection((GameWorld.getPlayer().getX() < this.getX()) ? 1 : 2);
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
				this.setVelocityX(0);
				this.setAttacking(true);
				break;
			}
			if (this.isKind(5)) {
				this.setVelocityX(0);
			}
			this.setAttacking(true);
			break;
		}
		case 14: {
			if (!this.locked) {
				if (this.isGrounded()) {
					this.setDirection((GameWorld.getPlayer().getX() < this.getX()) ? 1 : 2);
				}
				this.setVelocityX(0);
				this.setAttacking(true);
				break;
			}
			break;
		}
		}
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
		if (layoutData == null) {
			this.setAnimation(null);
		} else {
			// Columns used are: 0 kind, 1 mode, 2-3 bin and first frame, 4 looping flag, 5 delay,
			// 6 timer (if positive), 7 frame count, 8-9 hit offset, 10-11 hit size. With no
			// matching row, the previous animation and hitbox stay in place.
			for (int i = 0; i < layoutData.length; i++) {
				if (layoutData[i][0] == this.kind && layoutData[i][1] == this.state) {

					Animation anim = new Animation(layoutData[i][4] > 0);
					anim.setSource(layoutData[i][2], layoutData[i][3]);
					anim.setDelay(layoutData[i][5]);
					anim.setFrameCount(layoutData[i][7]);
					this.setAnimation(anim);

					if (layoutData[i][6] > 0) {
						this.setTimer(layoutData[i][6]);
					}
					final int hitW = layoutData[i][10];
					final int hitH = layoutData[i][11];
					final int hitOffX = layoutData[i][8];
					final int hitOffY = layoutData[i][9];

					this.hitWidth = hitW;
					this.hitHeight = hitH;
					this.hitOffsetX = hitOffX;
					this.hitOffsetY = hitOffY;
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
		// gives through setPatrol (Sprite.patrolLength; 360 for bosses), centred on x.
		sightX = x - (this.patrolLength >> 1);
		sightRange = this.patrolLength;
		switch (this.facing) {
		case 1: {
			setBox(this.x + this.offsetX - this.width, this.y - this.offsetY, this.width, this.height);
			setHitBox(this.x - this.hitOffsetX - this.hitWidth, this.y - this.hitOffsetY, this.hitWidth, this.hitHeight);
			break;
		}

		case 2:
		default: {
			setBox(this.x - this.offsetX, this.y - this.offsetY, this.width, this.height);
			setHitBox(this.x + this.hitOffsetX, this.y - this.hitOffsetY, this.hitWidth, this.hitHeight);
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
		if (spriteTable == null) {
			spriteTable = GameData.getTable(1);
		}
		final int[] cols = { 0 };
		final String[] keys = new String[1];
		// The row is found by matching column 0 against the kind as text. If no row matches, only
		// the kind is set.
		keys[0] = String.valueOf(this.kind);
		final String[] rows = GameData.findRows(spriteTable, cols, keys);
		if (rows == null || rows.length < 1) {
			return;
		}
		final String row = rows[0];
		this.setId(GameData.intField(row, 1));
		this.setFrame(this.defaultFrame());
		this.setOffsetX(GameData.shortField(row, 3));
		this.setOffsetY(GameData.shortField(row, 4));
		this.setBounds(GameData.intField(row, 7), GameData.intField(row, 8), GameData.intField(row, 5),
				GameData.intField(row, 6));
		this.setHealth(GameData.intField(row, 2));
		this.setMaxHealth(this.getHealth());
		this.setScore(GameData.intField(row, 13));
		final int boxW = GameData.intField(row, 14);
		final int boxH = GameData.intField(row, 15);
		final int boxOffX = GameData.intField(row, 16);
		final int boxOffY = GameData.intField(row, 17);
		this.boxOffsetX = boxOffX; this.boxWidth = this.width = boxW;
		this.boxOffsetY = boxOffY; this.boxHeight = this.height = boxH;
		// The bounds are centred on the sprite, then shifted by the anchor. For example, boxW=40 and
		// boxOffX=5 put the left edge at x-15.
		this.setHitBox(this.getX() - boxW / 2 + boxOffX, this.getY() - boxH / 2 + boxOffY, boxW, boxH);
		// Columns 9 and 10 list minion types and how many of each to create
		int count = 0;
		for (int i = 0; i < GameData.splitInts(GameData.stringField(row, 9)).length
				&& i < GameData.splitInts(GameData.stringField(row, 10)).length; ++i) {
			count += GameData.splitInts(GameData.stringField(row, 10))[i];
		}
		final Enemy[] dropArray = new Enemy[count];
		int pos = 0;
		for (int j = 0; j < GameData.splitInts(GameData.stringField(row, 9)).length
				&& j < GameData.splitInts(GameData.stringField(row, 10)).length; ++j) {
			for (int k = 0; k < GameData.splitInts(GameData.stringField(row, 10))[j]; ++k) {
				dropArray[pos] = new Enemy(GameData.splitInts(GameData.stringField(row, 9))[j]);
				++pos;
			}
		}
		this.setDrops(dropArray);
		this.setSpeedX(GameData.intField(row, 11));
		this.setAttack(GameData.intField(row, 12));
	}
}
