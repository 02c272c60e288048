import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.sound.Sound;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless mode, presses keys on the
 * current screen and reads the game's state back.
 */
class Game {
    static {
        // Bermuda must not be touched before this: its static block needs the running emulator.
        Headless.main(new String[] { "--usesystemclassloader", "Bermuda" });
        waitFor("the MIDlet to start", () -> Bermuda.instance != null && Bermuda.stateMachine != null);
    }

    static MenuCanvas menu() {
        waitFor("the intro", () -> Bermuda.display.getCurrent() instanceof MenuCanvas);
        return (MenuCanvas) Bermuda.display.getCurrent();
    }

    static Level level() {
        return (Level) Bermuda.stateMachine.findState("Level");
    }

    /** A fresh level: key 7 on the intro the first time, then the high-score screen's way in. */
    static Level freshLevel() {
        // The display is still null before the intro shows; key 7 works only once all eleven
        // loading steps have run.
        if (Bermuda.display.getCurrent() instanceof MenuCanvas || Bermuda.display.getCurrent() == null) {
            MenuCanvas menu = menu();
            waitFor("loading", () -> menu.progress == 11);
            menu.keyPressed(Canvas.KEY_NUM7);
        } else {
            // From the high-score screen a new game is started by switching the state, not by a
            // key.
            Bermuda.stateMachine.setState("Level");
        }
        Level level = level();
        waitFor("the level to run", () -> Bermuda.display.getCurrent() == level && (Long) get(level, "lastUpdateTime") != -1L);
        return level;
    }

    /** Holds a key down the way a player does: pressed, kept down, released. */
    static void hold(Level level, int key, long ms) {
        level.keyPressed(key);
        sleep(ms);
        level.keyReleased(key);
    }

    static void press(Level level, int key) {
        hold(level, key, 30);
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(Level level, int key, String what, Check check) {
        level.keyPressed(key);
        try {
            waitFor(what, check);
        } finally {
            level.keyReleased(key);
        }
    }

    /** Down onto the shelf below the start, then right along it until the condition holds. */
    static void alongTheShelf(Level level, String what, Check check) {
        hold(level, Canvas.KEY_NUM8, 1000);
        holdUntil(level, Canvas.KEY_NUM6, what, check);
    }

    /** Places the diver while the game is paused, as if he had swum there. */
    static void placeDiver(Level level, int x, int y) {
        // The position is set between the two star presses, while the game stands still.
        level.keyPressed(Canvas.KEY_STAR);
        waitFor("the pause", () -> !(Boolean) get(level, "showPauseScreen"));
        set(level, "posX", x);
        set(level, "posY", y);
        level.keyPressed(Canvas.KEY_STAR);
    }

    static int posX(Level level) {
        return (Integer) get(level, "posX");
    }

    static int posY(Level level) {
        return (Integer) get(level, "posY");
    }

    static int animation(Level level) {
        Sprite diver = (Sprite) get(level, "mainSprites");
        return diver.getAnimation(0);
    }

    /** The index of the level's first object of a group (object rows are kept in group order). */
    static int object(Level level, int group) {
        // Column 0 of a row is its group and column 1 its state; a group with no row fails the
        // test.
        byte[][] objects = (byte[][]) get(level, "objectData");
        for (int i = 0; i < objects.length; i++)
            if (objects[i][0] == group)
                return i;
        throw new AssertionError("no object of group " + group);
    }

    static byte objectState(Level level, int group) {
        return ((byte[][]) get(level, "objectData"))[object(level, group)][1];
    }

    /** Whether the game asked sound number i to play (and nothing stopped it since). */
    static boolean playing(int sound) {
        // Tests silence a sound before acting, so true afterwards means that action asked for it.
        return (Boolean) get(((Sound[]) get(Bermuda.class, "sounds"))[sound], "playing");
    }

    static void silence(int sound) {
        ((Sound[]) get(Bermuda.class, "sounds"))[sound].stop();
    }

    /** A pixel of the emulated screen as the player sees it. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** A Graphics that keeps the strings drawn on it. */
    static class Strings extends Graphics {
        /**
         * Draws nothing; it records the strings in the order paint draws them.
         */
        final Vector drawn = new Vector();

        public void drawString(String s, int x, int y, int anchor) {
            drawn.addElement(s);
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void setFont(Font font) {
        }

        public void setColor(int rgb) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) {
        // The limit is 20 s per condition, polled every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that callers need not declare it.
            throw new RuntimeException(e);
        }
    }

    static Object get(Object o, String name) {
        try {
            // A Class argument means a static field, read with a null receiver.
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o instanceof Class ? null : o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object o, String name) {
        // getDeclaredField sees only a class's own fields, so the search climbs the superclasses.
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }
}
