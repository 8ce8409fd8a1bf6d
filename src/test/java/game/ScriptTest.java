package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: story scripts (SpriteLoader + ScriptVm -> GameWorld.dispatch commands). */
public class ScriptTest {
    /**
     * The hero walks into the stage's trigger marker (-1004): block 4 runs with keys until play
     * resumes. Triggers show only in tutorial mode, which also leaves out actor 14, so the test
     * shows the marker itself.
     */
    @Test
    public void storyBlockRunsThroughAndPlayResumes() throws Exception {
        newGame();
        Object screen = current();
        Object boss = ((Object[]) get("GameWorld", "actors"))[14];
        for (Object marker : (Object[]) get("GameWorld", "enemies")) {
            if (marker != null && num(marker, "variant") == -1004) {
                call(marker, "setVisible", true);
            }
        }
        waitFor("the trigger", 10000, () -> {
            // The save sign's tip box on the way stops the hero until it is closed.
            hold((Boolean) get("MessageBox", "opened") ? -5 : -4, 100);
            return (Boolean) get(screen, "scriptActive");
        });
        int fires = 0;
        int maxCamera = 0;
        boolean bossAtMark = false;
        long end = System.currentTimeMillis() + 40000;
        while ((Boolean) get(screen, "scriptActive") && System.currentTimeMillis() < end) {
            // The dialog (waitMode 2), the story pages (1) and the message box wait for fire.
            if (num(screen, "waitMode") != 0 || (Boolean) get("MessageBox", "opened")) {
                press(-5);
                fires++;
            }
            maxCamera = Math.max(maxCamera, num("GameWorld", "cameraX"));
            // moveActorTo snaps the actor onto its mark, where it stands a while.
            bossAtMark |= num(boss, "x") == 1100;
            Thread.sleep(50);
        }
        assertFalse("the block ends", (Boolean) get(screen, "scriptActive"));
        // 1 dialog page + 3 story pages + 1 message, each waiting for its key (a key in a box's
        // first opened frames is ignored, so there may be more presses).
        assertTrue(fires >= 5);
        Object hero = get("GameWorld", "player");
        assertEquals(176, num(hero, "x"), 8);
        assertTrue("the camera panned to the actor", maxCamera > 900);
        assertTrue("actor 14 walked to its mark", bossAtMark);
        assertEquals(1, num("GameWorld", "sceneState"));
        int x = num(hero, "x");
        hold(-4, 600);
        assertTrue("input works again", num(hero, "x") > x);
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
