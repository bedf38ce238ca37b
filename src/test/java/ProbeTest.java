import org.junit.Test;
public class ProbeTest {
    @Test public void probe() throws Exception {
        Emulator e = Emulator.fresh();
        e.toMenus();
        e.tap(Emulator.FIRE);
        Emulator.pause(300);
        e.tap(Emulator.DOWN, Emulator.FIRE);
        Emulator.pause(300);
        System.out.println("screen " + e.screen() + " kind " + e.i("loadCursor") + " 78=" + e.setting(78) + " 87=" + e.setting(87));
        e.tap(Emulator.FIRE);
        long t0 = System.currentTimeMillis();
        for (int s = 0; s < 120; s++) {
            Emulator.pause(1000); if (s == 5) e.settings()[87] = 1;
            int[] c = (int[]) e.get("carState");
            System.out.println("t=" + (System.currentTimeMillis() - t0) + " mode " + e.mode() + " draw " + (c == null ? -1 : e.i("drawState")) + (c == null ? "" : " pos " + c[128] + " lat " + c[126] + " spd " + c[141] + " lap " + c[134] + " rival0 " + c[2]) + " clock " + java.util.Arrays.toString((int[]) e.get("clock")) + " sc " + e.i("loadCursor") + " scr " + e.screen() + " thread " + e.thread().isAlive());
        }
    }
}
