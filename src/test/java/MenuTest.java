/*
 * Runs the game through MicroEmulator as a user would, one scenario per test: each test starts the
 * MIDlet through Emulator, usually from a deleted store, taps keys, then checks the game's own
 * fields, the stored record and, for hiding, pixels of the device screen. The field e holds the
 * running program so that leave can end it after every test, passed or failed. Several tests exit
 * and start the program again within one test to check what the record brings back; each restart
 * follows an exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, title, menus, options, help, track screen, records, exit and hiding, as a user runs them. */
public class MenuTest {
    /**
     * Key codes as the device sends them; the right soft key acts as back in the menus.
     */
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, BACK = Emulator.SOFT_RIGHT;
    /**
     * The running program of the current test; it stays null until a test starts one.
     */
    Emulator e;

    @After
    public void leave() {
        // Ends a program a test left running, failed or not, by backing out of the menus; a
        // program that has already ended is left alone.
        if (e != null && e.thread().isAlive()) e.exit();
    }

    /** Fresh start, English chosen: the root menu. */
    Emulator atRoot() {
        // fresh deletes the store, so the menus open on the language screen, whose first row is
        // English; FIRE picks it and the root, screen 0, follows.
        e = Emulator.fresh();
        e.toMenus();
        e.tap(FIRE);
        e.await("root", 5000, () -> e.screen() == 0);
        return e;
    }

    /**
     * Reads a four-byte little-endian int: the bytes 0x50, 0x03, 0, 0 at b[at..at+3] give 0x350 =
     * 848.
     */
    static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    @Test
    public void startWritesDefaultsLoadsAValidSaveAndLeavesTheTitle() throws Exception {
        // A first start writes a default record of 78 bytes, checked here at a few offsets.
        e = Emulator.fresh();
        byte[] saved = Emulator.storedRecord();
        assertEquals(78, saved.length);
        assertEquals(1, saved[0]);
        assertEquals(3, saved[2]);
        assertEquals(7, saved[44]);
        assertEquals(848, le(saved, 5));
        assertEquals(1153994533, le(saved, 73));
        // The settings array is longer than the stored record, and its indices 78 to 87 start at
        // zero.
        for (int i = 78; i < 88; i++) assertEquals(0, e.setting(i));
        e.await("the title", 5000, () -> e.mode() == 3);
        // playNow(0) only prefetches; the title starts the player on its first frame
        e.await("the title music", 5000, () -> e.i("currentTrack") == 0 && e.playerState(0) == 400);
        e.toMenus();
        // FIRE on the language screen reaches the root, whose menu music is track 1; 400 is
        // Player.STARTED.
        e.tap(FIRE);
        e.await("the menu music", 5000, () -> e.i("currentTrack") == 1 && e.playerState(1) == 400);
        e.exit();

        saved = Emulator.storedRecord();
        // A changed byte 2 with the rest intact is loaded as it is, so the program accepts a valid
        // save.
        saved[2] = 5;
        Emulator.storeRecord(saved);
        e = Emulator.start();
        assertEquals(5, e.setting(2));
        // no key: the title's timer leads on to the menus
        e.await("the menus", 25000, () -> e.mode() == 1 && e.screen() == 0);
        e.await("the menu music", 5000, () -> e.i("currentTrack") == 1);
        e.exit();

        // Changing one byte of the four-byte value at offset 73 makes the save invalid: laps fall
        // back to 3, and the value at 73 is written again.
        saved[74] = 0;
        Emulator.storeRecord(saved);
        e = Emulator.start();
        assertEquals(3, e.setting(2));
        assertEquals(1153994533, le(Emulator.storedRecord(), 73));
    }

    @Test
    public void firstStartAsksForTheLanguageOnce() {
        // Only a start with no record shows the language screen, 24, with its three rows.
        e = Emulator.fresh();
        e.toMenus();
        assertEquals(24, e.screen());
        assertArrayEquals(new String[] {"English", "Espa\u00f1ol", "Fran\u00e7ais"}, e.rows());
        // DOWN then FIRE picks the second row, so the root's rows and string 57 come out in that
        // language, and bytes 3 and 77 of the record become 1.
        e.tap(DOWN, FIRE);
        e.await("root", 5000, () -> e.screen() == 0);
        assertEquals("Pr\u00e1ctica", e.rows()[0]);
        assertEquals("Opciones", e.string(57));
        assertEquals(1, Emulator.storedRecord()[3]);
        assertEquals(1, Emulator.storedRecord()[77]);
        e.exit();
        // After a restart the language screen is skipped: toMenus ends on the root, already in the
        // chosen language.
        e = Emulator.start();
        e.toMenus();
        assertEquals(0, e.screen());
        assertEquals("Pr\u00e1ctica", e.rows()[0]);
    }

