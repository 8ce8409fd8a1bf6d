/*
 * Runs one game for the whole class and tests movement, ladders, pickups, platforms and weapons by
 * putting the hero on chosen spots with place, pressing key codes and reading fields by
 * reflection. The tests share that game and run in name order, so each one starts from the state
 * the one before it left. The walking test, fifth in that order, checks that nothing written to
 * stderr since start names an exception.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play a level on the stage of tools/genmap.py (one game for all tests, in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Collects the stderr bytes for the whole class; it is never cleared, so a later check sees
     * all earlier output.
     */
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    private static PrintStream stderr;

    @BeforeClass
    public static void start() throws Exception {
        stderr = System.err;
        // Each block write goes into errors and also to the saved stream, so captured output still
        // reaches the console.
        System.setErr(new PrintStream(errors, true) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                stderr.write(b, off, len);
            }
        });
        newGame();
        // Every tip counts as shown, so no tip box stops play.
        Arrays.fill((byte[]) get(get(current(), "engine"), "tipFlags"), (byte) 1);
    }

    @AfterClass
    public static void stop() {
        System.setErr(stderr);
    }

    static Object hero() {
        return get("GameWorld", "player");
    }

    static int hero(String field) {
        return num(hero(), field);
    }

    /** Puts the hero at x, y (feet) standing, or falling when air is true. */
    static void place(int x, int y, boolean air) throws Exception {
        // A box left open by an earlier step would hold the world, so it is closed before the hero
        // moves.
        closeBox();
        Object p = hero();
        call(p, "setPosition", x, y);
        call(p, "setVx", 0);
        call(p, "setVy", 0);
        call(p, "setState", air ? 3 : 1);
        call(p, "setOnGround", !air);
        // Gives the game loop time to act on the new spot, such as collecting a pickup there,
        // before the caller checks.
        Thread.sleep(300);
    }

    static void closeBox() throws Exception {
        // Tries at most ten times, 200 ms apart; a box still shown after that stays open and the
        // method returns without failing.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(200);
            if (!(Boolean) get("MessageBox", "visible") && !(Boolean) get("MessageBox", "opening")) {
                return;
            }
            press(-5);
        }
    }

    /** Holds a key until the check passes. */
    static void holdUntil(int code, String what, Check check) throws Exception {
        key(current(), code, true);
        try {
            waitFor(what, 5000, check);
        } finally {
            key(current(), code, false);
            Thread.sleep(200);
        }
    }

    /**
     * Fifth in name order, so the stderr check at its end also covers the four tests that ran
     * before it.
     */
    @Test
    public void walkJumpDoubleJumpAndCrouchByKeys() throws Exception {
        place(200, 184, false);
        hold(-4, 600);
        assertTrue("walked right", hero("x") > 220);
        int x = hero("x");
        hold(-3, 600);
        assertTrue("walked left", hero("x") < x);
        key(current(), -1, true);
        // Holding key -1 starts a jump: state 3 with a negative, upward velY.
        waitFor("a jump", 2000, () -> hero("state") == 3 && hero("velY") < 0);
        key(current(), -1, false);
        // The second press comes only once the rise has slowed to a velY of -15 or higher.
        waitFor("the rise to slow", 2000, () -> hero("velY") >= -15);
        press(-1);
        assertEquals("second jump", 4, hero("state"));
        waitFor("landing", 3000, () -> hero("state") == 1 && hero("y") == 184);
        holdUntil(-2, "crouch", () -> hero("state") == 8);
        waitFor("standing up", 3000, () -> hero("state") == 1);
        // The HUD and the stage were drawn all along without an exception.
        assertFalse(errors.toString(), errors.toString().contains("Exception"));
    }

    @Test
    public void ladderClimbsUpAndDownAndEndsOnTheSurfaces() throws Exception {
        // Ladder column 5 (x 80..95): bottom tile 31 on the floor (216), top tile 32 on the ledge (136).
        place(88, 216, false);
        // Up held at the ladder's bottom tile starts the climb, state 12, and stays down until the
        // climb stops at the top.
        key(current(), -1, true);
        waitFor("the climb to start", 2000, () -> hero("state") == 12);
        waitFor("the climb to end", 3000, () -> hero("state") != 12);
        key(current(), -1, false);
        // Up still held on the ledge may jump; the hero comes back down on it.
        waitFor("standing on the ledge", 3000, () -> hero("y") == 136 && hero("state") == 1);
        holdUntil(-2, "the climb down to start", () -> hero("state") == 12);
        key(current(), -2, true);
        waitFor("the bottom", 4000, () -> hero("y") == 216);
        key(current(), -2, false);
        Thread.sleep(300);
        // The climb must end once the bottom is reached, rather than leave the hero in state 12 on
        // the floor.
        assertNotEquals("the climb ends on the floor", 12, hero("state"));
        waitFor("standing", 3000, () -> hero("state") == 1);
        holdUntil(-4, "walking away", () -> hero("x") > 100);
    }

    @Test
    public void pickupsChangeHealthLivesAmmoAndScore() throws Exception {
        Object p = hero();
        // Health is set to 3 first, so the first pickup's +1 gives a known 4.
        call(p, "setHealth", 3);
        place(62, 136, false); // type 1 at (56,120): health + 1
        assertEquals(4, hero("health"));
        int max = hero("maxHealth");
        place(126, 136, false); // type 2: max health + 1, health refilled
        assertEquals(max + 1, hero("maxHealth"));
        assertEquals(max + 1, hero("health"));
        int lives = ((Number) call(p, "getLives")).intValue();
        place(270, 152, false); // type 3: a life
        assertEquals(lives + 1, ((Number) call(p, "getLives")).intValue());
        int balls = hero("ballCount");
        place(350, 184, false); // type 4: a water ball
        assertEquals(balls + 1, hero("ballCount"));
        assertFalse((Boolean) get(p, "hasSlingshot"));
        place(486, 216, false); // type 5: the slingshot and a ball
        assertTrue((Boolean) get(p, "hasSlingshot"));
        assertEquals(balls + 2, hero("ballCount"));
        int coins = hero("coinCount");
        // The second visit to the same spot must not pay again, so the total rises by 5 only.
        place(846, 216, false); // type 6: score + 5, once
        place(846, 216, false);
        assertEquals(coins + 5, hero("coinCount"));
    }

    @Test
    public void platformsCarryTheHeroAndTheCrumblingOneFalls() throws Exception {
        // The test relies on array order: index 0 is the moving platform and index 1 the crumbling
        // one.
        Object[] platforms = (Object[]) get("GameWorld", "platforms");
        Object moving = platforms[0];
        // The hero is dropped from y 190, above the platform, so he lands on it by falling and
        // then stands at 216.
        place(num(moving, "x"), 190, true);
        waitFor("landing on the moving platform", 2000, () -> (Boolean) get(hero(), "riding"));
        assertEquals(216, hero("y"));
        int offset = hero("x") - num(moving, "x");
        int from = num(moving, "x");
        waitFor("the platform to move", 2000, () -> Math.abs(num(moving, "x") - from) >= 8);
        assertEquals("the hero moves with it", offset, hero("x") - num(moving, "x"), 2);
        Object crumbling = platforms[1];
        place(num(crumbling, "x"), 190, true);
        waitFor("landing on the crumbling platform", 2000, () -> (Boolean) get(hero(), "riding"));
        // State 3 comes as soon as the hero lands; state 4, the break, follows and he drops below
        // 220.
        assertEquals(3, num(crumbling, "state"));
        waitFor("the platform to break", 5000, () -> num(crumbling, "state") == 4);
        waitFor("the hero to fall", 2000, () -> hero("y") > 220);
        place(700, 216, false);
        waitFor("the platform to go", 3000, () -> !(Boolean) call(crumbling, "isActive"));
    }

    @Test
    public void waterBallsKillAFighterWhichDropsPickups() throws Exception {
        Object fighter = call(get("GameWorld", "fighters"), "get", 0); // patrols the upper floor
        call(fighter, "setPosition", 340, 184);
        place(300, 184, false);
        // Direction 2 faces right, towards the fighter 40 pixels away; key 48 throws one water
        // ball.
        call(hero(), "setDirection", 2);
        int balls = hero("ballCount");
        int health = num(fighter, "health");
        press(48);
        waitFor("the fighter to be hurt", 3000, () -> num(fighter, "health") < health);
        assertEquals("a ball is used", balls - 1, hero("ballCount"));
        // Up to five more throws, each from the same spots, until the fighter reaches state 4,
        // dead.
        for (int i = 0; i < 5 && num(fighter, "state") != 4; i++) {
            call(fighter, "setPosition", 340, 184);
            place(300, 184, false);
            call(hero(), "setDirection", 2);
            press(48);
            Thread.sleep(800);
        }
        assertEquals("dead", 4, num(fighter, "state"));
        // The hero moves away first so that he does not collect a drop before it is checked.
        place(230, 184, false);
        Object[] drops = (Object[]) call(fighter, "getDrops");
        assertNotNull("drops", drops);
        Object drop = drops[0];
        waitFor("a drop on the ground", 4000, () -> (Boolean) call(drop, "isVisible") && num(drop, "state") == 3);
        int coins = hero("coinCount");
        int hp = hero("health");
        // Placed in the air, he falls onto whatever surface the drop lies on without the test
        // knowing its height.
        place(num(drop, "x"), num(drop, "y"), true); // it may lie on the one-way platform
        waitFor("the drop to be collected " + num(drop, "x") + "," + num(drop, "y") + " hero " + hero("x") + "," + hero("y"), 2000, () -> !(Boolean) call(drop, "isVisible"));
        assertTrue("the drop paid out", hero("coinCount") > coins || hero("health") > hp);
    }

    @Test
    public void slingshotHurtsAndStompStunsTheMonster() throws Exception {
        Object monster = null;
        Object list = get("GameWorld", "monsters");
        // The loop keeps the last monster of kind 3 in the list; the test expects at least one.
        for (int i = 0; i < num(list, "count"); i++) {
            Object m = call(list, "get", i);
            if (num(m, "kind") == 3) {
                monster = m;
            }
        }
        final Object mon = monster;
        call(mon, "setPosition", 736, 216);
        set(hero(), "hasSlingshot", false);
        place(640, 216, false);
        // Key 53 fires the slingshot; without one, the game shows a message box at once instead.
        press(53);
        assertTrue("no slingshot: a message", (Boolean) get("MessageBox", "visible"));
        closeBox();
        assertFalse((Boolean) get("MessageBox", "visible"));
        call(hero(), "setArmed", true);
        int health = num(mon, "health");
        call(mon, "setPosition", 736, 216);
        place(640, 216, false);
        press(53);
        waitFor("a slingshot hit", 3000, () -> num(mon, "health") < health);
        // Falling onto the monster from y 150 is a stomp, state 7, which bounces the hero up.
        place(num(mon, "x"), 150, true);
        waitFor("a stomp", 2000, () -> hero("state") == 7);
        assertTrue("bounced up", hero("velY") < 0);
        assertEquals("the monster is stunned", 6, num(mon, "state"));
        place(500, 216, false);
    }
}
