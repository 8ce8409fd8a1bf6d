/*
 * Runs one enemy that walks a patrol of fixed length, turns at certain tiles and at the patrol
 * ends, attacks a target in front of it within range, reacts to damage, and on death throws out
 * the drops it holds. update runs a state machine each tick over states 1 to 6, then adds the
 * velocity to the position and rebuilds the boxes. setState sets the velocity and facing for the
 * new state, resets stateTicks, and picks an animation from a frame table that is built on first
 * use and shared by every fighter. loadKind fills health, speed, range, damage, boxes, flags and
 * drops from the stats table row for the kind. checkHit and takeDamage move the fighter into the
 * attack, hurt or dying states.
 */
package unnamed;

/**
 * Sprite that patrols back and forth, attacks when a target is within range, and holds drops
 * that it throws out when it is defeated.
 */
public class Fighter extends Sprite {
    /**
     * Counts ticks while in state 4, where setState(4) resets it to 0. It also drives the flicker
     * in render.
     */
    private int animTimer;
    protected int kind;
    /**
     * Reset to 0 by every setState call and incremented once per active tick.
     */
    private int stateTicks;
    /**
     * Largest horizontal gap at which checkHit starts an attack. setState also uses it: it turns
     * the fighter toward the player only when the player is farther than this.
     */
    private int range;
    private int dropOffsetX;
    private int dropRise;
    private int damage;
    /**
     * Set to 60 on entering state 6 and decremented each tick. The state returns to 2 once it
     * drops below zero, which is after 61 ticks.
     */
    private int stunTimer;
    private boolean ignoreWalls = false;
    /**
     * Built lazily and static, so one load serves all fighters.
     */
    private static DataTable animTable;
    private static DataTable statsTable;
    private static int[][] frameTable;

    public final void setIgnoreWalls(boolean ignoreWalls) {
        this.ignoreWalls = ignoreWalls;
    }

    @Override
    public void render(int camX, int camY) {
        if (isActive()) {
            // Passes flip 0 when facing direction 2 and flip 2 otherwise.
            int flip = this.facing == 2 ? 0 : 2;
            if (getAnimator() != null) {
                // Flicker effect while flag 4 is set
                if (!hasFlag(4) || (animTimer % 4 < 2)) {
                    getAnimator().draw(getX() - camX, getY() - camY, -1, 100, flip);
                }
            }
        }
        // Held drops and the spriteList are drawn even when this fighter is inactive, so thrown
        // drops stay visible after it is gone.
        if (this.drops != null) {
            for (int i = 0; i < this.drops.length; i++) {
                this.drops[i].render(camX, camY);
            }
        }
        if (spriteList != null) {
            spriteList.render(camX, camY);
        }
    }

    /**
     * Unlike update, this does not check isActive, so shots already in spriteList keep moving
     * after the fighter is deactivated.
     */
    public final void updateEffect() {
        if (spriteList == null) {
            return;
        }
        spriteList.update();
    }

