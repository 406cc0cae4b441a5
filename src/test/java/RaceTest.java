/*
 * Runs whole races from the menus to the results: the checkpoint mission won and timed out, the
 * pause menu, quick play, the level select, the HUD digits, and a new high score. The @Before
 * clears missionIndex, totalScore and bestScore after reaching the main menu, so each test starts
 * from the first career mission with no score, whatever earlier tests left.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Races from the menus to the results: the checkpoint mission, pause, quick play, level select, high score. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends Game {
    @Before
    public void menu() throws Exception {
        mainMenu();
        set("missionIndex", 0);
        set("totalScore", 0);
        set("bestScore", 0);
    }

    @Test
    public void test1CareerCheckpointWonGivesResultsAndNextMission() throws Exception {
        choose(2);
        intoRace();
        assertEquals(0, i("missionType"));
        Object player = get("playerCar");
        int time = i("timeLimit");
        int start = i("startSegment");
        hold(UP);
        // The first condition is speed above 2560; the second is that the player has left the
        // start segment.
        waitFor("the player drives on", () -> field(player, "speed") > 2560 && field(player, "segment") != start, 8000);
        // The first traffic slot; it must become active within 20 s.
        Object traffic = ((Object[]) get("sideCars"))[0];
        waitFor("traffic", () -> active(traffic), 20000);
        assertTrue("time counts down", i("timeLimit") < time);
        release(UP);
        reachGoal();
        outroToResults();
        int[] stats = (int[]) get("statCounters");
        assertTrue("time left and its bonus", stats[6] > 0 && stats[7] > 0);
        int reward = i("reward");
        // totalScore started at 0, so after one won mission it equals the reward, which equals
        // statCounters[7].
        assertEquals(stats[7], reward);
        assertEquals(reward, i("totalScore"));
        press(FIRE); // CONTINUE
        intoRace();
        assertEquals(1, i("missionIndex"));
        assertEquals(1, i("missionType"));
        quitRace();
    }

    @Test
    public void test2CheckpointTimeOutFailsRetryAndQuit() throws Exception {
        play(0, 0);
        set("timeLimit", 200);
        waitFor("failed menu", () -> i("menuId") == 11 && i("screenState") == 4, 15000);
        assertEquals(false, get("missionWon"));
        press(FIRE); // RETRY
        intoRace();
        // RETRY restores the mission's full time limit.
        assertTrue("time restored", i("timeLimit") > 30000);
        set("timeLimit", 200);
        failedThenQuit();
    }

    @Test
    public void test3PauseMenu() throws Exception {
        play(0, 0);
        press(LEFT_SOFT);
        assertMenu(9);
        press(FIRE); // RESUME
        assertEquals(21, i("screenState"));
        press(LEFT_SOFT);
        choose(3); // OPTIONS
        assertMenu(13);
        press(RIGHT_SOFT);
        choose(4); // HELP
        assertMenu(6);
        press(RIGHT_SOFT);
        assertMenu(9);
        choose(6); // EXIT
        assertMenu(7);
        press(FIRE); // NO
        assertMenu(9);
        choose(2); // RESTART
        assertMenu(14);
        press(FIRE); // NO
        assertMenu(9);
        // FIRE on RESTART opens its confirmation again, and UP then FIRE answers YES.
        press(FIRE);
        press(UP);
        press(FIRE); // YES
        intoRace();
        quitRace();
    }

    @Test
    public void test4QuickPlayReplaysAReachedMissionUnscored() throws Exception {
        set("missionIndex", 1);
        choose(1);
        intoRace();
        assertEquals(true, get("retryMode"));
        assertEquals("the reached mission", 0, i("missionSlot"));
        reachGoal();
        pageOutro();
        awaitMainMenu();
        assertEquals(0, i("totalScore"));
        assertEquals(1, i("missionIndex"));
    }

    @Test
    public void test5LevelSelectListsBothChaptersAndStartsAndHashSkipsToTheLastLap() throws Exception {
        // Char codes serve as key codes here; after this sequence, '#' opens the level select
        // (menu 4), and entering the same sequence again later leaves cheatArmed false.
        int[] sequence = {UP, '*', -4, DOWN};
        for (int key : sequence) {
            press(key);
        }
        press('#');
        assertMenu(4);
        assertEquals(0, i("menuSub"));
        press(-4);
        assertEquals("chapter 2", 1, i("menuSub"));
        press(DOWN);
        press(FIRE); // START
        intoRace();
        assertEquals(1, i("missionPak"));
        assertEquals(1, i("missionSlot"));
        assertEquals(3, i("missionType"));
        hold(UP);
        waitFor("first lap", () -> i("lapCount") == 0, 8000);
        // Inside a race, '#' jumps to the last lap: lapCount becomes 4 of 5.
        press('#');
        assertEquals("last of 5 laps", 4, i("lapCount"));
        reach(i("startSegment"));
        // Finishing the laps of mission type 3 counts as a loss.
        failedThenQuit();
        for (int key : sequence) {
            press(key);
        }
        assertEquals("level select off again", false, get("cheatArmed"));
    }

    @Test
    public void test6HudNumbersLeaveNoMarkOutsideTheBoxesTheyClear() throws Exception {
        play(0, 0);
        Object player = get("playerCar");
        hold(UP);
        // A shown speed of speed * 72 / 2560 reaches 100 at speed 3556, since 3556 * 72 / 2560 =
        // 100 while 3555 gives 99.
        waitFor("three digits", () -> field(player, "speed") * 72 / 2560 >= 100, 15000);
        release(UP);
        hold(DOWN);
        waitFor("two digits", () -> field(player, "speed") * 72 / 2560 < 100, 5000);
        release(DOWN);
        frames(1);
        int[] p = screen();
        for (int y = 1; y < 19; y++) {
            for (int x = 1; x < 127; x++) {
                // Rows 7 to 13 in columns 2 to 18 and 97 to 123 may hold digits; any other checked
                // pixel in rows 1 to 18 near the left and right edges must still be the HUD
                // colour.
                boolean box = y >= 7 && y < 14 && (x >= 2 && x < 19 || x >= 97 && x < 124);
                if (x < 20 || x > 95) {
                    assertTrue("HUD colour at " + x + "," + y, box || p[y * 128 + x] == 6050396);
                }
            }
        }
        quitRace();
    }

    @Test
    public void test7LastCareerMissionSetsNewHighScore() throws Exception {
        set("missionIndex", 5);
        set("bestScore", 10);
        choose(2);
        intoRace();
        reachGoal();
        outroToResults();
        press(FIRE);
        // After the last career mission, FIRE on the results leads to screen 18; the next FIRE
        // returns to the main menu with missionIndex back at 0.
        assertEquals(18, i("screenState"));
        int best = i("bestScore");
        assertTrue("new best " + best, best > 10);
        press(FIRE);
        assertMenu(2);
        assertEquals(0, i("missionIndex"));
    }
}
