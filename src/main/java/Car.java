/**
 * Every car on the road: the player (carType 0), rivals (1), traffic (2), the pursuer (3) and road objects (4).
 * Track space: a segment is 1024 long; steer is the lateral position in the units of trackWidth. speed: 2560 is
 * 72 km/h on the HUD and moves a car 1024 a second. params (CAR.pak): 0 brake, 1 drag (x10 a second), 2 steering a second,
 * 3 curve push, 4 off-road top speed %, 5 boost top speed per mille, 6 damage divisor (x10), 7 half width,
 * 8 half length (x2), 10 the pursuer's health.
 */
public final class Car {
    /**
     * One row per enemy. As used here: [0] speed in 256ths of top speed, [1] start segment, [2]
     * start delay in ms, counted down, [3] lane steer, [4] health, [6] -1 at start, -2 once left
     * behind and 0 when met again, [7] starting health.
     */
    public static int[][] stats;

    /** Enemy i's distance from the player's start, kept while it is off screen. */
    private static int[] enemyTravelled;

    public boolean active;

    public int boost;

    public int carType;

    /**
     * Absolute speed difference of the last hit, or the player's speed when a road object was hit;
     * resetHits clears it.
     */
    public int impactSpeed;

    public int lastSegment;

    public int offset;

    public int segment;

    public int speed;

    public int[] spriteIds;

    public int state;

    /**
     * Row of stats that this rival slot currently shows, or -1 when none.
     */
    public int statIndex = -1;

    public int steer;

    public int phase;

    /**
     * Milliseconds, reused by each type: the rival's attack clock, the pursuer's bust clock, and
     * the wreck and road-object fade clocks.
     */
    public int timer;

    public int variant;

    public int spawnSegment;

    /**
     * Acceleration per second for each gear; gearSpeeds holds the speed at which each gear ends,
     * and gearSpeeds[4] is the top speed.
     */
    public int[] gearAccel = new int[5];

    public int[] gearSpeeds = new int[5];

    public short[] params;

    /** Distance driven from the player's start segment (rivals and the player; laps included). */
    private int travelled;

    /**
     * Used by the pursuer only; rivals keep their health in stats[statIndex][4].
     */
    private int health;

    /**
     * Milliseconds during which a new collision with this car is ignored.
     */
    private int hitCooldown;

    private int steerInput;

    private boolean accelerating;

    private boolean braking;

    public Car(int carType, int spriteCount) {
        this.carType = carType;
        spriteIds = new int[spriteCount];
        if (carType == 0) {
            // arraycopy takes the first spriteCount ids, so spriteCount may be at most 5 here.
            int[] ids = {1, 2, 3, 12, 5};
            System.arraycopy(ids, 0, spriteIds, 0, spriteCount);
        } else if (carType == 3) {
            spriteIds[0] = 0;
            // Only the player clears braking each frame, so the pursuer always slows at params[0],
            // the brake rate.
            braking = true;
        }
    }

    public void reset(int segment, int offset) {
        this.segment = segment;
        this.offset = offset;
        lastSegment = segment;
        speed = 0;
        steer = 0;
        state = 0;
        boost = 0;
        travelled = 0;
        timer = 0;
        // Only the player starts active; the other cars are spawned by their update methods.
        active = carType == 0;
        statIndex = -1;
    }

    public static void initAll() {
        Car player = RaceCanvas.playerCar;
        RaceCanvas.opponentCar.reset(0, 0);
        for (int i = 0; i < RaceCanvas.sideCars.length; i++) {
            RaceCanvas.sideCars[i].reset(0, 0);
        }
        for (int i = 0; i < RaceCanvas.rivalCars.length; i++) {
            RaceCanvas.rivalCars[i].reset(0, 0);
        }
        for (int i = 0; i < RaceCanvas.effects.length; i++) {
            RaceCanvas.effects[i].reset(0, 0);
        }
        RaceCanvas.actorPalette[player.spriteIds[0]] = RaceCanvas.yourCarPalette;
        RaceCanvas.actorPalette[RaceCanvas.opponentCar.spriteIds[0]] = RaceCanvas.enemyCarPalette;
        RaceCanvas.actorPalette[9] = RaceCanvas.enemyCarPalette;
        RaceCanvas.nitroCharge = 0;
        // An enemy starts stats[i][1] minus the player's segment, wrapped, segments ahead: with
        // 100 segments, an enemy at 3 and the player at 95 give 8 x 1024 = 8192.
        enemyTravelled = new int[RaceCanvas.enemyCount];
        for (int i = 0; i < RaceCanvas.enemyCount; i++) {
            enemyTravelled[i] = wrap(stats[i][1] - player.segment, RaceCanvas.segmentCount) * 1024;
            stats[i][4] = stats[i][7];
            stats[i][6] = -1;
        }
    }

