/*
 * Starts the escape mission (pak 0, slot 2) before each test and checks its pursuer, the
 * opponentCar. The pursuer appears, reappears after being outrun, loses the mission when wrecked,
 * and wins it when it catches the player. pursuer() is the shared gate: it waits for the car to
 * become active, checks timing and raceState 1, and checks that it appears a few segments behind
 * the player.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pursuer of the escape mission (type 4). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PursuerTest extends Game {
    @Before
    public void escape() throws Exception {
        mainMenu();
        play(0, 2);
        assertEquals(4, i("missionType"));
    }

    /** Waits for the pursuer to appear, about 4 s after it was absent, behind the player. */
    static Object pursuer() throws Exception {
        Object pursuer = get("opponentCar");
        long start = System.currentTimeMillis();
        waitFor("the pursuer", () -> active(pursuer), 10000);
        long took = System.currentTimeMillis() - start;
        // Only a lower bound is checked; the wait itself allows up to 10 s.
        assertTrue("appears after about 4 s, took " + took, took > 2500);
        assertEquals(1, i("raceState"));
        Object player = get("playerCar");
        int count = i("segmentCount");
        // The distance wraps around the track: with the player on 3, the pursuer on 19 and 20
        // segments, (3 - 19 + 20) % 20 = 4 segments behind.
        int behind = (field(player, "segment") - field(pursuer, "segment") + count) % count;
        assertTrue("behind by " + behind, behind > 0 && behind < 6);
        return pursuer;
    }

    @Test
    public void test1AppearsAgainWhenLeftBehindAndTheGoalWins() throws Exception {
        Object pursuer = pursuer();
        // Eight segments ahead is far enough that the pursuer drops out.
        jump(8);
        waitFor("left behind", () -> !active(pursuer), 3000);
        pursuer();
        reachGoal();
        assertEquals(true, get("missionWon"));
    }

    @Test
    public void test2WreckingThePursuerWins() throws Exception {
        ram(pursuer());
        waitFor("destroyed", () -> i("raceState") == 2, 3000);
        waitFor("result", () -> (Boolean) get("resultShown"), 5000);
        assertEquals(true, get("missionWon"));
        // statCounters[4] counts the wreck.
        assertEquals(1, ((int[]) get("statCounters"))[4]);
    }

    @Test
    public void test3LetPassThenRammedItIsWrecked() throws Exception {
        Object player = get("playerCar");
        hold(UP);
        Object pursuer = pursuer();
        boolean throttle = true;
        long end = System.currentTimeMillis() + 40000;
        // The loop runs until a result is shown or 40 s pass; the asserts then tell a wreck from
        // being caught.
        while (!(Boolean) get("resultShown") && System.currentTimeMillis() < end) {
            // off the throttle to let it pass, then accelerates and steers into it
            int gap = gap(pursuer);
            int side = field(pursuer, "steer") - field(player, "steer");
            // Key events are sent only when the sign of the gap differs from the throttle state,
            // so UP is not pressed again on every frame.
            if (gap >= 0 != throttle) {
                throttle = gap >= 0;
                if (throttle) {
                    hold(UP);
                } else {
                    release(UP);
                }
            }
            if (gap >= 0 && Math.abs(side) > 70) {
                // Key -4 or -3 is chosen by the sign of the steer difference and held for one
                // frame; UP is held again before the steering key is let go.
                hold(side > 0 ? -4 : -3);
                frames(1);
                hold(UP);
                release(side > 0 ? -4 : -3);
            } else {
                frames(1);
            }
        }
        release(UP);
        assertEquals("wrecked, not busted", 2, i("raceState"));
        assertEquals(true, get("missionWon"));
    }

    /** How far the pursuer is ahead of the player (negative: behind), the shorter way round the track. */
    static int gap(Object pursuer) throws Exception {
        Object player = get("playerCar");
        int count = i("segmentCount");
        // Shifting by half the track picks the shorter way: with 20 segments, pursuer on 1 and
        // player on 19, (1 - 19 + 20 + 10) % 20 - 10 = 2 segments ahead.
        int segments = (field(pursuer, "segment") - field(player, "segment") + count + count / 2) % count - count / 2;
        return segments * 1024 + field(pursuer, "offset") - field(player, "offset");
    }

    @Test
    public void test4CaughtIsBusted() throws Exception {
        pursuer();
        Object player = get("playerCar");
        // Being caught pauses the game and puts the player car in state 9.
        waitFor("busted", () -> (Boolean) get("paused") && field(player, "state") == 9, 20000);
        frames(2);
        // Pixel index 5 * 128 + 2 = 642, which is row 5, column 2 of the frame, is compared with
        // the banner colour.
        assertEquals("banner", 0x920909, screen()[5 * 128 + 2]);
        waitFor("car stopped", () -> field(player, "speed") == 0, 5000);
        waitFor("result", () -> (Boolean) get("resultShown"), 5000);
        failedThenQuit();
    }
}
