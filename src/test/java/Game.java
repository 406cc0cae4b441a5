/*
 * Boots the GloftDRVR MIDlet once per JVM in MicroEmulator's headless mode and lets tests drive it
 * like a player. Everything the game prints on System.err is also copied into a buffer, so each
 * test can check that it caused no new exceptions. Tests read and write RaceCanvas's public
 * statics through the Class that attach() loads from the MIDlet's own loader; car objects are
 * reached through their declared fields instead. Keys go through the emulator's input method, and
 * every wait polls a condition, mostly the game's frameStartMillis, so timing follows the game's
 * frames rather than fixed sleeps. JUnit calls boot, then markErrors before each test and noErrors
 * after it.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import static org.junit.Assert.*;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of the tests: runs the real MIDlet GloftDRVR in MicroEmulator's Headless mode (once per JVM, record store in
 * memory) and reaches RaceCanvas through the MIDlet's own class loader by reflection: the game only finds its
 * resources when that loader loaded it, so tests never name RaceCanvas directly. Each test must leave no error
 * printed by the game.
 */
public abstract class Game {
    /**
     * Phone key codes that button() matches against the device's buttons; subclasses also pass -3,
     * -4 and the chars '*' and '#' as key codes.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** All of System.err: the game prints the stack trace of any failure in a frame. */
    static final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * The MIDlet that is running now, replaced by attach() after every restart.
     */
    static MIDlet midlet;
    /**
     * RaceCanvas as loaded by the current MIDlet's loader; after a restart it must be looked up
     * again, or reads would hit the old instance's statics.
     */
    static Class<?> game;

    /**
     * A condition that waitFor polls; it may throw because it reads fields by reflection.
     */
    interface Cond {
        boolean ok() throws Exception;
    }

