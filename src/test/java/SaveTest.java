/*
 * Checks that the game's record store "A4" keeps its state: each test drives the emulated game
 * through Emulator, changes its fields, leaves through the exit menu, then either reads the saved
 * record's bytes or boots again and compares the fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 20: the record store "A4" keeps progress, records and settings across a restart. */
public class SaveTest {

    /**
     * Leaves by the exit menu item and confirms the prompt; the tests read the record or reboot
     * only after this has waited for the end.
     */
    private static void exit() throws Exception {
        Emulator.choose(Emulator.EXIT);
        Emulator.press(Emulator.FIRE);
        Emulator.yes();
        Emulator.waitForTheEnd();
    }

    @Test
    public void theFirstStartClosesTheEmptyRecordStore() throws Exception {
        Emulator.boot(false);
        // Removes the store left by this boot, so a later boot does not find its record.
        MIDletBridge.getRecordStoreManager().deleteRecordStore("A4");
    }

    @Test
    public void progressAndSettingsSurviveARestart() throws Exception {
        Emulator.mainMenu(false);
        Emulator.choose(Emulator.OPTIONS);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.set("retryCount", 2);
        ((boolean[]) Emulator.get("cupsWon"))[1] = true;
        exit();

        Emulator.boot(true);
        assertFalse("mph", Emulator.is("metric"));
        assertEquals(2, Emulator.getInt("retryCount"));
        assertTrue(((boolean[]) Emulator.get("cupsWon"))[1]);
    }

    @Test
    public void theRecordHoldsEachValueInItsPlace() throws Exception {
        Emulator.mainMenu(false);
        Emulator.set("score", 0x01020304);
        ((int[]) Emulator.get("progress"))[83] = 0x0a0b0c0d;
        ((int[]) Emulator.get("bestTimes"))[11] = 77;
        ((int[]) Emulator.get("bestScores"))[0] = 66;
        ((byte[]) Emulator.get("achievements"))[24] = 5;
        Emulator.set("careerActive", true);
        Emulator.set("savedLevel", 4);
        Emulator.set("resume", true);
        Emulator.set("retryCount", 1);
        Emulator.set("finished", true);
        ((boolean[]) Emulator.get("cupsWon"))[4] = true;
        exit();

        byte[] record = Emulator.saved();
        assertEquals(1, record[0]);
        // Ints are stored big-endian from byte 1, so 1, 2, 3, 4 sum to 0x01020304; adding signed
        // bytes only works because each is below 0x80.
        assertEquals(0x01020304, (record[1] << 24) + (record[2] << 16) + (record[3] << 8) + record[4]);
        // Progress starts at byte 5 with four bytes per int, so index 83's low byte sits at 5 +
        // 332 + 3 = 340.
        assertEquals(0x0d, record[5 + 83 * 4 + 3]);
        // bestTimes follows the 84 progress ints at 341, so index 11's low byte is 341 + 44 + 3 =
        // 388.
        assertEquals(77, record[341 + 11 * 4 + 3]);
        assertEquals(66, record[389 + 3]);
        assertEquals(5, record[437 + 24]);
        // After the 25 achievement bytes come single bytes at 462 to 466 for careerActive,
        // savedLevel, resume, retryCount and finished, then one byte per cup from 467.
        assertEquals(1, record[462]);
        assertEquals(4, record[463]);
        assertEquals(1, record[464]);
        assertEquals(1, record[465]);
        assertEquals(1, record[466]);
        assertEquals(1, record[467 + 4]);

        Emulator.boot(true);
        assertEquals(0x01020304, Emulator.getInt("score"));
        assertEquals(0x0a0b0c0d, ((int[]) Emulator.get("progress"))[83]);
        assertEquals(77, ((int[]) Emulator.get("bestTimes"))[11]);
        assertEquals(4, Emulator.getInt("savedLevel"));
        assertTrue(Emulator.is("resume"));
        assertTrue(((boolean[]) Emulator.get("cupsWon"))[4]);
    }
}
