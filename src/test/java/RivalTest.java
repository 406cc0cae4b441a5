/*
 * Plays the race (type 1), takedown (type 2) and destroy-all (type 3) missions against the rivals.
 * An enemy's car is found among rivalCars by its statIndex. When no slot holds it, rival() moves
 * the player just behind that enemy's recorded distance and runs frames until the car is placed on
 * screen. Tests then ram it or race it and check rank, statCounters, carsDestroyed and the result.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rivals: race (type 1), takedown (type 2) and destroy-all (type 3) missions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RivalTest extends Game {
    @Before
    public void menu() throws Exception {
        mainMenu();
    }

    private static Object slot(int enemy) throws Exception {
        // Returns the first active car with that statIndex, or null when none is on screen.
        for (Object rival : (Object[]) get("rivalCars")) {
            if (active(rival) && field(rival, "statIndex") == enemy) {
                return rival;
            }
        }
        return null;
    }

    /** The on-screen car of an enemy, putting the player just behind it while it is off screen. */
    static Object rival(int enemy) throws Exception {
        Object player = get("playerCar");
        // enemyTravelled is read with a null receiver, so it is a static array of distances
        // indexed by enemy.
        java.lang.reflect.Field offScreen = member(player, "enemyTravelled");
        waitFor("enemy " + enemy + " on screen", () -> {
            if (slot(enemy) == null) {
                // 2048 puts the player two segments, at 1024 each, behind the enemy.
                put(player, "travelled", ((int[]) offScreen.get(null))[enemy] - 2048);
                frames(1);
            }
            return slot(enemy) != null;
        }, 10000);
        return slot(enemy);
    }

    @Test
    public void test1RaceOvertakingWinsTheLaps() throws Exception {
        play(0, 1);
        assertEquals(1, i("missionType"));
        // The race starts with the player behind two rivals; jumping twelve segments puts it in
        // first place.
        waitFor("rivals ahead", () -> i("rankIndex") == 2, 5000);
        hold(UP);
        jump(12);
        waitFor("first place", () -> i("rankIndex") == 0, 5000);
        finishLaps();
        assertEquals(true, get("missionWon"));
    }

    @Test
    public void test2RaceOvertakenByARivalLoses() throws Exception {
        play(0, 1);
        jump(12);
        waitFor("first place", () -> i("rankIndex") == 0, 5000);
        // Braking until a rival passes, then finishing the laps, must lose the race.
        hold(DOWN);
        waitFor("a rival passes", () -> i("rankIndex") > 0, 30000);
        release(DOWN);
        finishLaps();
        failedThenQuit();
    }

    @Test
    public void test3TakedownOfTheTargetWinsAndResultsListIt() throws Exception {
        set("missionIndex", 3);
        set("totalScore", 0);
        choose(2);
        intoRace();
        assertEquals(2, i("missionType"));
        int[] stats = (int[]) get("statCounters");
        ram(rival(1));
        // Wrecking a car other than the target sets statCounters[0] to 1 and statCounters[1] to
        // -50, and the mission goes on.
        waitFor("other car wrecked", () -> stats[0] == 1 && stats[1] == -50, 3000);
        assertEquals(false, get("resultShown"));
        ram(rival(0));
        waitFor("result", () -> (Boolean) get("resultShown"), 5000);
        outroToResults();
        assertEquals("target taken down", 1, stats[2]);
        assertEquals(100, stats[3]);
        // The reward checked here is 50 after the non-target wreck cost 50 and the target scored
        // 100.
        assertEquals(50, i("reward"));
        assertTrue("results drawn", lit() > 0);
    }

    @Test
    public void test4DestroyAllCountsEachWreckAndWins() throws Exception {
        play(1, 1);
        assertEquals(3, i("missionType"));
        for (int enemy = 0; enemy < 3; enemy++) {
            assertEquals(false, get("resultShown"));
            ram(rival(enemy));
            // A copy of the count is kept because the lambda can only capture a variable that is
            // effectively final.
            int count = enemy + 1;
            waitFor("count " + count, () -> i("carsDestroyed") == count, 3000);
        }
        waitFor("result", () -> (Boolean) get("resultShown"), 5000);
        assertEquals(true, get("missionWon"));
    }

    @Test
    public void test5LapsEndingFirstFailTakedownAndDestroyAll() throws Exception {
        // For both takedown (slot 0) and destroy-all (slot 1) in pak 1, finishing the laps without
        // the required wrecks leads to the failed menu.
        play(1, 0);
        finishLaps();
        failedThenQuit();
        play(1, 1);
        finishLaps();
        failedThenQuit();
    }
}
