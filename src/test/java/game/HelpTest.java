package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The help text from the title menu and from the pause menu, and back to where it was opened. */
public class HelpTest {
    @Test
    public void helpFromTitleAndPauseMenuGoesBack() throws Exception {
        boot();
        // With no save, continue is hidden: the second item is help.
        press(-2);
        press(-5);
        waitFor("help", 3000, () -> num("GameScreen", "currentScreen") == 3);
        answerBox(-5);
        waitFor("the title menu", 3000, () -> num("GameScreen", "currentScreen") == 0);
        press(-1);
        press(-5);
        waitFor("play", 20000, () -> num("GameScreen", "currentScreen") == 6 && num("GameWorld", "sceneState") == 1);
        press(-6);
        waitFor("the pause menu", 5000, () -> (Boolean) get("GameMenuScreen", "opened"));
        press(-2);
        press(-2);
        press(-5); // 游戏帮助
        waitFor("help", 3000, () -> num("GameScreen", "currentScreen") == 3);
        answerBox(-6);
        waitFor("the pause menu", 3000, () -> num("GameScreen", "currentScreen") == 6 && (Boolean) get("GameMenuScreen", "opened"));
        assertEquals(7, num("GameWorld", "sceneState"));
    }
}
