package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Continue on the title menu brings back the saved game. */
public class ContinueTest {
    @Test
    public void continueOnTheTitleBringsBackTheSave() throws Exception {
        newGame();
        Object engine = get(current(), "engine");
        Object player = get("GameWorld", "player");
        byte[] tips = (byte[]) get(engine, "tipFlags");
        set("GameWorld", "levelInStage", 1);
        call(player, "setX", 200);
        call(player, "setHealth", 3);
        set(player, "coinCount", 7);
        tips[5] = 1;
        call(engine, "autoSave");
        // Play on after the save, then go back to the title.
        call(player, "setX", 400);
        call(player, "setHealth", 1);
        call(player, "setLives", 1);
        set(player, "coinCount", 0);
        tips[5] = 0;
        set("GameWorld", "levelInStage", 0);
        call(current(), "restart");
        waitFor("the title menu", 15000, () -> num("GameScreen", "currentScreen") == 0);
        press(-2); // with a save the second item is continue
        press(-5);
        waitFor("play", 15000, () -> num("GameScreen", "currentScreen") == 6 && num("GameWorld", "sceneState") == 1);
        assertEquals(1, num("GameWorld", "levelInStage"));
        assertEquals(0, num("GameWorld", "levelIndex"));
        assertEquals(200, call(player, "getX"));
        assertEquals(3, call(player, "getHealth"));
        assertEquals(3, call(player, "getLives"));
        assertEquals(7, num(player, "coinCount"));
        assertEquals(1, tips[5]);
        // The next level starts with full health, as after any level.
        answerBox(-5); // the scene's first tip
        ResultTest.touchExit();
        waitFor("the result", 15000, () -> num("GameWorld", "sceneState") == 8);
        waitFor("the result's key", 15000, () -> { press(-6); return num("GameWorld", "sceneState") == 100; });
        press(-7);
        waitFor("the next level", 15000, () -> num("GameWorld", "levelIndex") == 1 && num("GameWorld", "sceneState") == 1);
        assertEquals(call(player, "getMaxHealth"), call(player, "getHealth"));
    }
}
