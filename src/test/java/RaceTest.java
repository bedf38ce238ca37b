/*
 * Runs each race mode from the menus and checks the race through the game's fields: the cars
 * array, racePhase, the clock digits, rankings and the stored record. Emulator.withSave first sets
 * bytes of the record, such as the lap count. Emulator.drive holds steering keys from a second
 * thread while the test polls, and stopDriving ends it before keys are tapped or the program is
 * left. leave stops that driver and exits any program still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Practice, single race, time trial, championship and the pause menu, run from the menus. */
public class RaceTest {
    /**
     * The left soft key opens the pause menu during a race.
     */
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, FIRE = Emulator.FIRE,
            PAUSE = Emulator.SOFT_LEFT;
    Emulator e;

    @After
    public void leave() {
        if (e != null) {
            e.stopDriving();
            if (e.thread().isAlive()) e.exit();
        }
    }

    /**
     * The race's phase, or -1 while the game has no car array.
     */
    int racePhase() {
        return e.cars() == null ? -1 : e.i("racePhase");
    }

    /**
     * Folds the clock's digits into one number: c = {x, 5, 4, 2, 1} gives 1 * 600 + (2 * 10 + 4) *
     * 10 + 5 = 845; element 0 is not used.
     */
    int clock() {
        int[] c = (int[]) e.get("clock");
        return c[4] * 600 + (c[3] * 10 + c[2]) * 10 + c[1];
    }

    /**
     * Waits for the grid (phase 0), then the start (phase 1), so that the steps after it act on a
     * running race.
     */
    void awaitGo() {
        e.await("the race", 20000, () -> e.mode() == 2 && racePhase() == 0);
        e.await("the start", 15000, () -> racePhase() == 1);
    }

    static int le(byte[] b, int at) {
        return MenuTest.le(b, at);
    }

