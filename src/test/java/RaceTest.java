/*
 * Tests a quick race and what the player does in it, reading Game's and the racers' public fields
 * by reflection while Emulator presses keys or steers with drive(). Each test boots its own MIDlet
 * without saves and reaches the start with race(QUICK_RACE, 0, 0). pause() and yes() reach the
 * resume, restart, quit and exit items, and finish() waits for the results or the post-race menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 4 and 9-15: a quick race and what a player does in it. */
public class RaceTest {

    @Test
    public void aQuickRaceAgainstTwoRivalsRunsThreeLapsToTheFinish() throws Exception {
        Emulator.mainMenu(false);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        // With racerCount 2 the player starts at rank 2, so any lower rank means a rival has been
        // passed.
        assertEquals(2, Emulator.getInt("racerCount"));
        assertEquals(2, Emulator.getInt("rank"));
        int lap = Emulator.getInt("lap");
        int bestRank = 2;
        long end = System.currentTimeMillis() + 90000;
        while (Emulator.getInt("lap") <= 3 && System.currentTimeMillis() < end) {
            Emulator.drive(1);
            int now = Emulator.getInt("lap");
            // lap may rise by at most one per frame until it has been 3; after that the finish may
            // set any value, as the POUND cheat does by pushing lap past 3.
            assertTrue("laps count one at a time", now == lap || now == lap + 1 || lap == 3);
            lap = now;
            bestRank = Math.min(bestRank, Emulator.getInt("rank"));
        }
        assertTrue("three laps", lap > 3);
        assertTrue("a rival overtaken", bestRank < 2);
        Emulator.finish();
    }

    @Test
    public void theCarSteersAndBrakesAndItsSpeedFollowsTheGear() throws Exception {
        Emulator.mainMenu(false);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        Object player = Emulator.player();
        // speeds[1] is what the test takes as the gear's speed. With a value of 200, the top speed
        // seen must be 101 to 200, above 50 two frames into braking, and below 50 after ten more.
        int cruise = ((int[]) player.getClass().getField("speeds").get(player))[1];
        int offset = Emulator.field(player, "offset");
        // Three frames of RIGHT turn the heading positive, and three more frames let the offset
        // follow it.
        Emulator.hold(Emulator.RIGHT, 3);
        assertTrue(Emulator.getInt("heading") > 0);
        Emulator.frames(3);
        assertTrue("moved right", Emulator.field(player, "offset") > offset);
        Emulator.hold(Emulator.LEFT, 3);
        Emulator.keyDown(Emulator.UP);
        int fastest = 0;
        for (int n = 0; n < 25; n++) {
            Emulator.frames(1);
            fastest = Math.max(fastest, Emulator.field(player, "speed"));
        }
        Emulator.keyUp(Emulator.UP);
        assertTrue("no throttle: the gear's speed", fastest <= cruise && fastest > cruise / 2);
        Emulator.keyDown(Emulator.DOWN);
        // Two frames into braking, the entityAnim entry for the player's first sprite must already
        // be 0.
        Emulator.frames(2);
        assertTrue("slowing down", Emulator.field(player, "speed") > cruise / 4);
        int[] anim = (int[]) Emulator.get("entityAnim");
        assertEquals("the braking frame", 0, anim[((int[]) player.getClass().getField("sprites").get(player))[0]]);
        Emulator.hold(Emulator.DOWN, 10);
        assertTrue("braked", Emulator.field(player, "speed") < cruise / 4);
    }

    @Test
    public void theHudShowsLapRankTimeAndSpeed() throws Exception {
        Emulator.mainMenu(false);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        // Fifteen frames of driving keep the car on lap 1 and let the HUD's cached lastLap,
        // lastRank and lastSpeed catch up with the live values.
        Emulator.drive(15);
        int lap = Emulator.getInt("lap");
        assertEquals("lap 1 on the start line", 1, lap);
        assertEquals(lap, Emulator.getInt("lastLap"));
        assertEquals(Emulator.getInt("rank"), Emulator.getInt("lastRank"));
        assertEquals(Emulator.field(Emulator.player(), "speed"), Emulator.getInt("lastSpeed"));
        // lapTimes is indexed by lap, so slot 1 holds the running time here.
        int time = ((int[]) Emulator.get("lapTimes"))[lap];
        Emulator.frames(3);
        assertTrue("the lap time runs", ((int[]) Emulator.get("lapTimes"))[lap] > time);
        assertEquals("the rank label", 0xffffff, Emulator.pixel(123, 3));
    }

