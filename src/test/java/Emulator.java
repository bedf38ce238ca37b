import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.media.Player;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: starts CTmidlet in MicroEmulator's Headless 240x320 device inside the test's JVM,
 * sends key codes the way the device does, and reads the game's own fields.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final File HOME = new File(System.getProperty("user.home"));

    Object game;
    Thread gameThread;
    /** The durations the program asked the device to vibrate for, in order. */
    final List<Integer> vibrations = Collections.synchronizedList(new ArrayList<Integer>());
    volatile boolean driving;

    /** Starts the MIDlet on the stored record as it is; waits until its canvas exists. */
    static Emulator start() {
        // Threads alive before the start, so the game thread can be told apart as one of the new
        // ones.
        java.util.Set<Thread> before = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "file", "--appclasspath", "target/classes", "CTmidlet"});
        final Emulator e = new Emulator();
        final Device device = DeviceFactory.getDevice();
        // Every Device call goes to the real device; only vibrate durations are recorded on the
        // way.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) e.vibrations.add((Integer) args[0]);
                    return method.invoke(device, args);
                }));
        long end = System.currentTimeMillis() + 20000;
        while (e.game == null && System.currentTimeMillis() < end) {
            try {
                // GameScreen is loaded through the MIDlet's class loader, not the test's; until
                // the MIDlet and its instance exist this throws or gives null, so it is retried
                // for up to 20 seconds.
                e.game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen")
                        .getField("instance").get(null);
            } catch (Exception notYet) {
            }
            pause(50);
        }
        if (e.game == null) throw new AssertionError("the MIDlet did not start");
        e.await("the game thread", 10000, () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (before.contains(t)) continue;
                for (StackTraceElement s : t.getStackTrace()) {
                    // The game thread is the new thread with GameScreen.run on its stack.
                    if (s.getClassName().equals("GameScreen") && s.getMethodName().equals("run")) e.gameThread = t;
                }
            }
            return e.gameThread != null;
        });
        return e;
    }

    /** Starts with no stored record, as on a new handset. */
    static Emulator fresh() {
        deleteStore();
        return start();
    }

    static void deleteStore() {
        // With "--rms file" the record stores are kept under this folder, so deleting it clears
        // every saved record.
        delete(new File(HOME, ".microemulator"));
    }

    static void delete(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** The first bytes of record 1 of store "S", as the program saved them. */
    static byte[] storedRecord() {
        try {
            // false: a missing store throws and gives null rather than creating an empty one.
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
        // Record 1 is taken to be the first record added to an empty store.
        if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length); else rs.setRecord(1, b, 0, b.length);
        rs.closeRecordStore();
    }

    void press(int key) {
        org.microemu.DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (d != null) d.keyPressed(key);    // null once the MIDlet has ended
    }

    void release(int key) {
        org.microemu.DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (d != null) d.keyReleased(key);
    }

    /** A tap: pressed, then released two frames later. */
    void tap(int key) {
        press(key);
        pause(140);
        release(key);
        // The second pause lets the release be seen before the next key is pressed.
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
        // Number lets byte, short and int fields all be read.
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

    byte[] settings() {
        return (byte[]) get("settings");
    }

    int setting(int index) {
        // A byte is sign-extended, so a stored value above 127 reads negative.
        return settings()[index];
    }

    Object element(String name, int index) {
        return Array.get(get(name), index);
    }

    /** The screen shown by the menus: its number, with the high bit dropped. */
    int screen() {
        return i("screenId");
    }

    int mode() {
        return i("gameMode");
    }

    String[] rows() {
        // Only the first lineCount entries are current; the array may be longer and hold older
        // text.
        int n = i("lineCount");
        String[] texts = (String[]) get("lineTexts");
        String[] out = new String[n];
        System.arraycopy(texts, 0, out, 0, n);
        return out;
    }

    /** The colour of a pixel of the device's screen. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((org.microemu.device.j2se.J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
                .getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped, so results compare with plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    /** Paints the whole screen black, as another application would leave it. */
    static void blankScreen() {
        javax.microedition.lcdui.Graphics g = ((org.microemu.device.j2se.J2SEDeviceDisplay) DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage().getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    int width(String text) {
        try {
            Method m = game.getClass().getDeclaredMethod("getTextWidth", String.class, int.class, int.class, int.class);
            m.setAccessible(true);
            return (Integer) m.invoke(game, text, -1, 0, 7);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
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
            // The deadline is checked only after the condition fails, so a wait lasts up to ms
            // plus one 30 ms pause.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(30);
        }
    }

    /** A save as the program writes it after the first start, changed by the caller, then the
     *  program started on it and taken to the menus. */
    static Emulator withSave(int... indexValuePairs) throws Exception {
        Emulator e = fresh();
        e.toMenus();
        // On a fresh start the menus open on the language list, so FIRE picks its first row,
        // English.
        e.tap(FIRE);
        e.exit();
        byte[] save = storedRecord();
        // Arguments come as index, value pairs; an odd count throws, and each value is cut to a
        // byte.
        for (int n = 0; n < indexValuePairs.length; n += 2) save[indexValuePairs[n]] = (byte) indexValuePairs[n + 1];
        storeRecord(save);
        e = start();
        e.toMenus();
        return e;
    }

    /** After a race the menus wait for a key before they take any. */
    void armMenus() {
        await("the menus", 20000, () -> mode() == 1 && b("timedOut"));
        while (!b("screenArmed")) tap(FIRE);
    }

    /** From the title to the menus: a key, then the menu screen waiting for a key to arm. */
    void toMenus() {
        await("title", 10000, () -> mode() == 3 && i("frameTicks") > 16);
        tap(FIRE);
        await("menus", 10000, () -> mode() == 1 && b("screenArmed"));
    }

    Thread thread() {
        return gameThread;
    }

    int playerState(int track) {
        Player p = (Player) element("players", track);
        return p == null ? -1 : p.getState();
    }

    int[] cars() {
        return (int[]) get("carState");
    }

    /** Leaves the program as a user does: back, screen by screen, until back at the root ends it. */
    void exit() {
        await("the menus", 20000, () -> mode() == 1 && b("timedOut"));
        // Back is tapped at most 20 times before the program must have set closing.
        for (int n = 0; !b("closing"); n++) {
            if (n == 20) throw new AssertionError("back did not end the program");
            tap(SOFT_RIGHT);
        }
        // The game thread ending marks the end of the program.
        await("the program to end", 10000, () -> !thread().isAlive());
    }

    /** Holds the arrow keys that keep the player's car near the middle of the road, braking when
     *  it is far out, until stopDriving. */
    void drive() {
        driving = true;
        new Thread(() -> {
            int held = 0;
            boolean braking = false;
            while (driving) {
                int[] c = cars();
                int want = 0;
                if (c != null && mode() == 2) {
                    // c[126] is the player's lateral position: steering above 24000 either way,
                    // braking above 96000.
                    int lat = c[126];
                    want = lat > 24000 ? LEFT : lat < -24000 ? RIGHT : 0;
                    boolean brake = lat > 96000 || lat < -96000;
                    if (brake != braking) {
                        if (brake) press(DOWN); else release(DOWN);
                        braking = brake;
                    }
                }
                // Keys are sent only when the wanted key changes, so a key stays held between
                // loops as on the handset.
                if (want != held) {
                    if (held != 0) release(held);
                    if (want != 0) press(want);
                    held = want;
                }
                pause(30);
            }
            // Keys still held are released so nothing stays pressed after driving stops.
            if (held != 0) release(held);
            if (braking) release(DOWN);
        }).start();
    }

    void stopDriving() {
        driving = false;
        // The 100 ms gives the 30 ms driving loop time to see the flag and release its keys.
        pause(100);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