    public static void resetHits() {
        Car[][] groups = {RaceCanvas.sideCars, RaceCanvas.rivalCars, RaceCanvas.effects,
            {RaceCanvas.playerCar, RaceCanvas.opponentCar}};
        for (int g = 0; g < groups.length; g++) {
            for (int i = 0; i < groups[g].length; i++) {
                groups[g][i].hitCooldown = 0;
                groups[g][i].impactSpeed = 0;
            }
        }
    }

    /**
     * Adds count once, so values from -count to count - 1 come out in 0..count - 1.
     */
    private static int wrap(int segments, int count) {
        if (segments < 0) {
            segments += count;
        }
        return segments;
    }

    /** Along-track distance from the player to this car, the shorter way round the loop. */
    private int gapTo(Car player) {
        // Example with 100 segments: player at 98/500 and car at 2/100 give -96, corrected to 4,
        // so 4 x 1024 + 100 - 500 = 3696.
        int count = RaceCanvas.segmentCount;
        int segments = segment - player.segment;
        if (segments > count / 2) {
            segments -= count;
        } else if (segments < -count / 2) {
            segments += count;
        }
        return segments * 1024 + offset - player.offset;
    }

    private void placeAt(Car player, int gap) {
        int count = RaceCanvas.segmentCount;
        // Positions run along a loop of count x 1024. Java's % keeps the sign, hence the
        // correction: with 10 segments, player at 0/100 and gap -3072 give -2972, then 7268, which
        // is segment 7, offset 100.
        int position = player.segment * 1024 + player.offset + gap;
        position %= count * 1024;
        if (position < 0) {
            position += count * 1024;
        }
        segment = position / 1024;
        offset = position % 1024;
        lastSegment = segment;
    }

    private int topSpeed() {
        return gearSpeeds[4];
    }

    private void approach(int target, int delta) {
        // The gear is the first whose end speed is not yet reached, and gear 4 once speed reaches
        // gearSpeeds[3]. Its acceleration is doubled during boost.
        int gear = 0;
        while (gear < 4 && speed >= gearSpeeds[gear]) {
            gear++;
        }
        if (speed < target) {
            // Example: gearAccel 800 in a 50 ms frame adds 40; the result is clamped so speed
            // never passes target.
            speed += gearAccel[gear] * (boost > 0 ? 2 : 1) * delta / 1000;
            if (speed > target) {
                speed = target;
            }
        } else if (speed > target) {
            // Slowing uses params[0] while braking or moving backwards, and otherwise the drag
            // params[1] x 10 per second.
            speed -= params[braking || speed < 0 ? 0 : 1] * 10 * delta / 1000;
            if (speed < target) {
                speed = target;
            }
        }
    }

    private void steerTowards(int target, int delta) {
        // Moves at most step toward target and snaps onto it once within a step, so steer never
        // swings around the target.
        int step = params[2] * delta / 1000;
        if (steer < target - step) {
            steer += step;
        } else if (steer > target + step) {
            steer -= step;
        } else {
            steer = target;
        }
    }

    public void updatePlayer(int delta) {
        accelerating = false;
        braking = false;
        steerInput = 0;
        // While paused or while the result is shown, input is ignored and the car brakes to a
        // stop.
        if (RaceCanvas.resultShown || RaceCanvas.paused) {
            braking = true;
            approach(0, delta);
            return;
        }
        // Held bits: 2 accelerate, 4 brake, 8 steer -1, 16 steer +1. Bit 128 of this frame's
        // presses starts a boost only if none runs and a health bar is left to spend.
        int keys = RaceCanvas.keysHeld;
        accelerating = (keys & 2) != 0;
        braking = (keys & 4) != 0;
        steerInput = ((keys & 16) != 0 ? 1 : 0) - ((keys & 8) != 0 ? 1 : 0);
        if ((RaceCanvas.keysPressed & 128) != 0 && boost == 0 && RaceCanvas.healthBars > 0) {
            RaceCanvas.healthBars--;
            RaceCanvas.needsBarRedraw = true;
            boost = 1;
            RaceCanvas.boostTimer = 2000;
        }
    }

