/*
 * Runs one level of a diving game on a 128x128 full-screen canvas, with a 111-pixel play area
 * above a status strip. loadStep builds the tile map, the object table, the item paths, the bubble
 * columns and the sprites in eleven dependent steps. reset restarts play and schedules a
 * fixed-rate 70 ms Timer task built from this object; each paint first calls update, which
 * advances time, movement, collision, oxygen, pickups and the harpoon, and then draws the world,
 * the HUD and any overlay. In pause state paint draws a one-pixel-per-tile overview map instead.
 * Positions use thousandths of a tile, where 1000 units make one 16-pixel tile, so a pixel
 * coordinate is 16*pos/1000. objectData and objectPositions are shared by painting, update,
 * updateCellFlags and applyCellEffects, and item positions are only refreshed while items are
 * painted.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level extends FullCanvas implements Screen, Runnable {
	/**
	 * Diver sprite in slot 0. Animations 0 to 3 are idle and swimming (1 horizontal, 2 up, 3
	 * down), 5 is dying and 6 is dead, waiting for a key.
	 */
	private Sprite mainSprites;
	private static Image statusImage;
	/**
	 * The saved* values are what the status strip last showed; paint compares them with the live
	 * values to decide whether the strip must be redrawn.
	 */
	private int savedScore;
	private int savedLives;
	private int savedAmmo;
	private int savedDepth;
	/**
	 * Sum of the value of every treasure object (types 8, 9 and 10), computed in loadStep step 5.
	 */
	private int targetScore = 0;
	/**
	 * Treasure value picked up so far; once it reaches targetScore, surfacing wins the level.
	 */
	private int collectedBonus;
	private boolean needsHudRedraw;
	private boolean showPauseScreen;
	/**
	 * Velocity in position units per second, capped at +/-3000 (three tiles per second) in update.
	 */
	private int speedX;
	private int speedY;
	private int posX;
	private int posY;
	/**
	 * Last point where the diver was in an air cell (flag 4); a dead diver reappears here.
	 */
	private int respawnX;
	private int respawnY;
	/**
	 * Code of the held key, or 0 when none is held; update feeds it to handleKey on every tick.
	 */
	private int heldKey;
	private boolean keyActive;
	/**
	 * Diver's on-screen pixel position, used to place hint messages.
	 */
	private int screenX;
	private int screenY;
	/**
	 * Three path tables of pixel offsets that moving items follow; the offsets are halved when
	 * loaded.
	 */
	private byte[][][] itemFrames;
	/**
	 * Per object: index of its path table, cycle length in seconds (18 to 22) and phase offset in
	 * seconds (0 to 4).
	 */
	private byte[][] itemAnim;
	private boolean[] itemFlip;
	/**
	 * Two lists of bubble columns, each entry holding {tile x, tile y, phase offset in 100 ms
	 * units, base period 35 to 44}.
	 */
	private byte[][][] bubbleFrames;
	private int countType8;
	/**
	 * Polyline shapes for the bubble columns; paint walks them from point 1 onward and anchors the
	 * line at the column base.
	 */
	private byte[][][] bubbleShapes;
	/**
	 * Harpoon firing point, current point and direction, in position units; the direction is per
	 * mille, so 700 means 0.7 tile per tile of travel.
	 */
	private int[] harpoonStart = new int[] { 0, 0 };
	private int[] harpoonPos = new int[] { 0, 0 };
	private int[] harpoonVel = new int[] { 0, 0 };
	/**
	 * 3 means ready, 4 means in flight, and 1 then 2 are the two splash stages; update moves a
	 * splash from 1 to 2 and then to 3.
	 */
	private int harpoonState;
	private long harpoonStartTime;
	/**
	 * Loaded once and kept across levels because the field is static.
	 */
	private static Image[] splatterImages = null;
	/**
	 * Start point in position units: 6000/4000 is tile column 6, row 4, pixel (96, 64), and depth
	 * 4 - 3 = 1 on the HUD.
	 */
	private int initialX = 6000;
	private int initialY = 4000;
	/**
	 * Diver's hazard box (+/-600 by +/-150 units), written by updateCellFlags.
	 */
	private int boxMinX = -1000;
	private int boxMinY = -1000;
	private int boxMaxX = -1000;
	private int boxMaxY = -1000;
	/**
	 * 2 means facing right and 1 means facing left; it follows the sign of speedX.
	 */
	private int facing = 2;
	/**
	 * Bits set by updateCellFlags: 1 solid tile, 2 layer-0 tile bit 64, 4 layer-1 tile bit 64
	 * (air), 8 objects of types 0 to 3, 16 type 4, 32 types 5 and 6, 64 type 7 picked up,
	 * 128/256/512 treasures of types 8/9/10 picked up, 1024 type 11 picked up.
	 */
	private int cellFlags = 0;
	/**
	 * The countType* fields count pickups during the current tick only; countType11 grows by 5 for
	 * each pickup and is added to ammo.
	 */
	private int countType7;
	private int countType9;
	private int countType10;
	private int countType11;
	private Timer frameTimer;
	/**
	 * Re-entrancy guard so a repaint that overlaps a running update skips it.
	 */
	private boolean updating;
	/**
	 * Game time of the previous tick; -1 means the next update only records the time and moves
	 * nothing.
	 */
	private long lastUpdateTime;
	/**
	 * Wall-clock time minus all paused time, so pausing does not age timers, oxygen or the
	 * harpoon.
	 */
	private long gameTime;
	private long pausedTime;
	/**
	 * Holds the wall-clock time at pause and is reused to hold the pause length on resume.
	 */
	private long pauseStart;
	private int rows;
	private int cols;
	private Sprite itemSprites;
	private byte[][] objectData;
	private int[][] objectPositions;
	/**
	 * Indexed [layer][row][column]; bit 128 in layer 0 marks a solid tile.
	 */
	byte[][][] tileMap;
	/**
	 * Two-slot output buffer that slideToFree fills with the last free position.
	 */
	private int[] collisionOut;
	private boolean running;
	/**
	 * Compared with != against the literal texts, that is by reference, so a hint is shown again
	 * only when the stored reference differs.
	 */
	private String lastMessage;
	private boolean restartRequested;
	private boolean levelWon;
	// Zustände
	private int gameState;
	/**
	 * State restored when the pause ends.
	 */
	private int previousState = 0;
	/**
	 * Oxygen bar; each frame its progress is set to oxygen/1000, giving 0 to 100.
	 */
	private ProgressBar hud;
	
	/**
	 * Bubble columns alternate between these two colours by index.
	 */
	private static int[] colorPalette = { 0xA2C3FF, 0xD0E2FA };

	/**
	 * Last six camera targets per axis for smoothing; an index of -1 makes the next call refill
	 * the whole history.
	 */
	private int[] xHistory = new int[6];
	private int[] yHistory = new int[6];
	private byte xHistoryIndex = -1;
	private byte yHistoryIndex = -1;
	private int colorIndex = 0;

	// Farbgebung
	int[] colorCycle = { 0x15F946, 0xF32B51 };

	/**
	 * Loading is split into steps 0 to 10 that depend on earlier ones: steps 2 and 3 need the map
	 * from step 1, steps 6 and 9 size their arrays from objectData built in step 5, and step 10
	 * needs the sprites from steps 7 and 9. System.gc runs before each step to free memory from
	 * the previous one.
	 */
	public final void loadStep(int step) {
		System.gc();
		switch (step) {
		case 0:
			// Only level 1 loads anything here; for other levels tileMap stays as it was.
			if (Bermuda.levelNumber == 1) {
				Bermuda.instance.loadImages(new String[] { "plane1.png", "plane2.png" });
			}
			break;
		case 1:
			if (Bermuda.levelNumber == 1) {
				tileMap = new byte[][][] { (byte[][]) Bermuda.loadResource("layer0"),
						(byte[][]) Bermuda.loadResource("layer1")
				};
			}
			break;
		case 2:
			Bermuda.instance.setTiles(tileMap, Bermuda.levelNumber);
			break;
		case 3:
			// Map size in pixels is tiles times 16; for example 40 rows give a map 640 pixels
			// high.
			this.rows = this.tileMap[0].length;
			this.cols = this.tileMap[0][0].length;
			Bermuda.mapHeight = this.rows * 16;
			Bermuda.mapWidth = this.cols * 16;
			break;
		case 4:
			// A failed image load becomes an unchecked RuntimeException, so loading stops at this
			// step; the break sits inside try because every path out of the catch throws.
			try {
				statusImage = Image.createImage("/status.png");
				break;
			} catch (Exception e) {
				throw new RuntimeException();
			}
		case 5: {
			byte[][][] rawSpriteData;
			byte[] objectTypes;
			// Twelve object groups are loaded, and group index n gets type n, so the object table
			// ends up sorted by type, which applyCellEffects relies on.
			rawSpriteData = new byte[12][][];
			objectTypes = new byte[12];
			rawSpriteData[0] = (byte[][]) Bermuda
					.loadResource("obj0");
			objectTypes[0] = 0;

			rawSpriteData[1] = (byte[][]) Bermuda.loadResource("obj1");
			objectTypes[1] = 1;

			rawSpriteData[2] = (byte[][]) Bermuda.loadResource("obj2");
			objectTypes[2] = 2;

			rawSpriteData[3] = (byte[][]) Bermuda
					.loadResource("obj3");
			objectTypes[3] = 3;

			rawSpriteData[4] = (byte[][]) Bermuda
					.loadResource("obj4");
			objectTypes[4] = 4;

			rawSpriteData[5] = (byte[][]) Bermuda
					.loadResource("obj5");
			objectTypes[5] = 5;

			rawSpriteData[6] = (byte[][]) Bermuda
					.loadResource("obj6");
			objectTypes[6] = 6;

			rawSpriteData[7] = (byte[][]) Bermuda
					.loadResource("obj7");
			objectTypes[7] = 7;

			rawSpriteData[8] = (byte[][]) Bermuda
					.loadResource("obj8");
			objectTypes[8] = 8;

			rawSpriteData[9] = (byte[][]) Bermuda
					.loadResource("obj9");
			objectTypes[9] = 9;

			rawSpriteData[10] = (byte[][]) Bermuda
					.loadResource("obj10");
			objectTypes[10] = 10;

			rawSpriteData[11] = (byte[][]) Bermuda
					.loadResource("obj11");
			objectTypes[11] = 11;

			int totalObjects = 0;

			// Sum the group sizes first so both tables can be sized before they are filled.
			for (int group = 0; group < rawSpriteData.length; ++group) {
				totalObjects += rawSpriteData[group].length;
			}

			this.objectData = new byte[totalObjects][];
			this.objectPositions = new int[totalObjects][];
			int objectIndex = 0;
			this.targetScore = 0;

			int group = 0;
			while (group < rawSpriteData.length) {
				// Each raw entry is {row, column}; it becomes {type, state 1 = active, row,
				// column}, and paint reads index 3 as x and index 2 as y.
				byte objectType = objectTypes[group];
				int k = 0;

				while (true) {
					if (k >= rawSpriteData[group].length) {
						// Schatzwert der Gruppe zum Levelziel addieren
						switch (objectType) {
						case 8:
							this.targetScore += 75 * rawSpriteData[group].length;
							break;
						case 9:
							this.targetScore += 300 * rawSpriteData[group].length;
							break;
						case 10:
							this.targetScore += 750 * rawSpriteData[group].length;
						}

						++group;
						break;
					}

					this.objectData[objectIndex] = new byte[] { objectType, 1, rawSpriteData[group][k][0],
							rawSpriteData[group][k][1] };
					// -1000 marks a position not yet computed; paint replaces it once the item is
					// drawn, and the third slot is the respawn timer in ms.
					this.objectPositions[objectIndex] = new int[] { -1000, -1000, 0 };
					++objectIndex;
					++k;
				}
			}

			rawSpriteData = null;
			objectTypes = null;
			break;
		}
		case 6:
			itemFrames = new byte[3][][];
			this.itemFrames[0] = (byte[][]) Bermuda.loadResource("path1");
			this.itemFrames[1] = (byte[][]) Bermuda.loadResource("path2");
			this.itemFrames[2] = (byte[][]) Bermuda.loadResource("path3");

			for (int set = 0; set < this.itemFrames.length; ++set) {
				for (int frame = 0; frame < this.itemFrames[set].length; ++frame) {
					// Halved offsets: a stored offset of 20 moves the item 10 pixels.
					this.itemFrames[set][frame][0] /= 2;
					this.itemFrames[set][frame][1] /= 2;
				}
			}

			this.itemAnim = new byte[this.objectData.length][];
			this.itemFlip = new boolean[this.objectData.length];

			for (int i = 0; i < this.objectData.length; ++i) {
				this.itemFlip[i] = false;
				this.itemAnim[i] = new byte[3];
				// Math.abs on a random int keeps the modulo non-negative for all but
				// Integer.MIN_VALUE.
				this.itemAnim[i][0] = (byte) (Math
						.abs(Bermuda.random.nextInt()) % this.itemFrames.length);
				this.itemAnim[i][1] = (byte) (Math
						.abs(Bermuda.random.nextInt()) % 5 + 18);
				this.itemAnim[i][2] = (byte) (Math
						.abs(Bermuda.random.nextInt()) % 5);
			}
			break;
		case 7:
			this.mainSprites = new Sprite(
					new String[] { "diver.png" },
					new int[] { 39 }, new int[] { 12 }, 1, 3, new int[] { 27, 1 });
			break;
			
		case 8: {
			 this.bubbleShapes = (byte[][][]) Bermuda.loadResource("bubble_shape");
			 this.bubbleFrames = new byte[2][][];
			 byte[][] firstPositions = (byte[][]) Bermuda
						.loadResource("bubble_pos1");
			 byte[][] secondPositions = (byte[][]) Bermuda
						.loadResource("bubble_pos2");
			 this.bubbleFrames[0] = new byte[firstPositions.length][];
			 this.bubbleFrames[1] = new byte[secondPositions.length][];
			 byte[][][] positions = new byte[][][] { firstPositions, secondPositions };
			 
			 for(int list = 0; list < positions.length; ++list) {
			   for(int k = 0; k < this.bubbleFrames[list].length; ++k) {
			     this.bubbleFrames[list][k] = new byte[4];
			     // The loaded entries store the row first; this swap puts the column at index 0 so
			     // paint can read {x, y}.
			     this.bubbleFrames[list][k][0] = positions[list][k][1];
			     this.bubbleFrames[list][k][1] = positions[list][k][0];
			     this.bubbleFrames[list][k][2] = (byte)(Math.abs(Bermuda.random.nextInt()) % this.bubbleShapes.length);
			     this.bubbleFrames[list][k][3] = (byte)(Math.abs(Bermuda.random.nextInt()) % 10 + 35);
			   }
			 }
			 firstPositions = null;
			 secondPositions = null;
			 // Guarded by null because the images are static and survive reloads.
			 if (splatterImages == null) {
			   splatterImages = new Image[2];
			   splatterImages[0] = Bermuda.loadImage("/splatter0.png");
			   splatterImages[1] = Bermuda.loadImage("/splatter1.png");
			 }
			 break;
			}
		case 9:
			// One sprite slot per object, so the object index doubles as the slot index in paint.
			this.itemSprites = new Sprite(
					new String[] { "items1.png", "items2.png" },
					new int[] { 20, 16 }, new int[] { 13, 16 },
					this.objectData.length, 2, new int[] { 0, 8 });

			break;
		case 10:
			this.mainSprites.setSequences(new byte[][] { { 5, 0, 0 }, { 4, 0, 1, 2 }, { 4, 0, 3 }, { 4, 0, 4 },
					{ 5, 0, 0 }, { 10, 1, 5, 6 }, { 10, 0, 7 } });
			// Item animations 0 to 11 show each object type; 12 to 16 are the shot variants chosen
			// in paint for state-2 objects.
			this.itemSprites.setSequences(new byte[][] { { 10, 0, 0 }, { 10, 0, 1 }, { 10, 0, 2 }, { 10, 0, 3 },
					{ 10, 0, 4 }, { 10, 0, 5 }, { 10, 0, 6 }, { 10, 0, 7 }, { 10, 0, 8 }, { 10, 0, 9 },
					{ 10, 0, 10 }, { 10, 0, 11 }, { 10, 0, 0 }, { 10, 0, 2 }, { 10, 0, 4 }, { 10, 0, 5 },
					{ 10, 0, 6 } });
			// Nothing is drawn until reset sets running again.
			this.running = false;
			break;
		}

	}

	public Level() {
		this.collisionOut = new int[2];
		// Oxygen bar; its progress and fill colour are changed every tick by paint and
		// applyCellEffects.
		this.hud =  new ProgressBar("",
			 8, 113, 92, 4, 0, 0x15F946, 0x1E1C16, 0x1E1C16);
	}

	/**
	 * reset needs the data from every loadStep step, so show must not run before loading finishes.
	 */
	public final void show() {
		this.reset();
		Bermuda.display.setCurrent(this);
	}

	/**
	 * Assumes show has run, because it cancels the timer that reset created.
	 */
	public final void hide() {
		this.running = false;
		this.frameTimer.cancel();
		this.frameTimer = null;
	}

	public final String getTitle() {
		return "Level";
	}

	protected final void resetStartPosition() {
		// Only level 1 sets a start point; other levels keep the previous values.
		if (Bermuda.levelNumber == 1) {
			this.initialX = 6000;
			this.initialY = 4000;
		}

	}

	/**
	 * Restores lives, score, oxygen, ammo and every object to active, puts the diver at the start
	 * point, clears the timers and then starts a new frame timer.
	 */
	public final void reset() {
		Bermuda.levelsCleared = 0;
		Bermuda.lives = 3;
		Bermuda.score = 0;
		Bermuda.oxygen = 100000;
		Bermuda.ammo = 5;
		this.collectedBonus = 0;
		this.cellFlags = 0;
		this.countType7 = 0;
		this.countType8 = 0;
		this.countType9 = 0;
		this.countType10 = 0;
		this.countType11 = 0;

		for (int i = 0; i < this.objectData.length; ++i) {
			this.objectData[i][1] = 1;
		}

		this.speedX = 0;
		this.speedY = 0;
		this.resetStartPosition();
		this.posX = this.initialX;
		this.posY = this.initialY;
		this.respawnX = this.posX;
		this.respawnY = this.posY;
		// -1 makes the first update only take a time base, so the first step never sees a huge
		// elapsed time.
		this.lastUpdateTime = -1L;
		this.gameTime = 0L;
		this.pausedTime = 0L;
		this.pauseStart = 0L;
		this.screenX = 0;
		this.screenY = 0;
		this.xHistoryIndex = -1;
		this.yHistoryIndex = -1;
		this.mainSprites.setAnimation(0, 0);
		this.savedLives = Bermuda.lives;
		this.savedScore = Bermuda.score;
		this.savedAmmo = Bermuda.ammo;
		// With initialY 4000, depth starts at 4 - 3 = 1.
		this.savedDepth = this.initialY / 1000 - 3;
		this.needsHudRedraw = true;
		this.showPauseScreen = false;
		// 3 leaves the harpoon ready to fire.
		this.harpoonState = 3;
		this.harpoonStartTime = 0L;
		this.heldKey = 0;
		this.running = true;
		this.gameState = 1;
		this.keyActive = false;
		this.levelWon = false;
		this.restartRequested = false;
		Bermuda.startTime = System
				.currentTimeMillis();
		// The old timer is cancelled first so only one timer schedules repaints; a 70 ms period
		// gives about 14 frames per second.
		if (this.frameTimer != null) {
			this.frameTimer.cancel();
			this.frameTimer = null;
		}

		this.updating = false;
		this.frameTimer = new Timer();
		this.frameTimer.scheduleAtFixedRate(new RunnableTask(this), 70L, 70L);
	}

	/**
	 * Game logic runs inside paint: update runs first, and when it reports nothing new (first
	 * tick, an update already running, or not running) nothing is drawn.
	 */
	protected final void paint(Graphics graphics) {
		if (!this.running) {
			return;
		}
		
		try {
			// Update-Methode prüfen/erzwingen
			if (!this.update()) {
				return;
			}

			// Position units become pixels: posX 6000 gives 16 * 6000 / 1000 = 96.
			final int playerX = 16 * this.posX / 1000;
			final int playerY = 16 * this.posY / 1000;
			final int xOff = this.clampViewX(playerX);
			final int yOff = this.clampViewY(playerY);

			switch (this.gameState) {
			case 1: // playing
			case 2: // gameOver
				// 1) Tiles zeichnen
				Bermuda.instance.paint(graphics, xOff, yOff);
				// Clip to the 111-pixel play area so sprites do not spill onto the status strip.
				graphics.setClip(0, 0, 128, 111);

				// 2) Items zeichnen
				for (int i = 0; i < this.objectData.length; ++i) {
					// State 1 is an active object and state 2 is a shot one waiting to respawn;
					// state 0 (picked up) is not drawn.
					if (this.objectData[i][1] == 1 || this.objectData[i][1] == 2) {
						int px, py;
						int sx;
						int sy;

						if (this.objectData[i][1] == 1) {
							// An active item sits at its tile centre: column 6 gives 16 * 6 + 8 =
							// 104 pixels.
							px = 16
									* this.objectData[i][3] + 8;
							py = 16
									* this.objectData[i][2] + 8;
							// Types up to 6 swim along a path. Frame = length * ((gameTime +
							// 1000*phase) % (1000*cycle)) / (1000*cycle); for 8 frames, a 20 s
							// cycle, phase 2 and gameTime 5000 that is 8 * 7000 / 20000 = 2.
							if (this.objectData[i][0] <= 6) {
								int frameIdx = this.itemFrames[this.itemAnim[i][0]].length
										* (int) ((this.gameTime + 1000L * this.itemAnim[i][2])
												% (1000 * this.itemAnim[i][1]))
										/ (1000 * this.itemAnim[i][1]);
								px += this.itemFrames[this.itemAnim[i][0]][frameIdx][0];
								py += this.itemFrames[this.itemAnim[i][0]][frameIdx][1];
								// The item faces the way its x offset is moving; with equal
								// offsets the previous flip stays.
								if (frameIdx > 0) {
									if (this.itemFrames[this.itemAnim[i][0]][frameIdx][0] > this.itemFrames[this.itemAnim[i][0]][frameIdx - 1][0]) {
										this.itemFlip[i] = true;
									}

									if (this.itemFrames[this.itemAnim[i][0]][frameIdx][0] < this.itemFrames[this.itemAnim[i][0]][frameIdx - 1][0]) {
										this.itemFlip[i] = false;
									}
								}
							}

							sx = px - xOff;
							sy = py - yOff;
							// The drawn pixel position goes back to position units (104 becomes
							// 6500), and hit and pickup tests use it, so an item that is never
							// drawn is never hit.
							this.objectPositions[i][0] = 1000 * px / 16;
							this.objectPositions[i][1] = 1000 * py / 16;
						} else {
							// A shot item stays frozen where it was hit.
							px = 16 * this.objectPositions[i][0]
									/ 1000;
							py = 16 * this.objectPositions[i][1]
									/ 1000;
							sx = px - xOff;
							sy = py - yOff;
						}

						// Skip items well outside the 128-pixel view; the margins allow for sprite
						// size.
						if (sx > -17 && sx < 145 && sy > -8
								&& sy < 136) {
							if (this.objectData[i][1] == 1) {
								this.itemSprites.setAnimation(
										this.objectData[i][0], i);
							} else {
								switch (this.objectData[i][0]) {
								case 2:
									this.itemSprites.setAnimation(13, i);
									break;
								case 4:
									this.itemSprites.setAnimation(14, i);
									break;
								case 5:
									this.itemSprites.setAnimation(15, i);
									break;
								case 6:
									this.itemSprites.setAnimation(16, i);
									break;
								default:
									this.itemSprites.setAnimation(12, i);
								}
							}

							this.itemSprites.draw(graphics, px, py, xOff,
									yOff, this.itemFlip[i], i);
						}
					}
				}

				// 3) Bubbles
				for (int dir = 0; dir < 2; ++dir) {
					for (int i = 0; i < this.bubbleFrames[dir].length; ++i) {
						// Columns are drawn from their tile corner; columns whose base lies off
						// screen are skipped.
						final int bx = 16 * this.bubbleFrames[dir][i][0];
						final int by = 16 * this.bubbleFrames[dir][i][1];
						final int sx = bx - xOff;
						final int sy = by - yOff;
						if (sx <= -30 || sx >= 158 || sy <= 0 || sy >= 169) {
							continue;
						}

						int colorIndex = i % colorPalette.length;
						graphics.setColor(colorPalette[colorIndex]);
						// Three stacked bubble lines per column, each cycling with its own period
						// of 100 * (base + segment) ms.
						for (int segment = 0; segment < 3; segment++) {
							int x0 = sx, y0 = sy;
							int period = 100 * (this.bubbleFrames[dir][i][3] + segment);
							int phase = (int) ((this.gameTime + 100L * this.bubbleFrames[dir][i][2]) % period);
							// Phase picks a shape, walked from last to first: with 4 shapes, a
							// 4000 ms period and phase 1000, the index is 4*1000/4000 = 1, giving
							// shape 4 - 1 - 1 = 2.
							int sizeIndex = this.bubbleShapes.length
									* phase / period;
							sizeIndex = this.bubbleShapes.length - sizeIndex - 1;

							for (int j = 1; j < this.bubbleShapes[sizeIndex].length; ++j) {
								int x1 = sx + this.bubbleShapes[sizeIndex][j][0];
								// Higher segments stretch the shape vertically by segment + 1.
								int y1 = sy - (segment + 1) * this.bubbleShapes[sizeIndex][j][1];
								graphics.drawLine(x0, y0, x1, y1);
								x0 = x1;
								y0 = y1;
							}
						}
					}
				}

				// 4) Spieler zeichnen
				this.screenX = playerX - xOff;
				this.screenY = playerY - yOff;
				// The diver is mirrored when facing left (1).
				this.mainSprites.draw(graphics, playerX, playerY, xOff, yOff,
						this.facing == 1, 0);
				graphics.setClip(0, 0, 128, 111);
	
				// 6) Harpunen-Einschlag / Schuss
				graphics.setClip(0, 0, 128, 128);
				switch (this.harpoonState) {
				case 1:
				case 2: {
					// Splash stage 1 or 2 selects splatter image 0 or 1, centred on the harpoon
					// point.
					int s = this.harpoonState - 1;
					graphics.drawImage(splatterImages[s],
							16 * this.harpoonPos[0] / 1000 - xOff,
							16 * this.harpoonPos[1] / 1000 - yOff, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				case 4: {
					// A harpoon in flight is drawn as a single red pixel.
					int p0 = 16 * this.harpoonPos[0] / 1000 - xOff;
					int p1 = 16 * this.harpoonPos[1] / 1000 - yOff;
					graphics.setColor(0xff0000);
					graphics.drawLine(p0, p1, p0, p1);
					break;
				}
				}

				// 7) HUD: Tiefe, Punkte, Leben, Schüsse
				if (!this.needsHudRedraw) {
					int depth = this.posY / 1000 - 3;
					if (this.savedLives != Bermuda.lives
							|| this.savedAmmo != Bermuda.ammo
							|| this.savedScore != Bermuda.score
							|| this.savedDepth != depth) {
						this.savedLives = Bermuda.lives;
						this.savedAmmo = Bermuda.ammo;
						this.savedScore = Bermuda.score;
						this.savedDepth = depth;
						this.needsHudRedraw = true;
					}
				}

				// Anzeige
				this.hud.setProgress(Bermuda.oxygen / 1000);
				if (this.needsHudRedraw) {
					graphics.drawImage(statusImage, 0, 111, Graphics.TOP | Graphics.LEFT);
					Bermuda.drawText(Bermuda.padLeft3(this.posY / 1000 - 3), graphics, 10, 122);
					Bermuda.drawText(Bermuda.padLeft5(Bermuda.score), graphics, 50, 122);
					Bermuda.drawText("" + Bermuda.lives, graphics, 113, 122);
					graphics.setColor(255, 255, 255);
					int p0 = 0;
					// One 3-pixel-high tick per harpoon, 3 pixels apart from x 111: five shots
					// reach x 123.
					for (int p1 = 111; p0 < Bermuda.ammo; p1 += 3) {
						graphics.drawLine(p1, 112, p1, 115);
						++p0;
					}

					this.hud.paint(graphics);
					this.needsHudRedraw = false;
				}
				this.hud.paintFill(graphics);

				// 8) Hinweistext
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				Bermuda.instance.paintMessage(graphics);

				// 9) Game Over / Gewonnen
				if (this.gameState == 2) {
					// The text is drawn twice, one pixel apart, in a dark and then a light colour
					// to make a shadow.
					if (this.levelWon) {
						graphics.setClip(0, 0, 128, 128);
						graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
						graphics.setColor(0x344238);
						graphics.drawString("GEWONNEN!", 64, 42, Graphics.HCENTER | Graphics.TOP);
						graphics.setColor(0xE9F3F0);
						graphics.drawString("GEWONNEN!", 63, 41, Graphics.HCENTER | Graphics.TOP);
					} else {
						graphics.setClip(0, 0, 128, 128);
						graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
						graphics.setColor(0x344238);
						graphics.drawString("GAME OVER", 64, 42, Graphics.HCENTER | Graphics.TOP);
						graphics.setColor(0xE9F3F0);
						graphics.drawString("GAME OVER", 63, 41, Graphics.HCENTER | Graphics.TOP);
					}
				}
				break;
			case 3: // pause
				// The overview is drawn only on the first frame after pausing; later paused frames
				// draw nothing.
				if (this.showPauseScreen) {
					this.showPauseScreen = false;
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(0x365B53);
					graphics.fillRect(0, 0, 128, 128);

					// One pixel per tile, centred when the map fits: 100 columns start at (128 -
					// 100) / 2 = 14.
					final int mapOffsetX = (128 - this.cols * 1) / 2;
					final int mapOffsetY = (128 - this.rows * 1) / 2;
					final int playerMinimapX = xOff / 16 * 1;
					final int playerMinimapY = yOff / 16 * 1;
					int mmX = mapOffsetX;
					int mmY = mapOffsetY;

					// A map taller than 128 rows is pinned to its top or bottom edge, depending on
					// which half the view is in.
					if (128 < this.rows * 1) {
						if (playerMinimapY < 1 * this.rows / 2) {
							mmY = 0;
						} else {
							mmY = 128 - this.rows * 1;
						}
					}

					if (128 < this.cols * 1) {
						if (playerMinimapX < 1 * this.cols / 2) {
							mmX = 0;
						} else {
							mmX = 128 - this.cols * 1;
						}
					}

					// 1) Mini-Map Hintergrund
					for (int gx = 0; gx < this.cols; ++gx) {
						for (int gy = 0; gy < this.rows; ++gy) {
							// Solid tiles are grey, layer-1 air tiles blue and open water teal.
							if ((this.tileMap[0][gy][gx] & 128) == 128) {
								graphics.setColor(0x4C4C4C);
							} else if ((this.tileMap[1][gy][gx] & 64) == 64) {
								graphics.setColor(0x357CFF);
							} else {
								graphics.setColor(0x7FBABA);
							}

							graphics.fillRect(mmX + gx * 1, mmY + gy
									* 1, 1, 1);
						}
					}

					// 2) Mini-Map verbleibende Items einzeichnen
					for (int i = 0; i < this.objectData.length; ++i) {
						if (this.objectData[i][1] == 1) {
							// Types 0 to 6 set no colour here and reuse the colour set last.
							switch (this.objectData[i][0]) {
							case 7:
								graphics.setColor(0xA2C3FF);
								break;
							case 8:
							case 9:
							case 10:
								graphics.setColor(0xFFFFFF);
								break;
							case 11:
								graphics.setColor(0x77FF8A);
							}

							graphics.fillRect(mmX + this.objectData[i][3] * 1, mmY
									+ this.objectData[i][2] * 1, 1, 1);
						}
					}

					// 3) Sichtbereich auf Mini-Map zeichnen
					graphics.setColor(0xFF3552);
					// Marks the view's top-left tile; 128/16 = 8 tiles by about 111/16 = 7 tiles.
					graphics.drawRect(mmX + playerMinimapX - 1, mmY
							+ playerMinimapY - 1, 9, 7);
					graphics.setColor(0xFFFFFF);

					graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					graphics.drawString("[*]", 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moving average over the last six targets. The first call fills the history with x, so the
	 * camera starts exactly on target and does not slide in from zero.
	 */
	private int smoothX(int x) {
		int sum = 0;
		if (this.xHistoryIndex == -1) {
			for (int i = 0; i < 6; ++i) {
				this.xHistory[i] = x;
			}

			this.xHistoryIndex = 0;
		}

		this.xHistory[this.xHistoryIndex] = x;

		for (int i = 0; i < 6; ++i) {
			sum += this.xHistory[i];
		}

		// The index wraps 0 to 5; it is cast back to a byte because the field is a byte.
		this.xHistoryIndex = (byte) ((this.xHistoryIndex + 1) % 6);
		return sum / 6;
	}

	private int smoothY(int y) {
		int sum = 0;
		if (this.yHistoryIndex == -1) {
			for (int i = 0; i < 6; ++i) {
				this.yHistory[i] = y;
			}

			this.yHistoryIndex = 0;
		}

		this.yHistory[this.yHistoryIndex] = y;

		for (int i = 0; i < 6; ++i) {
			sum += this.yHistory[i];
		}

		this.yHistoryIndex = (byte) ((this.yHistoryIndex + 1) % 6);
		return sum / 6;
	}

	/**
	 * Aims to put the player at pixel 64, smooths that target, then keeps the player 18 to 109
	 * pixels from the left edge and the view inside the map. For example, x=300 with a smoothed
	 * 150 gives 150 > 109, so viewX becomes 191.
	 */
	protected final int clampViewX(int x) {
		int viewX = this.smoothX(x - 64);
		if (x - viewX > 109) {
			viewX = x - 109;
		}

		if (x - viewX < 18) {
			viewX = x - 18;
		}

		if (viewX < 0) {
			viewX = 0;
		}

		// Applied last, so a map narrower than 128 pixels ends with a negative offset.
		if (viewX > Bermuda.mapWidth - 128) {
			viewX = Bermuda.mapWidth - 128;
		}

		return viewX;
	}

	/**
	 * Same as clampViewX, but for the 111-pixel play area and a top margin of 15.
	 */
	protected final int clampViewY(int y) {
		int viewY = this.smoothY(y - 64);
		if (y - viewY > 109) {
			viewY = y - 109;
		}

		if (y - viewY < 15) {
			viewY = y - 15;
		}

		if (viewY < 0) {
			viewY = 0;
		}

		if (viewY > Bermuda.mapHeight - 111) {
			viewY = Bermuda.mapHeight - 111;
		}

		return viewY;
	}

	/**
	 * Returns true after a full step, or after a non-playing state where nothing moves; game over
	 * and pause leave gameTime frozen.
	 */
	protected final boolean update() {
		if (!this.updating && this.running) {
			this.updating = true;
			switch (this.gameState) {
			case 1: {
				this.gameTime = System.currentTimeMillis() - this.pausedTime;
				if (this.lastUpdateTime == -1L) {
					this.lastUpdateTime = this.gameTime;
					this.updating = false;
					return false;
				}

				// Elapsed time in ms since the previous tick, about 70 at the timer rate.
				int elapsed = (int) (this.gameTime - this.lastUpdateTime);
				int oldX = this.posX;
				int oldY = this.posY;
				// A held key adds thrust through handleKey; otherwise each axis slows by 5000
				// units/s², so 70 ms removes 350 and stops at zero without reversing.
				if (this.heldKey != 0) {
					this.handleKey(this.heldKey, elapsed);
				} else {
					// Geschwindigkeit X reduzieren
					if (this.speedX != 0) {
						if (this.speedX > 0) {
							this.speedX -= 5000 * elapsed / 1000;
							if (this.speedX < 0) {
								this.speedX = 0;
							}
						} else {
							this.speedX += 5000 * elapsed / 1000;
							if (this.speedX > 0) {
								this.speedX = 0;
							}
						}
					}

					// Geschwindigkeit Y reduzieren
					if (this.speedY != 0) {
						if (this.speedY > 0) {
							this.speedY -= 5000 * elapsed / 1000;
							if (this.speedY < 0) {
								this.speedY = 0;
							}
						} else {
							this.speedY += 5000 * elapsed / 1000;
							if (this.speedY > 0) {
								this.speedY = 0;
							}
						}
					}
				}

				// Geschwindigkeit begrenzen auf +/- 3000
				if (this.speedX > 3000) {
					this.speedX = 3000;
				} else if (this.speedX < -3000) {
					this.speedX = -3000;
				}

				if (this.speedY > 3000) {
					this.speedY = 3000;
				} else if (this.speedY < -3000) {
					this.speedY = -3000;
				}

				// For example 3000 units/s over 70 ms moves 210 units, about 3 pixels.
				this.posX += this.speedX * elapsed / 1000;

				this.posY += this.speedY * elapsed / 1000;

				// Kollisionprüfung in Tile-Bereich
				if (this.slideToFree(oldX, oldY, this.posX, this.posY, this.collisionOut)) {
					if (this.collisionOut[0] != this.posX) {
						this.posX = this.collisionOut[0];
						this.speedX = 0;
					}

					if (this.collisionOut[1] != this.posY) {
						this.posY = this.collisionOut[1];
						this.speedY = 0;
					}
				}

				// Zellenflags aktualisieren
				this.updateCellFlags(this.posX, this.posY);
				this.applyCellEffects();
				this.updateMessages();
				if (this.speedX > 0) {
					this.facing = 2;
				} else if (this.speedX < 0) {
					this.facing = 1;
				}

				int animation = this.mainSprites.getAnimation(0);
				// Dying (5) becomes dead (6) once its sequence finishes; dead stays until a key
				// respawns the diver.
				if (animation == 5) {
					if (this.mainSprites.isFinished(0)) {
						this.mainSprites.setAnimation(6, 0);
					}
				} else if (animation != 6 && this.speedX == 0
						&& this.speedY == 0) {
					this.mainSprites.setAnimation(0, 0);
				}

				// Schuss gegen Objekte prüfen
				switch (this.harpoonState) {
				case 1:
				case 2: {
					// A splash hits objects within 400 units in stage 1 and 800 units in stage 2.
					int range = 400 * this.harpoonState;

					for (int k = 0; k < this.objectData.length; ++k) {
						if (this.objectData[k][1] == 1
								&& this.harpoonPos[0] - range <= this.objectPositions[k][0]
								&& this.objectPositions[k][0] <= this.harpoonPos[0]
										+ range
								&& this.harpoonPos[1] - range <= this.objectPositions[k][1]
								&& this.objectPositions[k][1] <= this.harpoonPos[1]
										+ range) {
							switch (this.objectData[k][0]) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
								break;
							// Type 5 falls through to add 150 points in all, type 6 adds 50, and
							// types 0 to 4 are hit without points; other types are skipped by
							// continue.
							case 5:
								Bermuda.score += 100;
							case 6:
								Bermuda.score += 50;
								break;
							default:
								continue;
							}

							// A shot object waits 15000 ms before applyCellEffects makes it active
							// again.
							this.objectData[k][1] = 2;
							this.objectPositions[k][2] = 15000;
							Bermuda.playSound(1);
						}
					}

					++this.harpoonState;
					break;
				}
				case 4: {
					// The harpoon flies 6000 units/s (6 tiles/s); beyond 10000 units, about 1.7 s,
					// it bursts into a splash.
					int distance = (int) ((this.gameTime - this.harpoonStartTime) * 6000L / 1000L);
					int lastDistance = (int) ((this.lastUpdateTime - this.harpoonStartTime)
							* 6000L / 1000L);
					if (distance > 10000) {
						this.harpoonState = 1;
						break;
					}

					// Steps along the path in 450-unit increments so it cannot jump past a thin
					// wall or object; the point is start + step*direction/1000, so step 900 at 700
					// per mille moves 630.
					for (int step = lastDistance; step < distance
							&& this.harpoonState == 4; step += 450) {
						this.harpoonPos[0] = this.harpoonStart[0] + step
								* this.harpoonVel[0] / 1000;
						this.harpoonPos[1] = this.harpoonStart[1] + step
								* this.harpoonVel[1] / 1000;
						// Prüfen, ob der Schuss eine Wand oder ein Objekt trifft
						int tileX = this.harpoonPos[0] / 1000;
						int tileY = this.harpoonPos[1] / 1000;
						if (tileX >= 0 && tileX < this.cols && tileY >= 0
								&& tileY < this.rows) {
							// A wall stops the harpoon at once with no splash (back to ready); an
							// object of types 0 to 6 starts a splash, and the splash deals the
							// damage on the next tick.
							if ((this.tileMap[0][tileY][tileX] & 128) == 128) {
								this.harpoonState = 3;
							} else {
								for (int k = 0; k < this.objectData.length; ++k) {
									if (this.objectData[k][1] == 1
											&& this.harpoonPos[0] - 400 <= this.objectPositions[k][0]
											&& this.objectPositions[k][0] <= this.harpoonPos[0]
													+ 400
											&& this.harpoonPos[1] - 400 <= this.objectPositions[k][1]
											&& this.objectPositions[k][1] <= this.harpoonPos[1]
													+ 400) {
										switch (this.objectData[k][0]) {
										case 0:
										case 1:
										case 2:
										case 3:
										case 4:
										case 5:
										case 6:
											this.harpoonState = 1;
										}
									}
								}
							}
						}
					}
				}
				}

				this.lastUpdateTime = this.gameTime;
				// Capped so the score fits the five digits shown on the HUD.
				if (Bermuda.score > 99999) {
					Bermuda.score = 99999;
				}
			}
			}

			this.updating = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Timer callback: it only asks for a repaint, and paint then runs the update.
	 */
	public final void run() {
		this.repaint();
	}

	/**
	 * elapsed below 0 marks a fresh key press (from keyPressed); otherwise it is the tick length
	 * for a held key. The first switch maps directional codes and codes 137 to 145 onto number
	 * keys.
	 */
	protected final void handleKey(int key, int elapsed) {
		switch (key) {
		case -5:
		case 141:
			key = '5';
			break;
		case -4:
		case 142:
			key = '6';
			break;
		case -3:
		case 140:
			key = '4';
			break;
		case -2:
		case 138:
			key = '8';
			break;
		case -1:
		case 144:
			key = '2';
			break;
		case 137:
			key = '7';
			break;
		case 139:
			key = '9';
			break;
		case 143:
			key = '1';
			break;
		case 145:
			key = '3';
		}

		if (key == Canvas.KEY_POUND) {
			// Sound is toggled only on the press, so holding the key does not toggle it again on
			// every tick.
			if (elapsed < 0) Bermuda.soundEnabled = !Bermuda.soundEnabled;
		} else {
			// gameTime stops advancing at game over, so this measures the time since then; after 3
			// s any key goes to name entry or the score table.
			if (this.gameState == 2
					&& System.currentTimeMillis()
							- this.pausedTime - this.gameTime > 3000L) {
				if (Bermuda.playerName == null) {
					Bermuda.stateMachine
							.setState("Name");
				} else {
					Bermuda.stateMachine
							.setState("Score");
				}
			}

			// Keys steer only in animations 0 to 3; while dying (5) they are ignored, and when
			// dead (6) any key respawns the diver.
			switch (this.mainSprites.getAnimation(0)) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (this.gameState == 1) {
					switch (key) {
					case Canvas.KEY_NUM1:
						// A press gives an impulse of 1000 units/s; a held key adds 7000 units/s²,
						// which is 490 over a 70 ms tick. Diagonal keys push both axes.
						elapsed = elapsed >= 0 ? 7000 * elapsed / 1000 : 1000;
						this.speedX -= elapsed;
						this.speedY -= elapsed;
						this.mainSprites.setAnimation(2, 0);
						break;
					case Canvas.KEY_NUM2:
					case -1:
						elapsed = elapsed >= 0 ? 7000 * elapsed / 1000 : 1000;
						this.speedY -= elapsed;
						this.mainSprites.setAnimation(2, 0);
						break;
					case Canvas.KEY_NUM3:
						elapsed = elapsed >= 0 ? 7000 * elapsed / 1000 : 1000;
						this.speedX += elapsed;
						this.speedY -= elapsed;
						this.mainSprites.setAnimation(2, 0);
						break;
					case Canvas.KEY_NUM4:
					case -3:
						elapsed = elapsed >= 0 ? 7000 * elapsed / 1000 : 1000;
						this.speedX -= elapsed;
						this.mainSprites.setAnimation(1, 0);
						break;
					case Canvas.KEY_NUM6:
					case -4:
						elapsed = elapsed >= 0 ? 7000 * elapsed / 1000 : 1000;
						this.speedX += elapsed;
						this.mainSprites.setAnimation(1, 0);
						break;
					case Canvas.KEY_NUM7:
						elapsed = elapsed >= 0 ? 7000 * elapsed / 1000 : 1000;
						this.speedX -= elapsed;
						this.speedY += elapsed;
						this.mainSprites.setAnimation(3, 0);
						break;
					case Canvas.KEY_NUM8:
					case -2:
						elapsed = elapsed >= 0 ? 7000 * elapsed / 1000 : 1000;
						this.speedY += elapsed;
						this.mainSprites.setAnimation(3, 0);
						break;
					case Canvas.KEY_NUM9:
						elapsed = elapsed >= 0 ? 7000 * elapsed / 1000 : 1000;
						this.speedX += elapsed;
						this.speedY += elapsed;
						this.mainSprites.setAnimation(3, 0);
						break;
					case Canvas.KEY_NUM5:
						// Fires only with ammo left and no harpoon in flight or splashing; it
						// leaves 876 units ahead of the diver.
						if (Bermuda.ammo > 0
								&& this.harpoonState == 3) {
							if (this.facing == 2) {
								// The current animation sets the angle: 0 and 1 shoot straight, 2
								// up and forward, 3 down and forward.
								switch (this.mainSprites.getAnimation(0)) {
								case 0:
								case 1:
									this.harpoonStart[0] = this.posX + 876;
									this.harpoonStart[1] = this.posY - 120;
									this.harpoonVel[0] = 1000;
									this.harpoonVel[1] = 0;
									break;
								case 2:
									this.harpoonStart[0] = this.posX + 876;
									this.harpoonStart[1] = this.posY - 375;
									this.harpoonVel[0] = 700;
									this.harpoonVel[1] = -700;
									break;
								case 3:
									this.harpoonStart[0] = this.posX + 876;
									this.harpoonStart[1] = this.posY + 344;
									this.harpoonVel[0] = 700;
									this.harpoonVel[1] = 700;
								}
							} else {
								switch (this.mainSprites.getAnimation(0)) {
								case 0:
								case 1:
									this.harpoonStart[0] = this.posX - 876;
									this.harpoonStart[1] = this.posY - 120;
									this.harpoonVel[0] = -1000;
									this.harpoonVel[1] = 0;
									break;
								case 2:
									this.harpoonStart[0] = this.posX - 876;
									this.harpoonStart[1] = this.posY - 375;
									this.harpoonVel[0] = -700;
									this.harpoonVel[1] = -700;
									break;
								case 3:
									this.harpoonStart[0] = this.posX - 876;
									this.harpoonStart[1] = this.posY + 344;
									this.harpoonVel[0] = -700;
									this.harpoonVel[1] = 700;
								}
							}

							this.harpoonPos[0] = this.harpoonStart[0];
							this.harpoonPos[1] = this.harpoonStart[1];
							this.harpoonState = 4;
							// Flight distance is measured from this time in update.
							this.harpoonStartTime = this.gameTime;
							Bermuda.ammo--;
						}
					}

				}
				break;
			case 6:
				// Respawns at the last air cell with full oxygen; clearing the history indexes
				// makes the camera jump there instead of gliding.
				this.speedX = 0;
				this.speedY = 0;
				this.posX = this.respawnX;
				this.posY = this.respawnY;
				Bermuda.oxygen = 100000;
				this.restartRequested = true;
				this.xHistoryIndex = -1;
				this.yHistoryIndex = -1;
				this.mainSprites.setAnimation(0, 0);
			}

			this.keyActive = false;
		}
	}

	protected final void keyPressed(int keyCode) {
		// '*' toggles pause. The pause length is added to pausedTime on resume so gameTime skips
		// it. Game over ignores the key.
		if (keyCode == Canvas.KEY_STAR) {
			switch (this.gameState) {
			case 1:
				this.pauseStart = System.currentTimeMillis();
				this.previousState = this.gameState;
				this.gameState = 3;
				this.showPauseScreen = true;
				break;
			case 3:
				this.pauseStart = System.currentTimeMillis()
						- this.pauseStart;
				this.pausedTime += this.pauseStart;
				this.gameState = this.previousState;
				this.needsHudRedraw = true;
			}
		} else {
			// A press acts at once with a fixed impulse (elapsed -1) and is stored as held for
			// thrust on later ticks.
			this.heldKey = keyCode;
			this.keyActive = true;
			this.handleKey(keyCode, -1);
		}
	}

	protected final void keyReleased(int keyCode) {
		// Clears the held key whichever key is released.
		this.heldKey = 0;
	}

	private void updateMessages() {
		// Time since the level started, minus pauses, because gameTime excludes paused time; it
		// chooses which timed hint to show on level 1.
		long sinceStart = this.gameTime - Bermuda.startTime;
		int animation = this.mainSprites.getAnimation(0);
		// No hints while dying or dead.
		if (animation != 5 && animation != 6) {
			if (Bermuda.levelNumber == 1) {
				if (sinceStart > 0L && sinceStart <= 2000L) {
					if (this.lastMessage != "In den Lufteinschl\u00fcssen\nfindest du Sauerstoff.") {
						Bermuda.instance.showMessage("In den Lufteinschl\u00fcssen\nfindest du Sauerstoff.",
								this.screenX, 2000L);
						this.lastMessage = Bermuda.instance.getMessage();
					}
				} else if (sinceStart > 15000L && sinceStart <= 18500L && this.lastMessage != "\u00dcber * bekommst Du\neine Level\u00fcbersicht\n") {
					Bermuda.instance.showMessage("\u00dcber * bekommst Du\neine Level\u00fcbersicht\n", this.screenX, 3500L);
					this.lastMessage = Bermuda.instance.getMessage();
				}
			}

		}
	}

	/**
	 * Checks two boxes around (x, y): a tight hazard box of +/-600 by +/-150 units for tiles and
	 * dangerous objects, and a wider pickup box of +/-1500 by +/-400 units. At (6000, 4000) the
	 * hazard box covers tiles 5 to 6 across and 3 to 4 down.
	 */
	private void updateCellFlags(int x, int y) {
		this.boxMinX = x - 600;
		this.boxMaxX = x + 600;
		this.boxMinY = y - 150;
		this.boxMaxY = y + 150;
		int collectMinX = x - 1500;
		int collectMaxX = x + 1500;
		int collectMinY = y - 400;
		int collectMaxY = y + 400;
		int tileMinX = this.boxMinX / 1000;
		int tileMinY = this.boxMinY / 1000;
		int tileMaxX = this.boxMaxX / 1000;
		int tileMaxY = this.boxMaxY / 1000;
		int collectTileMinX = collectMinX / 1000;
		int collectTileMinY = collectMinY / 1000;
		int collectTileMaxX = collectMaxX / 1000;
		int collectTileMaxY = collectMaxY / 1000;
		// Tile ranges are clamped to the map, and a range that becomes empty keeps at least one
		// tile.
		if (tileMinX < 0) {
			tileMinX = 0;
		}

		if (tileMaxX >= this.cols) {
			tileMaxX = this.cols - 1;
		}

		if (tileMinY < 0) {
			tileMinY = 0;
		}

		if (tileMaxY >= this.rows) {
			tileMaxY = this.rows - 1;
		}

		if (tileMaxX < tileMinX) {
			tileMaxX = tileMinX;
		}

		if (tileMaxY < tileMinY) {
			tileMaxY = tileMinY;
		}

		if (collectTileMinX < 0) {
			collectTileMinX = 0;
		}

		if (collectTileMaxX >= this.cols) {
			collectTileMaxX = this.cols - 1;
		}

		if (collectTileMinY < 0) {
			collectTileMinY = 0;
		}

		if (collectTileMaxY >= this.rows) {
			collectTileMaxY = this.rows - 1;
		}

		if (collectTileMaxX < collectTileMinX) {
			collectTileMaxX = collectTileMinX;
		}

		if (collectTileMaxY < collectTileMinY) {
			collectTileMaxY = collectTileMinY;
		}

		this.cellFlags = 0;
		this.countType7 = 0;
		this.countType8 = 0;
		this.countType9 = 0;
		this.countType10 = 0;
		this.countType11 = 0;

		int k;
		for (int tx = tileMinX; tx <= tileMaxX; ++tx) {
			for (int ty = tileMinY; ty <= tileMaxY; ++ty) {
				if ((this.tileMap[0][ty][tx] & 128) == 128) {
					this.cellFlags |= 1;
				}

				if ((this.tileMap[0][ty][tx] & 64) == 64) {
					this.cellFlags |= 2;
				}

				if ((this.tileMap[1][ty][tx] & 64) == 64) {
					this.cellFlags |= 4;
				}

				// The object test does not use the tile, so it repeats per tile with the same
				// result; OR-ing the flags makes the repeats harmless.
				for (k = 0; k < this.objectData.length; ++k) {
					if (this.boxMinX <= this.objectPositions[k][0]
							&& this.objectPositions[k][0] <= this.boxMaxX
							&& this.boxMinY <= this.objectPositions[k][1]
							&& this.objectPositions[k][1] <= this.boxMaxY
							&& this.objectData[k][1] == 1) {
						switch (this.objectData[k][0]) {
						case 0:
						case 1:
						case 2:
						case 3:
							this.cellFlags |= 8;
							break;
						case 4:
							this.cellFlags |= 16;
							break;
						case 5:
						case 6:
							this.cellFlags |= 32;
						}
					}
				}
			}
		}

		for (int tx = collectTileMinX; tx <= collectTileMaxX; ++tx) {
			for (int ty = collectTileMinY; ty <= collectTileMaxY; ++ty) {
				for (k = 0; k < this.objectData.length; ++k) {
					if (collectMinX <= this.objectPositions[k][0]
							&& this.objectPositions[k][0] <= collectMaxX
							&& collectMinY <= this.objectPositions[k][1]
							&& this.objectPositions[k][1] <= collectMaxY
							&& this.objectData[k][1] == 1) {
						// A pickup sets its state to 0 at once, so later tiles of the loop cannot
						// count it twice.
						switch (this.objectData[k][0]) {
						case 7:
							this.objectData[k][1] = 0;
							this.cellFlags |= 64;
							++this.countType7;
							break;
						case 8:
							this.objectData[k][1] = 0;
							this.cellFlags |= 128;
							++this.countType8;
							break;
						case 9:
							this.objectData[k][1] = 0;
							this.cellFlags |= 256;
							++this.countType9;
							break;
						case 10:
							this.objectData[k][1] = 0;
							this.cellFlags |= 512;
							++this.countType10;
							break;
						case 11:
							this.objectData[k][1] = 0;
							this.cellFlags |= 1024;
							this.countType11 += 5;
						}
					}
				}
			}
		}

	}

	/**
	 * Picks one oxygen rate per second by priority, from the most dangerous contact down to open
	 * water at -1500/s, where a full tank of 100000 lasts about 67 s.
	 */
	private void applyCellEffects() {
		int oldScore = Bermuda.score;
		int oxygenRate = -1500;
		// Höchste Priorität zuerst (absteigend)
		if ((this.cellFlags & 32) > 0) {
			oxygenRate = -80000;
		} else if ((this.cellFlags & 8) > 0) {
			oxygenRate = -60000;
		} else if ((this.cellFlags & 16) > 0) {
			oxygenRate = -40000;
		} else if ((this.cellFlags & 64) > 0) {
			// A type-7 pickup adds 2,000,000/s for one tick: 70 ms gives 140000, which the cap
			// cuts to a full 100000.
			oxygenRate = 2000000 * this.countType7;
		} else if ((this.cellFlags & 4) > 0) {
			// Air cells refill oxygen and also move the respawn point here.
			oxygenRate = 20000;
			this.respawnX = this.posX;
			this.respawnY = this.posY;
		} else if ((this.cellFlags & 2) > 0) {
			oxygenRate = -6000;
		}

		// The bar alternates colours while oxygen drops faster than in open water.
		if (oxygenRate < -1500) {
			this.hud.setFillColor(this.colorCycle[this.colorIndex]);
			this.colorIndex = (this.colorIndex + 1) % this.colorCycle.length;
		} else {
			this.hud.setFillColor(0x15F946);
		}

		// Uses lastUpdateTime from before this tick, since update moves it forward only after this
		// method.
		Bermuda.oxygen = (int) (Bermuda.oxygen + oxygenRate
				* (this.gameTime - this.lastUpdateTime) / 1000L);
		if (Bermuda.oxygen > 100000) {
			Bermuda.oxygen = 100000;
		}

		int animation = this.mainSprites.getAnimation(0);
		// Prüfen auf Leben verlieren / Game Over
		if (Bermuda.oxygen <= 0 && animation != 5
				&& animation != 6) {
			Bermuda.lives--;
			Bermuda.flashing = true;
			this.mainSprites.setAnimation(5, 0);
			Bermuda.playSound(4);
			if (Bermuda.lives <= 0) {
				Bermuda.lives = 0;
				this.gameState = 2;
				Bermuda.playTime = this.gameTime
						- Bermuda.startTime;
			}
		}

		if (this.countType8 > 0 || this.countType9 > 0
				|| this.countType10 > 0) {
			Bermuda.playSound(2);
		}

		if (this.countType7 > 0 || this.countType11 > 0) {
			Bermuda.playSound(0);
		}

		Bermuda.score += 75 * this.countType8;
		Bermuda.score += 300 * this.countType9;
		Bermuda.score += 750 * this.countType10;
		this.collectedBonus += 75 * this.countType8;
		this.collectedBonus += 300 * this.countType9;
		this.collectedBonus += 750 * this.countType10;
		// The win hint depends on collected treasure only; points from shooting do not count.
		if (this.collectedBonus >= this.targetScore) {
			if (this.lastMessage != "Du hast alle Sch\u00e4tze\ngefunden. Tauche jetzt\nwieder an die\nOberfl\u00e4che") {
				Bermuda.instance.showMessage("Du hast alle Sch\u00e4tze\ngefunden. Tauche jetzt\nwieder an die\nOberfl\u00e4che",
						this.screenX, 2000L);
				this.lastMessage = Bermuda.instance.getMessage();
			}
		} else if (oldScore != Bermuda.score) {

			// Progress hints appear when the score crosses 25, 50 or 75% of the target: with a
			// target of 1650 these are 412, 825 and 1237. The score also includes points from
			// shooting.
			int quarter = this.targetScore * 250 / 1000;
			int half = this.targetScore * 500 / 1000;
			int threeQuarters = this.targetScore * 750 / 1000;
			if (oldScore < quarter && Bermuda.score >= quarter || oldScore < half && Bermuda.score >= half
					|| oldScore < threeQuarters && Bermuda.score >= threeQuarters) {
				Bermuda.instance.showMessage("Du musst noch\n" + Integer.toString(Bermuda.score) + ""
						+ Integer.toString(this.targetScore)
						+ "\nm\u00f6glichen Dollars finden!", this.screenX, 2000L);
			}
		}

		// Each type-11 pickup gives 5 shots, up to a maximum of 5.
		Bermuda.ammo += this.countType11;
		if (Bermuda.ammo > 5) {
			Bermuda.ammo = 5;
		}

		int elapsed = (int) (this.gameTime - this.lastUpdateTime);
		int k = 0;

		// Stops at the first object above type 6, which works because loadStep stores objects
		// sorted by type; only types up to 6 can be shot and respawned.
		while (k < this.objectData.length
				&& this.objectData[k][0] <= 6) {
			if (this.objectData[k][1] == 2) {
				this.objectPositions[k][2] -= elapsed;
				if (this.objectPositions[k][2] <= 0) {
					this.objectData[k][1] = 1;
				}
			}

			++k;
		}

	}

	/**
	 * Returns true and fills safePos with the last free point if the move from (x0, y0) to (x1,
	 * y1) hits a wall. It returns false without touching safePos when there is no movement.
	 */
	private boolean slideToFree(int x0, int y0, int x1, int y1, int[] safePos) {
		int dx = x1 - x0;
		int dy = y1 - y0;

		int steps = 1, stepDx = dx, stepDy = dy;

		if (x0 == x1 && y0 == y1) return false;

		int prevX = x0, prevY = y0;
		int curX = x0, curY = y0;

		safePos[0] = x0;
		safePos[1] = y0;

		boolean collision = false;
		boolean found = false;

		int absDx = Math.abs(dx), absDy = Math.abs(dy);

		// Segmentierung, falls nötig
		if (absDx > 1000 || absDy > 1000) {
			steps = (absDx >= absDy) ? (absDx / 1000 + 1) : (absDy / 1000 + 1);
			stepDx = dx / steps;
			stepDy = dy / steps;
		}

		// Prüfe jeden Abschnitt auf freie Position
		for (int i = 0; i < steps && !found; i++) {
			prevX = curX;
			prevY = curY;

			if (i == steps - 1) {
				curX = x1;
				curY = y1;
			} else {
				curX += stepDx;
				curY += stepDy;
			}

			if (isOpen(curX, curY)) {
				safePos[0] = curX;
				safePos[1] = curY;
			} else {
				// Kollision → erlaubte Teilbewegung bestimmen
				if (isOpen(prevX, curY)) {
					// vertikal frei
					safePos[0] = prevX;
					safePos[1] = curY;
				} else if (isOpen(curX, prevY)) {
					// horizontal frei
					safePos[0] = curX;
					safePos[1] = prevY;
				} else {
					safePos[0] = prevX;
					safePos[1] = prevY;
				}
				collision = true;
				found = true;
			}
		}
		return collision;
	}

	/**
	 * A point is open when the diver's box (+/-600 by +/-150 units) touches no solid tile and the
	 * point lies within the map below the top three rows.
	 */
	private boolean isOpen(int x, int y) {
		// Außerhalb der Karte?
		if (x < 0 || x >= this.cols * 1000) {
			return false;
		} else if (y < 3000 || y >= this.rows * 1000) {
			// The top three rows are the surface: touching them with all treasure collected ends
			// the level as won, so the win is detected inside this test.
			if (y < 3000 && this.collectedBonus >= this.targetScore){
				this.gameState = 2;
				Bermuda.playTime = this.gameTime - Bermuda.startTime;
				this.levelWon = true;
				Bermuda.playSound(5);
			}
			return false;
		}

		int boxXLeft = x - 600;
		int boxXRight = x + 600;
		int boxYTop = y - 150;
		int boxYBottom = y + 150;

		// For x = 6000 the box spans 5400 to 6600, that is tile columns 5 and 6.
		int gridXLeft = boxXLeft / 1000;
		int gridYTop = boxYTop / 1000;
		int gridXRight = boxXRight / 1000;
		int gridYBottom = boxYBottom / 1000;

		// Begrenzen auf gültige Tile-Grid-Bereiche
		if (gridXLeft < 0) gridXLeft = 0;
		if (gridXRight >= this.cols) gridXRight = this.cols - 1;
		if (gridYTop < 0) gridYTop = 0;
		if (gridYBottom >= this.rows) gridYBottom = this.rows - 1;
		if (gridXRight < gridXLeft) gridXRight = gridXLeft;
		if (gridYBottom < gridYTop) gridYBottom = gridYTop;

		// Die Prüfung in Hintergrundebene 0, ob ein Wand-Tile im Weg ist:
		for (int gy = gridYTop; gy <= gridYBottom; gy++) {
			for (int gx = gridXLeft; gx <= gridXRight; gx++) {
				if ((this.tileMap[0][gy][gx] & 128) == 128) {
					return false;
				}
			}
		}
		return true;
	}
}
