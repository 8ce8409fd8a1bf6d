package unnamed;

/**
 * Base of every world object: the hero, fighters, monsters, platforms, markers, pickups, shots
 * and spawners. x, y is the anchor (the feet); velocities are added by each class's own update.
 * Two rectangles are kept: the body rect (setBox) and the attack rect (setHitBox). Each class
 * rebuilds them in updateBoxes from its own box parameters.
 */
public class Sprite {
	public int x;
	public int y;
	public int velX;
	public int velY;
	/** 1 = toward -x, 2 = toward +x (3 and 4 = up and down on ladders). */
	public int facing;
	public int state;
	public int speedX;
	public int speedY;
	public int health;
	public int maxHealth;
	/** Body-box parameters in Monster and Item naming, and the placement offset from the map. */
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	/** Box parameters set by setBounds (attack box for Monster and Actor, body box for Platform). */
	public int hitOffsetX;
	public int hitOffsetY;
	public int hitWidth;
	public int hitHeight;
	/** Fighter body box; for monsters the centred bounds box. */
	public int boxOffsetX;
	public int boxOffsetY;
	public int boxWidth;
	public int boxHeight;
	/** Attack-box parameters in Fighter and Platform naming. */
	public int hurtOffsetX;
	public int hurtOffsetY;
	public int hurtWidth;
	public int hurtHeight;
	/** Map-collision extents: distance from x to the back edge, and head = y - topOffset. */
	public int halfWidth;
	public int topOffset;
	/** Body rect and attack rect: x, y, width, height. */
	public int[] box = new int[4];
	public int[] hitBox = new int[4];
	/** Patrol length; -1 means unset. */
	public int patrolLength = -1;
	public int distanceWalked;
	public int totalDistX;
	public int totalDistY;
	public int knockTimer;
	public int actorId;
	public boolean falling;
	public boolean frozen;
	public boolean locked;
	public SpriteList spriteList;
	public Enemy[] drops;
	private Animation animation;
	private boolean active = true;
	private boolean onGround;
	private boolean attacking;
	boolean climbing;
	public boolean walking;
	public int walkTargetX;
	public int walkTargetY;
	private int flags;
	private int attack;
	private int score;
	private int timer;
	private int frame;
	private int surface;

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setVelocityX(int vx) {
		velX = vx;
	}

	public void setVelocityY(int vy) {
		velY = vy;
	}

	public final void setVx(int vx) {
		setVelocityX(vx);
	}

	public final void setVy(int vy) {
		setVelocityY(vy);
	}

	public final int getVx() {
		return velX;
	}

	public final int getVy() {
		return velY;
	}

	public final int getSpeedX() {
		return speedX;
	}

	public final int getSpeedY() {
		return speedY;
	}

	public final void setSpeedX(int speed) {
		speedX = speed;
	}

	public final void setSpeedY(int speed) {
		speedY = speed;
	}

	public void setDirection(int direction) {
		facing = direction;
	}

	public final int getDirection() {
		return facing;
	}

	public final boolean isFacing(int direction) {
		return facing == direction;
	}

	public final boolean isDirection(int direction) {
		return facing == direction;
	}

	public void setState(int state) {
		this.state = state;
	}

	public final int getState() {
		return state;
	}

