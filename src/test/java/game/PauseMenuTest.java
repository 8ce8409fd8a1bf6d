/*
 * Takes one game through each pause menu choice: resume, a load that brings back the position
 * saved by autoSave, and a return to the title that is first refused and then accepted, after
 * which a new game must start from scratch. openMenu and play wait on screen and scene state
 * around each step, so every key press reaches the screen it is aimed at.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu: resume, load after a confirm, back to the title after a confirm, then a clean new game. */
public class PauseMenuTest {
    static void openMenu() throws Exception {
        // A box still open or still closing would take the soft key, so the menu opens only once
        // none is left.
        waitFor("no message box", 5000, () -> !(Boolean) call("MessageBox", "isVisible") && !(Boolean) call("MessageBox", "isClosing"));
        press(-6);
        waitFor("the pause menu", 5000, () -> num("GameWorld", "sceneState") == 7 && (Boolean) get("GameMenuScreen", "opened"));
    }

    static void play() throws Exception {
        waitFor("play", 15000, () -> num("GameScreen", "currentScreen") == 6 && num("GameWorld", "sceneState") == 1);
    }

    @Test
    public void resumeLoadAndBackToTitle() throws Exception {
        newGame();
        Object player = get("GameWorld", "player");
        openMenu();
        press(-5); // 继续游戏
        play();
        call(get(current(), "engine"), "autoSave");
        answerBox(-5);
        int savedX = (Integer) call(player, "getX");
        call(player, "setX", 300);
        openMenu();
        press(-2);
        press(-5); // 读取记录
        answerBox(-6); // 是
        play();
        // This holds only if the load replaced the x of 300 that was set after the save.
        assertEquals(savedX, call(player, "getX"));
        set("GameWorld", "levelInStage", 1);
        set(player, "coinCount", 9);
        openMenu();
        press(-2);
        press(-2);
        press(-5); // 回主菜单
        answerBox(-7); // 否: the menu opens again
        waitFor("the pause menu again", 5000, () -> (Boolean) get("GameMenuScreen", "opened"));
        assertEquals(7, num("GameWorld", "sceneState"));
        press(-5);
        answerBox(-6); // 是
        waitFor("the title menu", 15000, () -> num("GameScreen", "currentScreen") == 0);
        press(-5); // 开始游戏
        play();
        Object fresh = get("GameWorld", "player");
        assertEquals(0, num("GameWorld", "levelInStage"));
        assertEquals(0, num(fresh, "coinCount"));
        assertEquals(3, call(fresh, "getLives"));
        // The start x 32 shows that the fresh hero kept neither the moved position nor the coins
        // and level set before.
        assertEquals(32, call(fresh, "getX"));
    }
}
