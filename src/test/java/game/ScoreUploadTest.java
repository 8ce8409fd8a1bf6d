package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** At the score prompt the left soft key hands the score to the score service, and the game goes on. */
public class ScoreUploadTest {
    @Test
    public void confirmHandsTheScoreOverAndPlayGoesOn() throws Exception {
        newGame();
        set("GameScreen", "score", 1234);
        call(get(current(), "engine"), "changeState", 100);
        waitFor("the score prompt", 3000, () -> num("GameWorld", "sceneState") == 100);
        press(-6); // 确认
        waitFor("the next level", 15000, () -> num("GameWorld", "levelIndex") == 1 && num("GameWorld", "sceneState") == 1);
        assertEquals(1234, num("Navigator", "lastScore"));
        assertEquals(33, num("Navigator", "lastState"));
        assertEquals(6, num("GameScreen", "currentScreen"));
    }
}
