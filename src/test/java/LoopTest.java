import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoopTest {

    @Test
    public void theMidletStartsGamesLoop() throws Exception {
        Emulator.start(false);
        Emulator.frames(5);
        assertTrue(Emulator.thread().isAlive());
    }
}
