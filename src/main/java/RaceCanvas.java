import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class RaceCanvas extends Canvas implements Runnable, CommandListener {
    public static Graphics screenGraphics;

    public static InputStream resourceStream;

    public static int[][] menuLayouts = {
        {11, 31, 30},
        {11, 31, 11},
        {11, 12, 13, 15, 16, 17, 18, 34, 11},
        {43, 32, 33, 34, 11},
        {13, 19, 30},
        {15, 20, 21, 49, 34, 30},
        {11, 28, 29},
        {44, 32, 33, 34, 30},
        {44, 32, 33, 34, 30},
        {11, 66, 95, 15, 16, 35, 18, 34, 11},
        {11, 37, 11},
        {50, 51, 52, 34, 11},
        {44, 32, 33, 34, 30},
        {15, 20, 21, 34, 30},
        {44, 32, 33, 34, 30}
    };

    public static int textOffset;

    public static int textLimit;

    public static int textBase;

    public static long elapsedMillis;

    public static long frameStartMillis;

    public static long lastFrameMillis;

    public static int frameDelta;

    public static int stateTicks;

    public static int slowMotionTimer = 0;

    public static boolean slowMotion = false;

    public static int stateIndex;

    public static int[] statCounters;

    public static int tempCounter;

    public static boolean metricUnits;

    public static int missionIndex;

    public static boolean soundEnabled;

    public static int bonusPoints;

    public static int bonusCombo;

    public static int reward;

    public static int healthBars;

    public static int calloutTimer;

    public static int calloutTextId;

    public static byte lapCount;

    public static long missionTimer;

    public static int countdown;

    public static int resourceIndex;

    public static String resourceName;

    public static int resourceCount;

    public static int[] resourceOffsets;

    public static int resourceHeader;

    public static int[] resourceSizes;

    public static byte[] keyMap;

    public static short[] sineTable;

    public static int distance;

    public static Image backgroundImage = null;

    public static Image scrollImage = Image.createImage(128, 48);

    public static Graphics scrollGraphics = scrollImage.getGraphics();

    public static Image frameBuffer;

    public static int scrollDistance;

    public static int trackProgress;

    public static int pausedTicks;

    public static int cameraHeight;

    public static int cameraLag;

    public static int skyAngle;

    public static int cameraPitch;

    public static int segmentIndex;

    public static int segmentFrac;

    public static int playerSteer;

    public static int prevSegment;

    public static int prevFrac;

    public static int horizonLine;

    public static int[] trackHeader;

    public static int backgroundScroll;

    public static int horizonY;

    public static int skyColor;

    public static int roadColor;

    public static int[] distanceTable = new int[40];

    public static int laneColor;

    public static int stripeColor;

    public static int trackWidth;

    public static int trackDepth;

    public static byte laneCount;

    public static int margin;

    public static int laneWidth;

    public static int laneStart;

    public static int trafficLaneCount;

    public static int sameWayLaneCount;

    public static int oncomingLanes;

    public static int trafficLanes;

    public static byte[] cooldowns;

    public static int segmentCount;

    public static byte[] segmentCurve;

    public static byte[] segmentHeight;

    public static byte[] segmentFlags;

    public static short decorCount;

    public static byte[] decorPartCounts;

    public static short[][][] decorShapes;

    public static int[] decorOffsets;

    public static byte[][] spriteSlots;

    public static byte[][] spriteVariants;

    public static int[] sideOffsets;

    public static int[] sideScales;

    public static int[] sideHeights;

    public static byte[] sideXs;

    public static byte[] sideYs;

    public static short signCount;

    public static byte[] signIds;

    public static short[] signOffsets;

    public static short[] segmentObjects;

    public static int hintCount;

    public static short[] hintTextIds;

    public static boolean hintShown;

    public static int hintIndex;

    public static long hintMillis;

    public static int visibleCount;

    public static int[] slotSegment;

    public static int[] slotX;

    public static int[] slotDepth;

    public static int[] slotY;

    public static int[] slotDx;

    public static int[] slotDz;

    public static int[] slotDy;

    public static short[] drawCount;

    public static short[][] drawQueue;

    public static int[][] drawDepth;

    public static int clipBottom;

    public static int[] nearX;

    public static int[] nearY;

    public static int[] nearWidth;

    public static int[] farX;

    public static int[] farY;

    public static int[] farWidth;

    public static int billboardGap;

    public static int billboardCount;

    public static int[] billboardColors;

    public static short[] billboardHalfWidths;

    public static short[] billboardHeights;

    public static int tunnelWallColorEven;

    public static int tunnelCeilingColorEven;

    public static int tunnelWallColorOdd;

    public static int tunnelCeilingColorOdd;

    public static int archColor;

    public static int archSideWidth;

    public static int archRoofThickness;

    public static int archHeight;

    public static int[] archKind;

    public static int[] archLeftX;

    public static int[] archRightX;

    public static int[] archBottomY;

    public static int[] archTopY;

    public static int introTimer;

    public static int totalScore;

    public static int bestScore;

    public static Car playerCar;

    public static Car[] sideCars;

    public static boolean cameraReset;

    public static Car opponentCar;

    public static int pendingEvents;

    public static Car[] rivalCars;

    public static Car[] effects;

    public static int nextSegment;

    public static int cachedSegment;

    public static byte enemyCount;

    public static byte rankIndex;

    public static int spareCount;

    public static int spareIndex;

    public static int spareValue;

    public static boolean paused;

    public static boolean dirtyFlag;

    public static boolean spareFlag;

    public static long spareMillis;

    public static short[] actorKind = new short[39];

    public static boolean[] actorDone = new boolean[39];

    public static byte[] actorPalette = new byte[39];

    public static int[] actorParam = new int[39];

    public static int[] actorAnim = new int[39];

    public static int[] actorFrameIndex = new int[39];

    public static int[] actorTimer = new int[39];

    public static boolean needsHudRedraw = true;

    public static boolean needsBarRedraw = true;

    public static int popupState = 0;

    public static int keysHeld = 0;

    public static int keysPressed = 0;

    public static int keysReleased = 0;

    public static int keyMask = 0;

    public static int keyTapped = 0;

    public static int[] historyScreen = new int[8];

    public static int[] historyMenu = new int[8];

    public static int[] historyCursor = new int[8];

    public static int[] historyAux = new int[8];

    public static int historyDepth = -1;

    public static int menuId;

    public static int menuCursor;

    public static int menuSub;

    public static int[] menuItems;

    public static boolean menuDirty = false;

    public static int textEntryCount;

    public static int textBank = 0;

    public static byte[][][] textBanks = new byte[2][][];

    public static int trigFullCircle = 205887;

    public static int trigHalfCircle = trigFullCircle >> 1;

    public static int sinCacheArg = -1;

    public static int sinCacheValue = -1;

    public static int missionType;

    public static boolean returnToMenu;

    public static int musicTrack;

    public static boolean endSfxPlayed;

    public static short[][][] missionData;

    public static int enemyRecordsOffset;

    public static int storyRecordsOffset;

    public static int timeLimit;

    public static short startSegment;

    public static short goalSegment;

    public static byte lapsRequired;

    public static byte yourCarPalette;

    public static byte enemyCarPalette;

    public static byte trackFlags;

    public static byte introStoryId;

    public static byte outroStoryId;

    public static byte[] enemyRecordIndices;

    public static short[][] introFrames;

    public static short[][] outroFrames;

    public static int missionPak;

    public static int missionSlot;

    public static int raceState;

    public static boolean inIntro;

    public static boolean introSideFlag;

    public static short subtextId;

    public static short titleTextId;

    public static boolean missionWon;

    public static boolean resultShown;

    public static int carsDestroyed;

    public static boolean retryMode = false;

    public static int nitroCharge;

    public static byte[] recordBytes = new byte[13];

    public static boolean debugMode = false;

    public static Player musicPlayer;

    public static ByteArrayInputStream[] soundStreams;

    public static int currentSound;

    public static SpriteBank[] spriteSets;

    public static int textColorIndex;

    public static int textWidth;

    public static int textHeight;

    public static int textStart;

    public static int textEnd;

    public static boolean measuring;

    public static byte[] glyphMap;

    public static boolean stripeVisible;

    public static int screenState;

    public static boolean resumePending;

    public static boolean inRace;

    public static Random random;

    public static int randomValue;

    public static int boostTimer;

    public static int cheatStep;

    public static boolean cheatArmed;

    public static Command okCommand;

    public static Command backCommand;

    public static long paintStartMillis;

    public static long paintSleepMillis;

    static {
        byte[] order = {0, 1, 2, 3};
        soundStreams = new ByteArrayInputStream[8];
        currentSound = -1;
        textWidth = -1;
        textStart = -1;
        textEnd = -1;
        measuring = false;
        glyphMap = null;
        boostTimer = 0;
        paintStartMillis = 0L;
        paintSleepMillis = 0L;
    }

    public static final void pauseRace(byte source) {
        if (!paused) {
            paused = true;
            boostTimer = 0;
        }
    }

    public static final int allocActor(int index) {
        if (index < 0) {
            for (int i = 19; i < 39; i++) {
                if (actorKind[i] == 0) {
                    index = i;
                    break;
                }
            }
        }
        if (index < 0) {
            return -1;
        }
        actorKind[index] = -1;
        actorPalette[index] = 0;
        actorDone[index] = false;
        actorParam[index] = 0;
        actorAnim[index] = 0;
        actorFrameIndex[index] = 0;
        actorTimer[index] = 0;
        return index;
    }

    public static final void animateActor(int actor, int x, int y) {
        animateActor(actor, x, y, 0, 0);
    }

    public static final void animateActor(int actor, int x, int y, int flags, int extra) {
        if (actorKind[actor] >= 0 && actorKind[actor] < 25) {
            textColorIndex = actorPalette[actor];
            drawSpriteAt(actorKind[actor], actorAnim[actor], actorFrameIndex[actor], x, y, extra, flags);
            textColorIndex = 0;
            actorTimer[actor]++;
            int duration;
            if ((duration = getFrameDuration(actorKind[actor], actorAnim[actor], actorFrameIndex[actor])) != 0
                    && duration <= actorTimer[actor]) {
                actorTimer[actor] = 0;
                if (actorFrameIndex[actor] + 1 >= (spriteSets[actorKind[actor]].frameCount(actorAnim[actor]) & 0xff)) {
                    actorFrameIndex[actor] = 0;
                    actorDone[actor] = true;
                    return;
                }
                actorFrameIndex[actor]++;
            }
        }
    }

    public static final void setActorAnim(int actor, int anim) {
        if (actorAnim[actor] != anim) {
            actorAnim[actor] = anim;
            actorDone[actor] = false;
            actorFrameIndex[actor] = 0;
            actorTimer[actor] = 0;
        }
    }

    public static final void setActorFrame(int actor, int frame) {
        actorTimer[actor] = 0;
        actorFrameIndex[actor] = frame;
    }

    public static final void drawHud() {
        if (paused) {
            return;
        }
        screenGraphics.setClip(0, 0, 128, 128);
        if (needsHudRedraw) {
            screenGraphics.setColor(0);
            screenGraphics.drawRect(0, 0, 127, 19);
            screenGraphics.drawRect(0, 107, 127, 20);
            screenGraphics.setColor(6050396);
            screenGraphics.fillRect(1, 1, 126, 18);
            screenGraphics.fillRect(1, 108, 126, 19);
            drawSprite((short) 14, 3, 5, 121, 0);
            drawText(getString(metricUnits ? 25 : 26), 20, 7, 0);
            needsBarRedraw = true;
            if (popupState == 2) {
                popupState = 1;
            }
            needsHudRedraw = false;
        }
        screenGraphics.setColor(6050396);
        screenGraphics.fillRect(2, 7, 17, 7);
        drawText(String.valueOf(playerCar.speed * (metricUnits ? 36 : 22) * 2 / 2560), 19, 7, 8);
        if (missionType == 0) {
            screenGraphics.setColor(6050396);
            screenGraphics.fillRect(97, 7, 27, 7);
            if (resultShown && (stateTicks & 2) < 2 || !resultShown) {
                drawText(formatTime(timeLimit), 123, 7, 24);
            }
        }
        if (needsBarRedraw) {
            int barX = 60;
            for (int bar = 0; bar < 5; bar++) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(barX, 6, 5, 9);
                screenGraphics.setColor(bar < healthBars ? 65280 : 16711680);
                screenGraphics.fillRect(barX + 1, 7, 3, 7);
                barX += 5;
            }
            needsBarRedraw = false;
        }
        if (popupState == 1) {
            int width = stringWidth(getString(hintTextIds[hintIndex])) + 8;
            int height = textHeight + 6;
            int left = (128 - width) / 2;
            int top = 117 - height / 2;
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(left, top, width, height);
            screenGraphics.setColor(1281305);
            screenGraphics.fillRect(left + 1, top + 1, width - 1, height - 1);
            drawText(getString(hintTextIds[hintIndex]), 64, 118, 3);
            popupState = 2;
        }
        if (popupState == 3) {
            int width = stringWidth(getString(hintTextIds[hintIndex])) + 8;
            int height = textHeight + 6;
            int left = (128 - width) / 2;
            int top = 117 - height / 2;
            screenGraphics.setColor(6050396);
            screenGraphics.fillRect(left, top, width + 1, height + 1);
            popupState = 0;
        }
    }

    public final void keyPressed(int keyCode) {
        try {
            keyMask = 1 << keyMap[Math.abs(keyCode)];
        } catch (Exception ex) {}
    }

    public final void keyRepeated(int keyCode) {
        try {
            keyMask = 1 << keyMap[Math.abs(keyCode)];
        } catch (Exception ex) {}
    }

    public final void keyReleased(int keyCode) {
        try {
            int bit = 1 << keyMap[Math.abs(keyCode)];
            if ((keysHeld & bit) != 0) {
                keyMask &= ~bit;
            } else {
                keyTapped |= bit;
            }
        } catch (Exception ex) {}
    }

    public static final void clearInput() {
        keysHeld = 0;
        keysPressed = 0;
        keyMask = 0;
    }

    public static final void loadCarSetup(int index, Car car, boolean player) {
        openResource("/CAR.pak");
        seekResource(index);
        car.reset(0, 0);
        try {
            resourceStream.read();
            resourceStream.read();
            for (int gear = 0; gear <= 4; gear++) {
                int value;
                if ((value = resourceStream.read() & 0xff) > 127) {
                    value = -(256 - value);
                }
                car.gearAccel[gear] = value << 7;
            }
            for (int gear = 0; gear <= 4; gear++) {
                int value = resourceStream.read() & 0xff;
                car.gearSpeeds[gear] = (value * 2560 + 36) / 36;
            }
            car.params = new short[12];
            car.params[0] = (short) ((resourceStream.read() & 0xff) * 10);
            car.params[1] = (short) ((resourceStream.read() & 0xff) * 10);
            car.params[2] = (short) ((resourceStream.read() & 0xff) * 100 * 2 / 3);
            car.params[3] = (short) ((resourceStream.read() & 0xff) * 100 * 2 / 3);
            car.params[4] = (short) (resourceStream.read() & 0xff);
            car.params[5] = (short) ((resourceStream.read() & 0xff) * 10 * 2 / 3);
            car.params[6] = (short) ((resourceStream.read() & 0xff) * 10 * 2 / 3);
            car.params[7] = (short) (resourceStream.read() & 0xff);
            car.params[8] = (short) (resourceStream.read() & 0xff);
            car.params[9] = (short) (resourceStream.read() & 0xff);
            car.params[10] = (short) (resourceStream.read() & 0xff);
            car.params[11] = (short) (resourceStream.read() & 0xff);
            closeResource();
        } catch (Exception ex) {}
    }

    public static final int loadSpriteSet(int index, int slot) {
        openResource("/SPRITE1.pak");
        byte[] data = readResource(index);
        closeResource();
        createSpriteSet((short) slot, data);
        if (index == 2) {
            spriteSets[slot].applyPalette(0, 0, -1, -1);
            return 1;
        }
        for (int palette = 0; palette < spriteSets[slot].paletteCount; palette++) {
            System.out.println(new StringBuffer().append("paleta=").append(palette).toString());
            if (index == 7) {
                System.out.println(new StringBuffer().append("mission_yourCarPalette=").append(yourCarPalette)
                        .append(" mission_enemyCarsPalette=").append(enemyCarPalette).toString());
                if (palette == yourCarPalette) {
                    spriteSets[slot].applyPalette(palette, 0, -1, -1);
                } else if (palette == enemyCarPalette) {
                    if (missionType == 4) {
                        spriteSets[slot].applyPalette(palette, 0, -1, -1);
                    } else {
                        spriteSets[slot].applyPalette(palette, 2, 2, -1, 3);
                        spriteSets[slot].applyPalette(palette, 4, 4, -1, 3);
                    }
                }
            } else if (index == 8) {
                spriteSets[slot].applyPalette(palette, 0, -1, -1, 3);
            } else {
                spriteSets[slot].applyPalette(palette, 0, -1, -1);
            }
        }
        System.gc();
        return 1;
    }

    public static final void freeSpriteSet(int slot) {
        if (slot == 0) {
            return;
        }
        spriteSets[slot] = null;
        System.gc();
    }

    public static final void loadStage(int stage) {
        switch (stage) {
            case 0:
                {
                    if (screenState == 1) {
                        loadSpriteSet(2, 0);
                        openResource("/SPRITE1.pak");
                        glyphMap = readResource(10);
                        keyMap = readResource(11);
                        readResource(12);
                        closeResource();
                    }
                    openResource("/TEXT.pak");
                    loadTextBank(0);
                    closeResource();
                    loadSpriteSet(6, 14);
                    actorKind[4] = 14;
                    return;
                }
            case 2:
                sineTable = new short[2048];
                for (int i = 0; i < 2048; i++) {
                    int angle = i * trigFullCircle * 2 / 2048;
                    sineTable[i] = (short) (sineLookup(angle) >> 1);
                }
                break;
            case 3:
                loadMissions();
                return;
            case 4:
                return;
            case 5:
                try {
                    backgroundImage = Image.createImage("/s.png");
                    return;
                } catch (Exception ex) {
                    break;
                }
            default:
                break;
        }
    }

    public static final void runGc() {
        System.gc();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            keyReleased(-6);
            keyPressed(-6);
            return;
        }
        if (command == backCommand) {
            keyReleased(-7);
            keyPressed(-7);
        }
    }

    public static final void pushMenu() {
        historyDepth++;
        historyScreen[historyDepth] = screenState;
        historyMenu[historyDepth] = menuId;
        historyCursor[historyDepth] = menuCursor;
        historyAux[historyDepth] = menuSub;
        menuCursor = 1;
        stateTicks = 0;
    }

    public static final void popMenu() {
        if (historyDepth <= -1) {
            return;
        }
        screenState = historyScreen[historyDepth];
        if (historyMenu[historyDepth] >= 0) {
            enterMenu(historyMenu[historyDepth], historyCursor[historyDepth]);
            menuSub = historyAux[historyDepth];
        }
        if (screenState == 21) {
            playMusicTrack(musicTrack);
        }
        historyDepth--;
        stateTicks = 0;
    }

    public static final String menuText(int id) {
        if (id == 20) {
            return new StringBuffer().append(getString(20)).append(" ").append(getString(25 + (metricUnits ? 0 : 1))).toString();
        }
        if (id == 21) {
            return new StringBuffer().append(getString(21)).append(" ").append(getString(23 + (soundEnabled ? 1 : 0))).toString();
        }
        return getString(id);
    }

    private static void enterMenu(int menu, int cursor) {
        stateTicks = 0;
        menuId = menu;
        menuCursor = cursor;
        menuSub = 0;
        textOffset = 0;
        menuDirty = true;
        menuItems = menuLayouts[menu];
    }

    private static void drawMenuItems(int y) {
        int top = y - (menuItems.length - 3) * (spriteSets[0].heights[0] + 3) / 2;
        if (backgroundImage != null && menuId != 6) {
            screenGraphics.setColor(13878272);
            screenGraphics.drawRect(2, 46, 123, 71);
        }
        if ((menuItems[0] & 0xffff) != 11) {
            top += 10;
            textColorIndex = 0;
            drawMultilineText(menuText(menuItems[0] & 0xffff), 64, top - 20, 17);
            textColorIndex = 0;
        }
        int base = top - (spriteSets[0].heights[0] + 3 - 3);
        int row = 1;
        for (int item = 1; item <= menuItems.length - 3; item++) {
            int id;
            if (((id = menuItems[item]) & 0xffff) == 11) {
                break;
            }
            String label = menuText(id & 0xffff);
            if (bestScore != 0 && menuId == 2 && row == 3) {
                drawText(new StringBuffer().append(getString(47)).append(" ").append(bestScore).toString(), 64,
                        base + row * (spriteSets[0].heights[0] + 3), 17);
                row++;
            }
            if (menuCursor == item) {
                setActorAnim(4, 1);
                animateActor(4, (128 - stringWidth(label)) / 2 - 6,
                        base + row * (spriteSets[0].heights[0] + 3) + (spriteSets[0].heights[0] + 3) / 3);
                textColorIndex = 3;
            }
            drawText(label, 64, base + row * (spriteSets[0].heights[0] + 3), 17);
            textColorIndex = 0;
            row++;
        }
    }

    private static void handleMenuInput() {
        int subCount = 0;
        int count;
        switch (menuId) {
            case 4:
                count = missionData[menuSub].length;
                subCount = 2;
                break;
            case 10:
                subCount = 3;
                count = menuItems.length - 3;
                break;
            default:
                count = menuItems.length - 3;
                break;
        }
        if ((keysPressed & 6) != 0) {
            stateTicks = 1;
            if ((keysPressed & 2) != 0) {
                menuCursor--;
                if (menuCursor <= 0) {
                    menuCursor = count;
                    return;
                }
            } else {
                menuCursor++;
                if (menuCursor > count) {
                    menuCursor = 1;
                    return;
                }
            }
        } else if ((keysPressed & 0x18) != 0) {
            stateTicks = 1;
            if (menuId != 6) {
                if ((keysPressed & 8) != 0) {
                    menuSub--;
                    if (menuSub < 0) {
                        menuSub = subCount - 1;
                    }
                } else {
                    menuSub++;
                    if (menuSub >= subCount) {
                        menuSub = 0;
                    }
                }
                if (menuId == 4) {
                    menuCursor = 1;
                    return;
                }
            }
        } else {
            if ((keysPressed & 0x100) != 0) {
                menuAction(menuItems[menuItems.length - 1]);
                return;
            }
            if ((keysPressed & 0x280) != 0) {
                if (menuItems.length <= 3) {
                    menuAction(menuItems[menuItems.length - 2]);
                    return;
                }
                menuAction(menuItems[menuCursor]);
            }
        }
    }

    private static void menuAction(int item) {
        if ((item & 0xffff) == 11) {
            return;
        }
        int action = item & 0xffff;
        done: {
            switch (action) {
                case 12:
                    if (missionIndex > 0) {
                        stopMusic();
                        pushMenu();
                        retryMode = true;
                        screenState = 5;
                        break done;
                    }
                    stateTicks = 0;
                    screenState = 20;
                    break done;
                case 13:
                    advanceMission(missionIndex);
                    retryMode = false;
                    screenState = 6;
                    break done;
                case 15:
                    pushMenu();
                    if (menuId == 9) {
                        enterMenu(13, 1);
                        break done;
                    }
                    enterMenu(5, 1);
                    break done;
                case 16:
                    stopMusic();
                    textBase = 22;
                    textLimit = 27;
                    textOffset = 0;
                    openResource("/TEXT.pak");
                    loadTextBank(1);
                    closeResource();
                    pushMenu();
                    enterMenu(6, 1);
                    break done;
                case 17:
                    stopMusic();
                    textBase = 0;
                    textLimit = 21;
                    textOffset = 0;
                    openResource("/TEXT.pak");
                    loadTextBank(1);
                    closeResource();
                    pushMenu();
                    enterMenu(6, 1);
                    break done;
                case 18:
                    pushMenu();
                    enterMenu(7, 2);
                    break done;
                case 19:
                    stopMusic();
                    runGc();
                    missionPak = menuSub;
                    missionSlot = menuCursor - 1;
                    retryMode = true;
                    loadingBar(0, 8);
                    screenState = 6;
                    break done;
                case 20:
                    stateTicks = 0;
                    metricUnits = !metricUnits;
                    break done;
                case 21:
                    stateTicks = 0;
                    soundEnabled = !soundEnabled;
                    if (!soundEnabled) {
                        stopMusic();
                        break done;
                    }
                    if (!inRace) {
                        playMusicTrack(0);
                    }
                    break done;
                case 28:
                    stateTicks = 0;
                    textOffset++;
                    break done;
                case 29:
                    openResource("/TEXT.pak");
                    loadTextBank(0);
                    closeResource();
                    resumePending = false;
                    needsHudRedraw = true;
                    popMenu();
                    return;
                case 30:
                    popMenu();
                    return;
                case 32:
                    switch (menuId) {
                        case 7:
                            accessRecordStore(1);
                            screenState = -1;
                            return;
                        case 8:
                            historyDepth = -1;
                            missionType = -1;
                            screenState = 14;
                            return;
                        case 12:
                            totalScore = 0;
                            bestScore = 0;
                            missionIndex = 0;
                            accessRecordStore(1);
                            popMenu();
                            break;
                        case 14:
                            historyDepth = -1;
                            stateIndex = 0;
                            returnToMenu = true;
                            screenState = 14;
                            break;
                        default:
                            break;
                    }
                    break;
                case 33:
                    break;
                case 34:
                    menuAction(menuItems[menuCursor]);
                    break done;
                case 35:
                    pushMenu();
                    enterMenu(8, 2);
                    break done;
                case 37:
                    stateIndex = 0;
                    stateTicks = 0;
                    if (retryMode) {
                        historyDepth = -1;
                        enterMenu(2, 1);
                        break done;
                    }
                    missionIndex++;
                    if (advanceMission(missionIndex)) {
                        accessRecordStore(1);
                        screenState = 6;
                        break done;
                    }
                    if (totalScore > bestScore) {
                        bestScore = totalScore;
                        screenState = 18;
                    } else {
                        historyDepth = -1;
                        enterMenu(2, 1);
                    }
                    totalScore = 0;
                    missionIndex = 0;
                    accessRecordStore(1);
                    break done;
                case 49:
                    pushMenu();
                    enterMenu(12, 2);
                    break done;
                case 51:
                    historyDepth = -1;
                    stateIndex = 0;
                    returnToMenu = true;
                    screenState = 14;
                    break done;
                case 52:
                    screenState = 14;
                    break done;
                case 66:
                    resumePending = false;
                    needsHudRedraw = true;
                    popMenu();
                    return;
                case 95:
                    pushMenu();
                    enterMenu(14, 2);
                    break done;
                default:
                    break done;
            }
            switch (menuId) {
                case 3:
                    soundEnabled = action == 32;
                    break;
                case 7:
                case 8:
                case 12:
                case 14:
                    popMenu();
                    return;
                default:
                    break;
            }
            enterMenu(2, 1);
        }
        if (action != 66) {
            playMusicTrack(1);
        }
    }

    public static final String getString(int id) {
        return new String(textBanks[textBank][id]);
    }

    public static final void loadTextBank(int bank) {
        try {
            textBank = bank;
            seekResource(bank);
            textEntryCount = 0;
            textBanks[bank] = null;
            textEntryCount = readShort();
            int[] offsets = new int[textEntryCount + 1];
            for (int i = 0; i < textEntryCount; i++) {
                offsets[i] = readShort();
            }
            textBanks[bank] = new byte[textEntryCount][];
            int position = 0;
            for (int i = 0; i < textEntryCount; i++) {
                resourceStream.skip(offsets[i] - position);
                byte length = readByte();
                textBanks[bank][i] = new byte[length];
                resourceStream.read(textBanks[bank][i]);
                position = offsets[i] + length + 1;
            }
        } catch (Exception ex) {}
        System.gc();
    }

    public static final void loadTrack(int index, int flags) {
        int mirror = 1;
        openResource("/TRACK.pak");
        seekResource(index);
        int flipped = (flags & 1) != 0 ? 1 : 0;
        int reversed = (flags & 2) != 0 ? 1 : 0;
        if ((flipped ^ reversed) != 0) {
            mirror = -1;
        }
        trackHeader = new int[6];
        try {
            trackHeader[0] = resourceStream.read();
            skyColor = readColor();
            roadColor = readColor();
            laneColor = 8226684;
            stripeColor = 15322157;
            trackWidth = readShort() / 2;
            trackDepth = readShort() / 2;
            readShort();
            byte laneInfo = (byte) resourceStream.read();
            laneCount = (byte) (laneInfo & 0x7f);
            cooldowns = new byte[laneCount];
            byte laneFlags = (byte) resourceStream.read();
            margin = trackWidth * 16 / 100;
            laneWidth = (trackWidth - margin << 1) / laneCount;
            if (laneCount == 2) {
                laneStart = -laneWidth;
            } else if (laneCount == 3) {
                laneStart = -laneWidth - (laneWidth >> 1);
            } else if (laneCount == 4) {
                laneStart = -2 * laneWidth;
            }
            laneStart += laneWidth / 2;
            oncomingLanes = (laneFlags & 0xf0) >> 4;
            trafficLanes = laneFlags & 0xf;
            trafficLaneCount = 0;
            sameWayLaneCount = 0;
            for (int lane = 0; lane < laneCount; lane++) {
                if ((trafficLanes >> lane & 1) == 1) {
                    trafficLaneCount++;
                }
            }
            for (int lane = 0; lane < laneCount; lane++) {
                if (((trafficLanes & ~oncomingLanes) >> lane & 1) == 1) {
                    sameWayLaneCount++;
                }
            }
            segmentCount = readShort();
            segmentCurve = new byte[segmentCount];
            segmentHeight = new byte[segmentCount];
            segmentFlags = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                int seg = reversed == 1 ? segmentCount - i - 1 : i;
                segmentCurve[seg] = (byte) (mirror * (resourceStream.read() << 2));
                segmentHeight[seg] = (byte) (mirror * (resourceStream.read() << 2));
                segmentFlags[seg] = (byte) resourceStream.read();
                int side;
                if (mirror == -1 && (side = segmentFlags[seg] & 0xc) != 0 && side != 12) {
                    segmentFlags[seg] = (byte) (segmentFlags[seg] & ~0xc | ~side & 0xc);
                }
            }
            tunnelWallColorEven = readColor();
            tunnelCeilingColorEven = readColor();
            tunnelWallColorOdd = readColor();
            tunnelCeilingColorOdd = readColor();
            archColor = readColor();
            archHeight = readShort();
            archRoofThickness = readShort();
            archSideWidth = readShort() / 2;
            billboardGap = readShort() * 2 / 3;
            readShort();
            readShort();
            readShort();
            billboardCount = readShort();
            if (billboardCount != 0) {
                billboardColors = new int[billboardCount];
                billboardHalfWidths = new short[billboardCount];
                billboardHeights = new short[billboardCount];
                for (int i = 0; i < billboardCount; i++) {
                    billboardColors[i] = readColor();
                    billboardHalfWidths[i] = (short) (readShort() / 2);
                    billboardHeights[i] = readShort();
                }
            } else {
                billboardColors = null;
                billboardHalfWidths = null;
                billboardHeights = null;
            }
            short spriteCount = readShort();
            sideOffsets = new int[spriteCount];
            sideScales = new int[spriteCount];
            sideHeights = new int[spriteCount];
            sideXs = new byte[spriteCount];
            sideYs = new byte[spriteCount];
            spriteSlots = new byte[spriteCount][];
            spriteVariants = new byte[spriteCount][];
            for (int i = 0; i < spriteCount; i++) {
                byte spriteId = (byte) resourceStream.read();
                byte spriteAnim = (byte) resourceStream.read();
                byte variantA = (byte) resourceStream.read();
                byte variantB = (byte) resourceStream.read();
                if (spriteId != -1) {
                    spriteSlots[i] = new byte[3];
                    spriteSlots[i][1] = spriteId;
                    spriteSlots[i][2] = spriteAnim;
                }
                if (variantA != -1 || variantB != -1) {
                    spriteVariants[i] = new byte[3];
                    spriteVariants[i][1] = variantA;
                    spriteVariants[i][2] = variantB;
                }
                sideOffsets[i] = readShort();
                sideScales[i] = readShort();
                sideHeights[i] = readShort() / 2;
                sideXs[i] = (byte) resourceStream.read();
                sideYs[i] = (byte) resourceStream.read();
                sideScales[i] = sideScales[i] * 640 * 512 / 15000;
            }
            decorCount = readShort();
            decorPartCounts = new byte[decorCount];
            decorShapes = new short[decorCount][][];
            decorOffsets = new int[decorCount];
            for (int i = 0; i < decorCount; i++) {
                decorPartCounts[i] = (byte) resourceStream.read();
                decorShapes[i] = new short[decorPartCounts[i]][];
                decorOffsets[i] = readShort();
                for (int part = 0; part < decorPartCounts[i]; part++) {
                    byte kind;
                    if ((kind = (byte) resourceStream.read()) == 0) {
                        decorShapes[i][part] = new short[4];
                        decorShapes[i][part][0] = kind;
                        decorShapes[i][part][1] = (short) resourceStream.read();
                        decorShapes[i][part][2] = (short) resourceStream.read();
                        decorShapes[i][part][3] = (short) resourceStream.read();
                    } else if (kind == 1) {
                        decorShapes[i][part] = new short[5];
                        decorShapes[i][part][0] = kind;
                        decorShapes[i][part][1] = (short) (readShort() / 2);
                        decorShapes[i][part][2] = readShort();
                        decorShapes[i][part][3] = (short) (readShort() / 2);
                        if (mirror == -1) {
                            decorShapes[i][part][1] = (short) -(decorShapes[i][part][1] + decorShapes[i][part][3]);
                        }
                        decorShapes[i][part][4] = readShort();
                    } else if (kind == 4) {
                        decorShapes[i][part] = new short[3];
                        decorShapes[i][part][0] = kind;
                        decorShapes[i][part][1] = readShort();
                        decorShapes[i][part][2] = (short) (readShort() / 2);
                        if (mirror == -1) {
                            decorShapes[i][part][1] = (short) ((decorShapes[i][part][1] & 2) >> 1
                                    | (decorShapes[i][part][1] & 1) << 1);
                        }
                    } else if (kind == 3) {
                        decorShapes[i][part] = new short[5];
                        decorShapes[i][part][0] = kind;
                        decorShapes[i][part][1] = (short) (mirror * readShort() / 2);
                        decorShapes[i][part][2] = readShort();
                        decorShapes[i][part][3] = (short) (mirror * readShort() / 2);
                        decorShapes[i][part][4] = readShort();
                    }
                }
            }
            signCount = readShort();
            signIds = new byte[signCount];
            signOffsets = new short[signCount];
            for (int i = 0; i < signCount; i++) {
                signIds[i] = (byte) resourceStream.read();
                signOffsets[i] = (short) (mirror * readShort() / 2);
            }
            segmentObjects = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                int seg = reversed == 1 ? segmentCount - i - 1 : i;
                segmentObjects[seg] = readShort();
            }
            hintCount = readShort();
            if (hintCount > 0) {
                hintTextIds = new short[hintCount];
                for (int i = 0; i < hintCount; i++) {
                    hintTextIds[i] = readShort();
                }
            }
        } catch (Exception ex) {}
        closeResource();
    }

    public static final void loadRoadSprites() {
        for (int i = 0; i < spriteSlots.length; i++) {
            if (spriteSlots[i] != null) {
                byte spriteId = spriteSlots[i][1];
                byte spriteAnim = spriteSlots[i][2];
                allocActor(13 + i);
                if (spriteId >= 0 && spriteAnim >= 0) {
                    loadSpriteSet(spriteId, 15 + (spriteId - 9));
                    actorKind[13 + i] = (short) (15 + spriteId - 9);
                    setActorAnim(13 + i, spriteAnim);
                }
                spriteSlots[i] = null;
            }
        }
        spriteSlots = null;
        System.gc();
    }

    public static final void drawSpriteScaled(int actor, int x, int y, int scale, int extra) {
        int level;
        if (scale >= 248) {
            level = 2;
        } else if (scale >= 175) {
            level = 1;
        } else {
            if (scale < 75) {
                return;
            }
            level = 0;
        }
        animateActor(actor, x, y, level, extra);
    }

    public static final int fixedMul(int a, int b) {
        if (a == 0) {
            return 0;
        }
        long product = (long) a * b;
        return (int) (product >> 16);
    }

    public static final int sineLookup(int angle) {
        if (angle == 0) {
            return 0;
        }
        if (angle == sinCacheArg) {
            return sinCacheValue;
        }
        sinCacheArg = angle;
        int sign = 1;
        if (angle > trigHalfCircle && angle <= trigFullCircle) {
            angle = trigFullCircle - angle;
        } else if (angle > trigFullCircle && angle <= trigFullCircle + trigHalfCircle) {
            angle -= trigFullCircle;
            sign = -1;
        } else if (angle > trigFullCircle + trigHalfCircle) {
            angle = (trigFullCircle << 1) - angle;
            sign = -1;
        }
        // polynomial approximation in 16.16 fixed point
        int square = fixedMul(angle, angle);
        int term = fixedMul(498, square);
        term = fixedMul(term - 10882, square);
        term = term + 65536;
        sinCacheValue = sign * fixedMul(term, angle);
        return sinCacheValue;
    }

    public static final void loadMissions() {
        missionData = new short[2][][];
        int pak = 0;
        try {
            for (; pak < 2; pak++) {
                openResource("/MISSION.pak");
                seekResource(pak);
                byte count = readByte();
                missionData[pak] = new short[count][];
                resourceStream.skip(8L);
                for (int i = 0; i < missionData[pak].length; i++) {
                    missionData[pak][i] = new short[3];
                    byte length = readByte();
                    missionData[pak][i][0] = readShort();
                    missionData[pak][i][1] = readShort();
                    missionData[pak][i][2] = readByte();
                    resourceStream.skip(length - 6);
                }
            }
            closeResource();
        } catch (Exception ex) {}
    }

    public static final boolean advanceMission(int index) {
        for (int pak = 0; pak < 2; pak++) {
            if (missionData[pak].length - 1 >= index) {
                missionPak = pak;
                missionSlot = index;
                return true;
            }
            index -= missionData[pak].length;
        }
        return false;
    }

    public static final void loadMissionData(int pak, int slot, int step) {
        try {
            switch (step) {
                case 0:
                    {
                        openResource("/MISSION.pak");
                        seekResource(pak);
                        resourceStream.skip(1L);
                        enemyRecordsOffset = readInt();
                        storyRecordsOffset = readInt();
                        break;
                    }
                case 1:
                    for (int i = 0; i < slot; i++) {
                        byte length = readByte();
                        resourceStream.skip(length - 1);
                    }
                    break;
                case 2:
                    {
                        resourceStream.skip(1L);
                        titleTextId = readShort();
                        subtextId = readShort();
                        missionType = readByte();
                        timeLimit = readInt();
                        startSegment = readShort();
                        goalSegment = readShort();
                        lapsRequired = readByte();
                        readByte();
                        trackFlags = readByte();
                        introStoryId = readByte();
                        outroStoryId = readByte();
                        yourCarPalette = readByte();
                        enemyCarPalette = readByte();
                        if (missionType == 0 || missionType == 4) {
                            enemyCount = 0;
                        } else {
                            enemyCount = readByte();
                            enemyRecordIndices = new byte[enemyCount];
                            for (int i = 0; i < enemyCount; i++) {
                                enemyRecordIndices[i] = readByte();
                            }
                        }
                        Car.stats = new int[enemyCount + 2][];
                        for (int i = 0; i < enemyCount + 2; i++) {
                            Car.stats[i] = new int[8];
                        }
                        break;
                    }
                case 3:
                    {
                        loadTrack(pak, trackFlags);
                        loadRoadSprites();
                        loadSpriteSet(0, 20);
                        scrollGraphics.setColor(skyColor);
                        scrollGraphics.fillRect(0, 0, 128, 48);
                        Graphics saved = SpriteBank.graphics;
                        SpriteBank.graphics = scrollGraphics;
                        drawSprite((short) 20, pak, 0, 0, 0);
                        SpriteBank.graphics = saved;
                        freeSpriteSet(20);
                        break;
                    }
                case 4:
                    for (int i = 0; i < enemyCount; i++) {
                        openResource("/MISSION.pak");
                        seekResource(pak);
                        resourceStream.skip(enemyRecordsOffset);
                        byte skipCount;
                        if ((skipCount = enemyRecordIndices[i]) != 0) {
                            resourceStream.skip(8 * skipCount);
                        }
                        resourceStream.skip(1L);
                        Car.stats[i][5] = readByte();
                        Car.stats[i][0] = readByte();
                        Car.stats[i][1] = readShort();
                        Car.stats[i][2] = readByte();
                        Car.stats[i][3] = readShort();
                        Car.stats[i][4] = Car.stats[i][5];
                        Car.stats[i][7] = Car.stats[i][4];
                        Car.stats[i][6] = -1;
                        Car.stats[i][0] = (Car.stats[i][0] << 8) / 100;
                        Car.stats[i][2] *= 1000;
                    }
                    enemyRecordIndices = null;
                    System.gc();
                    break;
                case 5:
                    for (int part = 0; part < 2; part++) {
                        byte storyId;
                        if ((storyId = part == 0 ? introStoryId : outroStoryId) != 127) {
                            openResource("/MISSION.pak");
                            seekResource(pak);
                            resourceStream.skip(storyRecordsOffset);
                            for (int i = 0; i < storyId; i++) {
                                byte length = readByte();
                                resourceStream.skip(length - 1);
                            }
                            resourceStream.skip(1L);
                            byte frameCount = readByte();
                            short[][] frames = new short[frameCount][2];
                            for (int column = 0; column < 2; column++) {
                                for (int i = 0; i < frameCount; i++) {
                                    frames[i][column] = readShort();
                                }
                            }
                            if (part == 0) {
                                introFrames = frames;
                            } else {
                                outroFrames = frames;
                            }
                        }
                    }
                    musicTrack = 7;
                    switch (missionType) {
                        case 0:
                        case 1:
                            musicTrack = 5;
                            break;
                        case 2:
                        case 3:
                            musicTrack = 6;
                            break;
                        default:
                            break;
                    }
                    endSfxPlayed = false;
                    break;
                case 6:
                    screenState = 8;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
    }

    public static final boolean allEnemiesCleared() {
        for (int i = 0; i < enemyCount; i++) {
            if (Car.stats[i][4] > 0) {
                return false;
            }
        }
        for (int i = 0; i < rivalCars.length; i++) {
            if (rivalCars[i].active) {
                return false;
            }
        }
        return true;
    }

    public static final boolean playerSegmentClear() {
        if (Car.stats[0][4] > 0) {
            return false;
        }
        for (int i = 0; i < rivalCars.length; i++) {
            if (rivalCars[i].statIndex == 0 && rivalCars[i].active) {
                return false;
            }
        }
        return true;
    }

    public static final String formatTime(int millis) {
        int seconds = millis / 1000;
        int hundredths = (millis - seconds * 1000) / 10;
        return new StringBuffer().append(seconds < 10 ? "0" : "").append(seconds).append(":")
                .append(hundredths < 10 ? "0" : "").append(hundredths).toString();
    }

    public static final void checkMissionGoal() {
        switch (missionType) {
            case 0:
                if (playerCar.segment != goalSegment && timeLimit > 0) {
                    break;
                }
                missionWon = timeLimit > 0;
                resultShown = true;
                return;
            case 1:
                if (lapCount == lapsRequired - 1 && playerCar.segment == startSegment) {
                    missionWon = rankIndex == 0;
                    resultShown = true;
                    return;
                }
                break;
            case 2:
                {
                    boolean cleared = playerSegmentClear();
                    if (lapCount == lapsRequired - 1 && playerCar.segment == startSegment || cleared) {
                        missionWon = cleared;
                        resultShown = true;
                    }
                    break;
                }
            case 3:
                {
                    boolean cleared = allEnemiesCleared();
                    if (lapCount == lapsRequired - 1 && playerCar.segment == startSegment || cleared) {
                        missionWon = cleared;
                        resultShown = true;
                        return;
                    }
                    break;
                }
            case 4:
                if (!paused && playerCar.segment != goalSegment && (raceState != 2 || opponentCar.active)) {
                    break;
                }
                missionWon = !paused && (playerCar.segment == goalSegment || raceState == 2);
                resultShown = true;
                return;
            default:
                break;
        }
    }

    public static final boolean isGoalSegment(int segment) {
        switch (missionType) {
            case 0:
            case 4:
                if (segment == goalSegment) {
                    return true;
                }
                break;
            case 1:
            case 2:
            case 3:
                if (segment == startSegment && (lapCount == lapsRequired - 1 || lapCount == lapsRequired)) {
                    return true;
                }
                return false;
            default:
                break;
        }
        return false;
    }

    public static final void drawMissionPopup() {
        int width = stringWidth(getString(45 + menuSub)) + 8;
        drawSprite((short) 14, 1, (128 - width) / 2, 5, 0);
        drawSprite((short) 14, 0, (128 + width) / 2, 5, 0);
        drawText(getString(45 + menuSub), 64, 2, 5);
        screenGraphics.setColor(16118236);
        screenGraphics.fillRect(5, 12, 108, 10);
        screenGraphics.fillRect(5, 22, 118, 94);
        screenGraphics.setColor(11249818);
        screenGraphics.drawLine(5, 12, 113, 12);
        screenGraphics.drawLine(5, 12, 5, 116);
        screenGraphics.drawLine(123, 22, 123, 116);
        screenGraphics.drawLine(5, 116, 123, 116);
        drawSprite((short) 14, 2, 64, 12, 0);
        drawSprite((short) 14, 3, 64, 116, 0);
        short titleId = missionData[menuSub][menuCursor - 1][0];
        short descriptionId = missionData[menuSub][menuCursor - 1][1];
        short difficulty = missionData[menuSub][menuCursor - 1][2];
        drawText(new StringBuffer().append(getString(174)).append(" ").append(String.valueOf(menuCursor)).append(": ")
                .append("\n").append(getString(titleId)).toString(), 8, 16, 0);
        drawText(getString(descriptionId), 8, 34, 0);
        drawText(getString(176 + difficulty), 8, 113, 36);
    }

    public static final void addScore(boolean unused, int points, int bonus, int combo, int slot, int countSlot) {
        bonusPoints += bonus;
        bonusCombo += combo;
        statCounters[slot] += points;
        if (countSlot != -1) {
            statCounters[countSlot]++;
        }
    }

    public static final void scoreEvent(int event) {
        switch (event) {
            case 14:
            case 15:
                if (missionType == 3) {
                    carsDestroyed++;
                }
                // fall through
            case 18:
            case 19:
                if (missionType == 2) {
                    if (event == 19) {
                        addScore(true, 100, 0, 200, 3, 2);
                    } else {
                        addScore(true, -50, 0, 0, 1, 0);
                    }
                } else {
                    addScore(true, 50, 0, 200, 3, 2);
                }
                break;
            case 16:
            case 17:
                addScore(true, 200, 0, 200, 5, 4);
                break;
            default:
                break;
        }
        if (bonusPoints > 500) {
            bonusPoints = 500;
        }
        if (healthBars >= 5) {
            bonusCombo = 0;
            healthBars = 5;
        } else if (bonusCombo >= 100) {
            bonusCombo /= 100;
            healthBars += bonusCombo;
            needsBarRedraw = true;
            bonusCombo = 0;
        }
        if (event >= 1 && (calloutTimer <= 0 || event + 71 - 1 > calloutTextId)) {
            if (event <= 2 && calloutTimer > -3000) {
                return;
            }
            if (event < 3) {
                if (randomRange(0, 100, -1) > 10) {
                    return;
                }
            } else if (event < 14 && randomRange(0, 100, -1) > 33) {
                return;
            }
            calloutTextId = event + 71 - 1;
            if (calloutTextId > 87) {
                calloutTextId = 87;
            }
            calloutTimer = 1000;
        }
    }

    public static final void onCollision(Car car, Car other) {
        int type = missionType;
        if (car.carType == 0) {
            if (other.getHealth() > 0) {
                if (other.carType == 2) {
                    scoreEvent(6);
                    return;
                }
                if (other.carType == 1) {
                    if (other.state == 1) {
                        if (distance < 800) {
                            scoreEvent(8);
                            return;
                        }
                        scoreEvent(7);
                        return;
                    }
                    if (other.impactSpeed < 466) {
                        scoreEvent(9);
                        return;
                    }
                    scoreEvent(10);
                    return;
                }
                if (other.carType == 3) {
                    if (other.impactSpeed < 466) {
                        scoreEvent(11);
                        return;
                    }
                    scoreEvent(12);
                    return;
                }
                scoreEvent(5);
                return;
            }
            if (missionType == 2) {
                if (other.statIndex == 0) {
                    scoreEvent(19);
                    return;
                }
                scoreEvent(18);
                return;
            }
            if (other.carType == 3) {
                scoreEvent(16);
                return;
            }
            if (other.carType == 1) {
                scoreEvent(14);
                return;
            }
        } else if (other.carType == 0 && type == 3) {
            scoreEvent(13);
        }
    }

    public static final void addNitro(int delta) {
        if (missionType == 4 && screenState == 21 && !opponentCar.active && raceState < 2) {
            nitroCharge += delta;
            if (nitroCharge >= 4000) {
                Car.spawnBonus();
                nitroCharge = 0;
            }
        }
    }

    public static final short readShort() throws Exception {
        return (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
    }

    public static final byte readByte() throws Exception {
        return (byte) (resourceStream.read() & 0xff);
    }

    public static final int readInt() throws Exception {
        return resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8 | (resourceStream.read() & 0xff) << 16
                | (resourceStream.read() & 0xff) << 24;
    }

    public static final int readColor() throws Exception {
        return 0xff000000 | (resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 8
                | resourceStream.read() & 0xff;
    }

    public static final boolean openResource(String name) {
        resourceName = name;
        if (resourceIndex != -1) {
            closeResource();
        }
        try {
            resourceStream = "".getClass().getResourceAsStream(name);
            resourceCount = readShort();
            resourceHeader = 2 + (resourceCount << 2);
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8
                        | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
                if (i != 0) {
                    resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
                }
            }
            resourceStream.close();
            resourceStream = null;
            System.gc();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static final byte[] readResource(int index) {
        byte[] data = null;
        seekResource(index);
        try {
            data = new byte[resourceSizes[index]];
            resourceStream.read(data);
        } catch (Exception ex) {}
        closeResource();
        return data;
    }

    public static final void seekResource(int index) {
        int offset = resourceOffsets[index] + resourceHeader;
        try {
            resourceStream = "".getClass().getResourceAsStream(resourceName);
            resourceIndex = index;
            resourceStream.skip(offset);
            System.gc();
        } catch (Exception ex) {}
    }

    public static final void closeResource() {
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {}
        resourceIndex = -1;
        System.gc();
    }

    public static final boolean accessRecordStore(int mode) {
        if (debugMode) {
            return false;
        }
        switch (mode) {
            case 0:
                try {
                    RecordStore store;
                    if ((store = RecordStore.openRecordStore("DRV", true)).getNumRecords() >= 1) {
                        recordBytes = store.getRecord(1);
                        store.closeRecordStore();
                        metricUnits = recordBytes[0] != 0;
                        totalScore = recordBytes[4] & 0xff | (recordBytes[3] & 0xff) << 8
                                | ((recordBytes[2] & 0xff) << 16 | (recordBytes[1] & 0xff) << 24);
                        missionIndex = recordBytes[8] & 0xff | (recordBytes[7] & 0xff) << 8
                                | ((recordBytes[6] & 0xff) << 16 | (recordBytes[5] & 0xff) << 24);
                        bestScore = recordBytes[12] & 0xff | (recordBytes[11] & 0xff) << 8
                                | ((recordBytes[10] & 0xff) << 16 | (recordBytes[9] & 0xff) << 24);
                        break;
                    }
                    store.closeRecordStore();
                    return false;
                } catch (Exception ex) {
                    return false;
                }
            case 1:
                try {
                    RecordStore store = RecordStore.openRecordStore("DRV", true);
                    recordBytes[0] = (byte) (metricUnits ? 1 : 0);
                    recordBytes[1] = (byte) (totalScore >>> 24);
                    recordBytes[2] = (byte) (totalScore >>> 16 & 0xff);
                    recordBytes[3] = (byte) (totalScore >>> 8 & 0xff);
                    recordBytes[4] = (byte) (totalScore & 0xff);
                    recordBytes[5] = (byte) (missionIndex >>> 24);
                    recordBytes[6] = (byte) (missionIndex >>> 16 & 0xff);
                    recordBytes[7] = (byte) (missionIndex >>> 8 & 0xff);
                    recordBytes[8] = (byte) (missionIndex & 0xff);
                    recordBytes[9] = (byte) (bestScore >>> 24);
                    recordBytes[10] = (byte) (bestScore >>> 16 & 0xff);
                    recordBytes[11] = (byte) (bestScore >>> 8 & 0xff);
                    recordBytes[12] = (byte) (bestScore & 0xff);
                    if (store.getNumRecords() == 0) {
                        store.addRecord(recordBytes, 0, recordBytes.length);
                    } else {
                        store.setRecord(1, recordBytes, 0, recordBytes.length);
                    }
                    store.closeRecordStore();
                    break;
                } catch (Exception ex) {
                    return false;
                }
            default:
                break;
        }
        System.gc();
        return true;
    }

    public static final void playSound(int index) {
        try {
            if (!soundEnabled || index < 0 || index >= 8 || soundStreams[index] == null) {
                return;
            }
            stopSound();
            currentSound = index;
            soundStreams[index].reset();
            musicPlayer = Manager.createPlayer(soundStreams[index], "audio/midi");
            if (index == 5 || index == 6 || index == 7) {
                musicPlayer.setLoopCount(-1);
            }
            musicPlayer.start();
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    public static final void stopSound() {
        try {
            if (currentSound > -1 && currentSound < 8 && musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer = null;
            }
            currentSound = -1;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("ERROR Sound stop!").append(ex.toString()).toString());
        }
    }

    public static final void loadSounds() {
        openResource("/SFX.pak");
        seekResource(0);
        short index = 0;
        try {
            for (; index < 8; index++) {
                byte[] data = new byte[resourceSizes[index]];
                resourceStream.read(data);
                soundStreams[index] = new ByteArrayInputStream(data);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("FAILED: exception for loadSound:").append(ex).toString());
        }
        closeResource();
    }

    public static final boolean isPlayerStarted() {
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public static final void initSounds() {
        loadSounds();
    }

    public static final void playMusicTrack(int track) {
        playSound(track);
    }

    public static final boolean isSoundPlaying() {
        return isPlayerStarted();
    }

    public static final void stopMusic() {
        stopSound();
    }

    public static final void drawSpriteAt(short set, int anim, int frame, int x, int y, int extra, int flags) {
        spriteSets[set].currentPalette = textColorIndex;
        spriteSets[set].drawAnimFrame(anim, frame, x, y, flags);
    }

    public static final void drawSprite(short set, int frame, int x, int y, int flags) {
        spriteSets[set].currentPalette = textColorIndex;
        spriteSets[set].drawFrame(frame, x, y, flags);
    }

    public static final void createSpriteSet(short set, byte[] data) {
        spriteSets[set] = new SpriteBank();
        spriteSets[set].load(data, 0);
    }

    public static final int getFrameDuration(short set, int anim, int frame) {
        return spriteSets[set].frameDuration(anim, frame);
    }

    public static final int stringWidth(String text) {
        measuring = true;
        drawText(text, 0, 0, 0);
        measuring = false;
        return textWidth;
    }

    public static final int stringHeight(String text) {
        measuring = true;
        drawText(text, 0, 0, 0);
        measuring = false;
        return textHeight;
    }

    public static final void drawText(String text, int x, int y, int anchor) {
        int top = y - spriteSets[0].frameData[2];
        if ((anchor & 0x2b) != 0) {
            measuring = true;
            drawText(text, 0, 0, 0);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 0x20) != 0) {
                top -= textHeight;
            } else if ((anchor & 2) != 0) {
                top -= textHeight >> 1;
            }
            measuring = false;
        }
        if (measuring) {
            textWidth = 0;
            textHeight = spriteSets[0].heights[0];
        }
        int penX = x;
        int penY = top;
        int from = textStart >= 0 ? textStart : 0;
        int to = textEnd >= 0 ? textEnd : text.length();
        for (int i = from; i < to; i++) {
            char ch;
            if ((ch = text.charAt(i)) > ' ') {
                int glyph = glyphMap[ch] & 0xff;
                int frame = spriteSets[0].frameOffsets[0] + glyph;
                int module = spriteSets[0].frameData[frame] & 0xff;
                if (!measuring) {
                    spriteSets[0].currentPalette = 0;
                    spriteSets[0].paintFrame(0, glyph, penX, penY + 2, 0, -1);
                }
                penX += spriteSets[0].moduleWidths[module];
            } else if (ch == ' ') {
                penX += spriteSets[0].moduleWidths[0];
            } else if (ch == '\n') {
                if (measuring) {
                    if (penX > textWidth) {
                        textWidth = penX;
                    }
                    textHeight += 1 + spriteSets[0].heights[0];
                }
                penX = x;
                penY += 1 + spriteSets[0].heights[0];
            } else {
                switch (ch) {
                    case '\u0001':
                        textColorIndex = 1;
                        break;
                    case '\u0002':
                        textColorIndex = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        if (measuring) {
            if (penX > textWidth) {
                textWidth = penX;
            }
            if (textWidth > 0) {
                textWidth -= spriteSets[0].frameData[1];
            }
        }
    }

    public static final void drawMultilineText(String text, int x, int y, int anchor) {
        int lineCount = 0;
        int length = text.length();
        int[] lineEnds = new int[100];
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '\n') {
                lineEnds[lineCount++] = i;
            }
        }
        lineEnds[lineCount++] = length;
        int lineHeight = 2 + spriteSets[0].heights[0];
        if ((anchor & 0x20) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }
        for (int line = 0; line < lineCount; line++) {
            textStart = line > 0 ? lineEnds[line - 1] + 1 : 0;
            textEnd = lineEnds[line];
            drawText(text, x, y + line * lineHeight, anchor);
        }
        textStart = -1;
        textEnd = -1;
    }

    public static final void updateCamera() {
        int seg = segmentIndex;
        int yaw = segmentCurve[seg] * (1024 - segmentFrac) / 1024 + 512;
        int pitch = segmentHeight[seg] - cameraPitch;
        int posX = -playerSteer;
        int posZ = -segmentFrac;
        int posY = -cameraHeight;
        visibleCount = 0;
        for (int slot = 0; slot < 5; slot++) {
            drawCount[slot] = 0;
            int dx = sineTable[512 + yaw & 0x7ff] >> 5;
            int dz = sineTable[yaw & 0x7ff] * sineTable[512 + pitch & 0x7ff] >> 15 >> 5;
            int dy = sineTable[pitch & 0x7ff] >> 5;
            int nearZ = posZ;
            int farZ = posZ + dz;
            int nearPosX = posX;
            int farPosX = posX + dx;
            int nearPosY = posY;
            int farPosY = posY + dy;
            if (farZ >= 300) {
                if (nearZ < 300) {
                    nearPosX += dx * (300 - posZ) / dz;
                    nearPosY += dy * (300 - posZ) / dz;
                    nearZ = 300;
                }
                int nearScale = 9830400 / nearZ;
                nearY[slot] = horizonLine - (nearPosY * nearScale >> 16) & ~1;
                nearX[slot] = 64 + (nearPosX * nearScale >> 16);
                nearWidth[slot] = (2 * trackWidth * nearScale - 1310720 >> 16) * 7943 >> 16;
                int farScale = 9830400 / farZ;
                farY[slot] = horizonLine - (farPosY * farScale >> 16) & ~1;
                farX[slot] = 64 + (farPosX * farScale >> 16);
                farWidth[slot] = (2 * trackWidth * farScale - 1310720 >> 16) * 7943 >> 16;
            }
            slotSegment[slot] = seg;
            slotX[slot] = posX;
            slotDepth[slot] = posZ;
            slotY[slot] = posY;
            slotDx[slot] = dx;
            slotDz[slot] = dz;
            slotDy[slot] = dy;
            visibleCount++;
            seg++;
            if (seg >= segmentCount) {
                seg = 0;
            }
            posX += dx;
            posZ += dz;
            posY += dy;
            yaw += segmentCurve[seg];
            pitch = segmentHeight[seg] - cameraPitch;
        }
        if (farY[0] < nearY[1]) {
            farY[0] = nearY[1];
        }
    }

    public static final void drawRoadEdges() {
        int seg = segmentIndex;
        clipBottom = 107;
        for (int slot = 0; slot < 5; slot++) {
            int nearZ = slotDepth[slot];
            int farZ = nearZ + slotDz[slot];
            if (farZ < 300) {
                if (++seg >= segmentCount) {
                    seg = 0;
                }
            } else {
                int x0 = nearX[slot];
                int x1 = farX[slot];
                int y0 = nearY[slot];
                int y1 = farY[slot];
                int w0 = nearWidth[slot];
                int w1 = farWidth[slot];
                if (y0 >= 20 && y1 <= 107 && y0 >= y1) {
                    int row = y0;
                    if (y0 >= clipBottom) {
                        row = clipBottom - 1;
                    }
                    if (row >= 107) {
                        row = 106;
                    }
                    if (y1 < 20) {
                        y1 = 20;
                    }
                    if (row >= y1) {
                        int stepX = (x1 - x0 << 16) / (y1 - y0 - 1);
                        int stepW = (w1 - w0 << 16) / (y1 - y0 - 1);
                        int xAcc = (x0 << 16) + (row - y0) * stepX;
                        int wAcc = (w0 << 16) + (row - y0) * stepW;
                        if (slot < 7) {
                            if (slot < 7 && (segmentIndex + slot & 1) == 0) {
                                stripeVisible = true;
                            } else {
                                stripeVisible = false;
                            }
                            while (row >= y1) {
                                if (wAcc >> 16 >= 0 && wAcc >> 16 < 40) {
                                    int index = wAcc >> 16;
                                    int width = index > 0 ? distanceTable[index] - distanceTable[index - 1]
                                            : distanceTable[index];
                                    int laneStep = width >> 1;
                                    int stripeShift = width >> 7;
                                    int stripeWidth = width >> 6;
                                    int left = (xAcc >> 16) - width / 2;
                                    if (isGoalSegment(seg)) {
                                        screenGraphics.setColor(-2424917);
                                    } else {
                                        screenGraphics.setColor(laneColor);
                                    }
                                    screenGraphics.fillRect(left, row, width, 1);
                                    if (stripeVisible && stripeWidth > 0) {
                                        screenGraphics.setColor(stripeColor);
                                        if (laneCount == 2) {
                                            screenGraphics.fillRect(left + laneStep - stripeShift, row, stripeWidth, 1);
                                        } else if (laneCount == 3) {
                                            screenGraphics.fillRect(left + laneStep - stripeShift, row, stripeWidth, 1);
                                            screenGraphics.fillRect(left + (laneStep << 1) - stripeShift, row, stripeWidth, 1);
                                        } else if (laneCount == 4) {
                                            screenGraphics.fillRect(left + laneStep - stripeShift, row, stripeWidth, 1);
                                            screenGraphics.fillRect(left + (laneStep >> 1) - stripeShift, row, stripeWidth, 1);
                                            screenGraphics.fillRect(left + (laneStep >> 1) + laneStep - stripeShift, row,
                                                    stripeWidth, 1);
                                        }
                                    }
                                }
                                row--;
                                xAcc -= stepX;
                                wAcc -= stepW;
                            }
                            clipBottom = row + 1;
                        } else {
                            clipBottom = y1;
                        }
                    }
                }
                seg++;
                if (seg >= segmentCount) {
                    seg = 0;
                }
            }
        }
    }

    public static final void updateWorld(int delta) {
        for (int lane = 0; lane < laneCount; lane++) {
            if (cooldowns[lane] > 0) {
                cooldowns[lane] -= delta;
            }
        }
        for (int i = 0; i < sideCars.length; i++) {
            sideCars[i].updateSide(delta);
        }
        playerCar.updatePlayer(delta);
        for (int i = 0; i < rivalCars.length; i++) {
            rivalCars[i].updateRival(delta);
        }
        if (!paused) {
            opponentCar.updateOpponent(delta);
        }
        if (playerCar.state != 9) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i].active) {
                    effects[i].interact(playerCar, delta);
                }
            }
            for (int i = 0; i < rivalCars.length; i++) {
                if (rivalCars[i].active) {
                    if (rivalCars[i].getHealth() > 0) {
                        rivalCars[i].drive(delta);
                    }
                    if (rivalCars[i].getHealth() > 0) {
                        rivalCars[i].interact(playerCar, delta);
                    }
                    rivalCars[i].move(delta);
                }
            }
            for (int i = 0; i < sideCars.length; i++) {
                if (sideCars[i].active) {
                    sideCars[i].interact(playerCar, delta);
                    sideCars[i].move(delta);
                }
            }
            if (opponentCar.active) {
                if (opponentCar.getHealth() > 0) {
                    opponentCar.drive(delta);
                }
                if (opponentCar.getHealth() > 0) {
                    opponentCar.interact(playerCar, delta);
                }
                opponentCar.move(delta);
            }
        }
        if (!paused) {
            playerCar.drive(delta);
            playerCar.move(delta);
        }
        horizonLine = 44;
        cameraLag = 640;
        prevSegment = segmentIndex;
        prevFrac = segmentFrac;
        segmentIndex = playerCar.segment;
        segmentFrac = playerCar.offset - cameraLag;
        if (segmentFrac < 0) {
            segmentFrac += 1024;
            segmentIndex--;
            if (segmentIndex < 0) {
                segmentIndex += segmentCount;
            }
        }
        if (!resultShown) {
            int rank = 0;
            int alive = 0;
            int finished = 0;
            for (int i = 0; i < enemyCount; i++) {
                if (Car.stats[i][4] > 0) {
                    alive++;
                    if (Car.stats[i][6] == -2) {
                        finished++;
                    } else {
                        Car.stats[i][6] = rank;
                        rank++;
                    }
                } else {
                    Car.stats[i][6] = -1;
                }
            }
            rankIndex = -1;
            for (int i = 0; i < 2; i++) {
                if (rivalCars[i].active && rivalCars[i].statIndex >= 0 && rivalCars[i].getHealth() > 0
                        && rivalCars[i].relativePosition() < 0) {
                    int position = Car.stats[rivalCars[i].statIndex][6];
                    if (rankIndex == -1 || rankIndex > position) {
                        rankIndex = (byte) position;
                    }
                    Car.stats[rivalCars[i].statIndex][6]++;
                }
            }
            if (rankIndex == -1) {
                int first;
                for (first = 0; first < enemyCount && (Car.stats[first][6] < 0 || Car.stats[first][4] <= 0); first++) {}
                if (first == enemyCount) {
                    rankIndex = 0;
                } else {
                    int highest = -1;
                    for (int i = 0; i < 2; i++) {
                        int position;
                        if (rivalCars[i].active && rivalCars[i].statIndex >= 0 && rivalCars[i].getHealth() > 0
                                && (position = Car.stats[rivalCars[i].statIndex][6]) > highest) {
                            highest = position;
                        }
                    }
                    if (highest == -1) {
                        rankIndex = (byte) (alive - finished);
                    } else {
                        rankIndex = (byte) (highest + 1);
                    }
                }
            }
            if (!opponentCar.active && (alive <= 0 || rankIndex == 0)) {
                cameraReset = true;
            }
        }
        playerSteer = playerCar.steer;
        int previous;
        if ((previous = segmentIndex - 1) < 0) {
            previous += segmentCount;
        }
        int rise = segmentHeight[segmentIndex] - segmentHeight[previous];
        cameraPitch = rise * segmentFrac / 1000 + segmentHeight[previous];
        horizonY = 15 + (sineLookup(cameraPitch * trigFullCircle / 360) << 7 >> 16)
                + (boostTimer >= 0 ? playerCar.speed / 2560 : 0);
        if (prevSegment == segmentIndex) {
            byte curve = segmentCurve[prevSegment];
            int turn = curve * (segmentFrac - prevFrac) / 1000 << 4;
            skyAngle -= turn;
        } else {
            byte curve = segmentCurve[prevSegment];
            int turn = curve * (1000 - prevFrac) / 1000 << 4;
            skyAngle -= turn;
            byte nextCurve = segmentCurve[segmentIndex];
            int nextTurn = nextCurve * segmentFrac / 1000 << 4;
            skyAngle -= nextTurn;
        }
        while (skyAngle < 0) {
            skyAngle += 5760;
        }
        while (skyAngle > 5760) {
            skyAngle -= 5760;
        }
        backgroundScroll = 128 * skyAngle / 5760;
        while (backgroundScroll < 0) {
            backgroundScroll += 128;
        }
        while (backgroundScroll > 128) {
            backgroundScroll -= 128;
        }
    }

    public static final void projectArches() {
        for (int slot = visibleCount - 1; slot >= 0; slot--) {
            archKind[slot] = 0;
            int seg = slotSegment[slot];
            short object;
            if ((object = segmentObjects[seg]) == 4096 || object == 4097) {
                int left = -trackWidth + slotX[slot];
                int right = trackWidth + slotX[slot];
                int bottom = slotY[slot];
                int top = archHeight + slotY[slot];
                int depth;
                if ((depth = slotDepth[slot]) > 500) {
                    archKind[slot] = (object & 1) + 1;
                    int scale = 9830400 / depth;
                    archLeftX[slot] = 64 + (left * scale >> 16);
                    archRightX[slot] = 64 + (right * scale >> 16);
                    archBottomY[slot] = horizonLine - (bottom * scale >> 16);
                    archTopY[slot] = horizonLine - (top * scale >> 16);
                }
            }
        }
    }

    public static final void drawScenery() {
        screenGraphics.setClip(0, 20, 128, 87);
        for (int slot = visibleCount - 1; slot >= 0; slot--) {
            int seg = slotSegment[slot];
            short object;
            if ((((object = segmentObjects[seg]) & 0xf000) == 20480
                    || (archKind[slot] & 3) != 0 && (slotSegment[slot] & 1) == 1) && slot != 0 && slot < 15) {
                int mirrored = object & 0x800;
                int decor = object & 0x7ff;
                if ((archKind[slot] & 3) != 0) {
                    decor = 0;
                }
                int depth = slotDepth[slot];
                int color = 0;
                if (depth > 500) {
                    for (int part = 0; part < decorPartCounts[decor]; part++) {
                        short[] shape;
                        if ((shape = decorShapes[decor][part])[0] == 0) {
                            color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                        } else if (shape[0] == 1) {
                            int left;
                            int right;
                            if (mirrored != 0) {
                                left = -shape[1] - shape[3] + slotX[slot];
                                right = -shape[1] + slotX[slot];
                            } else {
                                left = shape[1] + slotX[slot];
                                right = shape[1] + shape[3] + slotX[slot];
                            }
                            int bottom = shape[2] + slotY[slot];
                            int top = shape[2] + shape[4] + slotY[slot];
                            if (slotDepth[slot] != 0) {
                                int scale = 9830400 / slotDepth[slot];
                                int screenLeft = 64 + (left * scale >> 16);
                                int screenRight = 64 + (right * scale >> 16);
                                int screenBottom = horizonLine - (bottom * scale >> 16);
                                int screenTop = horizonLine - (top * scale >> 16);
                                screenGraphics.setColor(color);
                                screenGraphics.fillRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                            }
                        } else if (shape[0] == 3) {
                            int startSlot = slot;
                            int endSlot = slot;
                            int startY = shape[2];
                            int endY = shape[4];
                            // high bit selects the next segment as anchor
                            if ((startY & 0x8000) != 0) {
                                startSlot = slot + 1;
                                startY += 32768;
                            }
                            if ((endY & 0x8000) != 0) {
                                endSlot = slot + 1;
                                endY += 32768;
                            }
                            int startX;
                            int endX;
                            if (mirrored != 0) {
                                startX = -shape[1] + slotX[startSlot];
                                endX = -shape[3] + slotX[endSlot];
                            } else {
                                startX = shape[1] + slotX[startSlot];
                                endX = shape[3] + slotX[endSlot];
                            }
                            if (slotDepth[startSlot] != 0 && slotDepth[endSlot] != 0) {
                                int startScale = 9830400 / slotDepth[startSlot];
                                int endScale = 9830400 / slotDepth[endSlot];
                                int x1 = 64 + (startX * startScale >> 16);
                                int x2 = 64 + (endX * endScale >> 16);
                                int y1 = horizonLine - ((startY + slotY[startSlot]) * startScale >> 16);
                                int y2 = horizonLine - ((endY + slotY[endSlot]) * endScale >> 16);
                                screenGraphics.setColor(color);
                                screenGraphics.drawLine(x1, y1, x2, y2);
                            }
                        } else if (shape[0] == 4) {
                            int sides = shape[1];
                            short inset = shape[2];
                            if (mirrored != 0) {
                                sides = (sides & 1) << 1 | (sides & 2) >> 1;
                            }
                            if (slotDepth[slot] != 0 && slotDepth[slot + 1] != 0) {
                                int nearScale = 9830400 / slotDepth[slot];
                                int farScale = 9830400 / slotDepth[slot + 1];
                                int nearRow = horizonLine - (slotY[slot] * nearScale >> 16);
                                int farRow = horizonLine - (slotY[slot + 1] * farScale >> 16);
                                screenGraphics.setColor(color);
                                if ((sides & 1) != 0) {
                                    int nearEdge = 64 + ((inset + slotX[slot]) * nearScale >> 16);
                                    int farEdge = 64 + ((inset + slotX[slot + 1]) * farScale >> 16);
                                    int edge;
                                    if (nearEdge > farEdge) {
                                        edge = nearEdge;
                                    } else {
                                        edge = farEdge;
                                    }
                                    screenGraphics.fillRect(edge, farRow, 128 - edge, nearRow - farRow);
                                }
                                if ((sides & 2) != 0) {
                                    int nearEdge = 64 + ((-inset + slotX[slot]) * nearScale >> 16);
                                    int farEdge = 64 + ((-inset + slotX[slot + 1]) * farScale >> 16);
                                    int edge;
                                    if (nearEdge < farEdge) {
                                        edge = nearEdge;
                                    } else {
                                        edge = farEdge;
                                    }
                                    screenGraphics.fillRect(0, farRow, edge, nearRow - farRow);
                                }
                            }
                        }
                    }
                }
            }
            int segment = slotSegment[slot];
            short item;
            if (((item = segmentObjects[segment]) & 0xf000) == 8192) {
                int mirrored = item & 0x800;
                int board = item & 0x7ff;
                int offset = trackWidth + billboardGap;
                int halfWidth = billboardHalfWidths[board];
                if (mirrored != 0) {
                    offset *= -1;
                    halfWidth *= -1;
                }
                int left = offset + slotX[slot];
                int right = offset + halfWidth + slotX[slot];
                int bottom = slotY[slot];
                int top = billboardHeights[board] + slotY[slot];
                int depth;
                if ((depth = slotDepth[slot]) > 500) {
                    int scale = 9830400 / depth;
                    int screenLeft = 64 + (left * scale >> 16);
                    int screenRight = 64 + (right * scale >> 16);
                    int screenBottom = horizonLine - (bottom * scale >> 16);
                    int screenTop = horizonLine - (top * scale >> 16);
                    screenGraphics.setColor(billboardColors[board]);
                    if (screenLeft <= screenRight) {
                        screenGraphics.fillRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                    } else {
                        screenGraphics.fillRect(screenRight, screenTop, screenLeft - screenRight, screenBottom - screenTop);
                    }
                }
            } else if ((archKind[slot] & 3) == 2) {
                int left = archLeftX[slot];
                int right = archRightX[slot];
                int bottom = archBottomY[slot];
                int top = archTopY[slot];
                int wallColor;
                int ceilingColor;
                if ((slotSegment[slot] & 1) == 0) {
                    wallColor = tunnelWallColorEven;
                    ceilingColor = tunnelCeilingColorEven;
                } else {
                    wallColor = tunnelWallColorOdd;
                    ceilingColor = tunnelCeilingColorOdd;
                }
                screenGraphics.setColor(wallColor);
                if (slot > 0 && archKind[slot - 1] != 0) {
                    int prevLeft = archLeftX[slot - 1];
                    int prevRight = archRightX[slot - 1];
                    int prevTop = archTopY[slot - 1];
                    screenGraphics.fillRect(prevLeft, prevTop, left - prevLeft, bottom - prevTop);
                    screenGraphics.fillRect(right, prevTop, prevRight - right, bottom - prevTop);
                    screenGraphics.setColor(ceilingColor);
                    screenGraphics.fillRect(left, prevTop, right - left, top - prevTop);
                } else {
                    if (left >= 0) {
                        screenGraphics.fillRect(0, 20, left, bottom - 20);
                    }
                    if (right < 128) {
                        screenGraphics.fillRect(right, 20, 128 - right, bottom - 20);
                    }
                    if (top > 20) {
                        screenGraphics.setColor(ceilingColor);
                        screenGraphics.fillRect(left, 20, right - left, top - 20);
                    }
                }
            } else if ((archKind[slot] & 3) == 1) {
                int left = archLeftX[slot];
                int right = archRightX[slot];
                int bottom = archBottomY[slot];
                int top = archTopY[slot];
                int sideWidth = (right - left) * archSideWidth / 1000;
                int roofHeight = (bottom - top) * archRoofThickness / archHeight;
                int outerLeft = left - sideWidth;
                int outerRight = right + sideWidth;
                int roofTop = bottom - roofHeight;
                screenGraphics.setColor(archColor);
                screenGraphics.fillRect(outerLeft, roofTop, left - outerLeft, bottom - roofTop);
                screenGraphics.fillRect(right, roofTop, outerRight - right, bottom - roofTop);
                screenGraphics.fillRect(left, roofTop, right - left, top - roofTop);
            }
            if (drawCount[slot] > 0) {
                if (slot > 12) {
                    continue;
                }
                screenGraphics.setClip(0, 20, 128, 87);
                for (int i = 0; i < drawCount[slot]; i++) {
                    short entry;
                    if ((entry = drawQueue[slot][i]) == 0) {
                        playerCar.drawPlayer(slot);
                    } else if ((entry & 0xfff) == 2) {
                        sideCars[entry >> 12].draw(slot);
                    } else if ((entry & 0xfff) == 1) {
                        rivalCars[entry >> 12].draw(slot);
                    } else if (entry == 3) {
                        opponentCar.draw(slot);
                    } else if ((entry & 0xfff) == 4) {
                        effects[entry >> 12].draw(slot);
                    }
                }
            }
            if ((item & 0xf000) == 12288 && slot < 12) {
                int sign = item & 0x7ff;
                short offset = signOffsets[sign];
                int kind;
                if (((kind = signIds[sign] & 0xff) & 0x80) == 0) {
                    int x = offset + slotX[slot];
                    int extraDepth = 0;
                    if (kind != 1) {
                        extraDepth = 512;
                    }
                    int depth = slotDepth[slot] + extraDepth;
                    int y = slotY[slot] + sideOffsets[kind];
                    if (depth > 500) {
                        drawSpriteScaled(13 + kind, 64 + x * 150 / depth, horizonLine - y * 150 / depth,
                                sideScales[kind] * 150 / depth, 0);
                    }
                }
            }
            if ((item & 0xf000) == 16384) {
                hintShown = true;
                if (popupState == 0) {
                    popupState = 1;
                }
                hintIndex = item & ~0x4000;
                hintMillis = System.currentTimeMillis();
            }
        }
    }

    public static final void checkHintTimeout() {
        if (System.currentTimeMillis() - hintMillis > 2000L) {
            popupState = 3;
            hintShown = false;
        }
    }

    public static final void runFrame() {
        lastFrameMillis = frameStartMillis;
        frameStartMillis = System.currentTimeMillis();
        frameDelta = (int) (frameStartMillis - lastFrameMillis);
        elapsedMillis += frameDelta;
        stateTicks++;
        switch (screenState) {
            case 0:
                {
                    accessRecordStore(0);
                    screenState = 1;
                    stateIndex = 0;
                    missionType = -1;
                    loadSpriteSet(3, 6);
                    screenGraphics.setColor(664682);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    loadingBar(stateIndex, 6);
                    drawSprite((short) 6, 0, 64, 64, 0);
                    resumePending = false;
                    return;
                }
            case 1:
            case 2:
                if (stateIndex < 6) {
                    loadStage(stateIndex++);
                }
                loadingBar(stateIndex, 6);
                if (screenState == 1) {
                    drawSprite((short) 6, 0, 64, 64, 0);
                    if (stateIndex == 1) {
                        initSounds();
                    }
                }
                if (stateIndex == 6) {
                    if (screenState == 1) {
                        if (stateTicks >= 30) {
                            stateTicks = 0;
                            stateIndex = 0;
                            introTimer = 0;
                            screenState = 19;
                        }
                    } else {
                        screenState = 4;
                        stateTicks = 0;
                        enterMenu(2, 1);
                    }
                    if (missionType != -1 && !retryMode && missionWon) {
                        enterMenu(10, 1);
                        return;
                    }
                    if (stateTicks >= 30) {
                        freeSpriteSet(6);
                    }
                    System.gc();
                    return;
                }
                break;
            case 4:
                screenMenu();
                break;
            case 5:
                {
                    runGc();
                    int index = 0;
                    if (missionIndex > 1) {
                        index = randomRange(0, missionIndex, -1);
                    }
                    advanceMission(index);
                    screenState = 6;
                    return;
                }
            case 6:
                for (int set = 1; set < 25; set++) {
                    if (set != 14 && set != 20) {
                        freeSpriteSet(set);
                    }
                }
                missionWon = false;
                resultShown = false;
                raceState = 0;
                rankIndex = 8;
                missionTimer = 0L;
                backgroundImage = null;
                System.gc();
                System.gc();
                slotSegment = new int[20];
                slotX = new int[20];
                slotDepth = new int[20];
                slotY = new int[20];
                slotDx = new int[20];
                slotDz = new int[20];
                slotDy = new int[20];
                drawCount = new short[20];
                drawQueue = new short[20][10];
                drawDepth = new int[20][10];
                nearX = new int[20];
                nearY = new int[20];
                nearWidth = new int[20];
                farY = new int[20];
                farX = new int[20];
                farWidth = new int[20];
                archKind = new int[5];
                archLeftX = new int[5];
                archRightX = new int[5];
                archBottomY = new int[5];
                archTopY = new int[5];
                skyAngle = 0;
                cameraPitch = 0;
                segmentIndex = startSegment;
                segmentFrac = 360;
                playerSteer = 0;
                prevSegment = segmentIndex;
                prevFrac = segmentFrac;
                backgroundScroll = 0;
                horizonY = 58;
                horizonLine = 44;
                frameStartMillis = System.currentTimeMillis();
                elapsedMillis = 0L;
                System.gc();
                cameraReset = true;
                nextSegment = 0;
                loadingBar(1, 8);
                screenState = 7;
                stateIndex = 0;
                return;
            case 7:
                loadMissionData(missionPak, missionSlot, stateIndex);
                loadingBar(1 + stateIndex++, 8);
                return;
            case 8:
                {
                    playerCar = new Car(0, 5);
                    allocActor(playerCar.spriteIds[0]);
                    loadCarSetup(0, playerCar, true);
                    loadSpriteSet(7, 3);
                    actorKind[playerCar.spriteIds[0]] = 3;
                    allocActor(playerCar.spriteIds[2]);
                    actorKind[playerCar.spriteIds[2]] = 5;
                    allocActor(playerCar.spriteIds[4]);
                    actorKind[playerCar.spriteIds[4]] = 5;
                    allocActor(playerCar.spriteIds[1]);
                    loadSpriteSet(1, 5);
                    actorKind[playerCar.spriteIds[1]] = 5;
                    allocActor(10);
                    actorKind[10] = 5;
                    opponentCar = new Car(3, 1);
                    allocActor(opponentCar.spriteIds[0]);
                    loadCarSetup(0, opponentCar, false);
                    actorKind[opponentCar.spriteIds[0]] = 3;
                    sideCars = new Car[1];
                    for (int i = 0; i < 1; i++) {
                        sideCars[i] = new Car(2, 0);
                        loadCarSetup(1, sideCars[i], false);
                    }
                    loadSpriteSet(8, 4);
                    actorKind[7] = 4;
                    rivalCars = new Car[2];
                    for (int i = 0; i < 2; i++) {
                        rivalCars[i] = new Car(1, 0);
                        loadCarSetup(0, rivalCars[i], false);
                    }
                    allocActor(9);
                    actorKind[9] = actorKind[playerCar.spriteIds[0]];
                    effects = new Car[3];
                    for (int i = 0; i < 3; i++) {
                        effects[i] = new Car(4, 1);
                    }
                    loadingBar(7, 8);
                    screenState = 9;
                    return;
                }
            case 9:
                {
                    inRace = true;
                    allocActor(11);
                    loadSpriteSet(4, 1);
                    actorKind[6] = 1;
                    actorKind[8] = actorKind[6];
                    int total = 0;
                    for (int row = 0; row < 40; row++) {
                        total += 20 + 330 * row / 40;
                        distanceTable[row] = total;
                    }
                    loadingBar(8, 8);
                    screenState = 10;
                    return;
                }
            case 10:
                needsHudRedraw = true;
                boostTimer = 0;
                calloutTextId = 0;
                for (int i = 0; i < 12; i++) {
                    statCounters[i] = 0;
                }
                rankIndex = enemyCount;
                bonusPoints = 0;
                bonusCombo = 0;
                reward = 0;
                healthBars = 2;
                needsBarRedraw = true;
                lapCount = -1;
                nextSegment = startSegment;
                playerCar.reset(startSegment, 0);
                Car.initAll();
                Car.resetHits();
                carsDestroyed = 0;
                paused = false;
                playerSteer = playerCar.steer;
                resumePending = false;
                screenState = 16;
                stateIndex = 0;
                stateTicks = 0;
                inIntro = true;
                introSideFlag = true;
                return;
            case 14:
                inRace = false;
                loadingBar(0, 8);
                screenState = 15;
                return;
            case 15:
                slotSegment = null;
                slotX = null;
                slotDepth = null;
                slotY = null;
                slotDx = null;
                slotDz = null;
                slotDy = null;
                drawCount = null;
                for (int i = 0; i < drawQueue.length; i++) {
                    drawQueue[i] = null;
                }
                drawQueue = null;
                for (int i = 0; i < drawDepth.length; i++) {
                    drawDepth[i] = null;
                }
                drawDepth = null;
                nearX = null;
                nearY = null;
                nearWidth = null;
                farY = null;
                farX = null;
                farWidth = null;
                archKind = null;
                archLeftX = null;
                archRightX = null;
                archBottomY = null;
                archTopY = null;
                segmentCurve = null;
                segmentHeight = null;
                segmentFlags = null;
                cooldowns = null;
                billboardColors = null;
                billboardHalfWidths = null;
                billboardHeights = null;
                sideOffsets = null;
                sideScales = null;
                sideHeights = null;
                sideXs = null;
                sideYs = null;
                signIds = null;
                signOffsets = null;
                segmentObjects = null;
                decorOffsets = null;
                decorPartCounts = null;
                for (int i = 0; i < decorShapes.length; i++) {
                    for (int part = 0; part < decorShapes[i].length; part++) {
                        decorShapes[i][part] = null;
                    }
                    decorShapes[i] = null;
                }
                decorShapes = null;
                actorKind[6] = -1;
                actorKind[8] = -1;
                playerCar.dispose();
                playerCar = null;
                for (int i = 0; i < sideCars.length; i++) {
                    if (sideCars[i] != null) {
                        sideCars[i].dispose();
                        sideCars[i] = null;
                    }
                }
                sideCars = null;
                for (int i = 0; i < rivalCars.length; i++) {
                    if (rivalCars[i] != null) {
                        rivalCars[i].dispose();
                        rivalCars[i] = null;
                    }
                }
                rivalCars = null;
                for (int i = 0; i < Car.stats.length; i++) {
                    if (Car.stats[i] != null) {
                        Car.stats[i] = null;
                    }
                }
                Car.stats = null;
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i] != null) {
                        effects[i].dispose();
                        effects[i] = null;
                    }
                }
                effects = null;
                for (int i = 19; i < 39; i++) {
                    actorKind[i] = 0;
                }
                actorKind[0] = 0;
                for (int set = 1; set < 25; set++) {
                    if (set != 14) {
                        freeSpriteSet(set);
                    }
                }
                hintTextIds = null;
                System.gc();
                stateIndex = 0;
                if (returnToMenu) {
                    screenState = 6;
                } else {
                    screenState = 2;
                }
                returnToMenu = false;
                return;
            case 16:
                screenStory();
                break;
            case 17:
                screenBriefing();
                break;
            case 18:
                screenHighScore();
                break;
            case 19:
                screenTitle();
                break;
            case 20:
                screenQuickPlayLocked();
                break;
            case 21:
            case 22:
                screenRace();
                break;
            default:
                break;
        }
    }

    public static final void screenTitle() {
        if (introTimer == 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
            switch (stateIndex) {
                case 0:
                    try {
                        Image image = Image.createImage("/u.png");
                        screenGraphics.drawImage(image, 64, 30, 3);
                        drawMultilineText(getString(67), 64, 80, 3);
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                case 1:
                case 2:
                case 3:
                    drawMultilineText(getString(67 + stateIndex), 64, 64, 3);
                    break;
                default:
                    screenState = 4;
                    enterMenu(3, 2);
                    break;
            }
        }
        introTimer += frameDelta;
        if (introTimer >= 2500) {
            stateIndex++;
            introTimer = 0;
        }
    }

    public static final void screenMenu() {
        int[] cheatKeys = {2, 4096, 16, 4};
        if (menuId != 9 && menuId != 6) {
            if ((keysPressed & cheatKeys[cheatStep]) != 0) {
                cheatStep++;
            } else if (keysPressed != 0) {
                cheatStep = 0;
            }
            if (cheatStep == cheatKeys.length) {
                cheatStep = 0;
                cheatArmed = !cheatArmed;
                debugMode = !debugMode;
            }
            if (cheatArmed && (keysPressed & 0x2000) != 0) {
                stateTicks = 0;
                pushMenu();
                enterMenu(4, 1);
            }
        }
        handleMenuInput();
        if (menuDirty && stateTicks == 10 && menuId == 2) {
            playMusicTrack(0);
            menuDirty = false;
        }
        if (stateTicks == 1) {
            screenGraphics.setClip(0, 0, 128, 128);
            if (backgroundImage != null && menuId != 6) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            } else {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 118, 128, 10);
            drawText(getString(menuItems[menuItems.length - 2]), 7, 126, 36);
            drawText(getString(menuItems[menuItems.length - 1]), 121, 126, 40);
            int y = 64 + (menuId == 9 ? -6 : 16);
            switch (menuId) {
                case 2:
                    if (bestScore != 0) {
                        y -= 4;
                    }
                    break;
                case 4:
                    drawMissionPopup();
                    y = -1;
                    break;
                case 6:
                    {
                        int textId;
                        if ((textId = textBase + textOffset) >= textLimit) {
                            openResource("/TEXT.pak");
                            loadTextBank(0);
                            popMenu();
                            return;
                        }
                        if (textId == 0) {
                            String text = getString(textId);
                            String version;
                            if ((version = GloftDRVR.instance.getAppProperty("MIDlet-Version")) == null) {
                                version = "1.0.2";
                            }
                            int marker;
                            if ((marker = text.indexOf("#")) != -1) {
                                drawMultilineText(new StringBuffer().append(text.substring(0, marker)).append(version)
                                        .append(text.substring(marker + 1)).toString(), 64, 64, 3);
                            }
                            break;
                        }
                        drawMultilineText(getString(textId), 64, 64, 3);
                        break;
                    }
                case 7:
                    if (backgroundImage == null) {
                        y -= 18;
                    }
                    break;
                case 8:
                case 11:
                case 13:
                case 14:
                    y -= 18;
                    break;
                case 10:
                    {
                        int row = 60;
                        for (int stat = 0; stat < 12; stat += 2) {
                            if (statCounters[stat] != 0) {
                                drawText(getString(57 + stat / 2), 3, row, 0);
                                if (stat == 6) {
                                    drawText(formatTime(statCounters[stat]), 125, row, 24);
                                    row += 8;
                                } else {
                                    drawText(new StringBuffer().append("X").append(statCounters[stat]).toString(), 125, row, 24);
                                    row += 8;
                                }
                                textColorIndex = 3;
                                drawText(String.valueOf(statCounters[stat + 1]), 125, row, 24);
                                textColorIndex = 0;
                                row += 10;
                            }
                        }
                        drawText(getString(56), 3, 88, 36);
                        textColorIndex = 3;
                        drawText(String.valueOf(reward), 125, 88, 40);
                        textColorIndex = 0;
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawLine(0, 90, 128, 90);
                        drawText(getString(55), 3, 92, 0);
                        textColorIndex = 3;
                        drawText(String.valueOf(totalScore), 125, 92, 24);
                        textColorIndex = 0;
                        y = -1;
                        break;
                    }
                default:
                    break;
            }
            if (y != -1) {
                drawMenuItems(y);
            }
        }
    }

    public static final void screenStory() {
        byte storyId = inIntro ? introStoryId : outroStoryId;
        if (storyId == 127) {
            stateIndex = 0;
            stateTicks = 0;
            screenState = inIntro ? 17 : 14;
            return;
        }
        short[][] frames = inIntro ? introFrames : outroFrames;
        if (stateTicks == 1) {
            int nameX = introSideFlag ? 7 : 121;
            int nameY = introSideFlag ? 16 : 104;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
            screenGraphics.setColor(16560708);
            screenGraphics.fillRect(4, 13, 120, 102);
            screenGraphics.setColor(6050396);
            screenGraphics.fillRect(5, 14, 118, 100);
            textColorIndex = 3;
            drawText(getString(frames[stateIndex][0]), nameX, nameY, introSideFlag ? 0 : 24);
            textColorIndex = 0;
            drawMultilineText(getString(frames[stateIndex][1]), 7, 64, 6);
            drawText(getString(31), 7, 126, 36);
            drawText(getString(11), 121, 126, 40);
        }
        if ((keysPressed & 0x280) != 0) {
            stateIndex++;
            if (stateIndex < frames.length) {
                if (frames[stateIndex][0] != frames[stateIndex - 1][0]) {
                    introSideFlag = !introSideFlag;
                }
            } else {
                stateIndex = 0;
                screenState = inIntro ? 17 : 14;
            }
            stateTicks = 0;
        }
    }

    public static final void screenBriefing() {
        int promptHeight = stringHeight(getString(182)) + 5;
        if (stateTicks == 1) {
            int titleHeight = stringHeight(getString(titleTextId)) + 4;
            screenGraphics.setColor(6050396);
            screenGraphics.fillRect(0, 0, 128, 128);
            screenGraphics.setColor(16560708);
            screenGraphics.fillRect(0, 0, 128, titleHeight);
            drawMultilineText(getString(titleTextId), 3, 2, 20);
            drawMultilineText(getString(subtextId), 3, (128 + titleHeight - promptHeight) / 2, 6);
        }
        if ((stateTicks & 2) < 2) {
            screenGraphics.setColor(6050396);
            screenGraphics.fillRect(0, 128 - promptHeight, 128, promptHeight);
        } else {
            drawMultilineText(getString(182), 64, 126, 33);
        }
        if (keysPressed != 0) {
            playMusicTrack(musicTrack);
            screenState = 21;
            clearInput();
        }
    }

    public static final void screenHighScore() {
        int promptHeight = stringHeight(getString(182)) + 5;
        if (stateTicks == 1) {
            screenGraphics.setColor(6050396);
            screenGraphics.fillRect(0, 0, 128, 128);
            drawMultilineText(getString(48), 64, 64, 3);
        }
        if ((stateTicks & 2) < 2) {
            screenGraphics.setColor(6050396);
            screenGraphics.fillRect(0, 128 - promptHeight, 128, promptHeight);
        } else {
            drawMultilineText(getString(182), 64, 126, 33);
        }
        if (keysPressed != 0) {
            stateTicks = 0;
            historyDepth = -1;
            screenState = 4;
            enterMenu(2, 1);
        }
    }

    public static final void screenQuickPlayLocked() {
        int promptHeight = stringHeight(getString(182)) + 5;
        if (stateTicks == 1) {
            screenGraphics.setColor(855311);
            screenGraphics.fillRect(0, 0, 128, 128);
            drawMultilineText(getString(89), 64, 64, 3);
        }
        if ((stateTicks & 2) < 2) {
            screenGraphics.setColor(855311);
            screenGraphics.fillRect(0, 128 - promptHeight, 128, promptHeight);
        } else {
            drawMultilineText(getString(182), 64, 126, 33);
        }
        if (keysPressed != 0) {
            historyDepth = -1;
            enterMenu(2, 2);
            screenState = 4;
        }
    }

    public static final void screenRace() {
        if (screenState == 21 && cheatArmed && (keysPressed & 0x2000) != 0) {
            lapCount = 4;
            if (missionType == 1) {
                rankIndex = (byte) randomRange(0, 3, 1);
            }
        }
        if (resultShown && playerCar.speed == 0) {
            if (!endSfxPlayed) {
                playMusicTrack(missionWon ? 3 : 4);
                endSfxPlayed = true;
            }
            if (!isSoundPlaying() && missionTimer > 3000L) {
                if (missionType == 0) {
                    statCounters[6] = timeLimit;
                    statCounters[7] = timeLimit * 100 / 1000;
                }
                if (missionWon) {
                    reward = 0;
                    if (!retryMode) {
                        for (int stat = 0; stat < 12; stat += 2) {
                            if (statCounters[stat] != 0) {
                                reward += statCounters[stat + 1];
                            }
                        }
                        totalScore += reward;
                    }
                    stateIndex = 0;
                    stateTicks = 0;
                    inIntro = false;
                    screenState = 16;
                    return;
                }
                enterMenu(11, 1);
                screenState = 4;
                return;
            }
            missionTimer += frameDelta;
        }
        if (paused) {
            cameraHeight = 190;
        } else {
            cameraHeight = 240;
        }
        int delta = frameDelta;
        if (slowMotionTimer > 0) {
            slowMotionTimer -= delta;
            if (slowMotionTimer <= 0) {
                needsHudRedraw = true;
                slowMotion = false;
                calloutTimer = 0;
            } else {
                int slowdown = 8192;
                if (slowMotionTimer >= 1000) {
                    slowdown = 2048 + (1800 - slowMotionTimer << 10) / 800 * 6;
                }
                if (slowMotionTimer <= 800) {
                    slowdown = 2048 + (slowMotionTimer << 10) / 800 * 6;
                }
                if (slowdown < 1024) {
                    slowdown = 1024;
                }
                delta = (delta << 10) / slowdown;
                slowMotion = true;
            }
        }
        if (screenState == 22) {
            delta = 0;
        }
        scrollDistance += delta;
        if (calloutTimer > -3000) {
            calloutTimer -= delta;
            if (calloutTimer < 0 && calloutTextId != 70) {
                calloutTextId = 70;
            }
        }
        if (countdown > 0) {
            countdown -= delta;
        }
        updateWorld(delta);
        updateLaps();
        spawnObjects();
        for (int i = 0; i < effects.length; i++) {
            effects[i].tick();
        }
        updateCamera();
        projectArches();
        if (screenState == 21 || screenState == 22) {
            int groundTop;
            if ((groundTop = horizonY + 48) > clipBottom) {
                groundTop = clipBottom;
            }
            if (groundTop < 20) {
                groundTop = 20;
            }
            screenGraphics.setColor(skyColor);
            screenGraphics.setClip(0, 20, 128, 87);
            if (horizonY > 20) {
                screenGraphics.fillRect(0, 20, 128, horizonY - 20);
            }
            screenGraphics.setClip(0, horizonY < 20 ? 20 : horizonY, 128, groundTop - (horizonY < 20 ? 20 : horizonY));
            screenGraphics.drawImage(scrollImage, -backgroundScroll, horizonY, 0);
            if (backgroundScroll != 0) {
                screenGraphics.drawImage(scrollImage, -backgroundScroll + 128, horizonY, 0);
            }
            screenGraphics.setClip(0, 20, 128, 87);
            screenGraphics.setClip(0, groundTop, 128, 107 - groundTop);
            screenGraphics.setColor(roadColor);
            screenGraphics.fillRect(0, groundTop, 128, 107 - groundTop);
            drawRoadEdges();
            for (int i = 0; i < effects.length; i++) {
                if (effects[i].active) {
                    int slot;
                    if ((slot = effects[i].segment - segmentIndex) < 0) {
                        slot = effects[i].segment + segmentCount - segmentIndex;
                    }
                    if (slot >= 0 && slot < visibleCount) {
                        short count = drawCount[slot];
                        drawQueue[slot][count] = (short) (effects[i].carType + (i << 12));
                        drawDepth[slot][count] = effects[i].offset;
                        drawCount[slot]++;
                    }
                }
            }
            for (int i = 0; i < sideCars.length; i++) {
                if (sideCars[i].active) {
                    int slot;
                    if ((slot = sideCars[i].segment - segmentIndex) < 0) {
                        slot = sideCars[i].segment + segmentCount - segmentIndex;
                    }
                    if (slot >= 0 && slot < visibleCount) {
                        short count = drawCount[slot];
                        drawQueue[slot][count] = (short) (sideCars[i].carType + (i << 12));
                        drawDepth[slot][count] = sideCars[i].offset;
                        drawCount[slot]++;
                    }
                }
            }
            for (int i = 0; i < rivalCars.length; i++) {
                if (rivalCars[i].active) {
                    int slot;
                    if ((slot = rivalCars[i].segment - segmentIndex) < 0) {
                        slot = rivalCars[i].segment + segmentCount - segmentIndex;
                    }
                    if (slot >= 0 && slot < visibleCount) {
                        short count = drawCount[slot];
                        drawQueue[slot][count] = (short) (rivalCars[i].carType + (i << 12));
                        drawDepth[slot][count] = rivalCars[i].offset;
                        drawCount[slot]++;
                    }
                }
            }
            if (opponentCar.active) {
                int slot;
                if ((slot = opponentCar.segment - segmentIndex) < 0) {
                    slot = opponentCar.segment + segmentCount - segmentIndex;
                }
                if (slot >= 0 && slot < visibleCount) {
                    short count = drawCount[slot];
                    drawQueue[slot][count] = (short) opponentCar.carType;
                    drawDepth[slot][count] = opponentCar.offset;
                    drawCount[slot]++;
                }
            }
            int playerSlot;
            if ((playerSlot = playerCar.segment - segmentIndex) < 0) {
                playerSlot = playerCar.segment + segmentCount - segmentIndex;
            }
            if (playerSlot >= 0 && playerSlot < visibleCount) {
                short count = drawCount[playerSlot];
                drawQueue[playerSlot][count] = 0;
                drawDepth[playerSlot][count] = playerCar.offset;
                drawCount[playerSlot] = (short) (count + 1);
            }
            // sort each slot's entries far to near
            for (int slot = 0; slot < visibleCount; slot++) {
                if (drawCount[slot] > 1) {
                    for (int a = 0; a < drawCount[slot] - 1; a++) {
                        for (int b = a + 1; b < drawCount[slot]; b++) {
                            if (drawDepth[slot][a] < drawDepth[slot][b]) {
                                short entry = drawQueue[slot][a];
                                drawQueue[slot][a] = drawQueue[slot][b];
                                drawQueue[slot][b] = entry;
                                int depth = drawDepth[slot][a];
                                drawDepth[slot][a] = drawDepth[slot][b];
                                drawDepth[slot][b] = depth;
                            }
                        }
                    }
                }
            }
            drawScenery();
            Car.drawAll();
            screenGraphics.setClip(0, 20, 128, 87);
            if (paused || calloutTimer <= 0 || resultShown) {
                calloutTextId = 70;
            }
            if (boostTimer >= 0) {
                if (boostTimer == 0) {
                    boostTimer--;
                }
                boostTimer -= frameDelta;
                if (boostTimer < 0) {
                    playerCar.boost = 0;
                }
            }
            addNitro(frameDelta);
            if (paused) {
                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.setColor(9570569);
                screenGraphics.fillRect(0, 0, 128, 20);
                screenGraphics.fillRect(0, 108, 128, 20);
                drawText(getString(90), 64, 10, 3);
            }
            drawHud();
            if (!resultShown && missionType == 0) {
                timeLimit -= frameDelta;
                if (timeLimit < 0) {
                    timeLimit = 0;
                }
            }
            if (!resultShown) {
                checkMissionGoal();
            }
            if (resultShown) {
                drawText(getString(94), 64, 57, 33);
                drawText(getString(missionWon ? 183 : 184), 64, 59, 17);
            }
            if (hintShown && !paused) {
                checkHintTimeout();
            }
        }
        if ((keysPressed & 0x200) != 0 || resumePending) {
            if (!resultShown) {
                resumePending = false;
                pushMenu();
                enterMenu(9, 1);
                playMusicTrack(1);
                screenState = 4;
            }
        }
    }

    public static final void updateLaps() {
        if (Math.abs(playerCar.lastSegment - playerCar.segment) >= 1) {
            if (playerCar.segment == (startSegment + 1) % segmentCount) {
                lapCount++;
            }
        }
    }

    public static final void spawnObjects() {
        for (int i = 0; i < visibleCount; i++) {
            while (slotSegment[0] >= nextSegment && slotSegment[0] - nextSegment < segmentCount >> 1
                    || nextSegment - slotSegment[0] > segmentCount >> 1) {
                short object;
                if (((object = segmentObjects[nextSegment]) & 0xf000) == 24576) {
                    int spawnAt = nextSegment;
                    int sign = object & 0x7ff;
                    short offset = signOffsets[sign];
                    int kind = signIds[sign] & 0xff;
                    for (int e = 0; e < effects.length; e++) {
                        if (!effects[e].active) {
                            effects[e].active = true;
                            effects[e].phase = 0;
                            effects[e].timer = 0;
                            effects[e].segment = spawnAt + 20;
                            if (effects[e].segment >= segmentCount) {
                                effects[e].segment -= segmentCount;
                            }
                            effects[e].offset = 0;
                            effects[e].steer = offset;
                            effects[e].spriteIds[0] = 13 + kind;
                            effects[e].variant = spriteVariants[kind][2];
                            effects[e].spawnSegment = spawnAt;
                            break;
                        }
                    }
                }
                nextSegment++;
                if (nextSegment == segmentCount) {
                    nextSegment = 0;
                }
            }
        }
    }

    public RaceCanvas() {
        frameBuffer = Image.createImage(128, 128);
        okCommand = new Command("", Command.SCREEN, 0);
        addCommand(okCommand);
        backCommand = new Command("", Command.SCREEN, 0);
        addCommand(backCommand);
        setCommandListener(this);
        Car.stats = null;
        screenState = 0;
        resumePending = false;
        random = null;
        randomValue = 0;
        slowMotionTimer = 0;
        slowMotion = false;
        totalScore = 0;
        missionIndex = 0;
        bestScore = 0;
        statCounters = new int[12];
        cameraHeight = 240;
        metricUnits = true;
        soundEnabled = false;
        returnToMenu = false;
        spriteSets = new SpriteBank[25];
    }

    public final void hideNotify() {
    }

    public final void showNotify() {
        stateTicks = 0;
        if (screenState == 21) {
            resumePending = true;
        }
        frameStartMillis = System.currentTimeMillis();
        if (menuId == 7 || menuId == 8) {
            menuCursor = 2;
        }
        menuDirty = true;
    }

    public final void releaseScreen() {
        Display.getDisplay(GloftDRVR.instance).setCurrent(null);
    }

    public final void run() {
        random = new Random(System.currentTimeMillis());
        while (screenState != -1) {
            Thread.yield();
            try {
                Thread.sleep(10L);
            } catch (Exception ex) {
            }
            repaint();
            serviceRepaints();
            Thread.yield();
        }
        GloftDRVR.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        paintStartMillis = System.currentTimeMillis();
        try {
            keysPressed = ~keysHeld & keyMask;
            keysReleased = keysHeld & ~keyMask;
            keysHeld = keyMask;
            if (screenGraphics == null) {
                screenGraphics = frameBuffer.getGraphics();
            }
            SpriteBank.graphics = screenGraphics;
            try {
                runFrame();
                if (frameBuffer != null) {
                    graphics.drawImage(frameBuffer, 0, 0, 0);
                }
                paintSleepMillis = System.currentTimeMillis() - paintStartMillis + 1L;
                paintSleepMillis = 153L - paintSleepMillis;
                if (paintSleepMillis > 0L) {
                    Thread.sleep(paintSleepMillis);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (keyTapped != 0) {
                keyMask = 0;
            }
            keyTapped = 0;
        } catch (Exception exception) {
            exception.printStackTrace();
            screenState = -1;
        }
    }

    public static final int randomRange(int low, int high, int excluded) {
        if (high != low) {
            do {
                randomValue = random.nextInt();
                if (randomValue < 0) {
                    randomValue *= -1;
                }
            } while (low + randomValue % (high - low) == excluded);
            return low + randomValue % (high - low);
        }
        return high;
    }

    public static final void loadingBar(int progress, int total) {
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 128);
        int barY = 120;
        if (screenState == 1) {
            barY = 116;
        } else {
            screenGraphics.setColor(131598);
            screenGraphics.fillRect(0, 0, 128, 128);
        }
        screenGraphics.setColor(4737096);
        screenGraphics.fillRect(39, barY, 50, 2);
        if (progress > 0) {
            screenGraphics.setColor(16711680);
            screenGraphics.fillRect(39, barY, progress * 100 / total / 2, 2);
        }
        if (textBanks[0] != null) {
            drawText(getString(9), 64, barY - 10, 17);
        }
    }
}
