/*
 * Plays the game by keys from boot through the main menu, options, help, about, quick play and
 * exit, checking screenState, menuId, menuCursor and the frame buffer. All tests share one MIDlet
 * and run in name order: test1 must watch the boot from the start, the others begin with
 * mainMenu(), and test6 ends the MIDlet and restarts it to check what was saved.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game driven by keys, as a player would; the tests run in name order on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Game {
    @Test
    public void test1StartShowsSplashIntroAndSoundQuestion() throws Exception {
        if (i("screenState") > 1) {
            // Watching the splash and intro needs a fresh boot.
            reboot(); // another test class ran first
        }
        waitFor("splash", () -> i("screenState") == 1, 5000);
        // Pixel index 116 * 128 + 40 = 14888, which is row 116, column 40; the test waits for it
        // to turn pure red.
        waitFor("loading bar", () -> screen()[116 * 128 + 40] == 0xff0000, 5000);
        waitFor("intro", () -> i("screenState") == 19, 10000);
        long start = System.currentTimeMillis();
        int[][] pages = new int[4][];
        for (int page = 0; page < 4; page++) {
            int p = page;
            // stateIndex tracks the intro page; the two frames let the page draw before the screen
            // is captured.
            waitFor("intro page " + p, () -> i("stateIndex") == p, 4000);
            frames(2);
            pages[p] = screen();
            assertTrue("page " + p + " drawn", lit() > 0);
            assertTrue("page " + p + " differs", p == 0 || !Arrays.equals(pages[p], pages[p - 1]));
        }
        waitFor("sound question", () -> i("screenState") == 4, 4000);
        long took = System.currentTimeMillis() - start;
        // Four pages at 2.5 s take about 10 s; the lower bound leaves slack because timing starts
        // only once state 19 is seen.
        assertTrue("four pages of 2.5 s, took " + took, took > 9500 && took < 14000);
        assertMenu(3);
        assertEquals("cursor on NO", 2, i("menuCursor"));
        press(FIRE);
        assertMenu(2);
        // Written as equals(true), so a null value also passes.
        assertFalse(get("soundEnabled").equals(true));
    }

    @Test
    public void test2MainMenuMovesWithWrapAndShowsBest() throws Exception {
        mainMenu();
        // Index 0 holds the title, entries 1 to 6 hold the item text ids, and the last two hold
        // the soft keys.
        int[] items = (int[]) get("menuItems");
        String[] labels = {"QUICK PLAY", "CAREER", "OPTIONS", "HELP", "ABOUT", "EXIT"};
        for (int k = 0; k < 6; k++) {
            assertEquals(labels[k], text(items[k + 1]));
        }
        assertEquals("title, six items, two soft keys", 9, items.length);
        assertEquals(1, i("menuCursor"));
        press(DOWN);
        assertEquals(2, i("menuCursor"));
        // From item 2, the first UP moves to 1 and the second wraps to 6; the DOWN that follows
        // wraps back to 1.
        press(UP, 2);
        assertEquals(6, i("menuCursor"));
        press(DOWN);
        assertEquals(1, i("menuCursor"));
        int[] plain = screen();
        set("bestScore", 4321);
        // DOWN then UP redraws the same cursor, so any change in the screen comes from the best
        // score line.
        press(DOWN);
        press(UP);
        assertFalse("best score line drawn", Arrays.equals(plain, screen()));
        set("bestScore", 0);
    }

    @Test
    public void test3OptionsToggleAndResetAfterConfirm() throws Exception {
        mainMenu();
        choose(3);
        assertMenu(5);
        boolean metric = (Boolean) get("metricUnits");
        press(FIRE);
        assertEquals(!metric, get("metricUnits"));
        press(FIRE);
        assertEquals(metric, get("metricUnits"));
        boolean sound = (Boolean) get("soundEnabled");
        choose(2);
        assertEquals(!sound, get("soundEnabled"));
        press(FIRE);
        assertEquals(sound, get("soundEnabled"));
        set("missionIndex", 2);
        set("totalScore", 500);
        set("bestScore", 900);
        choose(3);
        assertMenu(12);
        // Menu 12 opens with the cursor on NO, which keeps missionIndex.
        press(FIRE); // NO
        assertMenu(5);
        assertEquals(2, i("missionIndex"));
        press(FIRE);
        assertMenu(12);
        press(UP);
        press(FIRE); // YES: the game then returns to the main menu
        assertMenu(2);
        assertEquals(0, i("missionIndex") + i("totalScore") + i("bestScore"));
    }

    @Test
    public void test4HelpAndAboutPageThrough() throws Exception {
        mainMenu();
        choose(4);
        assertMenu(6);
        for (int page = 0; page < 5; page++) {
            // The help pages use text ids 22 to 26, found as textBase + textOffset.
            assertEquals(22 + page, i("textBase") + i("textOffset"));
            assertTrue("help page drawn", lit() > 0);
            press(FIRE); // NEXT
        }
        assertMenu(2);
        // After help, the main text bank is loaded again, so id 16 reads HELP.
        assertEquals("main texts back", "HELP", text(16));
        choose(5);
        assertMenu(6);
        assertEquals(0, i("textBase") + i("textOffset"));
        assertTrue("version mark", text(0).contains("#"));
        assertTrue("about page drawn", lit() > 0);
        press(FIRE);
        assertEquals(1, i("textOffset"));
        press(RIGHT_SOFT); // BACK
        assertMenu(2);
        assertEquals("ABOUT", text(17));
    }

    @Test
    public void test5QuickPlayLockedWithoutFinishedMission() throws Exception {
        mainMenu();
        set("missionIndex", 0);
        for (int n = 0; n < 8 && i("menuCursor") != 1; n++) {
            press(UP);
        }
        press(FIRE);
        assertEquals(20, i("screenState"));
        assertTrue("message drawn", lit() > 0);
        press(FIRE);
        assertMenu(2);
    }

    @Test
    public void test6ExitConfirmsSavesAndEnds() throws Exception {
        mainMenu();
        choose(3);
        // Metric is switched off if it is on; RIGHT_SOFT then leaves options.
        if ((Boolean) get("metricUnits")) {
            press(FIRE);
        }
        press(RIGHT_SOFT);
        set("missionIndex", 3);
        set("totalScore", 1234);
        set("bestScore", 5678);
        choose(6);
        assertMenu(7);
        press(FIRE); // NO
        assertMenu(2);
        choose(6);
        press(UP);
        press(FIRE); // YES
        assertEquals(-1, i("screenState"));
        Object ended = midlet;
        // The new MIDlet starts from a fresh loader with fresh statics, so after restart the
        // checked values can only come from the record store.
        waitFor("MIDlet destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != ended, 5000);

        restart();
        waitFor("settings loaded", () -> i("screenState") > 0, 5000);
        assertEquals(false, get("metricUnits"));
        assertEquals(3, i("missionIndex"));
        assertEquals(1234, i("totalScore"));
        assertEquals(5678, i("bestScore"));
    }
}
