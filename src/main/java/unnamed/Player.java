package unnamed;

/**
 * The hero. GameWorld holds its rules (inputStand/Walk/Jump/Fall, updatePlayer, collideWithMap);
 * this class keeps its counters and timers, loads the animation of each state from table 10,
 * moves it once per tick (animate) and fires its shots: key 5 shoots a stone with the slingshot,
 * key 0 throws a water ball, which uses one ball.
 */
public final class Player extends Sprite {
	public boolean riding;
	public boolean doubleJump;
	public boolean jumpLocked;
	public boolean hasSlingshot;
	public boolean warning;
	public int attackState = 31;
	public int coinCount;
	public int gemCount;
	/** Water balls left for the throw key. */
	public int ballCount = 5;
	private int lives = 3;
	private int deaths;
	private int invincible;
	private Platform platform;
	private static DataTable stateTable;

	public Player() {
		width = 16;
		halfWidth = 8;
		topOffset = 28;
		health = 5;
		maxHealth = 5;
		facing = 2;
		setAttack(1);
		setOnGround(true);
	}

	public final int getLives() {
		return lives;
	}

	public final void setLives(int lives) {
		this.lives = lives;
	}

	/**
	 * A negative amount is a lost life and is counted in getDeaths.
	 */
	public final void addLives(int amount) {
		lives += amount;
		if (amount < 0) {
			deaths -= amount;
		}
	}

	public final int getDeaths() {
		return deaths;
	}

	/**
	 * A negative amount is damage: the hero is hurt (state 17, 24 invincible ticks) or dies
	 * (state 18). A positive amount heals up to the maximum.
	 */
	public final void addHealth(int amount) {
		if (amount >= 0) {
			health = Math.min(health + amount, maxHealth);
			return;
		}
		if (isState(18)) {
			return;
		}
		health += amount;
		if (health <= 0) {
			health = 0;
			setState(18);
		} else {
			invincible = 24;
			setState(17);
		}
	}

	public final int getInvincible() {
		return invincible;
	}

	public final void setInvincible(int ticks) {
		invincible = ticks;
	}

	public final void updateTimers() {
		if (invincible > 0) {
			invincible--;
		}
		warning = health == 1;
	}

	public final void addAmmo(int amount) {
		ballCount += amount;
	}

	public final void setArmed(boolean armed) {
		hasSlingshot = armed;
	}

	public final void addScore(int amount) {
		coinCount += amount;
	}

	public final void addExp(int amount) {
		coinCount += amount;
	}

	public final void addCoins(int amount) {
		gemCount += amount;
	}

	private boolean hasFreeSlot() {
		return spriteList == null || spriteList.count < 10;
	}

	/**
	 * Throw key: allowed with a water ball left and a free shot slot.
	 */
	public final boolean canThrow() {
		if (ballCount > 0 && hasFreeSlot()) {
			attackState = 50;
			return true;
		}
		return false;
	}

	/**
	 * False once the water balls are used up.
	 */
	public final boolean hasWaterBalls() {
		return ballCount > 0;
	}

	/**
	 * Fire key: allowed with the slingshot and a free shot slot.
	 */
	public final boolean canShoot() {
		if (hasSlingshot && hasFreeSlot()) {
			attackState = 31;
			return true;
		}
		return false;
	}

	/**
	 * The airborne variant of a ground attack state.
	 */
	public static int airState(int state) {
		switch (state) {
			case 31:
				return 34;
			case 32:
				return 35;
			case 33:
				return 36;
			case 50:
				return 51;
			default:
				return state;
		}
	}

	/**
	 * True until stopClimb (GameWorld) ends the climb at the ladder's top or bottom surface.
	 */
	public final boolean onLadder() {
		return climbing;
	}

	/**
	 * 1 or 2 for the horizontal direction of motion, 0 when still.
	 */
	public final int getMoveDir() {
		return velX < 0 ? 1 : (velX > 0 ? 2 : 0);
	}

	public final void setRiding(boolean riding, Platform platform) {
		this.riding = riding;
		this.platform = platform;
		if (riding) {
			setOnGround(true);
			falling = false;
		}
	}