    public void update() {
        if (!isActive()) {
            return;
        }
        // Counts down to 0 from the 36 set on entering state 3.
        if (this.knockTimer > 0) {
            this.knockTimer--;
        }
        this.stateTicks++;
        switch (this.state) {
            case 1:
                // State 1 stands in place and only applies physics.
                this.velX = 0;
                applyPhysics();
                break;
            case 2:
                // While frozen, physics and the standing switch are skipped, but the tile checks
                // below still run.
                if (!this.frozen) {
                    applyPhysics();
                    if (this.patrolLength == 0) {
                        setState(1);
                        break;
                    }
                }
                // Once setIgnoreWalls(true) has been called, the wall and edge checks below stop and
                // the fighter walks through them.
                if (!this.ignoreWalls) {
                    // Looks at the tile at the fighter's own position. Only tiles 1 and 2 probe
                    // one speedX step ahead, and they turn only when that probe returns -1.
                    switch (MapManager.tileUnder(this, 0, 0)) {
                        case 1:
                        case 2:
                            if (MapManager.tileUnder(this,
                                    this.facing == 2 ? this.speedX : -this.speedX, 0) == -1) {
                                setDirection(this.facing == 2 ? 1 : 2);
                                setVelocityX(-getVx());
                                break;
                            }
                            break;
                        case 4:
                        case 6:
                        case 8:
                            // These turn tiles return from update, so this tick skips the patrol
                            // counting and the position update. Tiles 31, 32 and 99 break instead,
                            // so the fighter still moves this tick.
                            setDirection(this.facing == 2 ? 1 : 2);
                            setVelocityX(-getVx());
                            return;
                        case 9:
                        case 10:
                        case 11:
                            setDirection(this.facing == 2 ? 1 : 2);
                            setVelocityX(-getVx());
                            return;
                        case 31:
                        case 32:
                            setDirection(this.facing == 2 ? 1 : 2);
                            setVelocityX(-getVx());
                            break;
                        case 99:
                            setDirection(this.facing == 2 ? 1 : 2);
                            setVelocityX(-getVx());
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                this.velX = 0;
                // State 3 stands still until its animation finishes, then goes back to patrol.
                if (getAnimator() != null && getAnimator().isFinished()) {
                    setState(2);
                    break;
                }
                break;
            case 4:
                this.velX = 0;
                if (getAnimator() != null) {
                    // Holds the first frame for the whole dying state.
                    getAnimator().setFrame(0);
                }
                this.animTimer++;
                // animTimer starts at 0 and is incremented before this test, so the drops are
                // released on the 13th tick in state 4.
                if (this.animTimer > 12) {
                    if (this.drops != null) {
                        for (int i = 0; i < this.drops.length; i++) {
                            if (this.drops[i] != null) {
                                Enemy drop = this.drops[i];
                                // dropOffsetX is applied horizontally, mirrored by facing, and
                                // dropRise raises the spawn point vertically.
                                int offsetX = isFacing(2) ? this.dropOffsetX : -this.dropOffsetX;
                                drop.setPosition(getX() + offsetX, getY() - this.dropRise);
                                if (this.drops.length > 1) {
                                    if (i % 2 > 0) {
                                        this.drops[i].setVelocityX(1);
                                    } else {
                                        this.drops[i].setVelocityX(-1);
                                    }
                                }
                                this.drops[i].setState(1);
                                this.drops[i].setVelocityY(-20);
                                // One roll sets both speeds: velX is in -4..3 and velY in
                                // -24..-15. A roll of 123 gives velX 3-4 = -1 and velY -3-15 =
                                // -18.
                                int roll = Device.random(0, 999);
                                this.drops[i].setVelocityX((roll % 8) - 4);
                                this.drops[i].setVelocityY(-(roll % 10) - 15);
                                this.drops[i].setOnGround(false);
                                this.drops[i].setActive(true);
                            }
                        }
                    }
                    // After the drops are thrown the fighter stops updating. render still draws
                    // the drops.
                    setActive(false);
                    break;
                }
                break;
            case 5:
                switch (this.kind) {
                    case 9:
                        // Kind 9 stands still here and spawns its attack only while its animation frame
                        // is 1.
                        if (getAnimation().getFrame() == 1) {
                            spawnAttack();
                        }
                        this.velX = 0;
                        break;
                }
                // Ends the attack early if the next step would land on a tile that returns -1.
                if (this.velX != 0) {
                    switch (MapManager.tileUnder(this, this.velX, 0)) {
                        case -1:
                            setState(2);
                            break;
                        default:
                            break;
                    }
                }
                if (getAnimator() != null && getAnimator().isFinished()) {
                    setState(2);
                    break;
                }
                break;
            case 6:
                // Airborne stun adds 4 to velY each tick after the first, which only sets falling.
                // The map collision runs after that.
                if (!isOnGround()) {
                    if (this.falling) {
                        setVelocityY(getVy() + 4);
                    } else {
                        this.falling = true;
                    }
                    GameWorld.collideWithMap(this);
                } else {
                    setVelocityY(0);
                }
                this.stunTimer--;
                if (this.stunTimer < 0) {
                    setState(2);
                }
                this.velX = 0;
                break;
            default:
                break;
        }
        if (!this.frozen) {
            // -1 stands for the default patrol of 208.
            if (this.patrolLength == -1) {
                this.patrolLength = 208;
            }
            if (this.patrolLength == 0 && hasFlag(2)) {
                setState(1);
            } else {
                // The overshoot past patrolLength is cut from this tick's step before turning.
                // With patrolLength 208, walked 205 and velX 5 in direction 2, the walked total is
                // 210, so it moves 3 and turns.
                this.distanceWalked += Math.abs(this.velX);
                switch (this.facing) {
                    case 1:
                        // Here velX is negative. With patrolLength 208, walked 205 and velX -5,
                        // the total is 210, so velX becomes -5 + 210 - 208 = -3 before the fighter
                        // turns.
                        if (this.distanceWalked > this.patrolLength) {
                            setVelocityX((this.velX + this.distanceWalked) - this.patrolLength);
                            setDirection(2);
                            this.distanceWalked = 0;
                            break;
                        }
                        break;
                    case 2:
                        if (this.distanceWalked > this.patrolLength) {
                            setVelocityX(this.velX - (this.distanceWalked - this.patrolLength));
                            setDirection(1);
                            this.distanceWalked = 0;
                            break;
                        }
                        break;
                }
            }
        }
        // velY is cleared after each move, so any vertical speed has to be set again on every
        // tick.
        this.x += this.velX;
        this.y += this.velY;
        setVelocityY(0);
        updateBoxes();
    }

    /**
     * Starts an attack only when the target is in front and within range. For example, with x 100,
     * target 70, range 40 and direction 1, the distance is 30, so it attacks. A null target (the
     * respawn drops the target) starts nothing.
     */
    public final void checkHit(Sprite other) {
        if (isInvulnerable() || other == null) {
            return;
        }
        // An x equal to the target's x counts as in front for both facings. Facings other than 1
        // and 2 never attack.
        switch (this.facing) {
            case 1:
                if (this.x >= other.getX() && this.x - other.getX() <= this.range) {
                    setState(5);
                    return;
                }
                return;
            case 2:
                if (this.x <= other.getX() && other.getX() - this.x <= this.range) {
                    setState(5);
                    break;
                }
                break;
        }
    }

    @Override
    public void setState(int state) {
        // With flag 5, every state change unlocks the fighter. Entering state 5 locks it again.
        if (hasFlag(5)) {
            setLocked(false);
        }
        switch (state) {
            case 1:
                // The fighter turns toward the player only when the player is beyond range, so a
                // nearby player on either side does not make it flip.
                if (Math.abs(this.x - GameWorld.player.getX()) > this.range) {
                    setDirection(GameWorld.getPlayer().getX() < getX() ? 1 : 2);
                }
                setVelocityX(0);
                break;
            case 3:
                setVelocityX(0);
                // Starts the 36-tick countdown that update decrements.
                this.knockTimer = 36;
                break;
            case 4:
                this.animTimer = 0;
                break;
            case 5:
                setVelocityX(0);
                if (Math.abs(this.x - GameWorld.player.getX()) > this.range) {
                    setDirection(GameWorld.getPlayer().getX() < getX() ? 1 : 2);
                }
                // Kind 1 lunges at 5 units per tick in its facing direction during the attack.
                if (isKind(1)) {
                    setVelocityX(isFacing(1) ? -5 : 5);
                }
                setAttack(this.damage);
                setLocked(true);
                break;
            case 6:
                // Shrinks the hurt box to zero size and applies it at once through updateBoxes.
                this.hurtOffsetX = 0;
                this.hurtOffsetY = 0;
                this.hurtWidth = 0;
                this.hurtHeight = 0;
                updateBoxes();
                setVelocityX(0);
                this.stunTimer = 60;
                break;
            case 2:
                // A frozen fighter resumes at speedX in its current direction. It skips the turn
                // toward the player and the zero-patrol check.
                if (this.frozen) {
                    switch (getDirection()) {
                        case 1:
                            setVelocityX(-getSpeedX());
                            break;
                        case 2:
                            setVelocityX(getSpeedX());
                            break;
                    }
                    break;
                }
                if (Math.abs(this.x - GameWorld.player.getX()) > this.range) {
                    setDirection(GameWorld.getPlayer().getX() < getX() ? 1 : 2);
                }
                if (this.patrolLength == 0) {
                    // The nested call sets state 1 with its own animation. The return keeps this
                    // outer call from overwriting that with state 2.
                    setState(1);
                    return;
                }
                break;
            default:
                break;
        }
        this.stateTicks = 0;
        this.state = state;
        // Load the animation table once, then pick the row for this kind and state
        if (animTable == null) {
            // If table 7 is missing, animTable stays null, so the load is tried again on the next
            // setState, and no animation is set.
            if ((animTable = GameData.getTable(7)) == null) {
                frameTable = null;
            } else {
                frameTable = new int[animTable.rows][];
                for (int row = 0; row < frameTable.length; row++) {
                    // The row width is the number of "|"-separated fields, so rows may differ in
                    // length.
                    frameTable[row] = new int[DataTable.split(animTable.getRow(row), "|").length];
                    for (int col = 0; col < frameTable[row].length; col++) {
                        frameTable[row][col] = GameData.intField(animTable.getRow(row), col);
                    }
                }
            }
        }
        Animation animation = null;
        // Row layout is: kind, state, offset x, offset y, flag (>0), delay, frame count. The first match
        // wins. With no match the animation is set to null.
        if (frameTable != null) {
            int length = frameTable.length;
            for (int row = 0; row < length; row++) {
                if (frameTable[row][0] == this.kind && frameTable[row][1] == this.state) {
                    animation = new Animation(frameTable[row][4] > 0);
                    animation.setSource(frameTable[row][2], frameTable[row][3]);
                    animation.setDelay(frameTable[row][5]);
                    animation.setFrameCount(frameTable[row][6]);
                    setAnimation(animation);
                    return;
                }
            }
        }
        setAnimation(animation);
    }

    @Override
    public void spawnAttack() {
        // spriteList.add below assumes spriteList was set for kind 9.
        super.spawnAttack();
        Actor shot = null;
        switch (this.kind) {
            // Only kind 9 fires a projectile. The spriteList must then be non-null.
            case 9:
                shot = Actor.loadSprite(29, this);
                break;
        }
        if (shot != null) {
            shot.setState(2);
            shot.setDirection(this.facing);
            shot.placeAt(this.x, this.y);
            // The shot's speed is its halfWidth, with the sign taken from its facing.
            shot.setVelocityX(shot.isFacing(2) ? shot.halfWidth : -shot.halfWidth);
            this.spriteList.add(shot);
        }
    }

    @Override
    public void updateBoxes() {
        // For facing 1 the hurt box is mirrored to the left of x. With x 100, hurtOffsetX 5 and
        // hurtWidth 30, it spans 65..95 when facing 1 and 105..135 otherwise.
        switch (this.facing) {
            case 1:
                setBox(this.x + this.boxOffsetX - this.boxWidth, this.y - this.boxOffsetY, this.boxWidth,
                        this.boxHeight);
                setHitBox(this.x - this.hurtOffsetX - this.hurtWidth, this.y - this.hurtOffsetY, this.hurtWidth,
                        this.hurtHeight);
                return;
            default:
                setBox(this.x - this.boxOffsetX, this.y - this.boxOffsetY, this.boxWidth, this.boxHeight);
                setHitBox(this.x + this.hurtOffsetX, this.y - this.hurtOffsetY, this.hurtWidth, this.hurtHeight);
                return;
        }
    }

    public final void takeDamage(int damage) {
        // The value is added to health, so negative amounts hurt. Only amounts of zero or less
        // change state: to 4 at zero or below health, else to 3. Positive amounts raise health
        // with no state change.
        this.health += damage;
        if (damage <= 0) {
            if (this.health <= 0) {
                setState(4);
            } else {
                setState(3);
            }
        }
    }

    public final boolean isKind(int kind) {
        return this.kind == kind;
    }

    public final int getKind() {
        return this.kind;
    }

    public void loadKind(int kind) {
        this.kind = kind;
        if (statsTable == null) {
            statsTable = GameData.getTable(8);
        }
        // Matches rows whose column 0 equals the kind. Only the first match is used.
        String[] rows = GameData.findRows(statsTable, new int[]{0}, new String[]{String.valueOf(this.kind)});
        // With no matching row, only kind changes and every other stat keeps its previous value.
        if (rows != null && rows.length >= 1) {
            String row = rows[0];
            setHealth(GameData.intField(row, 1));
            setMaxHealth(getHealth());
            setSpeedX(GameData.intField(row, 2));
            this.range = GameData.intField(row, 3);
            this.damage = GameData.intField(row, 4);
            setBoxWidth(GameData.shortField(row, 5));
            setBoxHeight(GameData.shortField(row, 6));
            // The attack box takes columns 9 and 10 first, then 7 and 8.
            setAttackBox(GameData.intField(row, 9), GameData.intField(row, 10), GameData.intField(row, 7),
                    GameData.intField(row, 8));
            setFlags(GameData.intField(row, 15));
            int dropCount = 0;
            // Columns 11 and 12 are parallel lists of drop types and counts, paired up to the
            // shorter length. Lists [3,5] and [2,1] give three drops: 3, 3, 5.
            for (int entry = 0; entry < GameData.splitInts(GameData.stringField(row, 11)).length
                    && entry < GameData.splitInts(GameData.stringField(row, 12)).length; entry++) {
                dropCount += GameData.splitInts(GameData.stringField(row, 12))[entry];
            }
            // The count is computed first so the array is exactly full. Each drop is a new Enemy
            // of the listed type, one per copy.
            Enemy[] held = new Enemy[dropCount];
            int slot = 0;
            for (int entry = 0; entry < GameData.splitInts(GameData.stringField(row, 11)).length
                    && entry < GameData.splitInts(GameData.stringField(row, 12)).length; entry++) {
                for (int copy = 0; copy < GameData.splitInts(GameData.stringField(row, 12))[entry]; copy++) {
                    held[slot] = new Enemy(GameData.splitInts(GameData.stringField(row, 11))[entry]);
                    slot++;
                }
            }
            setDrops(held);
            // Column 13 is mirrored by facing and column 14 lifts the spawn point when the drops
            // are thrown in state 4.
            this.dropOffsetX = GameData.intField(row, 13);
            this.dropRise = GameData.intField(row, 14);
        }
    }

    /**
     * The patrol length just set; 0 means the fighter stands.
     */
    public final int getPatrol() {
        // -1 is also possible here until the first unfrozen update replaces it with 208.
        return this.patrolLength;
    }

    public final void setRange(int range) {
        this.range = range;
    }

    public final void setDamage(int damage) {
        this.damage = damage;
    }
}