    @Test
    public void theRacePausesByTheSoftKeyOrWhenHiddenAndResumes() throws Exception {
        Emulator.mainMenu(false);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        Emulator.pause(1);
        assertEquals(16, Emulator.state());

        // LEFT_SOFT opens the pause menu, and an unchanged segment over ten frames shows the race
        // is frozen; FIRE on the first item, resume, returns to state 16.
        Emulator.press(Emulator.LEFT_SOFT);
        int segment = Emulator.field(Emulator.player(), "segment");
        Emulator.frames(10);
        assertEquals("paused", segment, Emulator.field(Emulator.player(), "segment"));
        Emulator.press(Emulator.FIRE);
        assertEquals(16, Emulator.state());

        Display display = Display.getDisplay(Emulator.midlet);
        Displayable game = display.getCurrent();
        // Showing another Displayable hides the game canvas. Half a second later the canvas is
        // shown again, and the pause menu (15) must be open instead of the race.
        display.setCurrent(new Form("call"));
        Thread.sleep(500);
        display.setCurrent(game);
        Emulator.waitFor("the pause menu", () -> Emulator.state() == 5 && Emulator.getInt("menuId") == 15, 3000);
    }

    @Test
    public void restartFromThePauseMenuPutsEveryoneBackOnTheGrid() throws Exception {
        Emulator.mainMenu(false);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        // Forty frames of driving move everyone before the restart, which must put lap, the
        // player's segment, the rival's segment and rank back to their grid values.
        Emulator.drive(40);
        Emulator.pause(2);
        assertEquals("the confirm", 13, Emulator.getInt("menuId"));
        Emulator.yes();
        Emulator.waitFor("the countdown", () -> Emulator.state() == 17, 3000);
        assertEquals(0, Emulator.getInt("lap"));
        assertEquals(0, Emulator.field(Emulator.player(), "segment"));
        assertEquals("the rival four segments ahead", 4, Emulator.field(Emulator.rival(), "segment"));
        assertEquals(2, Emulator.getInt("rank"));
    }

    @Test
    public void quitLeavesTheRaceForTheMainMenu() throws Exception {
        Emulator.mainMenu(false);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        Emulator.pause(5);
        assertEquals("the confirm", 11, Emulator.getInt("menuId"));
        Emulator.yes();
        Emulator.waitForMainMenu();
        // After quitting, Game's player field reads null.
        assertEquals(null, Emulator.player());
    }

    @Test
    public void exitFromThePauseMenuEndsTheMidlet() throws Exception {
        Emulator.mainMenu(false);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        Emulator.pause(6);
        assertEquals("the confirm", 10, Emulator.getInt("menuId"));
        Emulator.yes();
        Emulator.waitForTheEnd();
    }

    @Test
    public void afterALossTheRaceCanBeRetriedOrItsResultsSeen() throws Exception {
        Emulator.mainMenu(false);
        Emulator.cheat();
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        // With the cheat on, STAR ends the race lost: state 14 with post-race menu 12, whose first
        // item retries from the start.
        Emulator.press(Emulator.STAR);
        Emulator.finish();
        assertEquals(14, Emulator.state());
        assertEquals("the post-race menu", 12, Emulator.getInt("menuId"));
        Emulator.yes();
        Emulator.waitFor("the retry", () -> Emulator.state() == 16, 15000);
        assertTrue("from the start", Emulator.getInt("lap") <= 1);

        Emulator.press(Emulator.STAR);
        Emulator.finish();
        // After the second loss, FIRE on the default item leads to results menu 16, and the loss
        // leaves car 0's cup unwon.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the results", () -> Emulator.state() == 5 && Emulator.getInt("menuId") == 16, 15000);
        assertFalse("no cup for a loss", ((boolean[]) Emulator.get("cupsWon"))[0]);
    }

