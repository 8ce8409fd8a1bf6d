package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The enemy spawner (map kind 24, in level 0's second scene): its wave and its camera band x 864..1072. */
public class SpawnerTest {
    @Test
    public void theHeroInTheBandBringsAWaveAndTheCameraLetsGoOnceItIsBeaten() throws Exception {
        newGame();
        Object hero = get("GameWorld", "player");
        set(hero, "invincible", 100000);
        // Beside the boss in the first scene: its own spawner waits for its script.
        set(hero, "x", 1080);
        Thread.sleep(1500);
        assertEquals("no band by the boss", 1280, (Integer) call("MapManager", "maxX") - (Integer) call("MapManager", "minX"));
        ResultTest.touchExit();
        waitFor("scene 2", 15000, () -> num("GameWorld", "levelInStage") == 1 && num("GameWorld", "sceneState") == 1);
        Object spawner = ((Object[]) get(get("GameWorld", "instance"), "spawners"))[0];
        set(hero, "ballCount", 99);
        set(hero, "hasSlingshot", true); // the key that closes a tip then shoots, and opens no "no slingshot" box
        set(hero, "x", 800);
        Thread.sleep(500);
        assertEquals("idle before the band", 0, num(spawner, "state"));
        // It walks on into the band (a pickup's tip on the way is closed).
        waitFor("the wave to start", 10000, () -> {
            hold((Boolean) get("MessageBox", "visible") ? -5 : -4, 100);
            return num(spawner, "state") == 1;
        });
        assertEquals(864, call("MapManager", "minX"));
        assertEquals(1072, call("MapManager", "maxX"));
        // Fighters come from both edges; the hero faces the nearest and throws water balls.
        java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        boolean left = false, right = false;
        long end = System.currentTimeMillis() + 90000;
        while (num(spawner, "state") != 3 && System.currentTimeMillis() < end) {
            if ((Boolean) get("MessageBox", "visible")) {
                press(-5);
                continue;
            }
            Object list = get("EnemySpawner", "fighters");
            Object target = null;
            for (int i = 0; list != null && i < num(list, "count"); i++) {
                Object f = call(list, "get", i);
                if (seen.add(f)) { // where it is first seen, just in from its edge
                    left |= num(f, "x") < 968;
                    right |= num(f, "x") > 968;
                }
                if ((Boolean) call(f, "isActive") && (target == null || Math.abs(num(f, "x") - num(hero, "x")) < Math.abs(num(target, "x") - num(hero, "x")))) {
                    target = f;
                }
            }
            if (target != null) {
                call(hero, "setDirection", num(target, "x") > num(hero, "x") ? 2 : 1);
                press(48);
            }
            Thread.sleep(100);
        }
        assertTrue("fighters from both edges", left && right);
        assertEquals("the wave is beaten", 3, num(spawner, "state"));
        assertEquals("tip 8 was shown", 1, ((byte[]) get(get("GameWorld", "instance"), "tipFlags"))[8]);
        assertEquals(0, call("MapManager", "minX"));
        assertEquals(1280, call("MapManager", "maxX"));
        // The camera follows the hero on past the band.
        PlayTest.closeBox();
        set(hero, "x", 1060);
        hold(-4, 1500);
        assertTrue("hero " + num(hero, "x"), num(hero, "x") > 1100);
        waitFor("the camera past the band", 3000, () -> (Integer) call("MapManager", "originX") > 864);
    }
}
