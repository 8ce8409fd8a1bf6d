package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Key 5 at the save sign saves the game into the RecordStore (the automatic save after a level is in ResultTest). */
public class SaveTest {
    /** From a new game's start the hero walks onto the sign at x 48 and key 5 saves; returns his x there. */
    static int saveAtTheSign() throws Exception {
        hold(-4, 150); // its tip opens
        answerBox(-5);
        waitFor("the tip to close", 3000, () -> !(Boolean) call("MessageBox", "isVisible"));
        int x = num(get("GameWorld", "player"), "x");
        press(53);
        waitFor("the save", 3000, () -> (Integer) call("Device", "readValue", 113, 0) == 1);
        return x;
    }

    @Test
    public void keyFiveAtTheSignSavesIntoTheRecordStore() throws Exception {
        newGame();
        Object player = get("GameWorld", "player");
        int x = saveAtTheSign();
        // Drop the memory copy, as a restart of the program does: the values come back from the record.
        set("Device", "store", null);
        assertEquals(1, call("Device", "readValue", 113, 0));
        assertEquals(x, call("Device", "readValue", 4084, 0));
        assertEquals(call(player, "getLives"), call("Device", "readValue", 5108, 0));
        assertEquals(1, call("Device", "readValue", 9009, 3 << 2)); // the sign's tip 3 is kept as shown
        // A missing entry reads 0, so slot 1 counts as never used.
        assertEquals(0, call("Device", "readValue", 113, 1));
    }
}
