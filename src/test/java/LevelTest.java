/*
 * Each test gets its own running level from Game.freshLevel, which enters from the intro or from
 * the score screen. It then drives the level with key presses and checks it through reflective
 * field reads, the shared Bermuda statics and screen pixels. Positions are in units where 1000
 * makes 16 screen pixels, as the view check in the first test computes. The game runs in real time
 * inside the emulator, so timed amounts are checked against ranges rather than exact values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs in the level, each from a fresh level, on the level shipped in stream.dat: the diver
 * starts at (6000, 4000), the shelf (row 5) lies below him, the air pocket is to his left, the
 * treasure lies on the shelf to his right, two creatures float under the surface to his right.
 */
public class LevelTest {
    /**
     * Negative key codes sent to the level like the number keys. RIGHT moves the diver right
     * without changing his depth.
     */
    static final int DOWN = -2, RIGHT = -4;
    /**
     * Replaced before every test, so no test depends on another's position or score.
     */
    Level level;

    @Before
    public void freshLevel() {
        level = Game.freshLevel();
    }

    /**
     * Samples the shared oxygen value before and after a real-time sleep, so drain shows as a
     * negative number. At about 1500 a second, 1000 ms gives about -1500.
     */
    int oxygenAfter(long ms) {
        int before = Bermuda.oxygen;
        Game.sleep(ms);
        return Bermuda.oxygen - before;
    }

    @Test
    public void swimKeysMoveTheDiverUntilWallsAndTheSkyStopHim() {
        Game.hold(level, RIGHT, 500);
        assertTrue(Game.posX(level) > 6000);
        assertEquals("a sideways key keeps the depth", 4000, Game.posY(level));

        // Held longer than the swim to the wall needs. The extra 500 ms lets the movement settle
        // before x is checked to be between 1600 and 1900.
        Game.hold(level, Canvas.KEY_NUM4, 3500);
        Game.sleep(500);
        assertTrue("the left wall stops him", Game.posX(level) >= 1600 && Game.posX(level) < 1900);

        // Key 2 rises. While treasure remains, the surface does not end the level: y stops between
        // 3000 and 3250 and gameState stays 1.
        Game.hold(level, Canvas.KEY_NUM2, 1500);
        assertTrue("the sky stops him while treasure is left", Game.posY(level) >= 3000 && Game.posY(level) < 3250);
        assertEquals(1, Game.get(level, "gameState"));

        // Key 3 first takes him away from the wall (x above 1900), so the drop that follows lands
        // on the shelf and stops between 4600 and 4850.
        Game.hold(level, Canvas.KEY_NUM3, 400);
        assertTrue(Game.posX(level) > 1900);
        Game.hold(level, DOWN, 1500);
        Game.sleep(500);
        assertTrue("the shelf stops him", Game.posY(level) > 4600 && Game.posY(level) < 4850);

        // The diver's on-screen x is posX scaled by 16/1000, minus the scroll offset screenX. For
        // posX 2000 and screenX 0 it is 32. After three seconds to the right this must grow by
        // more than 64 pixels.
        int viewX = 16 * Game.posX(level) / 1000 - (Integer) Game.get(level, "screenX");
        Game.hold(level, Canvas.KEY_NUM6, 3000);
        Game.sleep(800);
        int viewNow = 16 * Game.posX(level) / 1000 - (Integer) Game.get(level, "screenX");
        assertTrue("the view follows him", viewNow > viewX + 64);
    }

    @Test
    public void oxygenDrainsAndTheAirPocketRefillsItAndMarksTheRespawnPoint() {
        // Measured at the start, away from the air pocket. One second must drain between 1000 and
        // 2500.
        int drained = oxygenAfter(1000);
        assertTrue("drains about 1500 a second: " + drained, drained < -1000 && drained > -2500);
        // Full oxygen is 100000, so 30000 is 30 of 100. After 200 ms, so that a frame draws the
        // bar, one pixel is sampled just inside the bar's end and one just past it.
        Bermuda.oxygen = 30000;
        Game.sleep(200);
        assertEquals("the bar shows 30 of 100", 0x15F946, Game.pixel(34, 114));
        assertEquals(0x1E1C16, Game.pixel(37, 114));

        // Swims into the air pocket on the left. There oxygen either rises or is already full, and
        // respawnX below 3600 shows the pocket became the respawn point.
        Game.hold(level, Canvas.KEY_NUM4, 3500);
        Game.sleep(300);
        assertTrue("the air pocket refills", oxygenAfter(300) > 0 || Bermuda.oxygen == 100000);
        assertTrue("it is the respawn point now", (Integer) Game.get(level, "respawnX") < 3600);
    }

