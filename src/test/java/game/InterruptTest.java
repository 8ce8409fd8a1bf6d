package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** When the phone hides the game, it pauses until the left soft key, in the logo and in the game screen. */
public class InterruptTest {
    @Test
    public void logoPausesUntilLeftSoftKey() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclasspath", "target/classes", "st.STA"});
        waitFor("the MIDlet", 10000, () -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = (javax.microedition.midlet.MIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the logo animation", 10000, () -> num("LogoCanvas", "frameIndex") > 2);
        Object logo = current();
        call(logo, "hideNotify");
        int frame = num("LogoCanvas", "frameIndex");
        press(-5); // any other key leaves it paused
        Thread.sleep(3500); // longer than the rest of the animation
        assertSame(logo, current());
        assertTrue(num("LogoCanvas", "frameIndex") - frame <= 1);
        press(-6);
        waitFor("the title menu", 30000, () -> "GameScreen".equals(current().getClass().getSimpleName())
                && num("GameScreen", "currentScreen") == 0);
    }

    @Test
    public void gameScreenPausesUntilLeftSoftKey() throws Exception {
        newGame();
        call(current(), "hideNotify");
        Thread.sleep(300);
        int tick = num("GameScreen", "frameTick");
        press(-5);
        Thread.sleep(500);
        assertEquals(tick, num("GameScreen", "frameTick"));
        press(-6);
        waitFor("play again", 3000, () -> num("GameScreen", "frameTick") > tick);
        assertEquals(1, num("GameWorld", "sceneState"));
    }
}
