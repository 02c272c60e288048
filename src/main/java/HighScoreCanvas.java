/*
 * Shows and saves a high-score table. loadScores reads fixed-width 16-byte records from the
 * "BermudaScores" record store into a list sorted from highest to lowest score, and moves the
 * current player's own entry into bestScore. paint merges that best score into the list as a
 * marked row and draws a scrollable view with a scroll bar. saveScores inserts the player's entry
 * and rewrites the store. show runs before display so that bestScore includes the game just
 * played.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScoreCanvas extends FullCanvas implements Screen {
    Vector scores = null;

    /**
     * Highest score known for the current player, from stored records or finished games; it is
     * drawn as a marked row rather than kept in scores.
     */
    int bestScore = 0;
    int scrollPos = 0;

    ScoreEntry newEntry = new ScoreEntry();

    /**
     * Reads the layout written by ScoreEntry.toString: characters 0–9 are the name and 10–15 the
     * score, each trimmed. Shorter text or a non-numeric score throws, and loadScores skips that
     * record.
     */
    final public ScoreEntry parseEntry(String str) {
	ScoreEntry score = new ScoreEntry();
	score.name = str.substring(0, 10).trim();
	score.score = Integer.valueOf(str.substring(10, 10+6).trim()).intValue();
    	return score;
    }

    public HighScoreCanvas() {
    	clearScores();
    }

    final public void clearScores() {
	scores= new Vector();
    }

    final public void show() {
	scrollPos = 0;
	Bermuda.updateScore();
	bestScore = Math.max(bestScore, Bermuda.currentScore);
	Bermuda.display.setCurrent(this);
    }


    final public void finish() {
	saveScores();
    }

    final public void hide() {
    }

    final public String getTitle() {
	return "Score";
    }

    static final int LINE_SPACING = 1;
	final protected void paint(Graphics g) {

	int row = 0;
		g.setClip(0, 0, 128, 128);

	final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	g.setFont(font);
	final int lineHeight = font.getHeight() + LINE_SPACING;

	// Show background
	g.setColor(0x344238);
	g.fillRect(0, 0, 128, 128);

	// Draw current and best score
	g.setColor(0xE9F3F0);
	g.drawString("CUR " + Integer.toString(Bermuda.currentScore), 1, row*lineHeight+LINE_SPACING, Graphics.TOP | Graphics.LEFT);
	row++;
	g.drawString("MAX " + Integer.toString(bestScore), 1, row*lineHeight+LINE_SPACING, Graphics.TOP | Graphics.LEFT);
	row++;
	g.drawString("Nochmal", 1, 128, Graphics.BOTTOM| Graphics.LEFT);
	g.drawString("Ende", 128-1, 128, Graphics.BOTTOM| Graphics.RIGHT);
	g.setColor(0x5B837C);

	// With a font height of 12, lineHeight is 13, so the list panel starts at y 32 with a 6-pixel
	// gap and is 83 pixels tall, which leaves room for the soft-key labels.
	int TEXT_Y = row*lineHeight+lineHeight/2;
	int COLUMN_GAP = lineHeight/2;
	int COLUMN_HEIGHT = 128-(row+1)*lineHeight-lineHeight/2;
	g.setClip(0, TEXT_Y, 128, COLUMN_HEIGHT);
	g.fillRect(0, TEXT_Y, 128, 128);
	g.setColor(0xE9F3F0);
	TEXT_Y += COLUMN_GAP;
	g.setClip(0, TEXT_Y, 128, COLUMN_HEIGHT-COLUMN_GAP);

	int y = 0;
	int MAX_SCORES = 100;
	// The view holds at most 100 entries. scrollPos is clamped here, so keyPressed can change it
	// freely; an empty list gives -1 and then 0.
	int scoreCount = (scores.size() < MAX_SCORES) ? scores.size() : MAX_SCORES;
	if (scrollPos >= scoreCount) scrollPos = scoreCount - 1;
	if (scrollPos < 0) scrollPos = 0;

	int displayedHeight;
	if (scores.size() == 0) {
		g.drawString("1>" + Bermuda.zeroPad5(bestScore) + "<" + Bermuda.playerName, 1, TEXT_Y, Graphics.TOP | Graphics.LEFT);
		displayedHeight = lineHeight;
		// Counting the single row keeps the scroll-bar divisions below from dividing by zero.
		scoreCount =1;
    } else {
		boolean addNewScore = true;

		int scoreCounter = 0;
		int i = 0;
		// i is the rank including the marked row, and scoreCounter counts the stored entries used.
		// Rows ranked before scrollPos are counted but not drawn, and drawing stops once the rows
		// reach the canvas height.
		for (; y * lineHeight < 128 && scoreCounter < scoreCount; i++) {
			String score;
			// The marked row goes before the first stored score it strictly beats, so on a tie it
			// ranks below the stored entry.
			if (addNewScore && bestScore > ((ScoreEntry)scores.elementAt(scoreCounter)).score) {
				score = Integer.toString(i+1) + ">" + Bermuda.zeroPad5(bestScore) + "<" + Bermuda.playerName;
				addNewScore = false;
	    }
			else {
				ScoreEntry s = (ScoreEntry)scores.elementAt(scoreCounter);
				scoreCounter++;
				score = Integer.toString(i+1) + " " + Bermuda.zeroPad5(s.score) + " " + s.name;
	    }
			if (i >= scrollPos) {
				g.drawString(score, 1, TEXT_Y + y * lineHeight, Graphics.TOP | Graphics.LEFT);
				y++;
	    }
	}
		if (addNewScore) { // The new high score ranks below all the listed scores
			String score = Integer.toString(i+1) + ">" + Bermuda.zeroPad5(bestScore) + "<" + Bermuda.playerName;
			if (i >= scrollPos) {
				g.drawString(score, 1, TEXT_Y + y * lineHeight, Graphics.TOP | Graphics.LEFT);
				y++;
	    }
	}
		if (scoreCounter < scores.size() && i >= scrollPos) {
			g.drawString("...", 1, TEXT_Y + y * lineHeight, Graphics.TOP | Graphics.LEFT);
			y++;
    }
		displayedHeight = scoreCount * lineHeight;
    }
	g.setColor(0x5AF3F9);
	g.fillRect(126,TEXT_Y,2,COLUMN_HEIGHT);
	g.setColor(0x60A3FE);
	// Thumb size and position are proportional. With 10 entries at lineHeight 13 the list is 130
	// pixels high, so an 83-pixel column gets a 52-pixel thumb that moves about 8 pixels per
	// scroll step.
	g.fillRect(126,TEXT_Y+(scrollPos*COLUMN_HEIGHT)/scoreCount,2,(COLUMN_HEIGHT*COLUMN_HEIGHT)/displayedHeight);
    }

    final protected void keyPressed(int keyCode) {
	// The score table is saved before the MIDlet is destroyed; the left key instead returns to the
	// Level state.
	if (keyCode == Canvas.KEY_NUM3 || keyCode == -7) { // right soft key
	    finish();
	    Bermuda.instance.notifyDestroyed();
	}
	else
	if (keyCode == Canvas.KEY_NUM6 || keyCode == -6) // left soft key
	    Bermuda.stateMachine.setState("Level");
	else if (keyCode == -2) { // DOWN arrow
	    scrollPos += 1;
	    this.repaint();
	}
	else if (keyCode == -1) { // UP arrow
	    scrollPos -= 1;
	    this.repaint();
	}
    }

    /**
     * Rebuilds the list from record ids 1 to 29. A missing store throws RecordStoreException and
     * leaves the list empty. Records that are not exactly 16 bytes, or that fail to parse, are
     * skipped.
     */
    final public boolean loadScores() {
    	String recordText = new String();
		scores.removeAllElements();
		try {
			RecordStore rs = RecordStore.openRecordStore("BermudaScores", false);
			int i = 1;
			for (;i<=rs.getNumRecords() && i<30; i++) {
				byte[] entry = rs.getRecord(i);
				if (entry.length == 16) {
					try {
						recordText = new String(entry);
					} catch (Exception e) {
						continue;
					}
					try {
						ScoreEntry se = parseEntry(recordText);
						// The player's own stored entry only raises bestScore, so it comes back as
						// the marked row rather than a plain one.
						if (se.name.equals(Bermuda.playerName)) // Remember this high score even if beaten
					{
							if (bestScore < se.score)
								bestScore = se.score;
					} else
							insertScore(se);
					} catch (Exception e) {
						continue;
			}
		}
			}
			rs.closeRecordStore();
		}
	catch (RecordStoreException e) {return true;}
	return true;
    }

    /**
     * Deletes the old store, ignoring failure such as no store yet. It then inserts the player's
     * entry with bestScore in order and writes up to 30 entries as 16-byte records.
     */
    final public boolean saveScores() {
	try {RecordStore.deleteRecordStore("BermudaScores"); } catch (RecordStoreException e) {}
	newEntry.name = Bermuda.playerName;
	newEntry.score = bestScore;
	insertScore(newEntry);
	try {
	    RecordStore rs = RecordStore.openRecordStore("BermudaScores", true);
	    for (int i=0; i<scores.size(); i++) {
	    	if (i < 30) {
		    ScoreEntry se = (ScoreEntry)scores.elementAt(i);
		    String entry = se.toString();
	    	rs.addRecord(entry.getBytes(), 0, 16);
	    }
	}
	rs.closeRecordStore();
		} catch (RecordStoreException e) {return true;}
    	return true;
    }

    /**
     * Inserts before the first strictly lower score among the first 20 entries and returns that
     * index. If none is lower, it appends at the end.
     */
    private final int insertScore(ScoreEntry newElement) {
    	int i = 0;

	for (; i < scores.size() && i < 20; i++) {
	    ScoreEntry se = (ScoreEntry)scores.elementAt(i);
	    if (newElement.score > se.score) {
		scores.insertElementAt(newElement, i);
		return i;
	}
    }
    	scores.addElement(newElement);
    	return i;
    }
}
