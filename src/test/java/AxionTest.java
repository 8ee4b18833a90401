import static emu.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class AxionTest {
    static Object axion;

    @BeforeClass
    public static void startMidlet() throws Exception {
        axion = startInstrumented("Axion");
        sync();
    }

    static Object canvasStatic(String f) { return staticField("GameCanvas", f); }

    @Test
    public void probe() throws Exception {
        command("Gioca");
        for (int i = 0; i < 30; i++) {
            Thread.sleep(300);
            Object board = canvasStatic("board");
            System.out.println("scroll " + staticField("Level", "scrollY") + " health " + get(board, "health") + " score " + get(current(), "score") + " level " + canvasStatic("level") + " over " + canvasStatic("gameOver") + " cur " + current());
        }
    }
}
