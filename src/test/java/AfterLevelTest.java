/*
 * Three tests run in name order and share one emulator, one record store and the game state, so
 * each test starts where the one before it stopped. The first test seeds the BermudaScores record
 * store with sixteen records, one of them 12 bytes long. It then plays a game to 50 points, waits
 * out three seconds after GAME OVER and enters a padded name. The second test reads the score
 * screen through Game.Strings, scrolls it, and plays a second game from that screen. The third
 * presses 3 and reads back what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * Name entry, high scores and the record store, in the order a player meets them: one game, the
 * name, the scores, a second game, then saving and quitting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AfterLevelTest {
    /**
     * Negative key codes passed straight to the score screen's keyPressed to scroll its list.
     */
    static final int DOWN = -2, UP = -1;

    /**
     * Each pass sets oxygen to 1, so the running level takes a life. It then waits for the count
     * to drop and, if lives remain, waits for the dead animation (6) and presses 0 to respawn.
     * With 3 lives this makes three passes and two respawns, then a wait for gameState 2.
     */
    static void gameOver(Level level) {
        while (Bermuda.lives > 0) {
            // Captured before oxygen is cut, so the wait compares against this pass's count.
            int lives = Bermuda.lives;
            Bermuda.oxygen = 1;
            Game.waitFor("a life to be lost", () -> Bermuda.lives < lives);
            if (Bermuda.lives > 0) {
                // Key 0 only respawns once the dead animation is reached, not while dying.
                Game.waitFor("dead", () -> Game.animation(level) == 6);
                Game.press(level, Canvas.KEY_NUM0);
            }
        }
        Game.waitFor("GAME OVER", () -> (Integer) Game.get(level, "gameState") == 2);
    }

    /** Twelve more stored scores below Bob's, more than one screen of the list holds. */
    static String krake(int i) {
        // Pads the name to 10 and the score to 6 characters, giving 16 bytes like the seeded
        // records. For i = 0 this is Krake0 with 70, for i = 11 Krake11 with 59, so every one
        // ranks below Bob's 80.
        return String.format("%-10s%-6d", "Krake" + i, 70 - i);
    }

    static HighScoreCanvas scores() {
        return (HighScoreCanvas) Bermuda.stateMachine.findState("Score");
    }

    /**
     * Paints the score screen onto a Graphics that only records strings. The vector holds the text
     * in paint order: index 0 is the current score, 1 the best, and 4 onward the list rows.
     */
    static java.util.Vector painted() {
        Game.Strings g = new Game.Strings();
        scores().paint(g);
        return g.drawn;
    }

    @Test
    public void t1_aKeyThreeSecondsAfterTheGameOpensTheNameForm() throws Exception {
        Game.menu();
        // what an earlier run left in the record store, and a record of another length
        RecordStore rs = RecordStore.openRecordStore("BermudaScores", true);
        // "kaputt  9999" is 12 bytes where the others are 16. The second test expects it not to be
        // listed, and the third expects it gone after saving.
        for (String record : new String[] { "Anna      500   ", "Nemo      300   ", "kaputt  9999", "Bob       80    " })
            rs.addRecord(record.getBytes(), 0, record.length());
        for (int i = 0; i < 12; i++)
            rs.addRecord(krake(i).getBytes(), 0, 16);
        rs.closeRecordStore();

        // The display is still on the intro here, so freshLevel enters with key 7.
        Level level = Game.freshLevel();
        Game.press(level, Canvas.KEY_NUM5);
        // Key 5 fires a harpoon, and the first creature it hits is worth 50. That 50 becomes CUR
        // 50 on the score screen.
        Game.waitFor("a creature shot", () -> Bermuda.score == 50);
        gameOver(level);
        // A press right after GAME OVER must not leave the level.
        Game.press(level, Canvas.KEY_NUM0);
        assertSame("not before three seconds", level, Bermuda.display.getCurrent());
        Game.sleep(3000);
        // Only after three seconds does key 0 open the name form.
        Game.press(level, Canvas.KEY_NUM0);
        NameForm form = (NameForm) Bermuda.stateMachine.findState("Name");
        Game.waitFor("the name form", () -> Bermuda.display.getCurrent() == form);

        // The spaces around the name check trimming. commands[0] is sent through commandAction as
        // if the player chose it.
        form.nameField.setString("  Nemo    ");
        form.commandAction(form.commands[0], form);
        assertEquals("trimmed", "Nemo", Bermuda.playerName);
        // Nemo's stored 300 beats this game's 50, so the next test expects MAX 300 and Nemo's row
        // marked.
        Game.waitFor("the high scores", () -> Bermuda.display.getCurrent() == scores());
    }

    @Test
    public void t2_highScoresShowThisGameTheBestAndThePlayersRankAndPlayAgain() {
        // Rows read rank, a five-digit zero-padded score and the name. The player's row has > and
        // < where the others have spaces.
        java.util.Vector lines = painted();
        assertEquals("CUR 50", lines.elementAt(0));
        assertEquals("the stored best of the player", "MAX 300", lines.elementAt(1));
        assertEquals("1 00500 Anna", lines.elementAt(4));
        assertEquals("2>00300<Nemo", lines.elementAt(5));
        assertEquals("3 00080 Bob", lines.elementAt(6));
        // With the 12-byte record skipped, Krake0's 70 takes rank 4.
        assertEquals("the 12-byte record is not listed", "4 00070 Krake0", lines.elementAt(7));

        HighScoreCanvas scores = scores();
        // One step down moves the list by one row, so Nemo's row comes first.
        scores.keyPressed(DOWN);
        assertEquals("2>00300<Nemo", painted().elementAt(4));
        // Twenty steps is more than the list allows. With 15 rows (3 plus 12), scrolling stops
        // with ranks 14 and 15 as the top rows.
        for (int i = 0; i < 20; i++)
            scores.keyPressed(DOWN);
        lines = painted();
        assertEquals("no further than the last stored score", "14 00060 Krake10", lines.elementAt(4));
        assertEquals("15 00059 Krake11", lines.elementAt(5));
        for (int i = 0; i < 20; i++)
            scores.keyPressed(UP);
        assertEquals("1 00500 Anna", painted().elementAt(4));

        // Key 6 on the score screen starts a new game with score 0 and 3 lives.
        scores.keyPressed(Canvas.KEY_NUM6);
        Level level = Game.level();
        Game.waitFor("a fresh level", () -> Bermuda.display.getCurrent() == level);
        assertEquals(0, Bermuda.score);
        assertEquals(3, Bermuda.lives);
        Game.alongTheShelf(level, "a chest", () -> Bermuda.score == 75);
        gameOver(level);
        // The wait counts from the last frame of the game. Since the name from the first test is
        // kept, one press then skips the form.
        Game.sleep(3100); // more than three seconds after the last frame of the game
        Game.press(level, Canvas.KEY_NUM0);
        Game.waitFor("straight to the high scores", () -> Bermuda.display.getCurrent() == scores);
        assertEquals("CUR 75", painted().elementAt(0));
        // MAX stays at Nemo's stored 300, not this game's 75.
        assertEquals("MAX 300", painted().elementAt(1));
    }

    @Test
    public void t3_key3SavesTheScoresAsRecordsAndEndsTheMidlet() throws Exception {
        // Key 3 saves the scores and ends the MIDlet, so the bridge no longer returns
        // Bermuda.instance.
        scores().keyPressed(Canvas.KEY_NUM3);
        assertNotSame("the MIDlet ended", Bermuda.instance, MIDletBridge.getCurrentMIDlet());

        RecordStore rs = RecordStore.openRecordStore("BermudaScores", false);
        String[] expected = { "Anna      500   ", "Nemo      300   ", "Bob       80    " };
        // Fifteen records remain: the 3 seeded ones that were kept plus the 12 Krake ones. They
        // are stored in rank order with record ids from 1.
        assertEquals(expected.length + 12, rs.getNumRecords());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], new String(rs.getRecord(i + 1)));
        for (int i = 0; i < 12; i++)
            assertEquals(krake(i), new String(rs.getRecord(i + 4)));
        rs.closeRecordStore();
        assertFalse(Bermuda.display.getCurrent() instanceof Level);
    }
}