    public void updateSide(int delta) {
        Car player = RaceCanvas.playerCar;
        if (active) {
            int gap = gapTo(player);
            // Traffic drops out once 2 segments behind the player or 8 ahead.
            if (gap < -2048 || gap > 8192) {
                active = false;
            }
            return;
        }
        // One random lane is tried per call. The spawn is skipped if the lane is not in
        // trafficLanes, its cooldown is running, or the player is below speed 500.
        int lane = RaceCanvas.randomRange(0, RaceCanvas.laneCount, -1);
        if ((RaceCanvas.trafficLanes >> lane & 1) == 0 || RaceCanvas.cooldowns[lane] > 0 || player.speed < 500) {
            return;
        }
        RaceCanvas.cooldowns[lane] = 127;
        active = true;
        placeAt(player, 5 * 1024);
        steer = RaceCanvas.laneStart + lane * RaceCanvas.laneWidth;
        // Speed is randomRange(50, 90) percent of top speed. Lanes set in oncomingLanes get
        // negative speed, so their cars drive toward the player.
        speed = topSpeed() * RaceCanvas.randomRange(50, 90, -1) / 100;
        if ((RaceCanvas.oncomingLanes >> lane & 1) != 0) {
            speed = -speed;
        }
        variant = RaceCanvas.randomRange(0, 4, -1);
    }

    public void updateRival(int delta) {
        Car player = RaceCanvas.playerCar;
        // Only the first slot advances the off-screen enemies, so they move once per frame however
        // many slots exist. An enemy waits out its start delay, then travels at enemySpeed on
        // move's scale.
        if (this == RaceCanvas.rivalCars[0]) {
            for (int i = 0; i < RaceCanvas.enemyCount; i++) {
                if (stats[i][4] > 0 && slotOf(i) == null) {
                    if (stats[i][2] > 0) {
                        stats[i][2] -= delta;
                    } else {
                        enemyTravelled[i] += enemySpeed(i) * delta / 2500;
                    }
                }
            }
        }
        if (active) {
            int relative = relativePosition();
            // Only a living rival is released here; a wreck leaves through move. A rival over 4
            // segments behind or 5 ahead gives up its slot, keeping its distance in
            // enemyTravelled, and leaving behind sets [6] to -2.
            if (stats[statIndex][4] > 0 && (relative < -4096 || relative > 5120)) {
                if (relative < 0) {
                    stats[statIndex][6] = -2;
                }
                enemyTravelled[statIndex] = travelled;
                active = false;
                statIndex = -1;
            }
            return;
        }
        for (int i = 0; i < RaceCanvas.enemyCount; i++) {
            // The first living enemy within 4 segments either way that no slot shows takes this
            // slot, at the same distance from the player.
            int relative = enemyTravelled[i] - player.travelled;
            if (stats[i][4] > 0 && slotOf(i) == null && relative > -4096 && relative < 4096) {
                active = true;
                statIndex = i;
                state = 0;
                hitCooldown = 0;
                travelled = enemyTravelled[i];
                placeAt(player, relative);
                steer = stats[i][3];
                speed = stats[i][2] > 0 ? 0 : enemySpeed(i);
                if (stats[i][6] == -2) {
                    stats[i][6] = 0;
                }
                return;
            }
        }
    }

    private static Car slotOf(int enemy) {
        for (int i = 0; i < RaceCanvas.rivalCars.length; i++) {
            if (RaceCanvas.rivalCars[i].active && RaceCanvas.rivalCars[i].statIndex == enemy) {
                return RaceCanvas.rivalCars[i];
            }
        }
        return null;
    }

    private static int enemySpeed(int enemy) {
        // All enemies scale the first slot's top speed: [0] of 230 with top 5000 gives 5000 x 230
        // >> 8 = 4492.
        return RaceCanvas.rivalCars[0].topSpeed() * stats[enemy][0] >> 8;
    }

