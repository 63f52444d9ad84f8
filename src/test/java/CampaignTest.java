/*
 * Plays campaign mode. One test starts a campaign race, checks the save and quits. It then boots
 * again keeping the in-memory saves and resumes on the saved car and track. The other wins all
 * three tracks with the cheat key and follows the completion screen back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6 and 7: a campaign, continued after a restart, won race after race to its end. */
public class CampaignTest {

    @Test
    public void aNewCampaignIsSavedAndContinuesAfterARestart() throws Exception {
        Emulator.mainMenu(false);
        // race() skips the track choice because Game's campaign flag is set, so car 2 starts on
        // track 0, and the save is already written once the race has started.
        Emulator.race(Emulator.CAMPAIGN, 2, 0);
        assertTrue(Emulator.is("resume"));
        assertEquals(2, Emulator.getInt("savedLevel"));
        assertEquals("saved", 1, Emulator.saved()[464]);
        Emulator.pause(5);
        Emulator.yes();
        Emulator.waitForMainMenu();

        // keepSaves keeps the record store, so in the new MIDlet the first FIRE on Campaign skips
        // car menu 6 and lands on track menu 4.
        Emulator.mainMenu(true);
        Emulator.choose(Emulator.CAMPAIGN);
        Emulator.press(Emulator.FIRE);
        assertEquals("straight to the campaign's track", 4, Emulator.getInt("menuId"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the race", () -> Emulator.state() == 16, 20000);
        assertEquals("the saved car", 2, ((int[]) Emulator.get("progress"))[0]);
        assertEquals(0, ((int[]) Emulator.get("progress"))[1]);
    }

    @Test
    public void eachWinLeadsToTheNextTrackAndTheThirdCompletesTheCampaign() throws Exception {
        Emulator.mainMenu(false);
        Emulator.cheat();
        Emulator.race(Emulator.CAMPAIGN, 0, 0);
        // POUND ends each race won because the cheat is on. After tracks 0 and 1, retryCount
        // counts the wins so far, and the next track's menu sits directly above the main menu on
        // the stack; the third win goes to state 11 instead.
        for (int track = 0; track < 3; track++) {
            assertEquals(track, ((int[]) Emulator.get("progress"))[1]);
            Emulator.press(Emulator.POUND);
            Emulator.finish();
            assertEquals("the results", 16, Emulator.getInt("menuId"));
            Emulator.press(Emulator.FIRE);
            if (track < 2) {
                assertEquals(track + 1, Emulator.getInt("retryCount"));
                assertEquals("the next track", 4, Emulator.getInt("menuId"));
                assertEquals("only the main menu under it", 0, Emulator.getInt("stackTop"));
                Emulator.press(Emulator.FIRE);
                Emulator.waitFor("the race", () -> Emulator.state() == 16, 20000);
            }
        }
        assertEquals("the campaign is complete", 11, Emulator.state());
        assertFalse(Emulator.is("resume"));
        assertTrue(Emulator.is("finished"));
        assertEquals(0, Emulator.getInt("retryCount"));
        // FIRE on the completion screen opens text menu 9 at pageBase 6, and RIGHT_SOFT then
        // leaves the menu stack empty.
        Emulator.press(Emulator.FIRE);
        assertEquals(9, Emulator.getInt("menuId"));
        assertEquals(6, Emulator.getInt("pageBase"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, Emulator.getInt("menuId"));
        assertEquals("an empty menu stack", -1, Emulator.getInt("stackTop"));
    }
}
