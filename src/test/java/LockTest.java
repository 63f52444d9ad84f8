/*
 * Checks that choosing a locked car or track leaves the menu where it is, and that winning unlocks
 * the next one: car 1 after car 0's cup, and track 1 once retryCount shows a campaign win.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: locked cars and tracks refuse selection until won. */
public class LockTest {

    @Test
    public void aCarUnlocksWithTheCupOfTheCarBeforeIt() throws Exception {
        Emulator.mainMenu(false);
        Emulator.cheat();
        Emulator.choose(Emulator.QUICK_RACE);
        Emulator.press(Emulator.FIRE);
        // Item 2 on car menu 6 is car 1, and FIRE leaving the menu at 6 shows the lock; the cheat
        // is on only so that POUND can win the race with car 0.
        Emulator.choose(2, Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("car 1 is locked", 6, Emulator.getInt("menuId"));
        Emulator.choose(1, Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.getInt("menuId"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the start", () -> Emulator.state() == 16, 20000);
        Emulator.press(Emulator.POUND);
        Emulator.finish();
        Emulator.press(Emulator.FIRE);

        // Back on the main menu after the results, the same choice of car 1 now opens track menu
        // 4.
        Emulator.choose(Emulator.QUICK_RACE);
        Emulator.press(Emulator.FIRE);
        Emulator.choose(2, Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("car 1 won by car 0's cup", 4, Emulator.getInt("menuId"));
    }

    @Test
    public void aTrackUnlocksWithTheCampaignRaceBeforeIt() throws Exception {
        Emulator.mainMenu(false);
        Emulator.choose(Emulator.QUICK_RACE);
        Emulator.press(Emulator.FIRE);
        // The second FIRE accepts car 0 in menu 6, so RIGHT then moves to track 1 in menu 4.
        Emulator.press(Emulator.FIRE);
        Emulator.choose(2, Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("track 1 is locked", 4, Emulator.getInt("menuId"));
        // what a first campaign win leaves
        Emulator.set("retryCount", 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the race", () -> Emulator.state() == 16, 20000);
        assertEquals(1, ((int[]) Emulator.get("progress"))[1]);
    }
}