    @Test
    public void oxygenRatesFollowWhatTheDiverTouches() {
        // placeDiver pauses, sets the position and resumes, so no swim time passes. 500 ms at
        // 60000 a second is about -30000, inside the -20000 to -40000 range checked below.
        Game.placeDiver(level, 16500, 14700);
        int rock = oxygenAfter(1000);
        assertTrue("a sharp rock drains about 6000 a second: " + rock, rock < -4500 && rock > -7500);

        Game.placeDiver(level, 5500, 8500);
        int creature = oxygenAfter(500);
        assertTrue("a creature drains about 60000 a second: " + creature, creature < -20000 && creature > -40000);

        Game.placeDiver(level, 14500, 3500);
        int points = oxygenAfter(300);
        // 300 ms at about 80000 a second is about -24000.
        assertTrue("a creature worth points drains about 80000 a second: " + points, points < -20000);

        // Oxygen is halved first so the refill is visible. The bubble, the first object of group
        // 7, then has state 0.
        Bermuda.oxygen = 50000;
        Game.placeDiver(level, 8500, 4600);
        Game.sleep(200);
        assertTrue("an air bubble fills it up", Bermuda.oxygen > 99000);
        assertEquals("and is used up", 0, Game.objectState(level, 7));
    }

    @Test
    public void whenOxygenRunsOutALifeIsLostUntilTheGameIsOver() {
        Game.hold(level, Canvas.KEY_NUM4, 300);
        // Counts the lives left after each loss: 2, then 1, then 0, from a start of 3.
        for (int life = 2; life >= 0; life--) {
            // Silenced before each death, so playing(4) afterwards proves this death asked for the
            // sound again.
            Game.silence(4);
            Bermuda.oxygen = 1;
            Game.waitFor("dying", () -> Game.animation(level) == 5);
            assertEquals(life, Bermuda.lives);
            assertTrue("the sound for it", Game.playing(4));
            if (life == 0)
                break;
            // While dying (animation 5), key 0 does nothing; only the dead animation (6) accepts
            // the respawn.
            Game.press(level, Canvas.KEY_NUM0);
            assertEquals("no respawn while dying", 5, Game.animation(level));
            Game.waitFor("dead", () -> Game.animation(level) == 6);
            Game.press(level, Canvas.KEY_NUM0);
            // A respawn puts the diver at respawnX and respawnY with full oxygen, and gameState
            // returns to 1.
            assertEquals(Game.get(level, "respawnX"), Game.posX(level));
            assertEquals(Game.get(level, "respawnY"), Game.posY(level));
            assertTrue(Bermuda.oxygen > 99000);
            assertEquals(1, Game.get(level, "gameState"));
        }
        // After the last life the state is GAME OVER with levelWon false.
        assertEquals("GAME OVER", 2, Game.get(level, "gameState"));
        assertFalse((Boolean) Game.get(level, "levelWon"));
    }

    @Test
    public void treasureAddsToTheScoreWithItsSoundAndMessages() {
        // Silenced first, so the check below shows this chest asked for sound 2.
        Game.silence(2);
        Game.alongTheShelf(level, "the first chest", () -> Bermuda.score == 75);
        assertTrue(Game.playing(2));
        // savedScore, shown in the HUD, catches up with Bermuda.score only on a later frame, so it
        // is awaited.
        Game.waitFor("the HUD", () -> (Integer) Game.get(level, "savedScore") == 75);

        // Each call holds down for a second and then holds right until the exact message text
        // appears, at which point the score is 375. The final walk ends at 1125.
        Game.alongTheShelf(level, "a quarter found", () -> "Du musst noch\n3751125\nm\u00f6glichen Dollars finden!".equals(Bermuda.instance.getMessage()));
        assertEquals(375, Bermuda.score);

        Game.alongTheShelf(level, "all found", () -> "Du hast alle Sch\u00e4tze\ngefunden. Tauche jetzt\nwieder an die\nOberfl\u00e4che".equals(Bermuda.instance.getMessage()));
        assertEquals(1125, Bermuda.score);
    }

    @Test
    public void harpoonsStunCreaturesForPointsAndStopAtWalls() {
        // The first shot hits the group 6 creature and ammo drops from 5 to 4. State 2 marks a
        // hit.
        Game.press(level, Canvas.KEY_NUM5);
        assertEquals(4, Bermuda.ammo);
        Game.waitFor("the hit", () -> Game.objectState(level, 6) == 2);
        assertEquals("a creature of group 6 is worth 50", 50, Bermuda.score);
        Game.waitFor("the harpoon to be ready", () -> (Integer) Game.get(level, "harpoonState") == 3);

        Game.press(level, Canvas.KEY_NUM5);
        // The second shot passes the stunned creature and hits group 5 behind it: 50 + 150 = 200.
        Game.waitFor("the hit behind", () -> Game.objectState(level, 5) == 2);
        assertEquals("group 5 is worth 150", 200, Bermuda.score);
        Game.waitFor("the harpoon to be ready", () -> (Integer) Game.get(level, "harpoonState") == 3);

        // A short press of 4 turns him toward the left wall. That shot flies (state 4) and stops
        // (state 3) below x 1000, scoring nothing and leaving 2 harpoons.
        Game.hold(level, Canvas.KEY_NUM4, 100);
        Game.press(level, Canvas.KEY_NUM5);
        Game.waitFor("the harpoon to fly", () -> (Integer) Game.get(level, "harpoonState") == 4);
        Game.waitFor("the wall", () -> (Integer) Game.get(level, "harpoonState") == 3);
        assertTrue("it stopped in the left wall", ((int[]) Game.get(level, "harpoonPos"))[0] < 1000);
        assertEquals(200, Bermuda.score);
        assertEquals(2, Bermuda.ammo);
    }

