package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** New game from the title menu: loading bar (state 3), then play on the first level. */
public class NewGameTest {
    @Test
    public void newGameLoadsTheFirstLevelWithTheHeroAtTheStart() throws Exception {
        boot();
        List<Integer> states = new ArrayList<>();
        press(-5);
        waitFor("play", 20000, () -> {
            int s = num("GameWorld", "sceneState");
            if (states.isEmpty() || states.get(states.size() - 1) != s) {
                states.add(s);
            }
            return num("GameScreen", "currentScreen") == 6 && s == 1;
        });
        assertEquals("the loading bar, then play", Arrays.asList(3, 1), states);
        assertEquals(0, num("GameWorld", "levelIndex"));
        assertNotNull(get("GameWorld", "map"));
        // Start marker (24, 200): the hero stands at x + 8 on the floor surface of its row.
        Object hero = get("GameWorld", "player");
        assertEquals(32, num(hero, "x"));
        assertEquals(216, num(hero, "y"));
        assertEquals(1, num(hero, "state"));
        assertEquals(3, ((Number) call(hero, "getLives")).intValue());
    }
}