	/**
	 * On the ground or riding, and not dying.
	 */
	public final boolean isReady() {
		return (isOnGround() || riding) && !isState(18);
	}

	public final void setState(int state) {
		this.state = state;
		switch (state) {
			case 1:
				jumpLocked = false;
				doubleJump = false;
				setClimbing(false);
				break;
			case 3:
			case 7:
			case 10:
			case 11:
				setOnGround(false);
				falling = false;
				break;
			case 4:
				// A second jump taken while still rising (vy set to 0) is stored and fires once
				// the fall begins; only one second jump per jump.
				setOnGround(false);
				falling = false;
				doubleJump = velY == 0;
				jumpLocked = true;
				break;
			case 12:
				setClimbing(true);
				break;
			case 17:
				// Knocked back away from the side GameWorld turned it to.
				setOnGround(false);
				falling = true;
				velX = facing == 2 ? -4 : 4;
				velY = -8;
				break;
			case 18:
				velX = 0;
				break;
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
				shoot(25);
				break;
			case 50:
			case 51:
				shoot(4);
				ballCount--;
				break;
		}
		if (stateTable == null) {
			stateTable = GameData.getTable(10);
		}
		// Table 10 columns: state, sprite bin, first frame, loop flag, delay, frame count.
		String[] rows = GameData.findRows(stateTable, new int[]{0}, new String[]{String.valueOf(state)});
		Animation animation = null;
		if (rows != null && rows.length >= 1) {
			animation = new Animation(GameData.intField(rows[0], 3) > 0);
			animation.setSource(GameData.intField(rows[0], 1), GameData.intField(rows[0], 2));
			animation.setDelay(GameData.intField(rows[0], 4));
			animation.setFrameCount(GameData.intField(rows[0], 5));
		}
		setAnimation(animation);
	}

	private void shoot(int spriteId) {
		spawnAttack();
		Actor shot = Actor.loadSprite(spriteId, this);
		if (shot == null) {
			return;
		}
		shot.setState(2);
		shot.setDirection(facing == 1 ? 1 : 2);
		shot.placeAt(x, y);
		shot.setVelocityX(shot.isFacing(2) ? shot.halfWidth : -shot.halfWidth);
		if (spriteId == 4) {
			shot.setVelocityY(-shot.halfHeight);
		}
		spriteList.add(shot);
	}

	/**
	 * The per-tick move: follows a ridden platform, applies the velocity, ends the crouch states
	 * when their animation is done, and moves the shots.
	 */
	public final void animate() {
		if (riding) {
			if (platform == null || !platform.isActive() || !isOnGround()
					|| !platform.contains(x, platform.getY() - platform.hitOffsetY)) {
				riding = false;
				if (isOnGround() && !isState(18)) {
					setState(3);
					velY = 0;
				}
			} else {
				x += platform.getVx();
				y = platform.getY() - platform.hitOffsetY;
			}
		}
		x += velX;
		y += velY;
		if ((isState(8) || isState(9)) && getAnimation() != null && getAnimation().isFinished()) {
			setState(1);
		}
		if (spriteList != null) {
			spriteList.update();
			for (int i = 0; i < spriteList.slots.length; i++) {
				Actor shot = spriteList.slots[i];
				if (shot != null && shot.isActive()
						&& (!shot.isInView(32) || shot.spriteId == 4 && shot.isOnGround() && !shot.isState(3))) {
					// A ball that lands bursts; a shot that leaves the view is dropped.
					if (shot.isInView(32)) {
						shot.setState(3);
					} else {
						shot.setActive(false);
					}
				}
			}
		}
		updateBoxes();
	}

	public final void updateBoxes() {
		setBox(x - (width >> 1), y - topOffset, width, topOffset);
	}

	/**
	 * Blinks while invincible, and draws the shots.
	 */
	public final void render(int camX, int camY) {
		if (invincible % 4 < 2) {
			super.render(camX, camY);
		}
		if (spriteList != null) {
			spriteList.render(camX, camY);
		}
	}
}