    @Test
    public void menusMoveWrapSelectGoBackAndExitAtTheRoot() {
        atRoot();
        assertEquals(8, e.rows().length);
        // Movement wraps: UP from the first of the eight rows goes to the last (7), and DOWN from
        // there goes back to 0.
        e.tap(UP);
        assertEquals(7, e.i("selectedIndex"));
        e.tap(DOWN);
        assertEquals(0, e.i("selectedIndex"));
        // Row 4 opens screen 3; moving in it and going back shows that the root keeps its row 4,
        // and that the options screen is on row 1 when entered again.
        e.tap(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(3, e.screen());
        e.tap(DOWN);
        e.tap(BACK);
        assertEquals(0, e.screen());
        assertEquals(4, e.i("selectedIndex"));
        e.tap(FIRE);
        assertEquals(3, e.screen());
        assertEquals(1, e.i("selectedIndex"));
        // Back from screen 3 reaches the root, and back at the root ends the program.
        e.tap(BACK);
        e.tap(BACK);
        e.await("the end", 10000, () -> !e.thread().isAlive());
        assertTrue(e.b("closing"));
        // Shutdown leaves no repaint pending and every one of the six players slots null.
        assertFalse(e.b("repaintPending"));
        for (int t = 0; t < 6; t++) assertNull(e.element("players", t));
        try {
            Object midlet = e.get("midlet");
            java.lang.reflect.Field canvas = midlet.getClass().getDeclaredField("canvas");
            canvas.setAccessible(true);
            assertNull(canvas.get(midlet));     // shutdown() drops it just before notifyDestroyed()
        } catch (ReflectiveOperationException x) {
            throw new AssertionError(x);
        }
    }

    @Test
    public void optionsChangeSoundVibrationLapsAndControlsAndSurviveARestart() {
        atRoot();
        e.await("menu music", 5000, () -> e.i("currentTrack") == 1);
        // Row 4 opens the options, and FIRE turns sound off: the current track becomes -1 and
        // player 1 is gone, and a second later nothing has restarted it.
        e.tap(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals("Sound On", e.rows()[0]);
        e.tap(FIRE);
        assertEquals("Sound Off", e.rows()[0]);
        assertEquals(-1, e.i("currentTrack"));
        assertEquals(-1, e.playerState(1));
        Emulator.pause(1000);
        assertEquals(-1, e.i("currentTrack"));
        e.tap(FIRE);
        assertEquals("Sound On", e.rows()[0]);
        e.await("menu music", 5000, () -> e.i("currentTrack") == 1);

        // Turning vibration on vibrates for 333 ms, which the Emulator's device proxy records;
        // while it was off no such vibration was recorded.
        e.tap(DOWN, FIRE);
        assertEquals("Vibration Off", e.rows()[1]);
        assertFalse(e.vibrations.contains(333));
        e.tap(FIRE);
        assertEquals("Vibration On", e.rows()[1]);
        e.await("a vibration", 2000, () -> e.vibrations.contains(333));

        // One FIRE on the laps row steps laps from the default 3 to 4.
        e.tap(DOWN, FIRE);
        assertEquals("Laps 4", e.rows()[2]);

        // Two rows further down opens screen 4; each FIRE on a value row steps that value, and OK
        // returns to screen 3 and stores the three values at bytes 65 to 67.
        e.tap(DOWN, DOWN, FIRE);
        assertEquals(4, e.screen());
        assertArrayEquals(new String[] {"Difficulty", "Easy", "Gearbox", "Automatic", "Steering", "Normal", "OK"}, e.rows());
        e.tap(FIRE, DOWN, FIRE, DOWN, FIRE);
        assertArrayEquals(new String[] {"Difficulty", "Normal", "Gearbox", "Manual", "Steering", "Slow", "OK"}, e.rows());
        e.tap(DOWN, FIRE);
        assertEquals(3, e.screen());
        byte[] saved = Emulator.storedRecord();
        assertArrayEquals(new byte[] {1, 1, 2}, new byte[] {saved[65], saved[66], saved[67]});

        // the next race reads them
        e.tap(BACK, UP, UP, UP, FIRE, FIRE);
        e.await("the race", 15000, () -> e.mode() == 2 && e.cars() != null);
        // The race started next copies the stored controls into its own fields.
        assertEquals(1, e.i("gearbox"));
        assertEquals(256, e.i("cursorY"));
        assertEquals(4, e.i("accel"));
        assertEquals(236, e.i("steeringGain"));
        assertEquals(232, e.i("frame"));
        e.await("the start", 15000, () -> e.i("racePhase") == 1);
        // The left soft key opens the pause menu, whose second row quits the race for the menus.
        e.tap(Emulator.SOFT_LEFT, DOWN, FIRE);
        e.exit();

        e = Emulator.start();
        // Sound, vibration and laps (settings 0 to 2) and the three controls come back from the
        // record after the restart.
        assertArrayEquals(new byte[] {1, 1, 4, 1, 1, 2},
                new byte[] {(byte) e.setting(0), (byte) e.setting(1), (byte) e.setting(2), (byte) e.setting(65),
                        (byte) e.setting(66), (byte) e.setting(67)});
    }

    @Test
    public void helpAndAboutWrapScrollAndReturn() {
        atRoot();
        // UP twice from row 0 wraps to row 6, the help screen (5), a scrolling text screen of kind
        // 1.
        e.tap(UP, UP, FIRE);
        assertEquals(5, e.screen());
        assertEquals(1, e.i("screenKind"));
        // The screen holds (320 - 18) / 20 = 15 rows, so the help needs more rows than that to
        // scroll, and each row must be narrower than 236 pixels.
        int visible = (320 - 18) / 20;
        assertTrue(e.i("scrollRowCount") > visible);
        for (String row : e.rows()) {
            if (row == null || row.isEmpty()) continue;
            assertTrue(row, e.width(row) < 236);
        }
        assertEquals(0, e.i("listY"));
        // DOWN scrolls one step to -1; UP twice returns to 0 and no further, so the top is a
        // limit.
        e.tap(DOWN);
        assertEquals(-1, e.i("listY"));
        e.tap(UP, UP);
        assertEquals(0, e.i("listY"));
        // FIRE leaves the help for the root, still on row 6, where DOWN reaches row 7, the about
        // screen of kind 3.
        e.tap(FIRE);
        assertEquals(0, e.screen());
        e.tap(DOWN, FIRE);
        assertEquals(7, e.screen());
        assertEquals(3, e.i("screenKind"));
        assertArrayEquals(new String[] {"A racing game", "Placeholder art", "Version 1.0"}, e.rows());
        e.tap(BACK);
        assertEquals(0, e.screen());
    }

    @Test
    public void trackScreenStepsThroughTheNineTracksBothWays() {
        atRoot();
        // Root row 1 opens the track screen; setting 80 holds the track it shows.
        e.tap(DOWN, FIRE);
        assertEquals(8, e.screen());
        assertEquals(4, e.i("screenKind"));
        // Each RIGHT steps the track, and the ninth step wraps 8 to 0, so t % 9 gives the expected
        // values 1, 2, ..., 8, 0.
        for (int t = 1; t <= 9; t++) {
            e.tap(RIGHT);
            assertEquals(t % 9, e.setting(80));
        }
        // LEFT from 0 wraps back to 8; the name of track t is string 180 + 3t, here 204.
        e.tap(LEFT);
        assertEquals(8, e.setting(80));
        assertEquals("Valley", e.string(180 + 3 * e.setting(80)));
    }

    @Test
    public void resetRecordsPutsEveryBestTimeBackAfterTheConfirm() throws Exception {
        // Pairs of offset and value: bytes 5 and 6 make the first track's best time 1, and byte 37
        // (5 + 4 * 8) changes the last track's.
        e = Emulator.withSave(5, 1, 6, 0, 41 - 4, 7);
        assertEquals(1, e.setting(5));
        // Root row 5 opens the records screen (2), whose second row asks for a confirmation on
        // screen 6.
        e.tap(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(2, e.screen());
        e.tap(DOWN, FIRE);
        assertEquals(6, e.screen());
        e.tap(FIRE);                      // "No" is selected first
        assertEquals(2, e.screen());
        assertEquals(1, e.setting(5));
        // FIRE asks again, UP moves to Yes and FIRE resets: all nine best times return to the
        // values a first start writes.
        e.tap(FIRE, UP, FIRE);
        assertEquals(2, e.screen());
        int[] defaults = {848, 749, 691, 837, 774, 782, 612, 908, 864};
        byte[] saved = Emulator.storedRecord();
        for (int t = 0; t < 9; t++) assertEquals(defaults[t], le(saved, 5 + 4 * t));
    }

    @Test
    public void hidingTheCanvasStopsSoundVibrationAndKeysAndShowingRedraws() {
        atRoot();
        e.await("menu music", 5000, () -> e.i("currentTrack") == 1);
        // A held key has to show in keyStates before hiding, so that the test can see the hide
        // clear it.
        e.press(RIGHT);
        Emulator.pause(50);
        assertTrue(((int[]) e.get("keyStates"))[0] != 0);
        // pauseApp and a Form on the display hide the canvas; the wait lasts until all six players
        // are released and the hidden flag is set.
        MIDletBridge.getMIDletAccess().pauseApp();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form(""));
        e.await("hidden, every player closed", 5000, () -> {
            for (int t = 0; t < 6; t++) if (e.element("players", t) != null) return false;
            return e.b("screenHidden");
        });
        synchronized (e.game) {    // hideNotify holds the canvas's lock until it has dropped the keys
            for (int k : (int[]) e.get("keyStates")) assertEquals(0, k);
            // The last vibration the device was asked for lasts 0 ms.
            assertEquals(Integer.valueOf(0), e.vibrations.get(e.vibrations.size() - 1));
        }
        // Blanking the screen after the canvas is hidden means that a corner pixel of the backdrop
        // colour can only come from a redraw after startApp.
        e.release(RIGHT);
        Emulator.pause(300);
        Emulator.blankScreen();
        assertEquals(0, Emulator.pixel(5, 5));
        try {
            MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception x) {
            throw new AssertionError(x);
        }
        e.await("shown", 5000, () -> !e.b("screenHidden"));
        // the menu backdrop's top band is back in the corner; startApp's own hide and show may ask
        // for a second whole redraw, and it is painted before the next key is sent
        e.await("a whole redraw", 5000, () -> !e.b("redrawOnShow") && Emulator.pixel(5, 5) == 0x203048);
    }
}
