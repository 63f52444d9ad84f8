/*
 * Drives the main menu and its submenus. Options toggles units and sound and resets saved data;
 * Help and About page through text; Exit confirms and ends the MIDlet; back pops the menu stack.
 * Results are read from Game's fields, the screen and the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 16-19 and 21 from the main menu: options, reset, text pages, exit; and the menu stack. */
public class MenuTest {

    /**
     * Callers must already be on the main menu; the selection moves to Options before FIRE opens
     * menu 7.
     */
    private static void options() throws Exception {
        Emulator.choose(Emulator.OPTIONS);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, Emulator.getInt("menuId"));
    }

    @Test
    public void unitsSwitchTheHudBetweenKmhAndMph() throws Exception {
        Emulator.mainMenu(false);
        options();
        // The first options item toggles metric, so one FIRE on a fresh run turns it off.
        Emulator.press(Emulator.FIRE);
        assertFalse(Emulator.is("metric"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        Emulator.frames(2);
        // "MPH" ends three glyphs after x 100, "KM/H" reaches x 119
        assertEquals(0, Emulator.pixel(119, 118));
        assertEquals(0xffffff, Emulator.pixel(116, 118));

        // A fresh boot without saves brings metric back, and with it the KM/H label reaching x
        // 119.
        Emulator.mainMenu(false);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        Emulator.frames(2);
        assertEquals(0xffffff, Emulator.pixel(119, 118));
    }

    @Test
    public void soundIsTurnedOnAndOffInTheOptions() throws Exception {
        Emulator.mainMenu(false);
        options();
        Emulator.choose(2);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.is("soundOn"));
        // playingSound is set to 1 by hand as a marker: toggling units with item 1 changes it to 3
        // only while sound is on.
        Emulator.set("playingSound", 1);
        Emulator.choose(1);
        Emulator.press(Emulator.FIRE);
        assertEquals("the confirm sound", 3, Emulator.getInt("playingSound"));

        Emulator.choose(2);
        Emulator.press(Emulator.FIRE);
        assertFalse(Emulator.is("soundOn"));
        Emulator.set("playingSound", 1);
        Emulator.choose(1);
        Emulator.press(Emulator.FIRE);
        assertEquals("no sound", 1, Emulator.getInt("playingSound"));
    }

    @Test
    public void resetOfAllSavedDataAsksFirst() throws Exception {
        Emulator.mainMenu(false);
        // Score, a cup and the progress car are set directly so that the reset has something to
        // clear.
        Emulator.set("score", 500);
        ((boolean[]) Emulator.get("cupsWon"))[0] = true;
        ((int[]) Emulator.get("progress"))[0] = 3;
        options();
        Emulator.choose(3);
        Emulator.press(Emulator.FIRE);
        assertEquals("the confirm", 14, Emulator.getInt("menuId"));
        // FIRE on the confirm's default No returns to menu 7 with score untouched; the options
        // selection is still on reset, so the next FIRE reopens the confirm.
        Emulator.press(Emulator.FIRE);
        assertEquals("No goes back", 7, Emulator.getInt("menuId"));
        assertEquals(500, Emulator.getInt("score"));

        Emulator.press(Emulator.FIRE);
        Emulator.yes();
        assertEquals(7, Emulator.getInt("menuId"));
        assertEquals(0, Emulator.getInt("score"));
        assertFalse(((boolean[]) Emulator.get("cupsWon"))[0]);
        assertEquals(0, ((int[]) Emulator.get("progress"))[0]);
        // The reset is written to the store at once, so byte 4 of the saved record already reads
        // 0.
        assertEquals("saved", 0, Emulator.saved()[4]);
    }

    @Test
    public void textPagesTurnWithTheLeftSoftKey() throws Exception {
        Emulator.mainMenu(false);
        Emulator.choose(Emulator.HELP);
        Emulator.press(Emulator.FIRE);
        assertEquals(9, Emulator.getInt("menuId"));
        assertEquals(0, Emulator.getInt("pageBase"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, Emulator.getInt("pageIndex"));
        // Help has six pages, pageIndex 0 to 5, so five more presses after page 1 wrap back to 0.
        for (int page = 2; page <= 6; page++) {
            Emulator.press(Emulator.LEFT_SOFT);
        }
        assertEquals("after the sixth page, the first", 0, Emulator.getInt("pageIndex"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, Emulator.getInt("menuId"));

        Emulator.choose(Emulator.ABOUT);
        Emulator.press(Emulator.FIRE);
        // About starts at pageBase 6, right after Help's six pages, with pageCount 10.
        assertEquals(6, Emulator.getInt("pageBase"));
        assertEquals(10, Emulator.getInt("pageCount"));
    }

    @Test
    public void backReturnsToThePreviousMenuAndItsSelection() throws Exception {
        Emulator.mainMenu(false);
        options();
        // Moving the selection inside options does not touch the main menu's, which comes back on
        // Options with the stack empty.
        Emulator.choose(3);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, Emulator.getInt("menuId"));
        assertEquals(Emulator.OPTIONS, Emulator.getInt("menuSel"));
        assertEquals(-1, Emulator.getInt("stackTop"));
    }

    @Test
    public void exitAsksFirstThenSavesAndEndsTheMidlet() throws Exception {
        Emulator.mainMenu(false);
        Emulator.choose(Emulator.EXIT);
        Emulator.press(Emulator.FIRE);
        assertEquals(10, Emulator.getInt("menuId"));
        // FIRE on the default No leaves the main menu in place, and the next FIRE reopens the
        // confirm because Exit is still selected.
        Emulator.press(Emulator.FIRE);
        assertEquals("No stays", 2, Emulator.getInt("menuId"));

        Emulator.press(Emulator.FIRE);
        Emulator.yes();
        Emulator.waitForTheEnd();
        // Once the loop ends, the emulator's current MIDlet is a different one, and the record
        // written on the way out is 472 bytes long.
        assertNotSame(Emulator.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        assertEquals(472, Emulator.saved().length);
    }
}
