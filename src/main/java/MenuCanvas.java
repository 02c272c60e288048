/*
 * Runs the intro screen. start shows the logo, loads shared data, builds the state machine, picks
 * the level format and tries to play a tune, then hands off to run. The display calls run
 * repeatedly to repaint and advance progress from 0 to 11. paint draws the logo once, draws the
 * scrolling help text in state 3, and draws the progress bar on every call.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas implements Runnable {
    private Image logo;
    /**
     * Set to 1 during the first forced paint, 2 while loading, 3 once help is shown and 4 after
     * the game starts.
     */
    int state = 0;

    int scroll = 0;
    /**
     * Scroll value last painted; the help text is redrawn only when it differs from scroll.
     */
    int drawnScroll = 0;
    String helpText = "Als am 22. Oktober 1944 der kubanische Frachter \"Rubicon\" im Bermuda-Dreieck verschwand, nahm das Schiff und seine 50-köpfige Besatzung einen wertvollen Schatz mit ins Grab - 20 Kisten mit Gold und Wertpapieren. Nur Du allein kennst das Geheimnis des Schiffes. Tauche hinab, sammle alle Schätze ein und werde reich! Doch siehe Dich vor den spitzen Felsen und den bösartigen Meereskreaturen vor. Verteidige Dich mit Deiner Harpune!\n\n1 links aufwärts\n2 aufwärts\n3 recht aufwärts\n4 links\n5 Harpune abfeuern\n6 rechts\n7 links abwärts\n8 abwärts\n9 rechts abwärts\n# Sound an/aus\n* Levelübersicht";
    String placeholder = "?";
    int lineCount = 0;
    java.util.Vector lines;
    int levelVersion = 0;

    Sound introSound = null;

    int progress = 0;

    boolean needsRedraw = true;

    public MenuCanvas() {
		try {
			logo = Image.createImage("/intro.png");
		} catch (Exception e) {
			throw new RuntimeException();
		}
    }

    final public void start() {
		// Paint the logo image
		Bermuda.display.setCurrent(this);
		this.repaint();

		// Load data
		 Bermuda.loadData();

		// Create the state machine
		Bermuda.stateMachine=new StateMachine();

		// Determine level format version by inspecting the level data
		byte[] levelData = (byte[])Bermuda.loadResource("level");
		if (levelData != null && levelData[0]==2) // Version 2 file format
			levelVersion = 2;
		else
			levelVersion = 1; // Version 1 file format

	// Play the sound
	// Sound is optional: any failure to load or play the tune is ignored and introSound may stay
	// null.
	try {
			introSound = new Sound((byte[]) Bermuda.loadResource("intro.ott"), Sound.FORMAT_TONE);
			introSound.play(0);
		} catch (Exception e) {
		}

		scroll = 0;
		// -1 differs from every scroll value, so the first help paint always draws.
		drawnScroll = -1;

			// serviceRepaints completes this paint before state becomes 2 and the loading loop
			// starts.
			state = 1;
		this.repaint();
			this.serviceRepaints();
		state = 2;
		// Schedule the loading loop
		Bermuda.display.callSerially(this);
	}

    /**
     * Each call reschedules itself with callSerially while state is 2 or 3, so the loop ends at
     * state 4. For level format 1 it loads one step per call, 0 through 10, and progress stops at
     * 11.
     */
    final public void run() {
	if (state == 2 || state == 3) {
	    this.repaint();
	    this.serviceRepaints();
	    Bermuda.display.callSerially(this);
	    if (progress < 11) {
		if (levelVersion == 1) {
		    // Load one step of level data
		    ((Level) Bermuda.stateMachine.findState("Level")).loadStep(progress);
		}
		progress++;
	    }
	    try {Thread.sleep(5);} catch (InterruptedException ie) {}
	}
    }

    /**
     * Wraps text greedily, one character at a time. A newline forces a break. When a character
     * would overflow width, a space ends the line and is dropped; any other character carries the
     * partial word after the last space onto a new line. For example, "ab cd" followed by an
     * overflowing 'e' emits "ab" and continues with "cde".
     */
    public static final java.util.Vector wrapLines(String text, Font font, int width) {
	java.util.Vector wrappedLines=new java.util.Vector();
	try {
	    StringBuffer lineSoFar = new StringBuffer();
	    for (int l=0;l<text.length();l++) {
		char c=text.charAt(l);
		if (c=='\n') {
		    wrappedLines.addElement(lineSoFar.toString());
		    lineSoFar = new StringBuffer();
		}
		else {
		    if (font.stringWidth(lineSoFar.toString()+c) <= width)
			lineSoFar.append(c);
		    else {
			if (c==' ') {
			    wrappedLines.addElement(lineSoFar.toString());
			    lineSoFar = new StringBuffer();
			}
			else {
			    String line = lineSoFar.toString();
				int lastSpace = line.lastIndexOf(' ');
								// Carry the rest of the word over onto the new line
				wrappedLines.addElement(line.substring(0,lastSpace));
				line = line.substring(lastSpace+1);
				lineSoFar = new StringBuffer(line);
				lineSoFar.append(c);
		     	}
		    }
		}
	    }
	    if (lineSoFar.length()>0)
		wrappedLines.addElement(lineSoFar.toString());
	    return wrappedLines;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return wrappedLines;
    }

    final protected void paint(Graphics g) {
	// The logo is drawn once and its reference dropped, so later paints skip this block.
	if (needsRedraw) {
	    g.setColor(0x344238);
	    g.fillRect(0, 0, 128, 128);

	    g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
	    logo = null; // no need for the logo anymore, save memory
		g.setClip(0,0,128,128);
	    g.setColor(0xE9F3F0);
	    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	    g.drawString("[H]ILFE", 0, 108, Graphics.BOTTOM | Graphics.LEFT);
	    g.drawString("[P]LAY", 0, 120, Graphics.BOTTOM | Graphics.LEFT);



	    needsRedraw = false;
		}
	if (state == 3 && drawnScroll != scroll) {
	    drawnScroll = scroll;
	    int LINE_SPACING = 2;
	    final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    g.setFont(font);
	    g.setClip(0, 0, 128, 128);
	    g.setColor(0x5B837C);
	    g.fillRect(0, 0, 128, 122);
	    g.setColor(0x344238);
	    g.fillRect(0, 119-font.getHeight()-LINE_SPACING, 128, 128);

	    g.setColor(0xE9F3F0);
	    g.drawString("[P]LAY", 0, 120, Graphics.BOTTOM | Graphics.LEFT);
	    g.setClip(0, 0, 128, 119-font.getHeight()-LINE_SPACING);

	    // Lines are wrapped once and cached. Language 1 selects the help text; any other value
	    // selects the placeholder.
	    String text = (Bermuda.language == 1) ? helpText : placeholder;
	    if (lines==null) {
		lines = wrapLines(text, font, 124);
		lineCount = lines.size();
	    }
	    g.setColor(0xE9F3F0);
	    for (int l=0;l<lines.size();l++) {
		g.drawString((String)lines.elementAt(l), 2, (l-scroll)*font.getHeight(), Graphics.TOP | Graphics.LEFT);
	    }
	    int displayedHeight = lines.size() * font.getHeight();
	    int COLUMN_HEIGHT = 119-font.getHeight()-LINE_SPACING;
	    g.setColor(0x5AF3F9);
	    g.fillRect(126,0,2,COLUMN_HEIGHT);
	    g.setColor(0x60A3FE);
	    // Thumb height is the column height squared over the full text height, so text twice the
	    // column's height gets a thumb half its size.
	    g.fillRect(126,(scroll*COLUMN_HEIGHT)/lines.size(),2,(COLUMN_HEIGHT*COLUMN_HEIGHT)/displayedHeight);
	    g.setClip(0, 0, 128, 128);
	}
	// Draw progress bar
	g.setColor(0x60A3FE);
	// Width scales with the 11 loading steps; progress 5 gives 58 pixels.
	g.fillRect(0,122,(128 * progress) / 11,5);
    }

	/**
	 * Holding a key repeats its action, so the arrows keep scrolling.
	 */
	final protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

    final protected void keyPressed(int keyCode) {
	// Keys act only while loading or showing help. KEY_NUM4 shows help, and KEY_NUM7 starts the
	// game only after all 11 loading steps.
	if (state == 2 || state ==3) {
	    if (keyCode == Canvas.KEY_NUM4) {
		state=3;
	    }
	    else
		if (keyCode == Canvas.KEY_NUM7 && progress == 11) {
		    if (lines != null)
			lines = null;
		    // A failed stop is ignored, including a null tune when sound did not load.
		    try {
	    introSound.stop();
		    } catch (Exception e) {
		    }
		    introSound = null;
		    Bermuda.stateMachine.setState("Level");
		    state=4;
		}
		else if (keyCode == -2 && state==3) { // DOWN arrow
		    scroll += 1;
		    // Scrolling stops two lines before the end, so 20 wrapped lines allow a largest scroll
		    // of 18. lineCount stays 0 until help is first painted, which keeps scroll at 0.
		    if (scroll > lineCount-2)
			scroll = Math.max(0, lineCount-2);
		}
		else if (keyCode == -1 && state==3) { // UP arrow
		    scroll -= 1;
		    if (scroll < 0)
			scroll = 0;
		}
	}

    }
}