    @Test
    public void theResultsOfAWinLeadBackToTheMainMenu() throws Exception {
        Emulator.mainMenu(false);
        Emulator.cheat();
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        // POUND wins and sets car 0's cup, and FIRE on the results returns straight to main menu
        // 2.
        Emulator.press(Emulator.POUND);
        Emulator.finish();
        assertEquals("the results", 16, Emulator.getInt("menuId"));
        assertTrue("the cup of car 0", ((boolean[]) Emulator.get("cupsWon"))[0]);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, Emulator.getInt("menuId"));
    }

    @Test
    public void passingARivalGainsARankAndARivalPassingTheStoppedCarTakesItBack() throws Exception {
        Emulator.mainMenu(false);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        // The Check lambdas drive one frame on each poll, so waitFor keeps steering while it
        // waits.
        Emulator.waitFor("the rival passed", () -> {
            Emulator.drive(1);
            return Emulator.getInt("rank") == 1;
        }, 30000);
        Object rival = Emulator.rival();
        Emulator.waitFor("the rival's new place ahead", () -> {
            Emulator.drive(1);
            // The segment gap is taken without wrapping round the track, unlike in drive(). Once
            // it reaches 7, the rival sits at lanePositions[0], a static array on the racer class.
            return Emulator.field(rival, "segment") - Emulator.field(Emulator.player(), "segment") >= 7;
        }, 30000);
        int[] lanes = (int[]) rival.getClass().getField("lanePositions").get(null);
        assertEquals("in the first lane", lanes[0], Emulator.field(rival, "offset"));
        // Holding DOWN with no steering slows the player until a rival passes and rank returns to
        // 2.
        Emulator.keyDown(Emulator.DOWN);
        Emulator.waitFor("a rival passing", () -> Emulator.getInt("rank") == 2, 30000);
    }

    @Test
    public void bumpingARivalOrAWallCostsHealth() throws Exception {
        Emulator.mainMenu(false);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        int[] before = new int[1];
        Emulator.waitFor("a bump into the rival", () -> {
            // drive(1, false) aims at the rival's offset, and before[0] keeps the player's speed
            // from just before the frame where mode turns 2. The rival's speed must then be under
            // 95% of it, e.g. below 190 for 200.
            before[0] = Emulator.field(Emulator.player(), "speed");
            Emulator.drive(1, false);
            return Emulator.field(Emulator.player(), "mode") == 2;
        }, 30000);
        assertTrue("slowed by the hit", Emulator.field(Emulator.rival(), "speed") < before[0] * 95 / 100);
        Emulator.frames(1);
        // One frame after the bump, health is below its full 100, which the restart from pause
        // item 2 brings back.
        assertTrue(Emulator.health() < 100);

        Emulator.pause(2);
        Emulator.yes();
        Emulator.waitFor("the start", () -> Emulator.state() == 16, 10000);
        assertEquals(100, Emulator.health());
        // walls stand on both sides of segments 10 to 13 of the first track
        Emulator.keyDown(Emulator.LEFT);
        Emulator.waitFor("the left wall", () -> Emulator.field(Emulator.player(), "mode") == 5, 30000);
        int segment = Emulator.field(Emulator.player(), "segment");
        assertTrue(segment >= 10 && segment <= 13);
        Emulator.frames(1);
        assertTrue(Emulator.health() < 100);
    }

    @Test
    public void aCrashIntoTheRoadsideObjectHoldsTheRaceUntilTheCarIsBackOnTheRoad() throws Exception {
        Emulator.mainMenu(false);
        Emulator.race(Emulator.QUICK_RACE, 0, 0);
        Object player = Emulator.player();
        // the first track's roadside object crashes: right of the road at segment 14, left at 25
        crash(player, 11, Emulator.RIGHT);
        // Waiting for segment 11 and then steering right makes the crash land at segment 14,
        // counted once in crashCount.
        assertEquals(14, Emulator.field(player, "segment"));
        assertEquals("counted", 1, Emulator.getInt("crashCount"));
        int place = Emulator.field(player, "fraction");
        // In mode 9 the car is held: fraction stays put for six frames, until mode returns to 0
        // within four seconds with offset back at 0.
        Emulator.frames(6);
        assertEquals("held", 9, Emulator.field(player, "mode"));
        assertEquals(place, Emulator.field(player, "fraction"));
        Emulator.waitFor("the end of the hold", () -> Emulator.field(player, "mode") == 0, 4000);
        assertEquals("on the road", 0, Emulator.field(player, "offset"));
        Emulator.frames(6);
        // Six frames after the hold ends, the car has moved on, either to a later segment or
        // further along segment 14.
        assertTrue("racing on", Emulator.field(player, "segment") > 14 || Emulator.field(player, "fraction") > place);

        crash(player, 22, Emulator.LEFT);
        assertEquals(25, Emulator.field(player, "segment"));
        Emulator.frames(1);
        // The second crash starts its hold afresh, and FIRE ends it at once instead of waiting it
        // out.
        assertEquals("a new hold from 0", 9, Emulator.field(player, "mode"));
        Emulator.press(Emulator.FIRE);
        assertEquals("select ends the hold", 0, Emulator.field(player, "mode"));
    }

    /** Keeps straight until the segment, then steers to one side until the car crashes. */
    private static void crash(Object player, int segment, int key) throws Exception {
        // Waits for the given segment or a later one, then holds the steering key only until mode
        // reaches 9, releasing it so that the caller's next steps start with no key down.
        Emulator.waitFor("segment " + segment, () -> Emulator.field(player, "segment") >= segment, 30000);
        Emulator.keyDown(key);
        Emulator.waitFor("the crash", () -> Emulator.field(player, "mode") == 9, 10000);
        Emulator.keyUp(key);
    }
}