    public static void spawnBonus() {
        Car pursuer = RaceCanvas.opponentCar;
        Car player = RaceCanvas.playerCar;
        pursuer.reset(0, 0);
        // The pursuer appears three segments behind the player, level with it and at its speed.
        pursuer.placeAt(player, -3072);
        pursuer.active = true;
        pursuer.steer = player.steer;
        pursuer.speed = player.speed;
        pursuer.health = pursuer.params[10];
        RaceCanvas.raceState = 1;
    }

    public void updateOpponent(int delta) {
        // The pursuer drops out once six segments behind the player.
        if (active && gapTo(RaceCanvas.playerCar) < -6144) {
            active = false;
        }
    }

    public void drive(int delta) {
        Car player = RaceCanvas.playerCar;
        if (carType == 0) {
            int top = topSpeed();
            // Boost raises top by params[5] per mille (top 5000 with 200 gives 6000); off the
            // road, beyond trackWidth either side, top falls to params[4] percent.
            if (boost > 0) {
                top += top * params[5] / 1000;
            }
            int width = RaceCanvas.trackWidth;
            if (steer > width || steer < -width) {
                top = top * params[4] / 100;
            }
            // Coasting targets min(speed, top), which only slows a car above its current top, such
            // as one that has just left the road; drag below does the rest.
            approach(accelerating ? top : braking ? 0 : Math.min(speed, top), delta);
            if (!accelerating && !braking && speed > 0) {
                speed -= params[1] * 10 * delta / 1000;
                if (speed < 0) {
                    speed = 0;
                }
            }
            steer += steerInput * params[2] * delta / 1000;
            // Curves push the car sideways in proportion to the segment curve, speed / 128 and
            // params[3]. steer is then held within 1.5 track widths, ±600 for a width of 400.
            steer += RaceCanvas.segmentCurve[segment] * (speed >> 7) * params[3] / 2048 * delta / 1000;
            if (steer > width * 3 / 2) {
                steer = width * 3 / 2;
            } else if (steer < -width * 3 / 2) {
                steer = -width * 3 / 2;
            }
        } else if (carType == 1) {
            int gap = gapTo(player);
            // timer counts up while cruising and down during an attack.
            timer += state == 1 ? -delta : delta;
            // An attack needs 4 s of cruising, the rival behind the player by under 1500, and a
            // 10% roll that frame. It lasts 2 s and records the starting gap in
            // RaceCanvas.distance.
            if (state == 0 && timer > 4000 && gap < 0 && gap > -1500 && RaceCanvas.randomRange(0, 100, -1) < 10) {
                state = 1;
                timer = 2000;
                RaceCanvas.distance = -gap;
            }
            if (state == 1) {
                if (timer <= 0) {
                    state = 0;
                }
                steerTowards(player.steer, delta);
                approach(player.speed + 256, delta);
            } else {
                steerTowards(stats[statIndex][3], delta);
                // A rival still in its start delay targets speed 0; the delay counts down here
                // while on screen and in updateRival while off it.
                approach(stats[statIndex][2] > 0 ? 0 : enemySpeed(statIndex), delta);
            }
            if (stats[statIndex][2] > 0) {
                stats[statIndex][2] -= delta;
            }
        } else if (carType == 3) {
            // chases at most at 95% of the top speed, passes beside the player, cuts in once clear ahead and brakes
            int gap = gapTo(player);
            // beside lies 240 units from the player on the side nearer the centre. The pursuer
            // takes the player's own line only once ahead by more than params[8] x 2.
            int beside = player.steer > 0 ? player.steer - 240 : player.steer + 240;
            steerTowards(gap > params[8] * 2 ? player.steer : beside, delta);
            // The chase target grows as the pursuer falls behind: at gap -1400 it is the player's
            // speed + 4000, capped at 95% of top. Ahead and in line it aims 512 below the player,
            // and the target never drops below 0.
            int chase = Math.min(topSpeed() * 95 / 100, player.speed + (600 - gap) * 2);
            boolean inLine = Math.abs(steer - player.steer) < params[7];
            approach(Math.max(0, gap > 0 && inLine ? player.speed - 512 : chase), delta);
        }
    }