    @Test
    public void singleRaceCountsDownRacesEightCarsAndStoresTheResult() throws Exception {
        // two laps on the best times the program writes at first start: the first lap has the
        // checks below, the second is driven clean
        e = Emulator.withSave(2, 2);
        // Root row 1 opens the track screen, and FIRE there starts a single race on the first
        // track.
        e.tap(DOWN, FIRE, FIRE);
        e.await("the race", 20000, () -> e.mode() == 2 && racePhase() == 0);
        int[] c = e.cars();
        // The array holds seven rivals of 18 ints each, then the player from index 126; on the
        // grid each rival's value at offset 2 is positive.
        for (int car = 0; car < 7; car++) assertTrue(c[car * 18 + 2] > 0);
        // The player's value at 128 depends on the grid place in setting 4: 225792 for place 1 and
        // 32256 less for each place after it.
        assertEquals(225792 - 32256 * (e.setting(4) - 1), c[126 + 2]);
        // countdown: one frame a second, then the start cue
        e.await("count 1", 10000, () -> e.i("countdownFrame") == 1);
        long at = System.currentTimeMillis();
        e.await("count 2", 3000, () -> e.i("countdownFrame") == 2);
        assertTrue(System.currentTimeMillis() - at > 800);
        e.await("the start", 3000, () -> racePhase() == 1);
        e.await("the start cue", 2000, () -> e.i("currentTrack") == 3);

        // speed builds with no key, braking slows, steering moves the car
        Emulator.pause(2000);
        // Index 141 rises with no key and falls while braking; index 126 falls while LEFT is held.
        int speed = e.cars()[141];
        Emulator.pause(1000);
        assertTrue(e.cars()[141] > speed);
        speed = e.cars()[141];
        e.press(DOWN);
        Emulator.pause(1000);
        e.release(DOWN);
        assertTrue(e.cars()[141] < speed);
        int lateral = e.cars()[126];
        e.press(LEFT);
        Emulator.pause(700);
        e.release(LEFT);
        assertTrue(e.cars()[126] < lateral);

        // off the road in the first bend: sparks and a slowdown, then the edge: bounce and crash
        e.await("sparks", 60000, () -> e.i("sparkFrame") != -1);
        // The crash asks the device for a 300 ms vibration, which the proxy records.
        e.await("a crash at the edge", 30000, () -> e.vibrations.contains(300));

        // the road: curve signs, roadside objects, bends and hills
        boolean sign = false, bend = false, hill = false;
        // The driver keeps the car near the middle until the finish or 400 s; the loop notes
        // whether a sign, a nonzero heading and a nonzero value at 127 ever appeared.
        e.drive();
        long end = System.currentTimeMillis() + 400000;
        while (racePhase() < 3 && System.currentTimeMillis() < end) {
            sign |= e.i("signFrame") != -1;
            bend |= e.i("playerHeading") != 0;
            hill |= e.cars()[127] != 0;
            Emulator.pause(20);
        }
        assertTrue(sign && bend && hill);
        assertTrue(e.i("leftWritePos") != 0 && e.i("rightWritePos") != 0);
        assertEquals(3, racePhase());
        // finish banner, then the new record: the clean lap beat the default best time
        e.await("the new record", 60000, () -> racePhase() == 5);
        e.stopDriving();
        // The new best time is below 848, the first track's default, and the game already holds it
        // as stored.
        int best = e.i("bestTime");
        assertTrue(best < 848);
        assertEquals(best, e.i("storedBest"));
        e.await("keys", 5000, () -> e.b("timedOut"));
        e.tap(FIRE);
        e.await("the results", 5000, () -> racePhase() == 6);
        int[] ranks = (int[]) e.get("rankings");
        for (int place = 1; place < 8; place++) assertTrue(ranks[place * 2 + 1] >= ranks[(place - 1) * 2 + 1] || place == 1);
        e.await("the menus", 20000, () -> e.mode() == 1);
        byte[] saved = Emulator.storedRecord();
        // The record holds the new best time at offset 5, the first track's slot.
        assertEquals(best, le(saved, 5));
        assertEquals(e.setting(54) + 1, saved[4]);
        assertEquals(2, e.setting(81));

        // after a restart, Records -> Best times shows it for the first track
        e.exit();
        e = Emulator.start();
        e.toMenus();
        // Root row 5 opens the records, and FIRE on its first row shows best times on the track
        // screen, from track 0 with setting 86 at 0 (the championship sets it to 1).
        e.tap(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(8, e.screen());
        assertEquals(0, e.setting(86));
        assertEquals(0, e.setting(80));
        assertEquals(best, le(e.settings(), 5));
    }

    @Test
    public void timeTrialRanksThePlayerAmongTheReferenceTimes() throws Exception {
        e = Emulator.withSave();
        // Root row 3 and a second FIRE lead to screen 14, which shows "Get ready!" with the
        // results music, track 5.
        e.tap(DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(14, e.screen());
        assertEquals("Get ready!", e.rows()[0]);
        e.await("the results music", 3000, () -> e.i("currentTrack") == 5);
        e.tap(FIRE);
        awaitGo();
        // All 126 rival ints are -1, so the time trial runs with no rivals.
        for (int i = 0; i < 126; i++) assertEquals(-1, e.cars()[i]);
        e.drive();
        e.await("the finish", 400000, () -> racePhase() >= 3);
        e.await("the table", 60000, () -> racePhase() == 6);
        // a clean lap from the start beats the first reference time: first place
        int time = e.cars()[143];
        int[] ranks = (int[]) e.get("rankings");
        assertEquals(0, ranks[0]);
        assertEquals(time, ranks[1]);
        e.await("the menus", 20000, () -> e.mode() == 1);
        e.stopDriving();
        assertEquals(1, e.setting(4));
        assertEquals(1, Emulator.storedRecord()[4]);
        assertTrue(time > 0);
        assertEquals(8, e.screen());
        assertEquals(1, e.setting(68));
    }

    @Test
    public void championshipQualifiesRacesAddsPointsAndEndsAfterTheLastTrack() throws Exception {
        // a championship the program saved at its last track, with one-lap races, and a best time
        // there that no lap beats, so the race goes straight to its results
        e = Emulator.withSave(2, 1, 63, 8, 5 + 4 * 8, 1, 6 + 4 * 8, 0);
        // Byte 2 sets one lap, byte 63 is 8, and bytes 37 and 38 (5 + 4 * 8 and 6 + 4 * 8) make
        // track 8's best time 1; root row 2 opens the track screen with setting 86 at 1.
        e.tap(DOWN, DOWN, FIRE);
        assertEquals(8, e.screen());
        assertEquals(1, e.setting(86));
        e.tap(FIRE);
        assertEquals(14, e.screen());
        e.tap(FIRE);
        awaitGo();
        // Setting 78 is 3 while qualifying and 2 in the race after it, both on track 8 (setting
        // 79).
        assertEquals(3, e.setting(78));
        assertEquals(8, e.setting(79));
        e.drive();
        e.await("the qualifying table", 400000, () -> racePhase() == 6);
        e.await("the track screen", 20000, () -> e.mode() == 1 && e.screen() == 8);
        e.stopDriving();
        assertEquals(1, e.setting(68));
        // The qualifying result in setting 72 becomes the race's grid place, setting 4.
        int grid = e.setting(72);
        // The menus wait for a key before they take one, so armMenus comes before the FIRE that
        // starts the race.
        e.armMenus();
        e.tap(FIRE);
        awaitGo();
        assertEquals(2, e.setting(78));
        assertEquals(grid, e.setting(4));
        e.drive();
        e.await("the race results", 400000, () -> racePhase() == 6);
        e.stopDriving();
        int points = 0;
        // The points of the eight racers, settings 45 to 52, add up to 39, the sum of 10, 8, 6, 5,
        // 4, 3, 2 and 1.
        for (int racer = 0; racer < 8; racer++) points += e.setting(45 + racer);
        assertEquals(10 + 8 + 6 + 5 + 4 + 3 + 2 + 1, points);
        e.await("keys", 5000, () -> e.b("timedOut"));
        e.tap(FIRE);
        e.await("the standings", 5000, () -> racePhase() == 7);
        e.await("the menus", 20000, () -> e.mode() == 1);
        // After the last track the championship ends on screen 9 when setting 4 is 1 and on screen
        // 10 otherwise, and setting 63 goes back to 0.
        int end = e.screen();
        assertTrue(end == 9 || end == 10);
        assertEquals(end == 9, e.setting(4) == 1);
        assertEquals(0, e.setting(63));
        e.armMenus();
        // FIRE leads on to screen 17, then to the root with no screens stacked.
        e.tap(FIRE);
        assertEquals(17, e.screen());
        e.tap(FIRE);
        assertEquals(0, e.screen());
        assertEquals(0, e.i("stackDepth"));
    }

    @Test
    public void practiceCountsLapsWithLapTimesAndNeverFinishes() throws Exception {
        e = Emulator.withSave();
        // Three FIREs from the root start practice on the first track, again with no rivals.
        e.tap(FIRE, FIRE, FIRE);
        awaitGo();
        for (int i = 0; i < 126; i++) assertEquals(-1, e.cars()[i]);
        e.drive();
        // Index 134 counts laps: after lap 1 the last lap time shows; after lap 2 a split with a +
        // or - prefix shows, and the race is still running (phase 1).
        e.await("lap 1", 300000, () -> e.cars()[134] == 1);
        assertTrue(e.b("showLastLap"));
        e.await("lap 2", 300000, () -> e.cars()[134] == 2);
        assertTrue(e.b("showSplit"));
        assertNotNull(e.get("message"));
        assertTrue("+".equals(e.get("messagePrefix")) || "-".equals(e.get("messagePrefix")));
        assertEquals(1, racePhase());
        e.stopDriving();
        // Practice ends only from the pause menu, whose second row quits; setting 81 is then 1.
        e.tap(PAUSE, DOWN, FIRE);
        e.await("the menus", 20000, () -> e.mode() == 1);
        assertEquals(1, e.setting(81));
    }

    @Test
    public void pauseContinuesOrQuitsAndHidingPauses() throws Exception {
        e = Emulator.withSave();
        e.tap(DOWN, FIRE, FIRE);
        awaitGo();
        Emulator.pause(1000);
        // The pause menu stops the clock: it reads the same a second later and moves again after
        // FIRE continues the race.
        e.tap(PAUSE);
        assertTrue(e.b("dialogVisible"));
        int stopped = clock();
        Emulator.pause(1000);
        assertEquals(stopped, clock());
        e.tap(FIRE);
        assertFalse(e.b("dialogVisible"));
        Emulator.pause(1000);
        assertTrue(clock() > stopped);

        // A Form on the display hides the canvas and opens the pause menu; after startApp shows
        // the canvas again, the pause menu's second row quits to the root.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form(""));
        e.await("the pause menu", 5000, () -> e.b("dialogVisible"));
        MIDletBridge.getMIDletAccess().startApp();
        e.await("shown", 5000, () -> !e.b("screenHidden"));
        e.tap(DOWN, FIRE);
        e.await("the menus", 20000, () -> e.mode() == 1);
        assertEquals(1, e.setting(81));
        e.await("keys", 5000, () -> e.b("screenArmed"));
        assertEquals(0, e.screen());
    }
}
