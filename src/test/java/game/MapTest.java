package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The map rules: tile codes of the shipped stage, and the camera and player limits. */
public class MapTest {
    @Test
    public void tilesAndCameraLimits() throws Exception {
        newGame();
        // Ladder bottom, middle and top in column 5; floor; wall row; empty air; outside the map.
        assertEquals(31, call("MapManager", "tileAt", 13, 5));
        assertEquals(33, call("MapManager", "tileAt", 10, 5));
        assertEquals(32, call("MapManager", "tileAt", 8, 5));
        assertEquals(1, call("MapManager", "tileAt", 13, 0));
        assertEquals(99, call("MapManager", "tileAt", 12, 0));
        assertEquals(99, call("MapManager", "tileAt", 14, 0));
        assertEquals(-1, call("MapManager", "tileAt", 2, 1));
        assertEquals(-1, call("MapManager", "tileAt", 13, -1));
        assertEquals(-1, call("MapManager", "tileAt", 15, 0));
        // The wall in column 0 (rows 9-12) stops the hero before the map's edge would.
        Object hero = get("GameWorld", "player");
        hold(-3, 1200);
        assertTrue("stopped at the wall, x " + num(hero, "x"), num(hero, "x") >= 16 + 8);
        // At the map's right end the view stops at the edge.
        set(hero, "invincible", 100000);
        set(hero, "x", 1240); // just left of the exit
        waitFor("the camera at the right edge", 5000, () -> (Integer) call("MapManager", "originX") == 1280 - 208);
        // A band (as a spawner sets) holds the player and the camera inside it.
        call("MapManager", "setLimits", 100, 500);
        set(hero, "x", 1000);
        waitFor("the player held in the band", 5000, () -> num(hero, "x") <= 500);
        waitFor("the camera in the band", 5000, () -> (Integer) call("MapManager", "originX") <= 500 - 208);
        assertTrue("camera " + call("MapManager", "originX") + " hero " + num(hero, "x"), (Integer) call("MapManager", "originX") >= 100);
    }
}
