package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The level exit, the result with rewards given once, the automatic save, the score prompt, the next level. */
public class ResultTest {
    static void touchExit() throws Exception {
        call(get("GameWorld", "player"), "setX", 1250); // the exit marker stands at x 1256
    }

    @Test
    public void exitResultPromptAndNextLevel() throws Exception {
        newGame();
        Object player = get("GameWorld", "player");
        // Level 0 has two scenes: the first exit loads the second scene, the second ends the level.
        touchExit();
        waitFor("scene 2", 15000, () -> num("GameWorld", "levelInStage") == 1 && num("GameWorld", "sceneState") == 1);
        touchExit();
        waitFor("the result", 5000, () -> num("GameWorld", "sceneState") == 8);
        // No deaths and a short time give grade 2: 3 experience and 2 coins, once.
        waitFor("the rewards", 10000, () -> num(player, "coinCount") == 3);
        Thread.sleep(1000);
        assertEquals(3, num(player, "coinCount"));
        assertEquals(2, num(player, "gemCount"));
        assertEquals(3 * 5 + 200 + 2 * 5 + 200, num("GameScreen", "score"));
        press(-6); // 继续
        waitFor("the score prompt", 3000, () -> num("GameWorld", "sceneState") == 100);
        press(-7); // 返回: no upload, play goes on
        waitFor("the next level", 15000, () -> num("GameWorld", "levelIndex") == 1 && num("GameWorld", "sceneState") == 1);
        assertEquals(0, num("GameWorld", "levelInStage"));
        assertTrue("the hero is drawn on the next level", (Boolean) call(get("GameWorld", "player"), "isVisible"));
        assertEquals(3, num(player, "coinCount"));
        // The automatic save after the level keeps the new level.
        set("Device", "store", null);
        assertEquals(1, call("Device", "readValue", 113, 0));
        assertEquals(1, call("Device", "readValue", 6708, 0));
    }

    @Test
    public void bothAnswersAfterTheLastLevelLeadToTheTitle() throws Exception {
        newGame();
        Object engine = get(current(), "engine");
        set("GameWorld", "levelIndex", 9); // the last level (table 12 has 10 rows)
        call(engine, "autoSave");
        for (int key : new int[] {-6, -7}) { // 确认 (the score goes to the service), then 返回
            call(engine, "changeState", 100);
            waitFor("the score prompt", 3000, () -> num("GameWorld", "sceneState") == 100);
            press(key);
            waitFor("the title menu", 20000, () -> num("GameScreen", "currentScreen") == 0);
            if (num(current(), "titleIndex") != 1) {
                press(-2); // 继续游戏, the second item, still brings back the last level
            }
            press(-5);
            waitFor("play on the last level", 20000, () -> num("GameScreen", "currentScreen") == 6 && num("GameWorld", "sceneState") == 1);
            assertEquals(9, num("GameWorld", "levelIndex"));
        }
    }
}