    /**
     * Synchronized with a null check, so the emulator starts only once even when several test
     * classes call boot in the same JVM.
     */
    static synchronized void start() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            // Only emulator log events at ERROR level or above reach the console, and they go to
            // System.out, so they never enter the err buffer and never count as game errors.
            Logger.removeAllAppenders();
            Logger.addAppender(e -> {
                if (e.getLevel() >= LoggingEvent.ERROR) {
                    System.out.println("emulator: " + e.getMessage());
                }
            });
            // The real stream is kept so that output still reaches the console while it is copied.
            PrintStream out = System.err;
            System.setErr(new PrintStream(new OutputStream() {
                public void write(int b) {
                    out.write(b);
                    // Game threads write here while errors() reads the buffer, so both lock on
                    // err.
                    synchronized (err) {
                        err.write(b);
                    }
                }
            }, true));
            Headless.main(new String[] {"GloftDRVR"});
            // attach() runs right after Headless.main and fails the boot if the current MIDlet is
            // not GloftDRVR.
            attach();
        }
    }

    /** Starts the MIDlet again after it ended: a fresh class loader, so fresh statics; the record store stays. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The new loader defines a new RaceCanvas, so game must be looked up again.
        attach();
    }

    /** Ends the running MIDlet (as the game's EXIT does) and starts it anew. */
    static void reboot() throws Exception {
        MIDlet old = midlet;
        // screenState is written again on each 5 ms poll until the bridge reports a different
        // MIDlet, or the wait fails after 5 s.
        waitFor("the MIDlet ended", () -> {
            set("screenState", -1);
            return MIDletBridge.getCurrentMIDlet() != old;
        }, 5000);
        restart();
    }

    private static void attach() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        if (!midlet.getClass().getName().equals("GloftDRVR")) {
            throw new AssertionError("MIDlet did not start: " + midlet);
        }
        // Passing true runs the class's static initializer if it has not run yet; because the
        // MIDlet's loader is used, this is the same class the game itself runs.
        game = Class.forName("RaceCanvas", true, midlet.getClass().getClassLoader());
    }

    static Object get(String field) throws Exception {
        // getField finds only public fields, and the null receiver works only for static ones.
        return game.getField(field).get(null);
    }

    static int i(String field) throws Exception {
        // Any Number type is accepted, so byte, long and int fields all read as int.
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception {
        // Field.set only widens, so a byte field such as lapCount needs a Byte value, which is why
        // finishLaps casts.
        game.getField(field).set(null, value);
    }

    /** String id of the loaded text bank (0, or 1 while Help/About is shown). */
    static String text(int id) throws Exception {
        // The bytes are picked from the bank that textBank currently selects and decoded with the
        // platform's default charset.
        return new String(((byte[][][]) get("textBanks"))[i("textBank")][id]);
    }

    private static J2SEButton button(int keyCode) {
        J2SEButton button = null;
        // The loop has no break, so it keeps the last button with that key code, or null if there
        // is none.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            button = ((J2SEButton) b).getKeyCode() == keyCode ? (J2SEButton) b : button;
        }
        return button;
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    /** Holds a phone button down, as the emulator's window does while its key is down. */
    static void hold(int keyCode) {
        // A char of '\0' sends the press without a typed character.
        input().buttonPressed(button(keyCode), '\0');
    }

    /** Lets a held button go; the emulator passes the release on 50 ms later, so this waits a frame. */
    static void release(int keyCode) throws Exception {
        input().buttonReleased(button(keyCode), '\0');
        frames(1);
    }

    /** Presses a phone button like a person: held while the game reads a frame, then released. */
    static void press(int keyCode, int times) throws Exception {
        // Each round waits four frames: two while the key is held, one inside release, and one
        // more. For example, press(DOWN, 3) waits for twelve frames.
        for (int n = 0; n < times; n++) {
            hold(keyCode);
            frames(2);
            release(keyCode);
            frames(1);
        }
    }

    static void press(int keyCode) throws Exception {
        press(keyCode, 1);
    }

    /** Waits until the game has started n more frames (or has quit). */
    static void frames(int n) throws Exception {
        for (int k = 0; k < n; k++) {
            long t = (Long) get("frameStartMillis");
            // The wait also ends when screenState is -1, so a game that quits does not time out
            // frames().
            waitFor("a frame", () -> (Long) get("frameStartMillis") != t || i("screenState") == -1, 3000);
        }
    }

    static void waitFor(String what, Cond c, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the deadline, so one that is already true returns at
        // once, and the last check is made before the timeout error.
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** The 128x128 frame buffer as RGB values. */
    static int[] screen() throws Exception {
        int[] p = new int[128 * 128];
        ((Image) get("frameBuffer")).getRGB(p, 0, 128, 0, 0, 128, 128);
        for (int k = 0; k < p.length; k++) {
            // Alpha is dropped so that pixels compare as 0xRRGGBB values, such as the 0xff0000 the
            // splash test waits for.
            p[k] &= 0xffffff;
        }
        return p;
    }

    /** Number of non-black pixels on screen. */
    static int lit() throws Exception {
        int n = 0;
        for (int c : screen()) {
            n += c != 0 ? 1 : 0;
        }
        return n;
    }

    /** The exceptions printed so far, but those of a host without a sound device. */
    static String errors() {
        StringBuilder found = new StringBuilder();
        synchronized (err) {
            // The whole buffer is scanned on each call. Only lines that start with a dotted class
            // name ending in Exception or Error count, so stack frame lines such as "\tat
            // RaceCanvas.run" are skipped.
            for (String line : err.toString().split("\n")) {
                if (line.matches("[\\w.$]+(Exception|Error)\\b.*") && !line.startsWith("javax.sound.")) {
                    found.append(line).append('\n');
                }
            }
        }
        return found.toString();
    }

    /**
     * The error list seen before the current test, set per test instance by markErrors.
     */
    private String errorsBefore;

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Before
    public void markErrors() {
        errorsBefore = errors();
    }

    @After
    public void noErrors() {
        // The buffer only grows, so the text after the snapshot's length is what this test added.
        assertEquals("the game reported errors", "", errors().substring(errorsBefore.length()));
    }

    /** Gets to the main menu, answering the sound question with NO; restarts the MIDlet if a failed test left
     * the game elsewhere. */
    static void mainMenu() throws Exception {
        int state = i("screenState");
        // Splash (1), intro (19), state 0, or a menu with an id of 3 or less count as on the way
        // to the main menu; any other place, such as a race, leads to a reboot.
        if (state != 0 && state != 1 && state != 19 && (state != 4 || i("menuId") > 3)) {
            reboot();
        }
        // 30 s leaves time for the splash and the four 2.5 s intro pages.
        waitFor("the main menu", () -> i("screenState") == 4 && (i("menuId") == 2 || i("menuId") == 3), 30000);
        if (i("menuId") == 3) {
            // Menu 3 is the sound question, which opens with the cursor on NO, so FIRE answers NO.
            press(FIRE);
        }
        assertMenu(2);
    }

    /** Waits for the game to reach the main menu by itself. */
    static void awaitMainMenu() throws Exception {
        waitFor("the main menu", () -> i("screenState") == 4 && i("menuId") == 2, 30000);
    }

    static void assertMenu(int menuId) throws Exception {
        assertEquals("screenState", 4, i("screenState"));
        assertEquals("menuId", menuId, i("menuId"));
    }

    /** Moves the cursor down to an item and selects it. */
    static void choose(int item) throws Exception {
        // At most eight DOWN presses; since menus wrap, this reaches any item in a list of up to
        // eight from any cursor, and the assert catches an item that was never reached.
        for (int n = 0; n < 8 && i("menuCursor") != item; n++) {
            press(DOWN);
        }
        assertEquals(item, i("menuCursor"));
        press(FIRE);
    }

    static java.lang.reflect.Field member(Object car, String name) throws Exception {
        // getDeclaredField sees only fields declared in the car's own class; setAccessible lets
        // private ones be read.
        java.lang.reflect.Field f = car.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int field(Object car, String name) throws Exception {
        return member(car, name).getInt(car);
    }

    static boolean active(Object car) throws Exception {
        return member(car, "active").getBoolean(car);
    }

    static void put(Object car, String name, int value) throws Exception {
        member(car, name).setInt(car, value);
    }

    /** Moves the player n segments on along the track. */
    static void jump(int n) throws Exception {
        Object player = get("playerCar");
        // One segment counts as 1024 of travelled distance. For example, with 20 segments and the
        // player on 18, jump(8) puts it on segment 6 with travelled raised by 8192.
        put(player, "travelled", field(player, "travelled") + n * 1024);
        put(player, "segment", (field(player, "segment") + n) % i("segmentCount"));
    }

    /** Drives the player from just behind into a car at high speed until it is wrecked. */
    static void ram(Object car) throws Exception {
        Object player = get("playerCar");
        // Each poll puts the target 200 ahead of the player on the same segment, with the same
        // steer and stopped, sends the player in at speed 7000, then runs one frame; it repeats
        // until getHealth returns 0, so several hits may be needed.
        waitFor("a wreck", () -> {
            put(player, "offset", 0);
            put(player, "speed", 7000);
            put(car, "segment", field(player, "segment"));
            put(car, "offset", 200);
            put(car, "travelled", field(player, "travelled") + 200);
            put(car, "steer", field(player, "steer"));
            put(car, "speed", 0);
            frames(1);
            return (Integer) car.getClass().getMethod("getHealth").invoke(car) == 0;
        }, 10000);
    }

    /** Pages through the mission's intro story and title screen with FIRE until the race runs. */
    static void intoRace() throws Exception {
        waitFor("intro story", () -> i("screenState") == 16, 20000);
        // Each FIRE press waits for frames, so this loop advances only as fast as the game draws.
        while (i("screenState") != 21) {
            press(FIRE);
        }
        assertTrue("race drawn", lit() > 0);
    }

    /** Starts mission slot of chapter pak as the level select's START does, then drives into the race. */
    static void play(int pak, int slot) throws Exception {
        set("missionPak", pak);
        set("missionSlot", slot);
        set("retryMode", true);
        set("screenState", 6);
        intoRace();
    }

    /** Puts the player two segments before a segment, holding UP, and waits for the result. */
    static void reach(int segment) throws Exception {
        // UP is held first so the player is driving when it crosses. Adding segmentCount keeps the
        // result positive: for segment 1 of 20, the player goes to (1 - 2 + 20) % 20 = 19.
        hold(UP);
        put(get("playerCar"), "segment", (segment - 2 + i("segmentCount")) % i("segmentCount"));
        waitFor("result", () -> (Boolean) get("resultShown"), 10000);
        release(UP);
    }

    static void reachGoal() throws Exception {
        reach(i("goalSegment"));
    }

    /** Finishes the last lap, as the rules of mission types 1-3 count it. */
    static void finishLaps() throws Exception {
        set("lapCount", (byte) (i("lapsRequired") - 1));
        reach(i("startSegment"));
    }

    /** Waits for the failed menu (mission lost) and leaves it by QUIT. */
    static void failedThenQuit() throws Exception {
        assertEquals(false, get("missionWon"));
        // Menu 11 is the failed menu; its item 2, QUIT, leads back to the main menu.
        waitFor("failed menu", () -> i("menuId") == 11 && i("screenState") == 4, 15000);
        choose(2);
        awaitMainMenu();
    }

    /** Pages through the outro story of a won mission. */
    static void pageOutro() throws Exception {
        assertEquals(true, get("missionWon"));
        waitFor("outro story", () -> i("screenState") == 16, 20000);
        while (i("screenState") == 16) {
            press(FIRE);
        }
    }

    /** Pages through the outro story (mission won) to the results screen. */
    static void outroToResults() throws Exception {
        pageOutro();
        // Menu 10 is the results screen.
        waitFor("results", () -> i("screenState") == 4 && i("menuId") == 10, 5000);
    }

    /** Leaves a race through the pause menu's MAIN MENU, confirmed. */
    static void quitRace() throws Exception {
        // LEFT_SOFT opens the pause menu (9); its item 5 asks for confirmation in menu 8, where UP
        // moves the cursor from NO to YES.
        press(LEFT_SOFT);
        assertMenu(9);
        choose(5);
        assertMenu(8);
        press(UP);
        press(FIRE);
        awaitMainMenu();
    }
}