    public void interact(Car player, int delta) {
        if (hitCooldown > 0) {
            hitCooldown -= delta;
        }
        int gap = gapTo(player);
        int side = steer - player.steer;
        if (carType == 4) {
            // Road objects vanish once a segment behind the player. They are hit only once, within
            // 300 along and 100 across, and the hit takes a quarter of the player's speed.
            if (gap < -1024) {
                active = false;
            } else if (phase == 0 && gap < 300 && gap > -300 && side < 100 && side > -100) {
                phase = 1;
                timer = 0;
                impactSpeed = player.speed;
                player.speed = player.speed * 3 / 4;
                RaceCanvas.onCollision(player, this);
            }
            return;
        }
        // The two boxes overlap within params[8] x 2 along the track and params[7] across.
        boolean touching = gap < params[8] * 2 && gap > -params[8] * 2 && side < params[7] && side > -params[7];
        if (carType == 3) {
            // busted: kept close without pulling away from it
            timer = gap < 800 && gap > -800 && side < 300 && side > -300 && player.speed <= speed ? timer + delta : 0;
            if (timer >= 2500) {
                RaceCanvas.pauseRace((byte) 0);
                player.state = 9;
                return;
            }
        }
        // The 600 ms hitCooldown stops one contact from counting as a fresh hit every frame.
        if (!touching || hitCooldown > 0) {
            return;
        }
        hitCooldown = 600;
        // playerRams holds when this car is ahead of the player (for the pursuer, ahead by
        // params[8]) or when the rival is attacking.
        boolean playerRams = gap >= (carType == 3 ? params[8] : 0) || state == 1;
        impactSpeed = playerRams ? player.speed - speed : speed - player.speed;
        if (impactSpeed < 0) {
            impactSpeed = -impactSpeed;
        }
        // Both speeds move toward their mean, the rammer a quarter of the impact below and the
        // other car a quarter above: player at 3000 behind a car at 2000 gives impact 1000, mean
        // 2500, car 2750, player 2250.
        int mean = (speed + player.speed) / 2;
        speed = mean + (playerRams ? impactSpeed / 4 : -impactSpeed / 4);
        player.speed = mean + (playerRams ? -impactSpeed / 4 : impactSpeed / 4);
        // Traffic loses half its speed, and the player's speed is kept from going negative.
        if (carType == 2) {
            speed = speed / 2;
            if (player.speed < 0) {
                player.speed = 0;
            }
        }
        // Each car is pushed 60 units sideways, away from the other.
        steer += side >= 0 ? 60 : -60;
        player.steer -= side >= 0 ? 60 : -60;
        if (playerRams) {
            // Only hits where playerRams holds deal damage, impact x 10 / params[6]; onCollision
            // receives the rammer first.
            damage(impactSpeed * 10 / params[6]);
            RaceCanvas.onCollision(player, this);
        } else {
            RaceCanvas.onCollision(this, player);
        }
    }

    private void damage(int amount) {
        // Damage counts only for rivals and the pursuer. At 0 the wreck actor's animation restarts
        // from frame 0, and a destroyed pursuer sets raceState 2. A rival's health is stored in
        // its stats row, so it persists while off screen.
        if (carType != 1 && carType != 3) {
            return;
        }
        int left = getHealth() - amount;
        if (left <= 0) {
            left = 0;
            timer = 0;
            int wreck = wreckActor();
            RaceCanvas.actorDone[wreck] = false;
            RaceCanvas.setActorAnim(wreck, 0);
            RaceCanvas.setActorFrame(wreck, 0);
            if (carType == 3) {
                RaceCanvas.raceState = 2;
            }
        }
        if (carType == 1) {
            stats[statIndex][4] = left;
        } else {
            health = left;
        }
    }

    private int wreckActor() {
        // The first rival slot wrecks as actor 6 and every other car as actor 8.
        return this == RaceCanvas.rivalCars[0] ? 6 : 8;
    }

