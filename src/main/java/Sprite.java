/*
 * Animates images cut into equal frames for several independent slots. Each slot, chosen by ref,
 * has its own animation, frame step, timer and loop count, and trails bubble pixels. The
 * constructor loads and checks the images and builds a cumulative frame index. setSequences must
 * supply animation rows before setAnimation selects one. draw then advances the slot by elapsed
 * time, maps its global frame number to an image and cell, blits that cell with optional mirroring
 * and steps the slot's bubbles.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
    private Image[] images;
    /**
     * Shared by every Sprite and loaded by the first constructor. It holds five bubble paths, each
     * step an x offset added and a y offset subtracted.
     */
    static byte[][][] bubbleSequences = null;
    private int[] frameWidths;
    private int[] frameHeights;
    /**
     * Frame columns per image, used to turn a local frame number into a column and a row.
     */
    private byte[] framesPerImage;
    /**
     * Global index of each image's last frame; two images of 8 and 3 frames give 7 and 10.
     */
    private byte[] lastFrameIndex;

    private int[] anchorX;
    private int[] anchorY;

    /**
     * Each row holds a duration in tenths of a second, then a loop count where 0 means endless,
     * then global frame numbers.
     */
    private byte[][] sequences = null;
    private int[] currentAnimation;
    private int[] sequenceLength;
    private int[] frameStep;
    private int[] duration;
    private int[] loopCount;
    private byte[] imageIndex;
    /**
     * Zero means the slot's animation has not started timing.
     */
    private long[] frameStartTime;
    private int[] completedLoops;

    // Offset (x, y) of the bubble origin relative to the sprite
    int[] offsets;

    // Splatter info; one item for each sprite slot
    int[][][] splatters;
    /**
     * Which of the two splatter slots to overwrite next; alternates between 0 and 1.
     */
    byte[] splatterIndex;
    int count; // Number of sprite slots
    int splatterInterval; // Bubble blitting interval
    long[] lastSplatterTime;

    Sprite(String[] fileNames, int[] fWidths, int[] fHeights, int spriteCount, int bubbleRate, int[] spriteOffsets) {
	if (fileNames.length == fWidths.length
	    && fileNames.length == fHeights.length) {
	    frameWidths = fWidths;
	    frameHeights = fHeights;
	    images = new Image[fileNames.length];
	    framesPerImage = new byte[fileNames.length];
	    lastFrameIndex = new byte[fileNames.length];
	    int totalFrames = 0;

	    for ( int i = 0 ; i < fileNames.length ; i++ ) {
		Image image = Bermuda.loadImage("/" + fileNames[ i ]);
		images[ i ] = image;

		// Check valid image
		if ( image.getWidth() < 1 || image.getHeight() < 1)
		    throw new IllegalArgumentException("E:/projects/bermuda/src/Sprite.java(95) : Image width of image " + fileNames[ i ] + " has zero dimension");
		if ( image.getWidth() % frameWidths[ i ] != 0)
		    throw new IllegalArgumentException("E:/projects/bermuda/src/Sprite.java(100) : Image width of image " + fileNames[ i ] + "(" + image.getWidth() + "," + frameWidths[ i ] + ") not a multiple of frame width");
		if ( image.getHeight() % frameHeights[ i ] != 0)
		    throw new IllegalArgumentException("E:/projects/bermuda/src/Sprite.java(106) : Image height of image " + fileNames[ i ] + "(" + image.getHeight() + "," + frameHeights[ i ] + ") not a multiple of frame height");
		framesPerImage[ i ] = (byte)(image.getWidth() / frameWidths[ i ]);
		// Counts the full grid of rows times columns, numbering frames row by row across the
		// images in order.
		totalFrames += (image.getWidth() / frameWidths[ i ]) * (image.getHeight() / frameHeights[ i ]);
		lastFrameIndex[ i ] = (byte) (totalFrames - 1);
	    }

	    count = spriteCount;
	    currentAnimation = new int[ count ];
	    sequenceLength = new int[ count ];
	    frameStep = new int[ count ];
	    duration = new int[ count ];
	    loopCount = new int[ count ];
	    imageIndex = new byte[ count ];
	    anchorX = new int[ count ];
	    anchorY = new int[ count ];
	    frameStartTime = new long[ count ];
	    completedLoops = new int[ count ];
	    for ( int i = 0 ; i < count ; i++ ) {
		currentAnimation[ i ] = -1;
		sequenceLength[ i ] = 0;
		frameStep[ i ] = -1;
		duration[ i ] = 0;
		loopCount[ i ] = 0;
		imageIndex[ i ] = 0;
		frameStartTime[ i ] = 0;
		completedLoops[ i ] = 0;
		// Initial anchor uses image 0, since imageIndex is 0 here.
		anchorX[ i ] = frameWidths[ imageIndex[ i ] ] / 2;
		anchorY[ i ] = frameHeights[ imageIndex[ i ] ];
	    }
	    sequences = null;
	    if ( bubbleSequences == null ) {
		bubbleSequences = new byte[ 5 ][][];
		bubbleSequences[ 0 ] = (byte[][])Bermuda.loadResource("bubble1");
		bubbleSequences[ 1 ] = (byte[][])Bermuda.loadResource("bubble2");
		bubbleSequences[ 2 ] = (byte[][])Bermuda.loadResource("bubble3");
		bubbleSequences[ 3 ] = (byte[][])Bermuda.loadResource("bubble4");
		bubbleSequences[ 4 ] = (byte[][])Bermuda.loadResource("bubble5");
	    }
	    int BUBBLE_SPLATTERS = 2; // Two bubble splatter "slots" for each sprite slot
	    splatters = new int[ count ][][];
	    splatterIndex = new byte[ count ];
	    lastSplatterTime = new long[ count ];
	    for ( int i = 0 ; i < count ; i++ ) {
		splatters[ i ] = new int[ BUBBLE_SPLATTERS ][];
		for ( int j = 0 ; j < BUBBLE_SPLATTERS ; j++ ) {
		    splatters[ i ][ j ] = new int[ 4 ];
		    splatters[ i ][ j ][ 0 ] = -1; // Splatter position x
		    splatters[ i ][ j ][ 1 ] = -1; // Splatter position y
		    splatters[ i ][ j ][ 2 ] = -1; // Bubble sequence type
		    splatters[ i ][ j ][ 3 ] = -1; // Bubble sequence step
		}
		splatterIndex[ i ] = 0;
		lastSplatterTime[ i ] = 0;
	    }
	    // Rate is bubbles per second, so 4 gives a 250 ms interval; zero or less turns bubbles
	    // off.
	    if (bubbleRate > 0)
		splatterInterval = 1000 / bubbleRate; // Number of milliseconds between bubble splatters
	    else
		splatterInterval = -1;
	    offsets = spriteOffsets;
	}
	else
	    throw new IllegalArgumentException("E:/projects/bermuda/src/Sprite.java(73) : Sprite definition error: number of frame widths and heights must equal the number of images");
    }

    final public void setSequences(byte[][] animSequences) {
	sequences = animSequences;
    }

    public final int getAnimation(int ref) {
    	return currentAnimation[ref];
    }


    /**
     * An endless animation, with loop count 0, never finishes.
     */
    final public boolean isFinished(int ref) {
    	return (loopCount[ref] != 0 && completedLoops[ref] >= loopCount[ref]);
    }


    /**
     * Only a change of number resets timing, so calling this every frame with the same value does
     * not restart the animation. For example, a row {5, 0, 3, 4, 5} plays 500 ms over 3 frames,
     * endlessly.
     */
    final public void setAnimation(int number, int ref) {
	if (currentAnimation[ref] !=  number) {
	    currentAnimation[ref] = number;
	    // Initialise duration etc. to values for new animation
	    if ( currentAnimation[ ref ] >= 0 ) {
		duration       [ ref ] = sequences[ currentAnimation[ ref ] ][ 0 ] * 100;
		loopCount      [ ref ] = sequences[ currentAnimation[ ref ] ][ 1 ];
		sequenceLength [ ref ] = sequences[ currentAnimation[ ref ] ].length - 2;
	    }
	    frameStartTime [ ref ] = 0;
	    completedLoops [ ref ] = 0;
	    frameStep      [ ref ] = 0;
	}
    }

    final public void draw(Graphics g, int x, int y, int viewX, int viewY, boolean reverseDirection, int ref) {
	int screenX = x - viewX;
	int screenY = y - viewY;
	// A slot with no animation draws nothing and emits no bubbles.
	if (currentAnimation[ref] == -1) return;
	long currentTime = System.currentTimeMillis();
	if ((loopCount[ref] == 0 || completedLoops[ref] < loopCount[ref]) && duration[ref] > 0) {
	    if (frameStartTime[ref] == 0) {
		frameStartTime[ref] = currentTime;
		frameStep[ref] = 0;
	    }
	    else if ((int)(currentTime - frameStartTime[ref]) > duration[ref] / sequenceLength[ref]) {
		frameStep[ref]++;
		if (frameStep[ref] >= sequenceLength[ref]) {
		    completedLoops[ref]++;
		    if (loopCount[ref] != 0 && completedLoops[ref] >= loopCount[ref]){
			frameStep[ref]--; // From finished frame, don't wrap around
    }
		    else
			frameStep[ref] = 0; // Wrap around to start of the sequence
    }
		frameStartTime[ref] = currentTime;
    }
	}
	int subFrameNumber = sequences[currentAnimation[ref]][frameStep[ref] + 2]; // sequences[currentAnimation][0... are speed and loop count
	imageIndex[ref] = 0;
	// Finds the first image whose last index reaches the number. With last indices 7 and 10, frame
	// 9 maps to image 1, local frame 1.
	for (int i=0; i < lastFrameIndex.length;i++) {
	    if (subFrameNumber <= lastFrameIndex[i]) {
		// Make the frame number relative to the first frame of its image
		if (imageIndex[ref] >= 1)
		    subFrameNumber -= lastFrameIndex[i-1] + 1;
		break;
	    }
	    imageIndex[ref]++;
	}

	anchorX[ref] = frameWidths[imageIndex[ref]] / 2;
	anchorY[ref] = frameHeights[imageIndex[ref]] / 2;
	if (splatterInterval > 0) {
	    if (lastSplatterTime[ref] == 0)
		lastSplatterTime[ref] = currentTime; // Do nothing on the first time through...
	    else {
		// Counts the whole intervals elapsed and emits one bubble per interval into alternating
		// slots, so only the latest two survive.
		long timeDiff = (currentTime - lastSplatterTime[ref]) / splatterInterval;
		if (timeDiff > 0) {
		    // Emit some bubbles
		    lastSplatterTime[ref] = currentTime;
		    for (int i=0; i < timeDiff; i++) {
			// Bubble origins are in world coordinates: the frame's top-left plus the sprite
			// offset, measured from the right edge when mirrored.
			splatters[ref][splatterIndex[ref]][0] = x - anchorX[ref];
			splatters[ref][splatterIndex[ref]][1] = y - anchorY[ref];
			if (reverseDirection)
			    splatters[ref][splatterIndex[ref]][0] += frameWidths[imageIndex[ref]] - offsets[0];
			else
			    splatters[ref][splatterIndex[ref]][0] += offsets[0];
			splatters[ref][splatterIndex[ref]][1] += offsets[1];
			splatters[ref][splatterIndex[ref]][2] = Math.abs(Bermuda.random.nextInt()) % bubbleSequences.length;
			splatters[ref][splatterIndex[ref]][3] = 0;
			splatterIndex[ref] = (byte)((splatterIndex[ref] + 1) % 2);
		    }
		}
	    }
	}
	// The whole image is flipped, so the column is mirrored too; with 4 columns, local frame 1
	// uses column 2.
	int offsetX = reverseDirection ? (framesPerImage[imageIndex[ref]] - 1 - (subFrameNumber % framesPerImage[imageIndex[ref]])) * frameWidths[imageIndex[ref]] : (subFrameNumber % framesPerImage[imageIndex[ref]]) * frameWidths[imageIndex[ref]];
	int offsetY = (subFrameNumber / framesPerImage[imageIndex[ref]]) * frameHeights[imageIndex[ref]];
	// The clip confines the blit to one cell within the top 111 rows, and the image is offset so
	// that the chosen cell lands inside it.
	g.setClip(screenX - anchorX[ref], screenY - anchorY[ref], frameWidths[imageIndex[ref]], frameHeights[imageIndex[ref]]);
	if (screenY - anchorY[ref] < 0)
	    g.clipRect(0, 0, 128, 128);
	g.clipRect(0, 0, 128, 111);
	DirectUtils.getDirectGraphics(g).drawImage(images[imageIndex[ref]], screenX - anchorX[ref] - offsetX, screenY - anchorY[ref] - offsetY, 0, reverseDirection ? DirectGraphics.FLIP_HORIZONTAL : 0);

	g.setClip(0, 0, 128, 111);
	g.setColor(0xFFFFFF);
	for (int i=0; i < 2; i++) {
	    // Each live bubble is drawn as one pixel and moves one step per draw. It ends when its
	    // path runs out or its world y falls below 48.
	    if (splatters[ref][i][2] != -1 && splatters[ref][i][3] >= 0 && splatters[ref][i][3] < bubbleSequences[splatters[ref][i][2]].length) {
		int pixelX = splatters[ref][i][0] + bubbleSequences[splatters[ref][i][2]][splatters[ref][i][3]][0] - viewX;
		int pixelY = splatters[ref][i][1] - bubbleSequences[splatters[ref][i][2]][splatters[ref][i][3]][1];
		if (pixelY < 48)
		    splatters[ref][i][3] = -1;
		else {
		    pixelY -= viewY;
		    g.drawLine(pixelX, pixelY, pixelX, pixelY);
		    splatters[ref][i][3]++;
		}
	    }
	}
    }
}