	public boolean isState(int state) {
		return this.state == state;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final boolean isVisible() {
		return active;
	}

	public final void setVisible(boolean visible) {
		active = visible;
	}

	public final void setAlive(boolean alive) {
		active = alive;
	}

	public final boolean isOnGround() {
		return onGround;
	}

	public final boolean isGrounded() {
		return onGround;
	}

	public final void setOnGround(boolean onGround) {
		this.onGround = onGround;
	}

	public final void setClimbing(boolean climbing) {
		this.climbing = climbing;
	}

	public final void setAttacking(boolean attacking) {
		this.attacking = attacking;
	}

	public final boolean isAttacking() {
		return attacking;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * A fighter is invulnerable while its hurt timer runs.
	 */
	public final boolean isInvulnerable() {
		return knockTimer > 0;
	}

	/**
	 * Flag n is bit n of the value given to setFlags (2 = stand on a zero patrol, 4 =
	 * flicker, 5 = guard).
	 */
	public final boolean hasFlag(int flag) {
		return (flags >> flag & 1) != 0;
	}

	public final void setFlags(int flags) {
		this.flags = flags;
	}

	public final void setHealth(int health) {
		this.health = health;
	}

	public final int getHealth() {
		return health;
	}

	public final void setMaxHealth(int maxHealth) {
		this.maxHealth = maxHealth;
	}

	public final int getMaxHealth() {
		return maxHealth;
	}

	/**
	 * The damage this sprite deals.
	 */
	public final void setAttack(int damage) {
		attack = damage;
	}

	public final int getAttack() {
		return attack;
	}

	public final void setScore(int score) {
		this.score = score;
	}

	public final void setId(int id) {
		actorId = id;
	}

	public final void setTimer(int timer) {
		this.timer = timer;
	}

	public final void setFrame(int frame) {
		this.frame = frame;
	}

	public final int defaultFrame() {
		return 0;
	}

	/**
	 * Side hit by the last map collision (1..4), 0 for none. Nothing records a side, so it is 0.
	 */
	public final int getSurface() {
		return surface;
	}

	public final void setOffsetX(int offset) {
		offsetX = offset;
	}

	public final void setOffsetY(int offset) {
		offsetY = offset;
	}

	public final int offsetX() {
		return offsetX;
	}

	public final int offsetY() {
		return offsetY;
	}

	/**
	 * The body box stands on the feet, centred on x.
	 */
	public final void setBoxWidth(int width) {
		boxWidth = width;
		boxOffsetX = width / 2;
	}

	public final void setBoxHeight(int height) {
		boxHeight = height;
		boxOffsetY = height;
	}

	/**
	 * Box parameters, given as offset x, offset y, width, height. Width and height are also the
	 * body size of the classes whose body box reads width and height (Item; Platform's height).
	 */
	public final void setBounds(int offsetX, int offsetY, int width, int height) {
		hitOffsetX = offsetX;
		hitOffsetY = offsetY;
		hitWidth = width;
		hitHeight = height;
		this.width = width;
		this.height = height;
	}

	public final void setAttackBox(int offsetX, int offsetY, int width, int height) {
		hurtOffsetX = offsetX;
		hurtOffsetY = offsetY;
		hurtWidth = width;
		hurtHeight = height;
	}

	public final void setBox(int x, int y, int width, int height) {
		box[0] = x;
		box[1] = y;
		box[2] = width;
		box[3] = height;
	}

	public final void setHitBox(int x, int y, int width, int height) {
		hitBox[0] = x;
		hitBox[1] = y;
		hitBox[2] = width;
		hitBox[3] = height;
	}

	/**
	 * Rebuilds the rects from x, y, facing and the box parameters.
	 */
	public void updateBoxes() {
	}

	public final void applyMotion() {
		updateBoxes();
	}

	public final Animation getAnimation() {
		return animation;
	}

	public final Animation getAnimator() {
		return animation;
	}

	public final Animation getMotion() {
		return animation;
	}

	public final void setAnimation(Animation animation) {
		this.animation = animation;
	}

	public void render(int camX, int camY) {
		if (active && animation != null) {
			animation.draw(x - camX, y - camY, -1, 100, facing == 1 ? 2 : 0);
		}
	}

	public void draw(int camX, int camY) {
		render(camX, camY);
	}

	/**
	 * Makes sure the projectile list exists before a shot is added to it.
	 */
	public void spawnAttack() {
		if (spriteList == null) {
			spriteList = new SpriteList();
		}
	}

	public final void setDrops(Enemy[] drops) {
		this.drops = drops;
	}

	public final Enemy[] getDrops() {
		return drops;
	}

	public final Actor[] getShots() {
		return spriteList == null ? null : spriteList.slots;
	}

	public final void removeShot(int index) {
		if (spriteList != null) {
			spriteList.removeAt(index);
		}
	}

	public final void setPatrol(int distance) {
		patrolLength = distance;
	}

	/**
	 * Starts a scripted walk; GameWorld ends it near walkTargetX.
	 */
	public final void setTarget(int x, int y) {
		walkTargetX = x;
		walkTargetY = y;
		walking = true;
	}

	/**
	 * Ground step: off the ground the first tick only sets falling, later ticks add gravity 4,
	 * and the map then resolves the fall.
	 */
	public final void applyPhysics() {
		if (!onGround) {
			if (falling) {
				velY += 4;
			} else {
				falling = true;
			}
			GameWorld.collideWithMap(this);
		}
	}

	public final void settle() {
		applyPhysics();
	}

	/**
	 * True when x, y lies in the visible view widened by margin on every side.
	 */
	public final boolean isInView(int margin) {
		return overlaps(x, y, MapManager.originX() - margin, MapManager.originY() - margin, MapManager.viewWidth() + (margin << 1),
				MapManager.viewHeight() + (margin << 1));
	}

	/**
	 * True within half a view beyond the visible view, widened by margin.
	 */
	public final boolean isNear(int margin) {
		int w = MapManager.viewWidth();
		int h = MapManager.viewHeight();
		return overlaps(x, y, MapManager.originX() - (w >> 1) - margin, MapManager.originY() - (h >> 1) - margin, (w << 1) + (margin << 1),
				(h << 1) + (margin << 1));
	}

	/**
	 * Body rect against the other's body rect.
	 */
	public final boolean hits(Sprite other) {
		return intersects(box, other.box);
	}

	/**
	 * Own attack rect, or one of own shots, against the other's body rect. A shot that hits is
	 * taken out of the list.
	 */
	public final boolean strikes(Sprite other) {
		if (intersects(hitBox, other.box)) {
			return true;
		}
		if (spriteList != null) {
			for (int i = 0; i < spriteList.slots.length; i++) {
				Actor shot = spriteList.slots[i];
				if (shot != null && shot.isActive() && intersects(shot.hitBox, other.box)) {
					spriteList.remove(shot);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Body rect against the other's attack rect.
	 */
	public final boolean touches(Sprite other) {
		return intersects(box, other.hitBox);
	}

	public final boolean contains(int px, int py) {
		return overlaps(px, py, box[0], box[1], box[2], box[3]);
	}

	public static boolean overlaps(int px, int py, int rx, int ry, int rw, int rh) {
		return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
	}

	private static boolean intersects(int[] a, int[] b) {
		return a[2] > 0 && a[3] > 0 && b[2] > 0 && b[3] > 0 && a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3]
				&& b[1] < a[1] + a[3];
	}
}
