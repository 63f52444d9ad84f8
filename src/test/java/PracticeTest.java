/*
 * Runs a practice session with no active rival. The test counts laps itself from the player's
 * segment wrapping, then checks that Game counted none and restarted the lap time at the line,
 * before quitting through the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: practice, alone and with no laps counted, left through the pause menu. */
public class PracticeTest {

    @Test
    public void practiceRunsAloneWithoutLapsAndEndsFromThePauseMenu() throws Exception {
        Emulator.mainMenu(false);
        Emulator.race(Emulator.PRACTICE, 0, 0);
        assertTrue(Emulator.is("practice"));
        assertEquals(0, Emulator.getInt("racerCount"));
        assertFalse(Emulator.rival().getClass().getField("active").getBoolean(Emulator.rival()));
        int laps = 0;
        int last = 0;
        long end = System.currentTimeMillis() + 40000;
        // A lap is a drop in segment number, as when the last segment wraps to 0; the loop gives
        // up after 40 seconds.
        while (laps < 2 && System.currentTimeMillis() < end) {
            Emulator.drive(1);
            int segment = Emulator.field(Emulator.player(), "segment");
            if (segment < last) {
                laps++;
            }
            last = segment;
        }
        assertEquals("round the track twice", 2, laps);
        // Eight more frames past the line give the lap time room to restart, and it must then be
        // under 5000.
        Emulator.drive(8);
        assertEquals("no laps counted", 0, Emulator.getInt("lap"));
        assertTrue("the time restarts on the line", ((int[]) Emulator.get("lapTimes"))[0] < 5000);

        Emulator.pause(5);
        Emulator.yes();
        Emulator.waitForMainMenu();
    }
}
