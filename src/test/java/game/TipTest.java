package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Tips (GameWorld.showTip, TextTables.tipStrings in a MessageBox, tipFlags). */
public class TipTest {
    /** Red pixels of the game's 208x208 buffer (the tips' $ff0000 marks; text is anti-aliased). */
    private static int redPixels() {
        java.awt.Image image = (java.awt.Image) call(get(current(), "buffer"), "getImage");
        BufferedImage b = new BufferedImage(208, 208, BufferedImage.TYPE_INT_RGB);
        b.getGraphics().drawImage(image, 0, 0, null);
        int n = 0;
        for (int y = 0; y < 208; y++) {
            for (int x = 0; x < 208; x++) {
                int c = b.getRGB(x, y);
                n += (c >> 16 & 255) > 200 && (c >> 8 & 255) < 80 && (c & 255) < 80 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void saveSignShowsTip3OnceWithColouredMarks() throws Exception {
        newGame();
        assertEquals(0, redPixels());
        // The hero starts at x 32; the save sign stands at x 48.
        hold(-4, 500);
        waitFor("tip 3", 3000, () -> (Boolean) get("MessageBox", "opened"));
        Thread.sleep(300);
        assertEquals(1, ((byte[]) get(get(current(), "engine"), "tipFlags"))[3]);
        String[] lines = (String[]) get(get("MessageBox", "menuView"), "lines");
        assertTrue(lines[0].startsWith("\u5728\u724c\u5b50"));
        // "$ff0000" + "5 key" is drawn in red, not as text.
        assertTrue(redPixels() > 10);
        waitFor("the tip to close", 5000, () -> {
            if ((Boolean) get("MessageBox", "opened")) {
                press(-5);
            }
            return !(Boolean) get("MessageBox", "visible");
        });
        // Back over the sign and on again: the tip does not come back.
        hold(-3, 600);
        hold(-4, 600);
        Thread.sleep(300);
        assertFalse((Boolean) get("MessageBox", "visible"));
    }
}
