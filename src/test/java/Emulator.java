import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts CTmidlet in MicroEmulator's Headless 240x320 device inside the test's JVM,
 * sends key codes the way the device does, and reads the game's own fields.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final File HOME = new File(System.getProperty("user.home"));

    Object game;

    /** Starts the MIDlet on the stored record as it is; waits until its canvas exists. */
    static Emulator start() {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/classes", "CTmidlet"});
        Emulator e = new Emulator();
        long end = System.currentTimeMillis() + 20000;
        while (e.game == null && System.currentTimeMillis() < end) {
            try {
                e.game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen")
                        .getField("instance").get(null);
            } catch (Exception notYet) {
            }
            pause(50);
        }
        if (e.game == null) throw new AssertionError("the MIDlet did not start");
        return e;
    }

    /** Starts with no stored record, as on a new handset. */
    static Emulator fresh() {
        deleteStore();
        return start();
    }

    static void deleteStore() {
        delete(new File(HOME, ".microemulator"));
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** The first bytes of record 1 of store "S", as the program saved them. */
    static byte[] storedRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("S", false);
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    static void storeRecord(byte[] b) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("S", true);
        if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length); else rs.setRecord(1, b, 0, b.length);
        rs.closeRecordStore();
    }

    void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** A tap: pressed, then released two frames later. */
    void tap(int key) {
        press(key);
        pause(140);
        release(key);
        pause(140);
    }

    void tap(int... keys) {
        for (int k : keys) tap(k);
    }

    Object get(String name) {
        try {
            Field f = game.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

    byte[] settings() {
        return (byte[]) get("settings");
    }

    int setting(int index) {
        return settings()[index];
    }

    Object element(String name, int index) {
        return Array.get(get(name), index);
    }

    Object call(String name) {
        try {
            Method m = game.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The screen shown by the menus: its number, with the high bit dropped. */
    int screen() {
        return i("elapsed2");
    }

    int mode() {
        return i("main_nmode");
    }

    String[] rows() {
        int n = i("curX");
        String[] texts = (String[]) get("lineTexts");
        String[] out = new String[n];
        System.arraycopy(texts, 0, out, 0, n);
        return out;
    }

    String string(int id) {
        try {
            Method m = game.getClass().getDeclaredMethod("getString", int.class);
            m.setAccessible(true);
            return (String) m.invoke(game, id);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    void await(String what, long ms, Condition c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(30);
        }
    }

    /** From the title to the menus: a key, then the menu screen waiting for a key to arm. */
    void toMenus() {
        await("title", 10000, () -> mode() == 3 && i("loadCount") > 16);
        tap(FIRE);
        await("menus", 10000, () -> mode() == 1 && b("active3"));
    }

    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() == null || b("closing") && !thread().isAlive();
    }

    Thread thread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement s : t.getStackTrace()) {
                if (s.getClassName().equals("GameScreen") && s.getMethodName().equals("run")) return t;
            }
        }
        return new Thread();
    }

    /** Ends the MIDlet as the platform does. */
    void stop() {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception ignored) {
        }
        await("the game thread to end", 10000, () -> !thread().isAlive());
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
