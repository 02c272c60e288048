/*
 * Three tests run in name order against one emulator start. The first waits for the intro to
 * finish its eleven loading steps and checks its pixels, its tune and the last loaded sprite data.
 * The second opens help with key 4 and checks the word wrap and the scroll limits. The third
 * enters the level through Game.freshLevel and checks the starting values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The intro, its help page and the way into the level, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Negative key codes passed straight to the menu's keyPressed to scroll the help text.
     */
    static final int DOWN = -2, UP = -1;

    @Test
    public void t1_startShowsTheIntroPlaysItsTuneAndLoadsTheLevel() {
        MenuCanvas menu = Game.menu();
        Game.waitFor("loading", () -> menu.progress == 11);
        // Gives the intro time for a frame, after which needsRedraw must be false.
        Game.sleep(100);
        assertFalse("the intro was painted", menu.needsRedraw);
        assertEquals("background below the logo", 0x344238, Game.pixel(120, 100));
        boolean label = false;
        // Scans a 40 by 24 area at the lower left for the label colour, rather than one exact
        // pixel.
        for (int y = 96; y < 120; y++)
            for (int x = 0; x < 40; x++)
                label |= Game.pixel(x, y) == 0xE9F3F0;
        assertTrue("[H]ILFE and [P]LAY are drawn", label);
        assertEquals("the loading bar is full", 0x60A3FE, Game.pixel(127, 124));
        assertTrue("the intro tune was asked to play", (Boolean) Game.get(menu.introSound, "playing"));

        // The sprite sequences are set only by the last loading step.
        assertNotNull("the last of the eleven loading steps ran", Game.get(Game.get(Game.level(), "mainSprites"), "sequences"));
    }

    @Test
    public void t2_helpShowsTheWrappedTextAndScrollsWithinIt() {
        MenuCanvas menu = Game.menu();
        menu.keyPressed(Canvas.KEY_NUM4);
        // drawnScroll 0 shows the help page has been painted at its top.
        Game.waitFor("the help page", () -> menu.lines != null && menu.drawnScroll == 0);
        Vector lines = menu.lines;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Every line must fit 124 pixels in the small system font. The lines are joined with
            // spaces so that the word comparison below catches any lost or split word.
            assertTrue(line, font.stringWidth(line) <= 124);
            text.append(line).append(' ');
        }
        assertArrayEquals("no word is lost or split", menu.helpText.split("\\s+"), text.toString().trim().split("\\s+"));
        assertEquals("help background", 0x5B837C, Game.pixel(1, 30));

        for (int i = 0; i < lines.size() + 5; i++)
            menu.keyPressed(DOWN);
        // Scrolling stops so the last two lines stay in view: with 20 lines, scroll ends at 18,
        // and one UP gives 17.
        assertEquals("stops with two lines in view", lines.size() - 2, menu.scroll);
        menu.keyPressed(UP);
        assertEquals(lines.size() - 3, menu.scroll);
        for (int i = 0; i < lines.size() + 5; i++)
            menu.keyPressed(UP);
        assertEquals(0, menu.scroll);
    }

    @Test
    public void t3_key7EntersTheLevelWithTheDiverAtItsStart() {
        MenuCanvas menu = Game.menu();
        Level level = Game.freshLevel();
        // Entering the level moves the menu to state 4 and releases the intro tune.
        assertEquals(4, menu.state);
        assertNull(menu.introSound);
        assertEquals(6000, Game.posX(level));
        assertEquals(4000, Game.posY(level));
        assertEquals(3, Bermuda.lives);
        assertEquals(5, Bermuda.ammo);
        // The first hint appears after the start, and oxygen begins full.
        Game.waitFor("the first hint", () -> "In den Lufteinschl\u00fcssen\nfindest du Sauerstoff.".equals(Bermuda.instance.getMessage()));
        assertTrue("oxygen starts full", Bermuda.oxygen > 99000);
    }
}
