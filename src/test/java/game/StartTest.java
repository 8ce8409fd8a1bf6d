package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Logo, start-up loading, the title menu, and exit. */
public class StartTest {
    @Test
    public void startsToTitleMenuAndExits() throws Exception {
        boot();
        Object screen = current();
        // Loading ran every load step: the HUD, the world and the script loader exist.
        assertNotNull(get(screen, "hud"));
        assertNotNull(get(screen, "engine"));
        assertNotNull(get(screen, "scripts"));
        // With no save the menu holds new game, help and exit; exit is the last item.
        press(-2);
        press(-2);
        press(-5);
        waitFor("the game to stop", 5000, () -> !(Boolean) get(screen, "running"));
        assertEquals(0, num("GameScreen", "currentScreen"));
    }
}