    public void move(int delta) {
        lastSegment = segment;
        // A wrecked car brakes to a stop and is deactivated once 1.2 s have passed.
        if (getHealth() <= 0) {
            timer += delta;
            if (timer > 1200) {
                active = false;
            }
            approach(0, delta);
        }
        // Speed is distance per 2.5 s: 2560 over 1000 ms advances 1024, one segment.
        int advance = speed * delta / 2500;
        // travelled never wraps, so laps count, while segment and offset wrap around the loop. The
        // loops handle advances of several segments and reversing traffic.
        travelled += advance;
        int count = RaceCanvas.segmentCount;
        offset += advance;
        while (offset >= 1024) {
            offset -= 1024;
            segment = segment + 1 == count ? 0 : segment + 1;
        }
        while (offset < 0) {
            offset += 1024;
            segment = segment == 0 ? count - 1 : segment - 1;
        }
    }

    public int getHealth() {
        if (carType == 1) {
            return statIndex >= 0 ? stats[statIndex][4] : 0;
        }
        // Other types always report 1, so they never wreck.
        return carType == 3 ? health : 1;
    }

    public int relativePosition() {
        return travelled - RaceCanvas.playerCar.travelled;
    }

    public void tick() {
        // A hit road object stays 600 ms in phase 1, which draw shows as its animation, then goes.
        if (active && phase == 1) {
            timer += RaceCanvas.frameDelta;
            if (timer > 600) {
                active = false;
            }
        }
    }

    /** Projects this car with the camera data of slot and draws actor there (its wreck once destroyed). */
    private void drawActor(int slot, int actor, int anim, int palette) {
        // The slot's camera data is interpolated by offset / 1024 along the segment, and steer
        // shifts the car sideways.
        int x = RaceCanvas.slotX[slot] + RaceCanvas.slotDx[slot] * offset / 1024 + steer;
        int y = RaceCanvas.slotY[slot] + RaceCanvas.slotDy[slot] * offset / 1024;
        int z = RaceCanvas.slotDepth[slot] + RaceCanvas.slotDz[slot] * offset / 1024;
        // Depths under 200 are not drawn. Projection: screen x = 64 + x x 150 / z, scale 240000 /
        // z; at z 1200, x 300 lands at 101 with scale 200.
        if (z < 200) {
            return;
        }
        if (getHealth() <= 0) {
            actor = wreckActor();
            anim = 0;
            palette = 0;
        }
        RaceCanvas.actorPalette[actor] = (byte) palette;
        RaceCanvas.setActorAnim(actor, anim);
        RaceCanvas.drawSpriteScaled(actor, 64 + x * 150 / z, RaceCanvas.horizonLine - y * 150 / z, 240000 / z, 0);
    }

    public void draw(int slot) {
        if (carType == 2) {
            drawActor(slot, 7, 0, variant);
        } else if (carType == 4) {
            drawActor(slot, spriteIds[0], phase, 0);
        } else {
            drawActor(slot, carType == 1 ? 9 : spriteIds[0], 1, RaceCanvas.enemyCarPalette);
        }
    }

    public void drawPlayer(int slot) {
        // The boost sprite is drawn first, so the car covers it.
        if (boost > 0) {
            drawActor(slot, spriteIds[1], 0, 0);
        }
        drawActor(slot, spriteIds[0], 0, RaceCanvas.yourCarPalette);
    }

    public static void drawAll() {
        if (RaceCanvas.calloutTimer > 0) {
            RaceCanvas.drawText(RaceCanvas.getString(RaceCanvas.calloutTextId), 64, 36, 17);
        }
        // Mission 1 shows the rank out of all cars, enemies plus the player; mission 3 shows cars
        // destroyed out of the enemies.
        if (RaceCanvas.missionType == 1) {
            RaceCanvas.drawText(new StringBuffer().append(RaceCanvas.rankIndex + 1).append("/")
                    .append(RaceCanvas.enemyCount + 1).toString(), 124, 24, 24);
        } else if (RaceCanvas.missionType == 3) {
            RaceCanvas.drawText(new StringBuffer().append(RaceCanvas.carsDestroyed).append("/")
                    .append(RaceCanvas.enemyCount).toString(), 124, 24, 24);
        }
    }

    public void dispose() {
        for (int i = 0; i < spriteIds.length; i++) {
            // Releases this car's sprite slots by marking their actor kind -1.
            RaceCanvas.actorKind[spriteIds[i]] = -1;
        }
    }
}