    @Test
    public void stunnedCreaturesComeBackAndHarpoonObjectsRefillToFive() {
        Game.press(level, Canvas.KEY_NUM5);
        Game.waitFor("the hit", () -> Game.objectState(level, 6) == 2);
        // The hit time starts the stun clock, which keeps running during the walk to the harpoons.
        long hit = System.currentTimeMillis();
        Game.alongTheShelf(level, "the harpoons", () -> Game.objectState(level, 11) == 0);
        // 4 left plus 5 picked up would make 9, but ammo is capped at 5.
        assertEquals("five more, but five at most", 5, Bermuda.ammo);

        Game.waitFor("the creature to come back", () -> Game.objectState(level, 6) == 1);
        long stunned = System.currentTimeMillis() - hit;
        // The creature must return (state 1) between 14 and 16.5 seconds after the hit.
        assertTrue("stunned for 15 seconds: " + stunned, stunned > 14000 && stunned < 16500);
    }

    @Test
    public void risingWithAllTreasureWinsTheLevel() {
        Game.alongTheShelf(level, "all treasure", () -> Bermuda.score == 1125);
        // 1125 is all the treasure, and rising to the surface with it ends the level as won, with
        // sound 5.
        Game.holdUntil(level, Canvas.KEY_NUM2, "the surface", () -> (Integer) Game.get(level, "gameState") == 2);
        assertTrue("GEWONNEN!", (Boolean) Game.get(level, "levelWon"));
        assertTrue(Game.playing(5));
    }

    @Test
    public void starPausesWithTheOverviewAndResumesWithoutCountingThePause() {
        Game.hold(level, Canvas.KEY_NUM6, 100);
        level.keyPressed(Canvas.KEY_STAR);
        Game.waitFor("the overview", () -> !(Boolean) Game.get(level, "showPauseScreen"));
        int x = Game.posX(level);
        // gameTime is taken during the pause. After resuming, 300 ms of play must add less than
        // 700, so the 1000 ms pause is left out of gameTime and counted in pausedTime.
        long gameTime = (Long) Game.get(level, "gameTime");
        assertEquals("background", 0x365B53, Game.pixel(1, 1));
        // the 20x16 map is centred at (54, 56)
        assertEquals("wall", 0x4C4C4C, Game.pixel(54, 59));
        assertEquals("air pocket", 0x357CFF, Game.pixel(56, 60));
        assertEquals("treasure", 0xFFFFFF, Game.pixel(63, 60));
        assertEquals("water", 0x7FBABA, Game.pixel(60, 66));
        assertEquals("the view", 0xFF3552, Game.pixel(55, 58));
        // While paused, x must not change.
        Game.sleep(1000);
        assertEquals("nothing moves", x, Game.posX(level));

        level.keyPressed(Canvas.KEY_STAR);
        Game.sleep(300);
        long played = (Long) Game.get(level, "gameTime") - gameTime;
        assertTrue("the pause is not counted: " + played, played < 700);
        assertTrue((Long) Game.get(level, "pausedTime") >= 1000);
        assertEquals(1, Game.get(level, "gameState"));
    }

    @Test
    public void poundTurnsTheSoundOffAndOn() {
        assertTrue(Bermuda.soundEnabled);
        // A 200 ms hold toggles sound once. The second toggle below turns it back on, since
        // soundEnabled is a static that later tests share.
        Game.hold(level, Canvas.KEY_POUND, 200);
        assertFalse(Bermuda.soundEnabled);
        Game.silence(1);
        Game.press(level, Canvas.KEY_NUM5);
        Game.waitFor("the hit", () -> Game.objectState(level, 6) == 2);
        // Sound 1 was silenced before the shot, so false here means the hit did not ask for it
        // while sound was off.
        assertFalse("no sound while it is off", Game.playing(1));

        Game.hold(level, Canvas.KEY_POUND, 200);
        assertTrue(Bermuda.soundEnabled);
    }
}
