import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs GloftMORA in MicroEmulator as the README's start command does (the emulator's own MIDlet class
 * loader), with no window, and reads Game's static fields from the class the MIDlet loaded.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = '*', POUND = '#';
    // main menu items, as menuSel counts them
    static final int QUICK_RACE = 1, CAMPAIGN = 2, PRACTICE = 3, OPTIONS = 4, HELP = 5, ABOUT = 6, EXIT = 7;

    private static Common emulator;
    static MIDlet midlet;

    /** Starts a new GloftMORA; saves from the last run are kept only with keepSaves. */
    static void start(boolean keepSaves) throws Exception {
        if (emulator == null) {
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            ArrayList params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            params.add("GloftMORA");
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
        }
        if (midlet != null && state() != -1) {
            set("state", -1);
            waitForTheEnd();
        }
        if (!keepSaves) {
            ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        }
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    private static Thread loop;

    /** The thread that runs Game's loop, or the last one seen once it has ended. */
    static Thread thread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("Game") && e.getMethodName().equals("run")) {
                    loop = t;
                }
            }
        }
        return loop;
    }

    /** A new MIDlet, booted to the sound prompt. */
    static void boot(boolean keepSaves) throws Exception {
        start(keepSaves);
        waitFor("the sound prompt", () -> state() == 5 && getInt("menuId") == 3, 15000);
    }

    /** Boots, answers the sound prompt with its default (No) and leaves the title for the main menu. */
    static void mainMenu(boolean keepSaves) throws Exception {
        boot(keepSaves);
        press(FIRE);
        waitFor("the title", () -> state() == 4, 3000);
        press(FIRE);
        waitForMainMenu();
    }

    /** Answers Yes, the first item of a confirm. */
    static void yes() throws Exception {
        choose(1);
        press(FIRE);
    }

    static void waitForMainMenu() throws Exception {
        waitFor("the main menu", () -> state() == 5 && getInt("menuId") == 2, 10000);
    }

    /** Waits for Game's loop to end, and with it the MIDlet. */
    static void waitForTheEnd() throws Exception {
        waitFor("the loop's end", () -> !thread().isAlive(), 3000);
    }

    /** Moves the current menu's selection to item (1 is the first) with the given key. */
    static void choose(int item, int key) throws Exception {
        for (int n = 0; n < 12 && getInt("menuSel") != item; n++) {
            press(key);
        }
        if (getInt("menuSel") != item) {
            throw new AssertionError("menu " + getInt("menuId") + " can't select " + item);
        }
    }

    static void choose(int item) throws Exception {
        choose(item, DOWN);
    }

    /** From the main menu, picks a mode, the car and the track, and waits for the start. */
    static void race(int mode, int car, int track) throws Exception {
        choose(mode);
        press(FIRE);
        if (getInt("menuId") == 6) {
            choose(car + 1, RIGHT);
            press(FIRE);
        }
        if (!(Boolean) get("campaign")) {
            choose(track + 1, RIGHT);
        }
        press(FIRE);
        waitFor("the countdown", () -> state() == 17, 20000);
        waitFor("the start", () -> state() == 16, 10000);
    }

    /** The key sequence that turns the cheat on or off in the menus. */
    static void cheat() throws Exception {
        press(UP);
        press(STAR);
        press(RIGHT);
        press(DOWN);
    }

    /** Waits until a finished race has left the track: the results or the post-race menu. */
    static void finish() throws Exception {
        waitFor("the end of the race", () -> state() == 14 || state() == 5 && getInt("menuId") == 16, 30000);
    }

    /** The player's health, Racer's static field. */
    static int health() throws Exception {
        return midlet.getClass().getClassLoader().loadClass("Racer").getField("health").getInt(null);
    }

    static Object player() throws Exception {
        return get("player");
    }

    static Object rival() throws Exception {
        return ((Object[]) get("rivals"))[0];
    }

    /** Opens the pause menu and picks an item: 1 resume, 2 restart, 5 quit, 6 exit. */
    static void pause(int item) throws Exception {
        press(LEFT_SOFT);
        waitFor("the pause menu", () -> state() == 5 && getInt("menuId") == 15, 3000);
        choose(item);
        press(FIRE);
    }

    static boolean is(String name) throws Exception {
        return (Boolean) get(name);
    }

    static int pixel(int x, int y) {
        return ((java.awt.image.BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage()).getRGB(x, y)
                & 0xffffff;
    }

    /** The saved game: record 1 of the record store "A4". */
    static byte[] saved() throws Exception {
        return MIDletBridge.getRecordStoreManager().openRecordStore("A4", false).getRecord(1);
    }

    static Class<?> game() throws Exception {
        return midlet.getClass().getClassLoader().loadClass("Game");
    }

    static Object get(String name) throws Exception {
        return game().getField(name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        game().getField(name).set(null, value);
    }

    static int state() throws Exception {
        return getInt("state");
    }

    static void frames(int count) throws Exception {
        int end = getInt("frame") + count;
        waitFor(count + " frames", () -> getInt("frame") >= end || state() == -1, count * 400 + 2000);
    }

    static void keyDown(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void keyUp(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses and releases a key through the emulator's display, then lets two frames run. */
    static void press(int keyCode) throws Exception {
        keyDown(keyCode);
        keyUp(keyCode);
        frames(2);
    }

    /** Holds a key down for the given frames. */
    static void hold(int keyCode, int count) throws Exception {
        keyDown(keyCode);
        frames(count);
        keyUp(keyCode);
        frames(1);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static int field(Object racer, String name) throws Exception {
        return ((Number) racer.getClass().getField(name).get(racer)).intValue();
    }

    private static int held;

    static void drive(int count) throws Exception {
        drive(count, true);
    }

    /**
     * Drives the player's car for the given frames back to the middle of the road, and round the rival
     * ahead, or into it.
     */
    static void drive(int count, boolean avoid) throws Exception {
        for (int n = 0; n < count; n++) {
            frames(1);
            Object player = get("player");
            if (player == null) {
                break;
            }
            int aim = 0;
            Object rival = ((Object[]) get("rivals"))[0];
            int ahead = ((field(rival, "segment") - field(player, "segment") + getInt("segmentCount")) % getInt("segmentCount")) * 1024
                    + field(rival, "fraction") - field(player, "fraction");
            if (!avoid) {
                aim = field(rival, "offset");
            } else if (ahead > 0 && ahead < 3000 && Math.abs(field(rival, "offset") - field(player, "offset")) < 150) {
                aim = field(rival, "offset") > 0 ? field(rival, "offset") - 170 : field(rival, "offset") + 170;
            }
            int target = Math.max(-32, Math.min(32, (aim - field(player, "offset")) / 6));
            int heading = getInt("heading");
            int key = heading > target + 8 ? LEFT : heading < target - 8 ? RIGHT : 0;
            if (key != held) {
                if (held != 0) {
                    keyUp(held);
                }
                if (key != 0) {
                    keyDown(key);
                }
                held = key;
            }
        }
    }
}
