import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs GloftMORA in MicroEmulator as the README's start command does (the emulator's own MIDlet class
 * loader), with no window, and reads Game's static fields from the class the MIDlet loaded.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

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
            waitFor("the old loop ends", () -> !thread().isAlive(), 5000);
        }
        if (!keepSaves) {
            ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        }
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    private static Thread loop;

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
        waitFor(count + " frames", () -> getInt("frame") >= end, count * 400 + 2000);
    }

    /** Presses and releases a key through the emulator's display, then lets two frames run. */
    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key down for the given frames. */
    static void hold(int keyCode, int count) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        frames(count);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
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
}
