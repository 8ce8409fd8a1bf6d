package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The boss fight (level 3's boss, the hunt leader: Monster kind 3, event 16). */
public class BossTest {
    /** The boss bar's red fill (GameMenuScreen.drawProgress) at screen (40, 200). */
    static int barPixel() throws Exception {
        java.awt.Image img = (java.awt.Image) call(get(current(), "buffer"), "getImage");
        java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(208, 208, java.awt.image.BufferedImage.TYPE_INT_RGB);
        bi.getGraphics().drawImage(img, 0, 0, null);
        return bi.getRGB(40, 200) & 0xFFFFFF;
    }

    /**
     * Armed with the slingshot, the hero faces the boss and shoots until it dies, from the side that
     * keeps him off the pit at x 768..815 (a pit costs a life, and with it the slingshot).
     */
    static void shootDown(Object boss) throws Exception {
        Object hero = call("GameWorld", "getPlayer");
        set(hero, "hasSlingshot", true);
        long end = System.currentTimeMillis() + 90000;
        while (num(boss, "state") != 4 && System.currentTimeMillis() < end) {
            boolean right = num(boss, "x") + 60 <= 752 || num(boss, "x") + 60 >= 880;
            set(hero, "x", num(boss, "x") + (right ? 60 : -60));
            set(hero, "y", 216);
            hold(right ? -3 : -4, 60);
            hold(-5, 60);
        }
        assertEquals("the boss dies", 4, num(boss, "state"));
    }

    @Test
    public void bossEngagesShowsItsBarAndDiesFromShots() throws Exception {
        newGame();
        Object screen = current();
        call(get(screen, "engine"), "gotoScene", 3, 0);
        Thread.sleep(300);
        waitFor("level 3", 20000, () -> num("GameScreen", "currentScreen") == 6 && num("GameWorld", "sceneState") == 1);
        Object boss = call(get("GameWorld", "monsters"), "get", 0);
        Object hero = call("GameWorld", "getPlayer");
        assertEquals(3, num(boss, "kind"));
        // The hero walks up to the boss: it attacks and hurts him, and once he is in its sight (from
        // 16 px left of it) the boss engages: its event 16 starts level 3's script and the boss
        // becomes the bar's owner. Its blows push him back, so he keeps to its side.
        set(hero, "x", 700);
        waitFor("the boss to hurt the hero", 10000, () -> num(hero, "health") < 5);
        set(hero, "invincible", 100000);
        waitFor("the boss to engage", 15000, () -> {
            set(hero, "x", num(boss, "x"));
            return get("GameWorld", "boss") == boss && (Boolean) get("GameWorld", "paused");
        });
        long end = System.currentTimeMillis() + 40000;
        while ((Boolean) get(screen, "scriptActive") && System.currentTimeMillis() < end) {
            hold(-5, 60);
        }
        assertFalse("the script ends", (Boolean) get(screen, "scriptActive"));
        waitFor("the name and bar", 3000, () -> barPixel() == 0xFF0000);
        shootDown(boss);
        assertEquals(0, num(boss, "health"));
        waitFor("its pickups to scatter", 5000, () -> (Boolean) get(((Object[]) get(boss, "drops"))[0], "active")
                && !(Boolean) get(boss, "active"));
        // About 60 ticks later its death event (16, option 4) takes level 3 to its next scene.
        // A drop that the hero picks up opens a tip, which holds the world until a key closes it.
        waitFor("the next scene", 15000, () -> {
            if ((Boolean) get("MessageBox", "visible")) {
                press(-5);
            }
            return num("GameWorld", "levelInStage") == 1;
        });
    }
}
