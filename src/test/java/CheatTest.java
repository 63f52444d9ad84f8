/*
 * Checks that the menu key sequence UP, STAR, RIGHT, DOWN toggles cheatEnabled, and that POUND
 * acts only while it is on. In the menus POUND sets score to 1000000; in a race it ends the race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 22: the key sequence in the menus and the cheat keys. */
public class CheatTest {

    @Test
    public void theKeySequenceTurnsTheCheatOnAndOff() throws Exception {
        Emulator.mainMenu(false);
        Emulator.press(Emulator.POUND);
        assertEquals(0, Emulator.getInt("score"));
        Emulator.cheat();
        assertTrue(Emulator.is("cheatEnabled"));
        Emulator.press(Emulator.POUND);
        assertEquals(1000000, Emulator.getInt("score"));
        Emulator.cheat();
        assertFalse(Emulator.is("cheatEnabled"));
    }

    @Test
    public void theCheatKeysEndARaceWonOrLost() throws Exception {
        Emulator.mainMenu(false);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        // Without the cheat, POUND leaves the race on its first lap; with it, lap jumps past 3 and
        // rank becomes 0.
        Emulator.press(Emulator.POUND);
        assertTrue("ignored while the cheat is off", Emulator.getInt("lap") <= 1);

        Emulator.mainMenu(false);
        Emulator.cheat();
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        Emulator.press(Emulator.POUND);
        assertTrue(Emulator.getInt("lap") > 3);
        assertEquals(0, Emulator.getInt("rank"));
    }
}
