package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Death, lives, respawn and the game-over dialog. */
public class DeathTest {
    static Object hero() {
        return call("GameWorld", "getPlayer");
    }

    /** Puts the hero, with the given lives and 1 health, against level 0's monster at x 736. */
    static void dieOnce(Object hero, int lives) throws Exception {
        set(hero, "lives", lives);
        set(hero, "health", 1);
        set(hero, "y", 216);
        set(hero, "x", 720);
        waitFor("the hero's death", 10000, () -> num(hero, "state") == 18 || num("GameWorld", "sceneState") == 9);
    }

    @Test
    public void losingAllHealthCostsALifeAndRespawnsAtTheStart() throws Exception {
        newGame();
        Object hero = hero();
        // The hero takes the slingshot (the pickup at x 480; its tip 4 holds play until closed).
        Object list = get("GameWorld", "pickups"), sling = null;
        for (int i = 0; i < num(list, "count"); i++) {
            sling = num(call(list, "get", i), "kind") == 5 ? call(list, "get", i) : sling;
        }
        final Object slingshot = sling;
        set(hero, "x", 470);
        hold(-4, 600);
        answerBox(-5);
        assertTrue((Boolean) get(hero, "hasSlingshot"));
        assertFalse((Boolean) call(slingshot, "isVisible"));
        dieOnce(hero, 3);
        waitFor("the respawn", 10000, () -> num(hero, "state") == 1);
        assertEquals(2, num(hero, "lives"));
        assertEquals(5, num(hero, "health"));
        assertEquals(32, num(hero, "x"));
        assertEquals(216, num(hero, "y"));
        assertTrue(num(hero, "invincible") > 20);
        // The lost life took the slingshot, and its pickup is there to be taken again.
        assertFalse((Boolean) get(hero, "hasSlingshot"));
        assertTrue("the slingshot shows again", (Boolean) call(slingshot, "isVisible"));
        set(hero, "x", 470);
        hold(-4, 600);
        waitFor("the slingshot taken again", 3000, () -> (Boolean) get(hero, "hasSlingshot"));
        // Walking into a pit (x 544..623) kills too.
        set(hero, "invincible", 0);
        set(hero, "x", 520);
        hold(-4, 1500);
        waitFor("a life lost in the pit", 10000, () -> num(hero, "lives") == 1 && num(hero, "state") == 1);
        Thread.sleep(300);
        assertEquals(32, num(hero, "x"));
        assertEquals("back on the floor, not carried on by the fall", 216, num(hero, "y"));
    }

    @Test
    public void gameOverDialogLoadsOrGoesBackToTheTitle() throws Exception {
        newGame();
        Object hero = hero();
        // The hero saves at the sign (x 48), then loses his last life in the first pit.
        int savedX = SaveTest.saveAtTheSign();
        answerBox(-5); // the save's message
        waitFor("the message to close", 3000, () -> !(Boolean) call("MessageBox", "isVisible"));
        set(hero, "lives", 0);
        set(hero, "x", 520);
        hold(-4, 1500);
        waitFor("game over", 10000, () -> num("GameWorld", "sceneState") == 9 && (Boolean) get("MessageBox", "opened"));
        // Yes (left soft key) loads the save: the hero stands at the saved place and walks on.
        press(-6);
        waitFor("play after loading", 20000, () -> num("GameWorld", "sceneState") == 1 && num(hero(), "state") != 18);
        Thread.sleep(300);
        assertEquals("at the saved place", savedX, num(hero(), "x"));
        assertEquals("on the floor, not carried on by the fall", 216, num(hero(), "y"));
        hold(-4, 600);
        assertTrue("he walks on", num(hero(), "x") > savedX);
        dieOnce(hero(), 0);
        waitFor("game over again", 10000, () -> num("GameWorld", "sceneState") == 9 && (Boolean) get("MessageBox", "opened"));
        // No (right soft key) goes back to the title menu.
        press(-7);
        waitFor("the title menu", 20000, () -> num("GameScreen", "currentScreen") == 0);
    }
}
