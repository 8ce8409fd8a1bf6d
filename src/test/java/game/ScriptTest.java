package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Story scripts (SpriteLoader + ScriptVm -> GameWorld.dispatch commands). */
public class ScriptTest {
    /**
     * Level 6's boss (Monster kind 4, event 18): beside it, it engages and block 2's dialog runs,
     * then its name and bar show; shots kill it, and its death runs block 3 and turns tutorial mode
     * on. On the level's next scene the story trigger (marker -1004, shown only in tutorial mode)
     * runs block 4 as the hero walks into it, and play resumes.
     */
    @Test
    public void levelSixBossLeadsToTheStoryBlock() throws Exception {
        newGame();
        Object screen = current();
        call(get(screen, "engine"), "gotoScene", 6, 0);
        Thread.sleep(300);
        waitFor("level 6", 20000, () -> num("GameScreen", "currentScreen") == 6 && num("GameWorld", "sceneState") == 1);
        Object boss = ((Object[]) get("GameWorld", "actors"))[15];
        Object hero = call("GameWorld", "getPlayer");
        assertEquals(4, num(boss, "kind"));
        set(hero, "invincible", 100000);
        waitFor("the boss to engage", 15000, () -> {
            set(hero, "x", num(boss, "x"));
            return get("GameWorld", "boss") == boss && (Boolean) get(screen, "scriptActive");
        });
        assertTrue("block 2's dialog", runThrough(screen) >= 1);
        waitFor("the name and bar", 3000, () -> BossTest.barPixel() == 0xFF0000);
        BossTest.shootDown(boss);
        // About 60 ticks after the death its event 18 (option 4) runs block 3 and turns tutorial mode on.
        // A drop that the hero picks up opens a tip, which holds the world until a key closes it.
        waitFor("block 3", 15000, () -> {
            if ((Boolean) get("MessageBox", "visible")) {
                press(-5);
            }
            return (Boolean) get(screen, "scriptActive");
        });
        assertTrue("block 3's dialog", runThrough(screen) >= 1);
        assertTrue((Boolean) get("GameWorld", "tutorialMode"));
        ResultTest.touchExit();
        waitFor("level 6's next scene", 15000, () -> num("GameWorld", "levelInStage") == 1 && num("GameWorld", "sceneState") == 1);
        call(hero, "setX", 32);
        waitFor("the trigger", 10000, () -> {
            // The save sign's tip box on the way stops the hero until it is closed.
            hold((Boolean) get("MessageBox", "opened") ? -5 : -4, 100);
            return (Boolean) get(screen, "scriptActive");
        });
        maxCamera = 0;
        // 1 dialog page + 3 story pages + 1 message, each waiting for its key (a key in a box's
        // first opened frames is ignored, so there may be more presses).
        assertTrue(runThrough(screen) >= 5);
        assertEquals(176, num(hero, "x"), 8);
        assertTrue("the camera panned to the actor's place", maxCamera > 900);
        assertEquals(1, num("GameWorld", "sceneState"));
        int x = num(hero, "x");
        hold(-4, 600);
        assertTrue("input works again", num(hero, "x") > x);
    }

    static int maxCamera;

    /**
     * Presses fire while the running block waits for it (a dialog, story pages, a message box) and
     * notes the camera's furthest x; returns the presses once the block ends.
     */
    static int runThrough(Object screen) throws Exception {
        int fires = 0;
        long end = System.currentTimeMillis() + 40000;
        while ((Boolean) get(screen, "scriptActive") && System.currentTimeMillis() < end) {
            if (num(screen, "waitMode") != 0 || (Boolean) get("MessageBox", "opened")) {
                press(-5);
                fires++;
            }
            maxCamera = Math.max(maxCamera, num("GameWorld", "cameraX"));
            Thread.sleep(50);
        }
        assertFalse("the block ends", (Boolean) get(screen, "scriptActive"));
        return fires;
    }

    /**
     * Operands: s16 and signed bytes keep their sign, unsigned bytes are masked; the yield bit ends
     * a run call; the end opcode ends the block. Opcodes 73/72 go to GameWorld.dispatch.
     */
    @Test
    public void vmDecodesOperandsYieldsAndEnds() throws Exception {
        boot();
        Object vm = cls("ScriptVm").getConstructors()[0].newInstance(current());
        // 73 setTimeOffset(-300 as s16) · 0x80|72 setSceneIndex(-5 as signed byte) · 73 setTimeOffset(200 as u8) · 2 end
        int[] words = {73, 0, (byte) (0x80 | 72), 73, 2, 1};
        int[] kinds = {64, 64, 48, 32, 32};
        int[] vals = {(byte) 0xFE, (byte) 0xD4, -5, (byte) 200, 0};
        call(vm, "setCode", 0, new short[] {0, 5}, words, kinds, vals);
        call(vm, "enterBlock", 0);
        call(vm, "run");
        assertEquals(-300, num("GameWorld", "timeOffset"));
        assertEquals(-5, num("GameWorld", "sceneIndex"));
        assertFalse((Boolean) get(vm, "blockEnded"));
        call(vm, "run");
        assertEquals(200, num("GameWorld", "timeOffset"));
        assertTrue((Boolean) get(vm, "blockEnded"));
    }
}
