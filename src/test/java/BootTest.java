/*
 * Boots fresh MIDlets through the loading bar, the sound prompt and the title, and checks the
 * state, menu fields and screen pixels that each step leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1-3: the boot, the sound prompt and the title. */
public class BootTest {

    @Test
    public void bootDrawsTheLoadingBarThenAsksForSound() throws Exception {
        Emulator.start(false);
        // Half the loading is state 1 with loadStep at 6 or more, so the bar's row at y 116 is
        // already filled at x 15 and still empty at x 112.
        Emulator.waitFor("half the loading", () -> Emulator.state() == 1 && Emulator.getInt("loadStep") >= 6, 10000);
        assertEquals("the bar's filled part", 0xff0000, Emulator.pixel(15, 116));
        assertEquals("the bar's empty part", 0x484848, Emulator.pixel(112, 116));
        Emulator.waitFor("the sound prompt", () -> Emulator.state() == 5 && Emulator.getInt("menuId") == 3, 10000);
        assertEquals("No is offered first", 2, Emulator.getInt("menuSel"));
    }

    @Test
    public void theSoundPromptTurnsSoundOnOrOff() throws Exception {
        Emulator.boot(false);
        Emulator.yes();
        assertEquals(4, Emulator.state());
        assertTrue(Emulator.is("soundOn"));

        // Booting again without saves means the second answer starts from the same default, so
        // FIRE alone takes the preselected No.
        Emulator.boot(false);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.state());
        assertFalse(Emulator.is("soundOn"));
    }

    @Test
    public void theTitleIgnoresUnmappedKeysAndLeadsToTheMainMenu() throws Exception {
        Emulator.boot(false);
        // FIRE answers the sound prompt with No to reach the title, where '1' has no mapping and
        // RIGHT_SOFT opens main menu 2.
        Emulator.press(Emulator.FIRE);
        Emulator.press('1');
        assertEquals("an unmapped key stays on the title", 4, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(5, Emulator.state());
        assertEquals(2, Emulator.getInt("menuId"));
    }
}
