/**
 * Simulates one car on a looped track, where a position is a segment index, a fraction from 0 to
 * 1023 inside that segment, and a sideways offset. For the player, update reads the keys;
 * updatePhysics then turns target speed, steering and segment slope into speed, offset, travel
 * along the track and airborne motion, and updateMode plays out the timed modes that collisions
 * start. resolveCollision handles car-to-car hits and collideTrack handles hits with the roadside,
 * and both pick a mode through setMode or setModeNow. updateAi drives a rival through its aiState
 * machine using the shared lane arrays, the tables and respawn. Many fields are static and shared
 * by every instance, including player health, the crash phases, the lane scratch arrays and the
 * steering values, so a call on one racer can change what another sees.
 */
public final class Racer {

	/**
	 * Player health. health() returns it only for Game.player and returns 100 for any other racer,
	 * and damage lowers it only for the player. updateMode sets it back to 100 when a respawn
	 * finishes.
	 */
	public static int health;
	/**
	 * These are the player's crash phases inside mode 9. updateMode sets destroyed when health
	 * runs out, turns it into respawning after 1600 ms, and later clears respawning with a full
	 * setPosition reset. While either flag is set, update returns at once, and drawPlayer draws
	 * nothing while respawning is set.
	 */
	public static boolean respawning = false;
	public static boolean destroyed = false;

	/**
	 * Kind 0 is the player: advance and setPosition touch Game's steering state only for it. Kind
	 * 1 gets rival treatment: steering is zeroed unless forceSteer is set, a lane label is drawn,
	 * and the car respawns after a wreck.
	 */
	public byte kind;
	/**
	 * Bit 1 is set while the brake key is held or the race is over, bit 2 while airborne, and bit
	 * 4 while off the road, as updateMode sets it from isSliding.
	 */
	public int flags;

	public boolean active;

	/**
	 * setPosition leaves -1 here. updateAi uses 0 for cruising, 1 for running near the player, 3
	 * for waiting ahead and 4 for waiting behind. State 4 also turns off car-to-car collisions and
	 * the lane label.
	 */
	public int aiState;
	/**
	 * Row of aiTable used for this rival, or -1 after setPosition. drawCar skips a kind 1 car
	 * whose lane is negative.
	 */
	public int lane;

	/**
	 * One-shot permission for a kind 1 racer to keep its steering input in the next updatePhysics
	 * call, which always clears it.
	 */
	public static boolean forceSteer;

    /**
     * Index 0 is the time to full lock and 1 the time to return straight (both divisors), 2 is the
     * steering rate and skid threshold, 3 the steer value, 4 the push strength in percent, 5 the
     * width, 6 the length along the track, and 10 and 11 are drawing offsets.
     */
    public short[] stats;
    /**
     * Index 0 is the braking rate and index 1 the acceleration rate, as read by getBrakeRate and
     * getAcceleration.
     */
    public int[] rates;
    /**
     * Target speed per gear, read at gear + 1, so gear -1 (braking) reads speeds[0] and gear 0
     * reads speeds[1].
     */
    public int[] speeds;
    public byte gear;
    /**
     * Speed along the track. moved = speed * deltaTime / 2560 gives the fraction units covered in
     * a frame, so speed 2560 over 1000 ms covers 1000 units.
     */
    public int speed;
    public int speedDelta;
    public int moved;
    public int targetSpeed;
    /**
     * Steering build-up, kept between -32768 and 32768. It grows by turnSpeed while steering and
     * falls by turnChange when the player lets go.
     */
    public int angleSpeed;
    /**
     * Size of the current steering input. It scales lateral in updatePhysics.
     */
    public int steerAmount;
    /**
     * Sideways movement worked out for this frame. For rivals it is added to offset. For the
     * player, updateMode adds it to a wrecked car's offset.
     */
    public int lateral;
    /**
     * The last frame's lateral. resolveCollision uses its sign to decide which of two side-by-side
     * cars is pushing.
     */
    public int lastAngle;
    /**
     * Signed skid level from -2 to 2. collideTrack uses it to widen or narrow crash checks, and a
     * full player skid (2) sets a fixed push strength.
     */
    public byte skid;
    /**
     * The prev values are copied at the start of updatePhysics. The collision code compares them
     * with the current ones to catch cars that crossed each other within one frame.
     */
    public int segment;
    public int prevSegment;
    public int offset;
    public int prevOffset;
    public int fraction;
    public int prevFraction;
    /**
     * Height above the track's zero level. airY = altitude minus the ground height under the car,
     * and it is drawn as the car's lift.
     */
    public int altitude;
    /**
     * Highest altitude reached in the current flight.
     */
    public int apexY;
    public int airY;
    /**
     * Upward push while airborne, scaled by 256. It drains every frame, faster while rising.
     * airLiftStart keeps the take-off value for the bounce after landing.
     */
    public int airLift;
    public int airLiftStart;
    /**
     * Milliseconds spent in the current flight. The landing speed loss depends on it.
     */
    public int airTime;
    /**
     * Bounces done since take-off. Values 0 and 1 are used. It also multiplies how fast airLift
     * drains.
     */
    public int airJumps;
    /**
     * Wall-clock time of the latest take-off. After one second in the air, camera height follows
     * the car.
     */
    public static long takeOffTime;
    public int pitch;
    /**
     * After updatePhysics: 0 when pitch is negative (or during the bonus window), 1 when pitch is
     * level, 2 when pitch is positive.
     */
    public byte tilt;
    public int verticalSpeed;
    /**
     * Set on touchdown and cleared by drawPlayer, which draws the landing sprite once.
     */
    public boolean justLanded;
    /**
     * 0 is normal driving, 1 a shove along the track after a rear-end hit, 2 the car that was hit,
     * 3 and 4 a sideways push, 5 and 6 a bounce off a wall or object, 7 and 8 a wreck, and 9 a
     * crash.
     */
    public byte mode;
    public int modeTimer;
    /**
     * Strength of the current mode's shove, which updateMode hands to shiftLane as actionSpeed.
     */
    public int modeSpeed;
    /**
     * Marks the pusher in a side hit. When the mode ends, it gets no cooldown, and drawPlayer
     * draws it as if in mode 0.
     */
    public boolean recoiling;
    /**
     * When set, updatePhysics negates speed after the speed update so the move runs backwards,
     * then negates it again at the end so the stored speed stays positive.
     */
    public boolean reverse;
    /**
     * Time counter in state 1, compared with aiTable[lane][2]. -1 means not started.
     */
    public int chaseTimer;
    /**
     * Milliseconds since the last overtake attempt. Once it reaches aiTable[lane][3], state 0
     * heads for the player's lane.
     */
    public int waitTimer;
    /**
     * Milliseconds during which a pushed rival keeps its current offset in state 1. It is set to
     * 200 when a push ends.
     */
    public int cooldown;
    /**
     * In state 4, it rises while the player is fast and falls three times as fast otherwise. The
     * car comes back once it is at or below zero.
     */
    public int recoverTimer;
    /**
     * Entity handles from Game.allocEntity. dispose marks each freed one as -1.
     */
    public int[] sprites;

    /**
     * One row per lane: 0 is a speed factor out of 256, 2 a chase time limit, 3 the wait before
     * overtaking, 4 is copied from 5 by copyRank, and 6 is the label text offset.
     */
    public static int[][] aiTable;
    public static int[][] spawnTable;
    public static int[][] bonusTable;
    /**
     * One row per raceClass: 0 and 1 are the lowest and highest lane speeds, 2 a random range, 3 a
     * curve penalty and 4 a rank bonus.
     */
    public static int[][] levelTable;
    /**
     * Lean from -4 to 4, taken from how far the smoothed steering lags the heading. drawPlayer
     * adds it to the base frame 3.
     */
    public static byte leanDir;
    /**
     * Scratch data shared by every racer and refilled by updateLanes. Only the first laneCount
     * entries are valid, and the arrays hold 4.
     */
    public static int[] lanePositions = new int[4];
    public static boolean[] laneBlocked = new boolean[4];
    public static boolean[] laneFree = new boolean[4];
    public static int laneCount;
    /**
     * Lane this racer and the player were last found in. findLane keeps the old value when a car
     * sits across two lanes.
     */
    public static int targetLane;
    public static int playerLane;
    public static Racer[] racers = new Racer[16];
    /**
     * Set by isSliding: 2 when just past ±340, 1 when past it by more than half the car's width.
     */
    public static byte offRoadLevel;
    /**
     * The player's steering this frame (±stats[3] or 0). drift adds up every sideways shiftLane
     * move.
     */
    public static int steer = 0;
    public static int drift = 0;

    /**
     * Gets one entity slot per sprite. With spriteCount 0 or less, sprites stays null, which
     * dispose allows for. rates and speeds always get 7 entries.
     */
    public Racer(int kind, int spriteCount) {

        this.kind = (byte)kind;
        if (spriteCount > 0) {
            sprites = new int[spriteCount];
            for (int j = 0; j < spriteCount; j++)
                sprites[j] = Game.allocEntity(-1);

        } else {
            sprites = null;
        }
        rates = new int[7];
        speeds = new int[7];
    }

    /**
     * x and width are sideways, delta and height are along the track. A hit needs sideways overlap
     * and an along-track gap smaller than the car lengths.
     */
    public final boolean isHit(int x, int width, int prevX, int otherX, int otherWidth, int otherPrevX, int delta, int prevDelta,
            int height, int otherHeight) {

        int halfWidth = width >> 1;
        int otherHalfWidth = otherWidth >> 1;
        boolean hit = true;

        // Overlap means the centres are within the sum of the half widths: widths 40 and 40 at x 0
        // and 35 give 20 >= 15 and -20 <= 55. The last two tests catch cars that swapped sides
        // during the frame.
        if (x + halfWidth >= otherX - otherHalfWidth && x - halfWidth <= otherX + otherHalfWidth || prevX > otherPrevX && x <= otherX || prevX < otherPrevX && x >= otherX) {
            // With delta 100 and otherHeight 80, the cars are too far apart along the track. A
            // negative delta is checked against this car's own height.
            if (delta >= 0 && delta >= otherHeight || Math.abs(delta) >= height) {
                hit = false;
                // A gap that went from zero or more to negative means one car drove through the
                // other in this frame, so it still counts as a hit.
                if (prevDelta >= 0 && delta < 0)
                    hit = true;
            }
            return hit;
        }
        return false;
    }

    public final boolean resolveCollision(Racer otherRacer, int segmentDelta) {

        // Once the race is over, outside practice, cars pass through each other.
        if (!Game.practice && Game.lap > 3)
            return false;

        // 2048 is two segments. Beyond that, the exact test is skipped.
        if (Math.abs(trackGap(this, otherRacer)) >= 2048)
            return false;

        // A car in the air and a car on the ground never touch. Two airborne cars can.
        boolean thisAirborne = (flags & 2) != 0;
        boolean otherAirborne = (otherRacer.flags & 2) != 0;

        if (thisAirborne && !otherAirborne || !thisAirborne && otherAirborne)
            return false;

        if (aiState == 4 || otherRacer.aiState == 4)
            return false;

        short thisWidth = stats[5];
        short thisHeight = stats[6];
        int thisX = offset;
        int otherX = otherRacer.offset;
        int gap = trackGap(this, otherRacer);
        int prevGap = prevTrackGap(this, otherRacer);

        short otherWidth = otherRacer.stats[5];
        short otherHeight = otherRacer.stats[6];

        // The widths come from stats[5] and the lengths from stats[6]. The gap is this racer minus
        // the other along the track.
        if (isHit(thisX, thisWidth, prevOffset, otherX, otherWidth, otherRacer.prevOffset, gap, prevGap, thisHeight, otherHeight)) {
            if (gap != 0) {
                // Rear-end hit along the track.
                if (mode == 1 || otherRacer.mode == 1)
                    return false;

                Racer thisRacer = this;
                Racer otherChar = otherRacer;

                // A reversing car that rams another makes the other crash (mode 9) and stops dead
                // itself.
                if (thisRacer.reverse) {
                    otherChar.setModeNow(9, true);
                    thisRacer.speed = 0;
                    thisRacer.setModeNow(1, true);
                } else if (thisRacer.mode != 1) {
                    if (kind == 1)
                        thisRacer.modeSpeed = 1666;

                    // The loss depends on the player's gear and only applies while Game.gameTime is
                    // below 800. Otherwise it stays at 8.
                    byte currentGear = Game.player.gear;
                    int healthLoss = 8;

                    if (currentGear >= 1 && Game.gameTime < 800) {
                        if (currentGear == 1) {
                            healthLoss = 25;
                        } else if (currentGear == 2) {
                            healthLoss = 50;
                        } else {
                            healthLoss = 100;
                        }
                    }

                    // Costs only the player 5 health, since damage ignores other racers.
                    thisRacer.damage(0);

                    // The other car loses healthLoss * 100 / health percent of its speed. At gear
                    // 2 early in the race with health 80: 50 * 100 / 80 = 62, so 38% is left.
                    // Health below the loss stops it.
                    if (thisRacer.health() < healthLoss) {
                        otherChar.slowDown(100);
                    } else {
                        otherChar.slowDown(healthLoss * 100 / thisRacer.health());
                    }

                    // A hit that empties health turns into a wreck thrown away from the other
                    // car's side (7 or 8) instead of a shove.
                    if (thisRacer.health() <= 0) {
                        modeSpeed = 233;
                        thisRacer.setModeNow(thisX > otherX ? 8 : 7, true);
                    } else {
                        thisRacer.setModeNow(1, true);
                    }

                    // This car takes on the other's reduced speed. The other is then slowed again
                    // by 5%, or by 10% when this is a rival.
                    thisRacer.speed = otherChar.speed;
                    otherChar.setModeNow(2, true);

                    if (thisRacer.kind != 1) {
                        otherChar.speed = otherChar.speed * 95 / 100;
                    } else {
                        otherChar.speed = otherChar.speed * 90 / 100;
                    }
                }

                // Puts this car one length of the other car ahead of it along the track, so the
                // pair no longer overlaps and the next frame does not collide again.
                short otherLength = otherChar.stats[6];
                thisRacer.placeAt(otherChar.segment, otherChar.fraction, otherLength);
            } else if (gap == 0) {
                // Side-by-side hit: decide who pushes whom.
                int thisLast = lastAngle;
                int otherLast = otherRacer.lastAngle;

                // A car is pushing when its last sideways move points at the other car, which is
                // judged from the prev offsets. Equal prev offsets make both count as pushing.
                boolean otherPushing = otherRacer.prevOffset == prevOffset || otherRacer.prevOffset < prevOffset && otherLast > 0 || otherRacer.prevOffset > prevOffset && otherLast < 0;
                boolean thisPushing = otherRacer.prevOffset == prevOffset || otherRacer.prevOffset < prevOffset && thisLast < 0 || otherRacer.prevOffset > prevOffset && thisLast > 0;

                Racer pusher;
                Racer pushed;

                // If neither is pushing, a moving car beats a still one. Otherwise the other car
                // is chosen.
                if (!thisPushing && !otherPushing) {
                    pusher = otherLast == 0 && thisLast != 0 ? this : otherRacer;
                    pushed = otherLast == 0 && thisLast != 0 ? otherRacer : this;
                } else if (thisPushing && !otherPushing) {
                    pusher = this;
                    pushed = otherRacer;
                } else if (!thisPushing && otherPushing) {
                    pusher = otherRacer;
                    pushed = this;
                } else {
                    // If both push, the larger absolute angleSpeed wins, and a tie goes to the
                    // other car.
                    pusher = Math.abs(otherRacer.angleSpeed) >= Math.abs(angleSpeed) ? otherRacer : this;
                    pushed = Math.abs(otherRacer.angleSpeed) >= Math.abs(angleSpeed) ? this : otherRacer;
                }

                // The pushed car moves away from the pusher: mode 3 shifts the offset up, mode 4
                // down. The pusher gets the opposite mode.
                int pushedMode = pushed.prevOffset > pusher.prevOffset ? 3 : 4;
                int pusherMode = pushed.prevOffset > pusher.prevOffset ? 4 : 3;

                // (233 + 233 * |angleSpeed| / 32768) * stats[4] / 100. At half lock with stats[4]
                // 100 this is 233 + 116 = 349, and with no steering it is 233.
                pushed.modeSpeed = 233;
                pushed.modeSpeed *= Math.abs(pusher.angleSpeed);
                pushed.modeSpeed /= 32768;
                pushed.modeSpeed += 233;
                pushed.modeSpeed *= pusher.stats[4];
                pushed.modeSpeed /= 100;

                // A player in a full skid always pushes with strength 500, however hard it steers.
                if (pusher == Game.player && Math.abs(pusher.skid) == 2) {
                    pushed.modeSpeed = 500;
                }

                // Only the player loses health here, 5 per call. The pusher also loses half its
                // speed.
                pushed.damage(0);
                pusher.damage(0);
                pusher.slowDown(50);

                // A pusher with no health left wrecks in place, at the pushed car's offset.
                if (pusher.health() <= 0) {
                    pusher.setModeNow(pushedMode == 3 ? 7 : 8, true);
                    pusher.modeSpeed = 333;
                    pusher.offset = pushed.offset;
                }

                if (pushed.health() <= 0) {
                    pushed.setModeNow(pushedMode == 3 ? 8 : 7, true);
                    pushed.modeSpeed = 333;
                } else {
                    pushed.setModeNow(pushedMode, true);
                    pushed.recoiling = false;
                    // The pusher only recoils if it still has health.
                    if (pusher.health() > 0) {
                        pusher.setModeNow(pusherMode, true);
                        // The pusher recoils at a quarter of the pushed racer's speed. recoiling
                        // marks it as the recoiling side, so it gets no cooldown when the mode
                        // ends.
                        pusher.modeSpeed = pushed.modeSpeed / 4;
                        pusher.recoiling = true;
                    }
                }
                pusher.angleSpeed = 0;
                // The pushed car is moved by the larger full width plus 10, which is at least the
                // sum of both half widths, so the two cars end up apart.
                short xWidth = pusher.stats[5];
                if (pusher.stats[5] < pushed.stats[5])
                    xWidth = pushed.stats[5];

                if (pusher.prevOffset > pushed.prevOffset) {
                    pushed.offset = pusher.offset - xWidth - 10;
                } else {
                    pushed.offset = pusher.offset + xWidth + 10;
                }
                // Copying offset into prevOffset stops the next frame's crossing test in isHit
                // from reading the move as the cars passing through each other.
                pushed.prevOffset = pushed.offset;
                pushed.angleSpeed = 0;
            }
            return true;
        }

        return false;
    }

    /**
     * Either range may be given in any order and is swapped first. The test is not symmetric:
     * touching at min == otherMax is no overlap, but max == otherMin is. For example, (10, 0, 5,
     * 20) becomes 0..10 against 5..20, which overlap.
     */
    public static final boolean overlaps(int min, int max, int otherMin, int otherMax) {
        if (min > max) {
            int swap = min;
            min = max;
            max = swap;
        }
        if (otherMin > otherMax) {
            int swap = otherMin;
            otherMin = otherMax;
            otherMax = swap;
        }
        if (min < otherMax && max >= otherMin) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asking for the current mode again does nothing, so a car held against a wall does not
     * restart its bounce every frame.
     */
    public final void setMode(int newMode) {
        if (newMode == mode)
            return;
        // For the player the mode is used as given, with a fixed strength for a crash (1500) or a
        // wall bounce (333). All steering state is cleared so the bounce is not countered.
        if (this == Game.player) {
            if (newMode == 9) {
                modeSpeed = 1500;
            } else if (newMode == 5 || newMode == 6) {
                modeSpeed = 333;
            }
            angleSpeed = 0;
            lateral = 0;
            steerAmount = 0;
            setModeNow(newMode, true);
            return;
        }
        // While the player is crashed, other racers ignore these requests.
        if (Game.player.mode == 9)
            return;
        // Any mode asked for a rival becomes a wreck toward its own side: an offset of -30 is
        // pinned to -trackSpan and given mode 8, and a positive one goes to +trackSpan with mode
        // 7.
        int edge = Game.trackSpan;
        if (offset < 0) {
            offset = -edge;
            setModeNow(8, true);
        } else {
            offset = edge;
            setModeNow(7, true);
        }
        modeSpeed = 333;
        damage(0);
    }

    /**
     * Checks this racer against the walls and roadside objects of its segment and sets a bounce or
     * crash mode through setMode. Walls are tested first, and a wall hit ends the check.
     */
    public final void collideTrack(int deltaTime) {
        boolean isPlayer = this == Game.player;
        if (!Game.practice && Game.lap > 3)
            return;
        int halfWidth = stats[5] / 2;
        // Bits 2–3 of segmentTypes select the walls: 3 means both, 2 left only, 1 right only.
        int walls = (Game.segmentTypes[segment] & 0xc) >> 2;
        boolean leftWall = walls == 3 || walls == 2;
        boolean rightWall = walls == 3 || walls == 1;
        // The limits keep the car's edge, not its centre, inside ±trackSpan.
        int leftLimit = -Game.trackSpan / 1 + halfWidth;
        int rightLimit = -leftLimit;
        if (offset < leftLimit && leftWall) {
            offset = leftLimit;
            setMode(5);
            return;
        }
        if (offset > rightLimit && rightWall) {
            offset = rightLimit;
            setMode(6);
            return;
        }
        // The car's sideways span is taken over both this frame's and last frame's offset, so a
        // car that jumped over a thin object in one frame still hits it.
        int left = (offset <= prevOffset ? offset : prevOffset) - halfWidth;
        int right = (offset >= prevOffset ? offset : prevOffset) + halfWidth;
        // When this segment has no object, the previous segment's object is checked too.
        // fromPrevious then skips the shaped parts and keeps only the whole-segment codes.
        short object = Game.segmentCode[segment];
        boolean fromPrevious = false;
        if (object == 0 && segment > 0 && (object = Game.segmentCode[segment - 1]) != 0) {
            fromPrevious = true;
        }
        if (object != 0) {
            // The top four bits give the object type, 0x800 mirrors it to the other side, and the
            // low 11 bits index partStart, partCounts and partShapes. The shaped parts are tested
            // only for the player.
            int type = object & 0xf000;
            boolean sliding = (flags & 4) != 0;
            int mirrored = object & 0x800;
            int index = object & 0x7ff;
            if (type == 20480 && isPlayer) {
                // partStart layout: bits 0–6 and 7–13 are the two part indices that collide.
                // Bits 14–15 are solid: 1 crashes, 2 blocks, 3 does both.
                int info = Game.partStart[index];
                int partA = (info & 0x7f) >> 0;
                int partB = (info & 0x3f80) >> 7;
                int solid = (info & 0xc000) >> 14;
                boolean blocks = solid == 2 || solid == 3;
                boolean crashes = solid == 1 || solid == 3;
                // Only the two parts named in partStart are solid. The other parts of the object
                // are only drawn.
                for (int part = 0; part < Game.partCounts[index]; part++) {
                    if (part == partA || part == partB) {
                        short[] shape = Game.partShapes[index][part];
                        // passing is false only late in the same segment (fraction above 512 with
                        // no segment change), so a car already past an object is blocked rather
                        // than crashed.
                        boolean passing = !(prevSegment == segment && fraction > 512);
                        // Shape type 3 with zero depth and equal ends is a post at one offset, x =
                        // shape[1].
                        if (shape[0] == 3 && !fromPrevious) {
                            short depth = shape[2];
                            int x = shape[1];
                            short x2 = shape[3];
                            // Mirrored objects are tested at -x.
                            if (depth == 0 && x == x2) {
                                if (mirrored != 0) {
                                    x = -x;
                                }
                                if (solid != 0 && left <= x && right >= x) {
                                    boolean crashed = false;
                                    // A car that is skidding only crashes if its centre is within
                                    // 50 of the post. A car that is not skidding crashes on any
                                    // overlap.
                                    if (passing && (skid == 0 || offset > x - 50 && offset < x + 50) && crashes) {
                                        setMode(9);
                                        crashed = true;
                                    }
                                    if (!crashed && blocks) {
                                        // Blocking puts the car on the side it came from, half its
                                        // width away, and bounces it away from the post.
                                        if (prevOffset < x) {
                                            offset = x - halfWidth;
                                            prevOffset = offset;
                                            setMode(6);
                                        } else {
                                            offset = x + halfWidth;
                                            prevOffset = offset;
                                            setMode(5);
                                        }
                                    }
                                }
                            }
                        } else if (shape[0] == 1 && !fromPrevious) {
                            // Shape type 1 is a strip from shape[1] to shape[1] + shape[3].
                            // Mirroring negates both ends, and overlaps accepts them in either
                            // order.
                            int start = shape[1];
                            int end = start + shape[3];
                            short depth = shape[2];
                            if (mirrored != 0) {
                                start = -start;
                                end = -end;
                            }
                            // The crash and skid rules here are the same as for the post, with the
                            // ±50 window tested as a range.
                            if (depth == 0 && solid != 0 && overlaps(left, right, start, end)) {
                                boolean crashed = false;
                                if (passing && (skid == 0 || overlaps(offset - 50, offset + 50, start, end)) && crashes) {
                                    setMode(9);
                                    crashed = true;
                                }
                                if (!crashed && blocks) {
                                    // The car is pushed out by half its width plus half the strip
                                    // length, measured from start.
                                    if (prevOffset < start) {
                                        offset = start - halfWidth - shape[3] / 2;
                                        prevOffset = offset;
                                        setMode(6);
                                    } else {
                                        offset = start + halfWidth + shape[3] / 2;
                                        prevOffset = offset;
                                        setMode(5);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (object == 4096 && fraction < 512) {
                // In the first half of a code 4096 segment, a car flagged as sliding crashes.
                if (sliding) {
                    setMode(9);
                    return;
                }
            } else if ((object == 4097 || object == 4096 && fraction >= 512) && isSliding()) {
                // In code 4097, or the second half of 4096, a car off the road is pinned to the
                // road edge on its own side and bounced back inward.
                offset = (Game.trackSpan - (stats[5] >> 1)) * (offset > 0 ? 1 : -1);
                if (offset > 0) {
                    setMode(6);
                    return;
                }
                setMode(5);
            }
        }
    }

    /**
     * Same as setModeNow without the hold, so a crash started here does not freeze the race.
     */
    public final void changeModeQuiet(int newMode) {
        setModeNow(newMode, false);
    }

    /**
     * A timer of -1 marks a mode as just entered. updateMode uses it to play the crash sound once
     * and to start modes 3 to 6 at zero. With hold set, the player's crash (mode 9) also holds the
     * race from 0 until Game puts the car back on the road. A quiet change has no hold.
     */
    public final void setModeNow(int newMode, boolean hold) {
        // Every mode change resets modeTimer to -1, so updateMode always sees a fresh start.
        mode = (byte)newMode;
        modeTimer = -1;
        if (hold && newMode == 9 && this == Game.player) {
            Game.playerFrozen = true;
            Game.frozenTime = 0;
        }
    }

    /**
     * Sets the sprite's sequence and picks the frame from elapsed time. It returns true once the
     * last frame is reached, or at once if the sprite slot is free.
     */
    public final boolean stepAnimation(int sprite, int anim, int x, int y, int time, int duration) {
        if (Game.entityType[sprite] == -1)
            return true;
        boolean finished = false;
        Game.setEntitySeq(sprite, anim);
        int frames = Game.animFrameCounts[Game.entityType[sprite]][Game.entityAnim[sprite]] & 0xff;
        int frame;
        // frame = time * frames / duration, held at the last frame. With 8 frames over 400 ms,
        // time 210 gives frame 4, and time 400 gives 8, which is held at 7 and reported as
        // finished.
        if ((frame = time * frames / duration) > frames - 1) {
            frame = frames - 1;
            finished = true;
        }
        Game.setEntityFrame(sprite, frame);
        Game.playEntity(sprite, x, y);
        return finished;
    }

    /**
     * Projection: the segment's camera-space point is interpolated by fraction/1024. The screen
     * centre is x 64 and the focal length is 128. scale is 327680/depth, so depth 1280 gives 256.
     */
    public final void drawCar(int slot) {
        // Clip to the road view before any early return, so later drawing stays inside it.
        Game.graphics.setClip(0, 18, 128, 92);
        if (!active || kind == 1 && lane < 0)
            return;
        // Slot values describe where this segment sits relative to the camera. Adding
        // fraction/1024 of the per-segment change places the car inside the segment.
        int x = Game.slotDx[slot] * fraction / 1024 + offset + Game.slotLateral[slot];
        int depth = Game.slotDz[slot] * fraction / 1024 + Game.slotDepth[slot];
        int height = Game.slotDy[slot] * fraction / 1024 + Game.slotHeight[slot];
        // A depth of 0 is turned into 1 so the projection never divides by zero.
        if (depth == 0)
            depth = 1;
        int screenX = 64 + x * 128 / depth;
        int screenY = Game.screenBase - height * 128 / depth;
        int scale = 327680 / depth;
        boolean wrecked = mode == 7 || mode == 8 || health() <= 0;
        int frame = 0;
        // Rivals draw their body through entity 10 with their own palette. A wreck hides the body
        // after 80 ms, and frame 11 or 9 is used from then on.
        if (kind == 1) {
            frame = 3;
            if ((mode == 7 || mode == 8) && modeTimer >= 80)
                frame = mode == 7 ? 11 : 9;
            if (!wrecked || modeTimer < 80) {
                Game.entityPalette[10] = (byte)Game.rivalPalette;
                Game.setEntitySeq(10, frame);
                Game.playEntityScaled(10, screenX, screenY, scale, 0);
            }
        }
        int carHeight = height + airY;
        int carY = Game.screenBase - carHeight * 128 / depth;
        // After 80 ms a wreck is drawn with the player's second sprite at the car's lifted height,
        // and nothing else is drawn.
        if (wrecked && modeTimer >= 80) {
            Game.setEntitySeq(Game.player.sprites[1], frame);
            Game.playEntity(Game.player.sprites[1], screenX, carY);
            return;
        }
        if (kind == 1) {
            // Push and wreck modes play a 400 ms animation on the player's second sprite.
            // Sequences 13 to 16 match modes 3, 4, 7 and 8.
            if (mode == 3 || mode == 4 || mode == 7 || mode == 8) {
                int anim = 0;
                if (mode == 3)
                    anim = 13;
                else if (mode == 4)
                    anim = 14;
                else if (mode == 7)
                    anim = 16;
                else if (mode == 8)
                    anim = 15;
                if (modeTimer < 400)
                    stepAnimation(Game.player.sprites[1], anim, screenX, carY, modeTimer, 400);
            }
            if (kind != 0 && aiState != 4)
                drawIndicator(slot);
        }
    }

    /**
     * Draws a rival's label above the car, using the same projection as drawCar plus airY.
     */
    public final void drawIndicator(int slot) {
        // Shown only before the race ends, while active and with a lane, unless in practice.
        if (!(Game.lap <= 3 && active && lane >= 0 || Game.practice))
            return;
        int x = Game.slotDx[slot] * fraction / 1024 + offset + Game.slotLateral[slot];
        int depth = Game.slotDz[slot] * fraction / 1024 + Game.slotDepth[slot];
        int height = Game.slotDy[slot] * fraction / 1024 + Game.slotHeight[slot] + airY;
        if (depth == 0)
            depth = 1;
        int screenX = 64 + x * 128 / depth;
        int screenY = Game.screenBase - height * 128 / depth;
        int scale = 327680 / depth;
        if (health() > 0) {
            // distanceTo is positive when this car is ahead, so the label shows unless the rival
            // is more than 250 behind the player.
            if (kind == 1 && distanceTo(Game.player) >= -250 && kind == 1) {
                int lift;
                // Larger (closer) cars get their label lifted higher. Scale 200 falls in the 175
                // band and gives lift 25.
                if (scale >= 448)
                    lift = 45;
                else if (scale >= 175)
                    lift = 25;
                else if (scale >= 75)
                    lift = 12;
                else
                    lift = 6;
                Game.drawText(Game.getText(118 + aiTable[lane][6]), screenX - 8, screenY - lift, 0);
            }
        }
    }

    /**
     * The player is always drawn at screen x 64. Only the height comes from the projection.
     * Nothing is drawn during the respawn phase.
     */
    public final void drawPlayer(int slot) {
        if (respawning)
            return;
        Game.useFlags = true;
        Game.graphics.setClip(0, 18, 128, 91);
        // The palette follows progress[0], halved.
        Game.entityPalette[sprites[0]] = (byte)(Game.progress[0] / 2);
        int depth = Game.slotDz[slot] * fraction >> 10;
        int height = Game.slotDy[slot] * fraction / 1024;
        depth += Game.slotDepth[slot];
        height += Game.slotHeight[slot];
        int shadowY = Game.screenBase - height * 128 / depth;
        boolean landing = false;
        // In the air, a shadow is drawn at ground level with sprites[1], leaning the opposite way.
        if ((flags & 2) != 0) {
            Game.setEntitySeq(sprites[1], 2 - leanDir);
            Game.playEntity(sprites[1], 64, shadowY);
        }
        // A landing is handled once. In any other frame, steering that is not a full ±stats[3]
        // resets gear to 0 and clears bonusTimer.
        if (justLanded) {
            justLanded = false;
            landing = true;
        } else if (Math.abs(steer) != stats[3]) {
            gear = 0;
            Game.bonusTimer = 0;
        }
        int carHeight = height + airY;
        int carY = Game.screenBase - carHeight * 128 / depth;
        // Bit 1 (brake) uses frame 0. Otherwise the frame is 3 + leanDir, so a lean of -2 gives
        // frame 1.
        int frame = (flags & 1) != 0 ? 0 : 3 + leanDir;
        if (mode != 0 && !recoiling) {
            if (mode == 1) {
                Game.setEntitySeq(sprites[0], frame);
                Game.playEntity(sprites[0], 64, carY);
            } else if (mode != 3 && mode != 4) {
                if (mode != 5 && mode != 6) {
                    if (mode == 2) {
                        Game.setEntitySeq(sprites[0], (flags & 1) != 0 ? 0 : 3 + leanDir);
                        Game.playEntity(sprites[0], 64, carY);
                    } else if (mode == 9) {
                        Game.setEntitySeq(sprites[0], 8);
                        Game.playEntity(sprites[0], 64, carY);
                    }
                } else {
                    // A wall bounce first shows a hard lean (frame 4 for mode 5, frame 2 for mode
                    // 6) for 175 ms, then forces leanDir back one step toward centre.
                    int bumpFrame;
                    if (modeTimer < 175) {
                        if (mode == 5)
                            bumpFrame = 4;
                        else
                            bumpFrame = 2;
                    } else {
                        if (mode == 5)
                            leanDir = -1;
                        else
                            leanDir = 1;
                        bumpFrame = (flags & 1) != 0 ? 0 : 3 + leanDir;
                    }
                    Game.setEntitySeq(sprites[0], bumpFrame);
                    Game.playEntity(sprites[0], 64, carY);
                }
            } else {
                int pushFrame;
                // A push shows a hard lean for its first 200 ms, then frames chosen by tilt, five
                // apart.
                if (modeTimer >= 0 && modeTimer < 200) {
                    pushFrame = 2;
                    if (mode == 3)
                        pushFrame = 4;
                } else {
                    pushFrame = tilt * 5 + 3;
                    if (mode == 4)
                        pushFrame = tilt * 5 + 1;
                }
                Game.setEntitySeq(sprites[0], pushFrame);
                Game.playEntity(sprites[0], 64, carY);
            }
        } else {
            // Frame 9 is used when the shown speed rounds to 0. That is speed * 72 / 2560 in
            // metric and speed * 44 / 2560 otherwise, so metric speeds below 36 count as zero.
            if (Game.player.speed * (Game.metric ? 36 : 22) * 2 / 2560 == 0)
                Game.setEntitySeq(sprites[0], 9);
            else
                Game.setEntitySeq(sprites[0], frame);
            Game.playEntity(sprites[0], 64, carY);
        }
        // Above speed 3555, on the ground and inside the lateral limit, sequence 27 is drawn at
        // both sides, stats[10] apart from centre.
        if (Game.player.speed > 3555 && !Game.playerFrozen && (Game.player.flags & 2) == 0 && Math.abs(Game.lateralPos) < Game.lateralLimit) {
            short spread = stats[10];
            Game.setEntitySeq(sprites[2], 27);
            Game.playEntity(sprites[2], 64 + spread, carY + 5);
            Game.playEntity(sprites[2], 64 - spread - 5, carY + 5);
        }
        if (landing) {
            int shift = 0;
            // The landing sprite is shifted by stats[11] toward the side of the current lean
            // frame, taken mod 5.
            if (Game.entityAnim[sprites[0]] % 5 < 2)
                shift = 0 - stats[11];
            else if (Game.entityAnim[sprites[0]] % 5 > 2)
                shift = 0 + stats[11];
            Game.playEntity(sprites[1], 64 + shift, carY + 0);
        }
        Game.useFlags = false;
    }

    /**
     * Puts the car at a base position and moves it distance units along the track, wrapping across
     * segments. For the player, advance also turns the heading.
     */
    public final void placeAt(int segment, int fraction, int distance) {
        this.segment = segment;
        this.fraction = fraction;
        advance(distance);
        // moved is the fraction difference only. It can be negative or off by whole segments when
        // the move wraps.
        moved = this.fraction - prevFraction;
    }

    /**
     * Positive when this racer is ahead of the other, negative when behind. The wrap rule is the
     * same as in trackGap.
     */
    public final int distanceTo(Racer other) {
        int diff;
        if (Math.abs(diff = (other.segment - segment) * 1024) > Game.segmentCount * 1024 / 2) {
            if (diff > 0)
                diff -= Game.segmentCount * 1024;
            else
                diff += Game.segmentCount * 1024;
        }
        // This racer in segment 10 at fraction 100 and the other in segment 9 at 900 give diff
        // -1024 + 800 = -224, which is returned as +224, so this racer is ahead.
        return -(diff + (other.fraction - fraction));
    }

    /**
     * Same as distanceTo, but against the player's position before its latest move, so a racer
     * updated after the player measures against the same frame start.
     */
    public final int distanceToPlayer() {
        Racer player = Game.player;
        int diff;
        if (Math.abs(diff = (player.prevSegment - segment) * 1024) > Game.segmentCount * 1024 / 2) {
            if (diff > 0)
                diff -= Game.segmentCount * 1024;
            else
                diff += Game.segmentCount * 1024;
        }
        return -(diff + (player.prevFraction - fraction));
    }

    /**
     * Moves from toward to by (to - from) * rate * time / 256000. If that step rounds to zero or
     * would overshoot, the result is to. From 0 to 1000 with rate 16 and time 2048, it returns
     * 128.
     */
    public static final int blend(int from, int to, int rate, int time) {
        int step = (to - from) * rate * time / 256000;
        if (Math.abs(to - from) >= Math.abs(step) && step != 0) {
            return from + step;
        } else {
            return to;
        }
    }

    /**
     * Only the player has real health. Any other racer always reports 100, so the health checks in
     * the collision code never wreck a rival.
     */
    public final int health() {
        if (this == Game.player)
            return health;
        else
            return 100;
    }

    /**
     * Takes a fixed 5 from the shared health for the player only, whatever amount is passed.
     */
    public final void damage(int amount) {
        if (this == Game.player) {
            health -= 5;
        }
    }

    /**
     * Copies column 5 of this racer's aiTable row into column 4. The lane must already be valid.
     */
    public final void copyRank() {
        aiTable[lane][4] = aiTable[lane][5];
    }

    /**
     * A percent of 100 gives 0 and 50 halves the speed. Integer division rounds toward zero.
     */
    public final void slowDown(int percent) {
        speed = speed * (100 - percent) / 100;
    }

    /**
     * Returns a steering rate per second that moves offset toward target by at most rate * time /
     * 1000 this frame. A deltaTime of 0 returns 0 so nothing divides by zero.
     */
    public final int steerToward(int target, int rate, int time) {
        if (time == 0)
            return 0;
        int step = rate * time / 1000;
        if (offset == target)
            return 0;
        int move;
        if (offset < target)
            if (target - offset > step)
                move = step;
            else
                move = target - offset;
        else if (offset - target > step)
            move = -step;
        else
            move = -(offset - target);
        // With rate 200 and time 50 the step is 10. From 0 toward 25 the move is 10, which gives
        // 200. Toward 4 the move is 4, which gives 80.
        return move * 1000 / time;
    }

    /**
     * Starts a race with rivals[1] off and rivals[0] in the last lane, standing still, at the
     * centre and in state 0.
     */
    public static final void initRacers() {
        Racer car = Game.rivals[1];
        car.active = false;
        car = Game.rivals[0];
        car.lane = Game.racerCount - 1;
        aiTable[car.lane][6] = car.lane;
        car.active = true;
        // 4096 is four segments ahead of the player.
        car.placeAt(Game.player.segment, Game.player.fraction, 4096);
        car.offset = 0;
        car.aiState = 0;
        car.speed = 0;
        car.copyRank();
    }

    /**
     * From state 4 the car moves down one lane and is placed 8192 ahead, in state 0. From state 3
     * it moves up one lane and is placed 8192 behind, in state 4. Lane numbers outside
     * 0..racerCount leave it unchanged.
     */
    public final void respawn() {
        int distance = 8192;
        int newLane;
        int state;
        Racer car;
        // Always acts on rivals[0], whatever racer it is called on, and only when that car is in
        // state 4 or 3. Any other state returns without a change.
        if ((car = Game.rivals[0]).aiState == 4) {
            if ((newLane = Game.rank - 1) < 0)
                return;
            state = 0;
        } else {
            if (car.aiState != 3)
                return;
            if ((newLane = Game.rank + 1) > Game.racerCount)
                return;
            distance = -8192;
            state = 4;
        }
        // setPosition clears every motion and mode field, and it also sets lane and aiState to -1.
        // Both are set again below.
        car.setPosition(0, 0);
        car.lane = newLane;
        aiTable[car.lane][6] = car.lane;
        car.placeAt(Game.player.segment, Game.player.fraction, distance);
        car.aiState = state;
        updateLanes(false);
        // After updateLanes(false) every lane is free, so nearestFreeLane(0) is lane 0 and the car
        // starts on lanePositions[0].
        car.offset = lanePositions[nearestFreeLane(0)];
        car.active = true;
        // Starting speed is the player's speeds[3] scaled by the lane's factor out of 256: 256
        // gives exactly speeds[3], and 128 gives half.
        car.speed = Game.player.speeds[3] * aiTable[car.lane][0] >> 8;
        car.copyRank();
    }

    /**
     * Returns the first lane that fully holds the car's width, or fallback. With laneWidth 100 and
     * a lane at 0, a car at 10 with width 60 spans -20..40 and fits inside -50..50.
     */
    public final int findLane(int fallback) {
        int left = offset - stats[5] / 2;
        int right = offset + stats[5] / 2;
        for (int l = 0; l < laneCount; l++) {
            int laneLeft = lanePositions[l] - Game.laneWidth / 2;
            int laneRight = lanePositions[l] + Game.laneWidth / 2;
            if (left >= laneLeft && right <= laneRight)
                return l;
        }

        return fallback;
    }

    /**
     * Rebuilds the shared lane arrays from Game's lane layout, updates targetLane and playerLane,
     * and marks which lanes are free. Game.trackLanes must not be above 4, the length of the
     * arrays.
     */
    public final void updateLanes(boolean avoidPlayer) {
        int total = Game.trackLanes;
        int width = Game.laneWidth;
        int start = Game.laneOffset;
        laneCount = total;
        lanePositions[0] = start;
        for (int i = 1; i < laneCount; i++) {
            lanePositions[i] = lanePositions[i - 1] + width;
        }

        targetLane = findLane(targetLane);
        playerLane = Game.player.findLane(playerLane);
        for (int k = 0; k < laneCount; k++) {
            laneBlocked[k] = false;
        }

        // When this car is exactly level with the player, the lanes on the player's far side,
        // which it would have to cross the player to reach, are blocked. The player's own lane
        // stays open. At any other distance, only the player's lane is blocked.
        if (avoidPlayer) {
            int thisOffset = offset;
            int playerOffset = Game.player.offset;
            short playerWidth = Game.player.stats[5];
            if (distanceToPlayer() == 0) {
                if (thisOffset > playerOffset) {
                    for (int k = 0; k < laneCount; k++) {
                        if (lanePositions[k] <= playerOffset + playerWidth / 2 && k != playerLane)
                            laneBlocked[k] = true;
                    }

                } else {
                    for (int k = 0; k < laneCount; k++)
                        if (lanePositions[k] >= playerOffset + playerWidth / 2 && k != playerLane)
                            laneBlocked[k] = true;

                }
            } else {
                laneBlocked[playerLane] = true;
            }
        }
        for (int k = 0; k < laneCount; k++)
            laneFree[k] = !laneBlocked[k];

    }

    /**
     * Returns the free lane closest to from, or -1 if none is free. Because of <=, a tie goes to
     * the higher index: from 1 with lanes 0 and 2 free gives 2.
     */
    public final int nearestFreeLane(int from) {
        int best = -1;
        for (int k = 0; k < laneCount; k++)
            if (laneFree[k])
                if (best == -1)
                    best = k;
                else
                if (Math.abs(from - k) <= Math.abs(from - best))
                    best = k;

        return best;
    }

    /**
     * Moves the gap current toward target using blend, with deltaTime as the rate. While the car
     * overlaps the player sideways, a result between -100 and 100 (except 0) is pushed out to ±100
     * so the car cannot settle inside the player.
     */
    public final int limitSpeed(int time, int current, int target) {
        int playerOffset = Game.player.offset;
        short width = stats[5];
        short playerWidth = Game.player.stats[5];
        int result = blend(current, target, time, 2048);
        if (overlaps(offset - width / 2, offset + width / 2, playerOffset - playerWidth / 2, playerOffset + playerWidth / 2)) {
            if (result > 0 && result < 100)
                result = 100;
            else
            if (result < 0 && result > -100)
                result = -100;
        }
        return result;
    }

    /**
     * Runs one frame of the rival's state machine: it picks a speed and a goal offset, moves
     * through updatePhysics, and in states 1 and 4 places the car at a gap from the player.
     */
    public final void updateAi(int deltaTime) {
        if (!active)
            return;
        // A rival with no health just follows the player's position.
        if (health() <= 0 && active) {
            placeAt(Game.player.segment, Game.player.fraction, 0);
            return;
        }
        // After the race, the rival matches the player's speed without steering.
        if (!Game.practice && Game.lap > 3) {
            speed = targetSpeed = Game.player.speed;
            updatePhysics(deltaTime, 0, false);
            skid = -1;
            return;
        }
        int cruiseSpeed = Game.player.speeds[1];
        int topSpeed = Game.player.speeds[3];
        int playerSpeed = Game.player.speed;
        int playerOffset = Game.player.offset;
        // A random amount up to levelTable[2] is added, and levelTable[3] per 256 of the segment's
        // curvature is taken off.
        int variation = Game.randomInRange(0, levelTable[Game.raceClass][2], -1) - levelTable[Game.raceClass][3] * Math.abs(Game.segmentX[segment]) / 256;
        // Lane 0 gets levelTable[1], and each lane after it loses an equal share toward
        // levelTable[0]: with 100 and 200, racerCount 8 and lane 4, the result is 200 - 50 = 150.
        int laneSpeed = levelTable[Game.raceClass][1] - lane * (levelTable[Game.raceClass][1] - levelTable[Game.raceClass][0]) / Game.racerCount + variation;
        // Cars go faster while rank is below half of racerCount and slower above it.
        int aiSpeed = laneSpeed + levelTable[Game.raceClass][4] * (Game.racerCount - 2 * Game.rank) / Game.racerCount;
        // Converts to internal speed units: aiSpeed 150 gives (384000 + 36) / 36 = 10667.
        int maxSpeed = (aiSpeed * 2560 + 36) / 36;
        // Only states 1 and 4 keep away from the player's lanes.
        updateLanes(aiState == 1 || aiState == 4);
        distanceTo(Game.player);
        int chaseLane = playerLane;
        byte slope = Game.segmentX[segment];
        // Running average of the player's speed over roughly three seconds.
        if (Game.avgTime > 3000) {
            Game.avgTime = 0;
            Game.avgCount = 0;
            Game.avgSum = 0;
        }
        Game.avgTime += deltaTime;
        Game.avgCount++;
        Game.avgSum += Game.player.speed;
        int average = -1;
        if (Game.avgCount != 0)
            average = Game.avgSum / Game.avgCount;

        switch (aiState) {
        case 0: {
            targetSpeed = maxSpeed;
            // An overtake needs the wait to be over, this car behind the player's start-of-frame
            // position by distanceToPlayer, the player on the ground, and no active mode.
            boolean overtake = waitTimer >= aiTable[lane][3] && distanceToPlayer() > 0 && (Game.player.flags & 2) == 0 && mode == 0;
            int free;
            if (overtake)
                free = nearestFreeLane(chaseLane);
            else
                free = nearestFreeLane(targetLane);
            int goal = lanePositions[free];
            updatePhysics(deltaTime, steerToward(goal, stats[2], deltaTime), false);
            // Reaching the player's lane during an overtake restarts the wait. Otherwise the wait
            // keeps adding up.
            if (offset == goal && overtake)
                waitTimer = 0;
            else
                waitTimer += deltaTime;
            // Level with or behind the player, the car switches to state 1. The chase timer starts
            // only if it was unset.
            if (distanceTo(Game.player) <= 0 && aiState != 1) {
                if (chaseTimer == -1)
                    chaseTimer = 0;
                aiState = 1;
            }
            // At eight segments or more ahead, the player's speed average is reset and the car is
            // sent back through respawn from state 3, which puts rivals[0] behind the player in
            // state 4.
            if (distanceTo(Game.player) >= 8192) {
                Game.avgTime = 0;
                Game.avgCount = 0;
                Game.avgSum = 0;
                aiState = 3;
                respawn();
            }
            break;
        }

        case 1: {
            // gap is measured against the player's start-of-frame position. Each placeAt below
            // applies it to the player's new position, so the rival moves along with the player.
            int gap = distanceToPlayer();
            short width = stats[5];
            short playerWidth = Game.player.stats[5];
            // The timer runs ten times faster than real time.
            chaseTimer += deltaTime * 10;
            // When the player crashes, the car goes back to cruising and steers to a free lane.
            if (Game.player.mode == 9) {
                aiState = 0;
                int free;
                int goal;
                if ((free = nearestFreeLane(targetLane)) >= 0)
                    goal = lanePositions[free];
                else
                    goal = offset;
                updatePhysics(deltaTime, steerToward(goal, stats[2], deltaTime), false);
                break;
            }
            if (speed <= maxSpeed) {
                // Going slowly while side by side with the player, the car steers clear with
                // forceSteer and keeps its gap. Once clear, it drops back to state 0 at cruise
                // speed.
                if (overlaps(offset - width / 2, offset + width / 2, playerOffset - playerWidth / 2, playerOffset + playerWidth / 2)) {
                    int free;
                    int goal;
                    if ((free = nearestFreeLane(targetLane)) >= 0)
                        goal = lanePositions[free];
                    else
                        goal = offset;
                    int steerInput = steerToward(goal, stats[2], deltaTime);
                    forceSteer = true;
                    updatePhysics(deltaTime, steerInput, false);
                    placeAt(Game.player.segment, Game.player.fraction, gap);
                    break;
                }
                aiState = 0;
                speed = cruiseSpeed;
                targetSpeed = cruiseSpeed;
                updatePhysics(deltaTime, 0, false);
                break;
            }
            // Too fast and still on the road within its chase time, the car keeps pace with the
            // player.
            if ((flags & 4) == 0 && chaseTimer < aiTable[lane][2]) {
                if (playerSpeed > cruiseSpeed) {
                    int free;
                    int goal;
                    if ((free = nearestFreeLane(targetLane)) >= 0)
                        goal = lanePositions[free];
                    else
                        goal = offset;
                    updatePhysics(deltaTime, steerToward(goal, stats[2], deltaTime), false);
                    // The target gap moves from -20 at cruise speed to -250 at top speed: halfway
                    // gives 512, and -230 * 512 >> 10 = -115, so -135.
                    int distance = limitSpeed(deltaTime, gap, -20 + (-230 * ((playerSpeed - cruiseSpeed << 10) / (topSpeed - cruiseSpeed)) >> 10));
                    placeAt(Game.player.segment, Game.player.fraction, distance);
                    // Dropping 250 behind while the player is at top speed sends the car to state
                    // 4 through respawn.
                    if (distance <= -250 && playerSpeed == topSpeed) {
                        aiState = 4;
                        respawn();
                        recoverTimer = 0;
                    }
                    break;
                }
                int goal;
                // Right after being pushed, the car holds its offset.
                if (cooldown > 0) {
                    cooldown -= deltaTime;
                    if (cooldown < 0)
                        cooldown = 0;
                    goal = offset;
                } else if (slope != 0) {
                    // On a curve, the car heads for the free lane nearest the edge on its own side
                    // of the player.
                    int from;
                    if (offset < playerOffset)
                        from = 0;
                    else
                        from = laneCount - 1;
                    int free;
                    if ((free = nearestFreeLane(from)) >= 0)
                        goal = lanePositions[free];
                    else
                        goal = playerOffset;
                } else if (!laneFree[targetLane] && playerLane != targetLane) {
                    int free;
                    if ((free = nearestFreeLane(targetLane)) == -1)
                        goal = playerOffset;
                    else
                        goal = lanePositions[free];
                } else {
                    // Otherwise the car holds its offset, kept inside the road less one full car
                    // width.
                    goal = offset;
                    int limit = Game.trackSpan;
                    // Bit 4 of segmentTypes halves the usable road width.
                    if ((Game.segmentTypes[segment] & 0x10) != 0)
                        limit >>= 1;
                    int max = limit - stats[5];
                    int min = -max;
                    if (goal < min)
                        goal = min;
                    if (goal > max)
                        goal = max;
                }
                updatePhysics(deltaTime, steerToward(goal, stats[2], deltaTime), false);
                // Target gap 0 pulls the car level with the player.
                int distance = limitSpeed(deltaTime, gap, 0);
                placeAt(Game.player.segment, Game.player.fraction, distance);
                // On a curve the skid sign is set against the slope, which drawing uses for lean.
                if (slope > 0)
                    skid = -1;
                if (slope < 0)
                    skid = 1;
                break;
            }
            updatePhysics(deltaTime, 0, false);
            // Once the chase time is used up or the car is off the road, it drops back 200 units
            // per second. At -250 it is sent to state 4.
            int distance = gap - 200 * deltaTime / 1000;
            placeAt(Game.player.segment, Game.player.fraction, distance);
            if (distance <= -250) {
                aiState = 4;
                respawn();
                recoverTimer = 0;
            }
            break;
        }

        case 3: {
            // The car waits eight segments ahead. It returns to state 0 once the player's running
            // average reaches maxSpeed and no rival is active outside states 3 and 4.
            segment = (Game.player.segment + 8) % Game.segmentCount;
            fraction = 0;
            boolean busy = false;
            for (int k = 0; k < 2; k++)
                if (Game.rivals[k].active && Game.rivals[k].aiState != 3 && Game.rivals[k].aiState != 4)
                    busy = true;

            if (average >= maxSpeed && !busy) {
                segment = (Game.player.segment + 8) % Game.segmentCount;
                fraction = 0;
                aiState = 0;
            }
            break;
        }

        case 4: {
            // The car waits on a free lane, or at the centre if none is free. It comes back 250
            // behind the player once recoverTimer is at or below zero and no other rival is busy.
            chaseTimer = 0;
            int free;
            if ((free = nearestFreeLane(targetLane)) >= 0)
                offset = lanePositions[free];
            else
                offset = 0;
            // The timer rises by deltaTime while the player is above 15644 and falls by three
            // times deltaTime otherwise.
            if (Game.player.speed > 15644) {
                recoverTimer += deltaTime;
            } else {
                recoverTimer -= deltaTime * 3;
            }
            boolean busy = false;
            for (int k = 0; k < 2; k++)
                if (Game.rivals[k].active && Game.rivals[k].aiState != 3 && Game.rivals[k].aiState != 4)
                    busy = true;

            if (!busy && free >= 0 && recoverTimer <= 0) {
                placeAt(Game.player.segment, Game.player.fraction, -250);
                aiState = 0;
            }
            break;
        }

        default:
            break;
        }

        System.out.println("_state:" + aiState);
    }

	/**
	 * Puts the car at a position with every motion, mode and AI field reset. For the player,
	 * Game's steering state is reset too.
	 */
	public final void setPosition(int segment, int fraction) {
		if (kind == 0) {
			Game.steerSmooth = 0;
			Game.heading = 0;
			Game.lateralPos = 0;
		}
		offset = 0;
		prevOffset = offset;
		this.segment = segment;
		prevSegment = this.segment;
		this.fraction = fraction;
		prevFraction = this.fraction;
		altitude = 0;
		airY = 0;
		justLanded = false;
		verticalSpeed = 0;
		pitch = 0;
		tilt = 0;
		speed = 0;
		speedDelta = 0;
		moved = 0;
		flags = 0;
		gear = 0;
		// gear 0 means the target is speeds[1]. The arrays must not have been released by dispose.
		targetSpeed = speeds[gear + 1];
		mode = 0;
		modeTimer = 0;
		modeSpeed = 0;
		recoiling = false;
		angleSpeed = 0;
		// -1 marks the chase timer as not started, the AI state as reset and the lane as none.
		// drawCar hides a rival with lane -1.
		chaseTimer = -1;
		steerAmount = 0;
		lateral = 0;
		lastAngle = 0;
		skid = 0;
		aiState = -1;
		waitTimer = 0;
		cooldown = 0;
		lane = -1;
		recoverTimer = 0;
	}

	/**
	 * Frees each sprite slot by marking its entity type -1. After this the racer cannot be updated
	 * or drawn, since its arrays are null.
	 */
	public final void dispose() {
		rates = null;
		speeds = null;

		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != -1) {
					Game.entityType[sprites[i]] = -1;
					sprites[i] = -1;
				}
			}

			sprites = null;
		}

		stats = null;

		System.gc();
	}

    /**
     * Outside ±340 the car is off the road. offRoadLevel 1 means fully past the edge by half its
     * width; for example, width 60 gives 370.
     */
    public final boolean isSliding() {
        // A car in the air is never treated as sliding, and offRoadLevel is left as it was.
        if ((flags & 2) != 0)
            return false;
        boolean offRoad;
        if (offRoad = (offset > 340 || offset < -340))
        {
            offRoadLevel = 2;
            int halfWidth = stats[5] >> 1;
            if (offset > 340 + halfWidth || offset < -340 - halfWidth)
                offRoadLevel = 1;
        }
        return offRoad;
    }

    /**
     * The player's per-frame update: reads input, picks the target speed, runs updatePhysics, then
     * smooths the heading and sets leanDir. updateMode is a separate call.
     */
    public final void update(int deltaTime) {

        active = true;

        if (!Game.practice && Game.lap > 3) {
            if (speed > 0) {
                // After the race, the car coasts down by speeds[1] every 1500 ms: from speeds[1]
                // it stops in 1.5 s, with brake bit 1 set for drawing.
                speed -= speeds[1] * deltaTime / 1500;
                speedDelta = -(speeds[1] * deltaTime / 1500);
            }
            if (speed < 0)
                speed = 0;
            mode = 0;
            modeTimer = 0;
            Game.bonusTimer = 0;
            flags |= 1;
            updatePhysics(deltaTime, 0, false);
            return;
        }

        // While Game holds the race after a crash, the car does not move at all.
        if (Game.playerFrozen) {
            Game.inputDelay = 0;
            return;
        }

        if (destroyed || respawning)
            return;

        boolean isGrounded = (flags & 2) == 0;

        // A crash keeps the car stopped in gear 0 for as long as mode 9 lasts.
        if (mode == 9) {
            speed = 0;
            gear = 0;
            Game.bonusTimer = 0;
        }

        // Input is read only in Game.state 16: key bit 8 steers left, 0x10 right and 4 brakes.
        // Steering also moves the heading by steerLimit, kept within ±80.
        if (mode != 9 && Game.state == 16) {

            steer = 0;

            Game.steerLimit = baseSteer();
            Game.lateralLimit = baseAngle();

            if (isGrounded && (Game.keys & 8) != 0) {
                steer = -stats[3];
                steerAmount = stats[3];
                Game.heading -= Game.steerLimit;
                if (Game.heading < -80)
                    Game.heading = -80;

            } else if (isGrounded && (Game.keys & 0x10) != 0) {
                steer = stats[3];
                steerAmount = stats[3];
                Game.heading += Game.steerLimit;
                if (Game.heading > 80)
                    Game.heading = 80;
            }

            // Steering is dropped in the air.
            if ((flags & 2) != 0)
                steer = 0;

            // Braking sets gear -1, so the target is speeds[0]. Letting go returns to gear 0.
            if ((Game.keys & 4) != 0) {
                targetSpeed = 0;
                gear = -1;
                flags |= 1;
            } else if ((flags & 1) != 0) {
                flags &= ~1;
                gear = 0;
            }
        }

        // In the air, targetSpeed is the current speed, so the car neither speeds up nor slows
        // down.
        if (gear + 1 < speeds.length) {
            if (!isGrounded) {
                targetSpeed = speed;
            } else {
                targetSpeed = getTargetSpeed();
            }
        } else {
            targetSpeed = 0;
        }

        // Off the road without braking: a geared car keeps three quarters of its target, and
        // otherwise the target is 3556 just past the edge or 1778 fully off.
        if ((flags & 4) != 0 && (flags & 1) == 0) {
            if (gear >= 1)
                targetSpeed = targetSpeed * 3 / 4;
            else if (offRoadLevel == 2)
                targetSpeed = 3556;
            else
                targetSpeed = 1778;
        }

        updatePhysics(deltaTime, steer, false);
        // Offset is limited to ±350 after the move.
        if (offset >= 350) {
            offset = 350;
        } else if (offset <= -350) {
            offset = -350;
        }

        int target = Game.heading;
        int diff;
        // steerSmooth follows the heading by a quarter of the difference, a fifth while drifting,
        // or a sixth beyond the lateral limit, and always by at least 1 without overshooting. A
        // difference of 10 moves 2 and a difference of 3 moves 1.
        if ((diff = target - Game.steerSmooth) != 0) {
            int step;
            if (Math.abs(Game.lateralPos) > Game.lateralLimit)
                step = diff / 6;
            else if (Game.driftCount != 0)
                step = diff / 5;
            else
                step = diff / 4;
            if (step == 0)
                step = diff > 0 ? 1 : -1;
            Game.steerSmooth += step;
            if (diff > 0 && Game.steerSmooth > target)
                Game.steerSmooth = target;
            else if (diff < 0 && Game.steerSmooth < target)
                Game.steerSmooth = target;
        }

        Game.steerDisplay = Game.steerSmooth;
        int lag = Game.heading - Game.steerSmooth;
        // Lean grows with the lag left after smoothing: a lag of 40 gives 2 and -10 gives -1.
        leanDir = 0;
        if (lag <= -1024) {
            leanDir = -4;
            return;
        }
        if (lag <= -46) {
            leanDir = -3;
            return;
        }
        if (lag <= -32) {
            leanDir = -2;
            return;
        }
        if (lag <= -8) {
            leanDir = -1;
            return;
        }
        if (lag >= 1024) {
            leanDir = 4;
            return;
        }
        if (lag >= 46) {
            leanDir = 3;
            return;
        }
        if (lag >= 32) {
            leanDir = 2;
            return;
        }
        if (lag >= 8) {
            leanDir = 1;
        }
    }

    public final int getAcceleration() {
        return rates[1];
    }

    public final int getBrakeRate() {
        return rates[0];
    }

    /**
     * Past the end of speeds, the target is 0.
     */
    public final int getTargetSpeed() {
        if (gear + 1 < speeds.length)
            return speeds[gear + 1];
        else
            return 0;
    }

    /**
     * Both limits come from Game, the same for every racer.
     */
    public final int baseSteer() {
        return Game.baseSteer;
    }

    public final int baseAngle() {
        return Game.baseAngle;
    }

    /**
     * Along-track separation: 1024 per segment of difference plus the fraction difference. The
     * segment part is wrapped so the shorter way round the loop wins. With segmentCount 100, segments
     * 2 and 98 give -98304, which becomes +4096.
     */
    public final int trackGap(Racer car1, Racer car2) {
        int diff;
        if (Math.abs(diff = (car1.segment - car2.segment) * 1024) > Game.segmentCount * 1024 >> 1) {
            if (diff > 0)
                diff -= Game.segmentCount * 1024;
            else
                diff += Game.segmentCount * 1024;
        }

        return diff + (car1.fraction - car2.fraction);
    }

    /**
     * Same as trackGap but on the positions saved before this frame's move. resolveCollision passes
     * this into isHit as prevDelta.
     */
    public final int prevTrackGap(Racer car1, Racer car2) {
        int diff;
        if (Math.abs(diff = (car1.prevSegment - car2.prevSegment) * 1024) > Game.segmentCount * 1024 >> 1) {
            if (diff > 0)
                diff -= Game.segmentCount * 1024;
            else
                diff += Game.segmentCount * 1024;
        }

        return diff + (car1.prevFraction - car2.prevFraction);
    }

    /**
     * Track position is a segment index plus a fraction from 0 to 1023, and it wraps around at
     * segmentCount in both directions. For example, fraction 1000 plus distance 100 gives fraction 76
     * in the next segment.
     */
    public final void advance(int distance) {
        if (kind == 0) {
            // The player's steering drifts with the curvature of the segments passed.
            if (fraction + distance < 1024) {
                Game.heading += Game.segmentX[segment] * distance / 1 / 1024;
                Game.steerSmooth += Game.segmentX[segment] * distance / 1 / 1024;

            } else {
                // The distance is split at segment borders so each segment's slope is weighted by
                // how far the car travels inside it. Each full segment adds its whole segmentX,
                // and the partial ones add a share out of 1024.
                int firstPart = 1024 - fraction;

                Game.heading += Game.segmentX[segment] * firstPart / 1 / 1024;
                Game.steerSmooth += Game.segmentX[segment] * firstPart / 1 / 1024;

                int leftPart = distance - firstPart;
                int j = segment;

                // From fraction 1000 with distance 2500, firstPart is 24, two full segments add
                // their whole slope, and 428/1024 of a third is added. That ends at fraction 428,
                // three segments on.
                for (; leftPart > 1024; leftPart -= 1024) {
                    j++;
                    if (j == Game.segmentCount)
                        j = 0;

                    Game.heading += Game.segmentX[j] / 1;
                    Game.steerSmooth += Game.segmentX[j] / 1;
                }

                if (leftPart > 0) {
                    j++;
                    if (j == Game.segmentCount)
                        j = 0;

                    Game.heading += Game.segmentX[j] * leftPart / 1 / 1024;
                    Game.steerSmooth += Game.segmentX[j] * leftPart / 1 / 1024;
                }
            }

            if (Game.heading > 80) {
                Game.heading = 80;
            } else if (Game.heading < -80) {
                Game.heading = -80;
            }

            if (Game.steerSmooth > 80) {
                Game.steerSmooth = 80;
            } else if (Game.steerSmooth < -80) {
                Game.steerSmooth = -80;
            }
        }

        // The loops below wrap any distance, positive or negative, one segment at a time.
        fraction += distance;

        while (fraction >= 1024) {
            fraction -= 1024;
            segment++;
            if (segment == Game.segmentCount)
                segment = 0;
        }

        while (fraction < 0) {
            fraction += 1024;
            segment--;
            if (segment < 0)
                segment = Game.segmentCount - 1;
        }
    }

    /**
     * Eases out: (1 - (1 - v)^2) in fixed point with 2^shift as one, keeping the sign. With shift
     * 10, 512 gives 768 and 1024 gives 1024.
     */
    public final int springForce(int value, int shift) {
        int direction = value > 0 ? 1 : -1;
        int abs = Math.abs(value);
        int one = 1 << shift;
        int rest = one - abs;
        return (one - (rest * rest >> shift)) * direction;
    }

    /**
     * 2v - (v + v^2) / 2 in fixed point, keeping the sign. With shift 10, 512 gives 640, 1024
     * gives 1024 and 0 gives 0. shiftLane uses it so a shove starts strong and fades.
     */
    public final int quadForce(int value, int shift) {
        int direction = value > 0 ? 1 : -1;
        int abs = Math.abs(value);
        int square = abs * abs >> shift;
        return ((abs << 1) - (abs + square >> 1)) * direction;
    }

    /**
     * Moves the car one frame. It snapshots the prev fields, moves speed toward targetSpeed, turns
     * steering into lateral movement, advances along the track (split by heading for the player),
     * then works out altitude, take-off, flight and landing, and the drawing tilt.
     */
    public final void updatePhysics(int deltaTime, int steerInput, boolean allowSteer) {

        // A rival only steers in frames where forceSteer was set just before the call.
        if (kind == 1 && !forceSteer)
            steerInput = 0;
        forceSteer = false;

        // deltaTime in units of 1/1024 s, so later >> 10 steps turn per-second rates into
        // per-frame amounts.
        int scaledTime = deltaTime * 1024 / 1000;

        // This must happen before any move, because collideTrack, isHit and prevTrackGap all read
        // these copies.
        prevOffset = offset;
        prevFraction = fraction;
        prevSegment = segment;

        // For the player after the race, update's coasting is the only thing that changes speed.
        if (kind != 0 || Game.lap <= 3) {
            int braking = getBrakeRate();
            int acceleration = getAcceleration();

            // Drifting cuts acceleration to (11 - |driftCount|) / 22: a driftCount of 1 keeps
            // 10/22, and 11 or more removes it completely.
            if (Game.driftCount != 0) {
                int rate = 11 - Math.abs(Game.driftCount);
                if (rate < 0)
                    rate = 0;

                acceleration = acceleration * rate / 22;
            }

            if (targetSpeed == speed) {
                speedDelta = 0;

            } else if (targetSpeed < speed) {
                int diff = speed - targetSpeed;

                if (diff < 0)
                    diff = 0;
                if (speed == 0)
                    speed = 1;

                // Braking scales with the squared share of speed to lose, but never below 192/256
                // of the rate: 1000 down to 500 gives 128, then 64, raised to 192.
                int percentage = (diff << 8) / speed;
                int speedRatio = percentage * percentage >>> 8;

                if (speedRatio < 192)
                    speedRatio = 192;

                int rate = braking;
                // A player off the road without the brake slows at half the rate.
                if (kind == 0 && (flags & 1) == 0 && (flags & 4) != 0)
                    rate >>= 1;

                speedDelta = rate * speedRatio >> 8;

            } else if (targetSpeed > speed) {
                int diff = targetSpeed - speed;

                if (diff < 0)
                    diff = 0;
                if (targetSpeed == 0)
                    targetSpeed = 1;

                // Acceleration uses the squared share still missing, at least 40/256: from 0
                // toward any target it is the full rate.
                int percentage = (diff << 8) / targetSpeed;
                int speedRatio = percentage * percentage >>> 8;

                if (speedRatio < 40)
                    speedRatio = 40;

                speedDelta = acceleration * speedRatio >> 8;
            }

            // Converts the per-second change to this frame, then stops the speed at the target
            // instead of passing it.
            speedDelta = speedDelta * scaledTime >> 10;
            speed += speedDelta;

            if (speedDelta > 0 && speed > targetSpeed)
                speed = targetSpeed;
            if (speedDelta < 0 && speed < targetSpeed)
                speed = targetSpeed;
            if (speed < 0)
                speed = 0;

            // Reversing runs the rest of the frame with negative speed. The last step of the
            // method flips it back.
            if (reverse)
                speed *= -1;
        }
        // stats[0] and stats[1] are the milliseconds from straight to full lock and back, and both
        // must be non-zero.
        int turnSpeed = 32768 * deltaTime / stats[0];
        int turnChange = 32768 * deltaTime / stats[1];

        boolean bumped = mode == 3 || mode == 4 || mode == 5 || mode == 6;
        boolean wrecked = mode == 7 || mode == 8;

        if ((flags & 2) == 0 && !wrecked) {
            if (kind == 0) {
                if (steerInput > 0) {
                    angleSpeed += turnSpeed;
                    if (angleSpeed > 32768)
                        angleSpeed = 32768;

                } else if (steerInput < 0) {
                    angleSpeed -= turnSpeed;
                    if (angleSpeed < -32768)
                        angleSpeed = -32768;

                } else {
                    // Letting go drains angleSpeed toward 0 without flipping its sign.
                    int decay = turnChange * (angleSpeed > 0 ? -1 : 1);

                    if (Math.abs(angleSpeed) < Math.abs(decay)) {
                        angleSpeed = 0;
                    } else {
                        angleSpeed += decay;
                    }
                }

                // Skid levels compare the per-second lateral with stats[2] and stats[2] / 8,
                // before it is scaled to this frame.
                lateral = quadForce(angleSpeed, 15) * steerAmount >> 15;
                if (Game.lap <= 3) {
                    if (lateral > stats[2])
                        skid = 2;
                    else if (lateral < -stats[2])
                        skid = -2;
                    else if (lateral > stats[2] / 8)
                        skid = 1;
                    else if (lateral < -(stats[2] / 8))
                        skid = -1;
                    else
                        skid = 0;
                }
                lateral = lateral * deltaTime / 1000;

                // During a push or wall bounce, lateral movement back toward the wall or the other
                // car is cancelled.
                if (bumped) {
                    if (lateral < 0 && (mode == 3 || mode == 5)) {
                        lateral = 0;
                    } else if (lateral > 0 && (mode == 4 || mode == 6)) {
                        lateral = 0;
                    }
                }

                lastAngle = lateral;

                if (allowSteer && !bumped) {
                    // The curve push: segmentX 28 gives springForce(512) = 768. At speed 17777
                    // grip is 2200, so about 1650 per second toward the outside.
                    int curve = springForce((Game.segmentX[segment] << 10) / 56, 10);
                    int grip = 2200 * ((speed << 10) / 17777) >> 10;
                    Game.curvePush = deltaTime * (grip * curve >> 10) / 1000;
                    lateral += Game.curvePush;
                }
            } else {
                if (steerInput != 0 && !wrecked && !bumped) {
                    // A rival that reverses its steering direction starts again from zero.
                    if (steerInput > 0 && angleSpeed < 0 || steerInput < 0 && angleSpeed > 0)
                        angleSpeed = 0;
                    if (steerInput > 0) {
                        angleSpeed += turnSpeed;
                        if (angleSpeed > 32768)
                            angleSpeed = 32768;

                    } else if (steerInput < 0) {
                        angleSpeed -= turnSpeed;
                        if (angleSpeed < -32768)
                            angleSpeed = -32768;

                    } else {
                        angleSpeed = 0;
                    }

                    int force = springForce(angleSpeed, 15);
                    steerAmount = Math.abs(steerInput);
                    lateral = force * steerAmount >> 15;
                    lateral = lateral * deltaTime / 1000;

                    // Even a tiny steering input moves the car at least 1, and the skid sign
                    // follows the direction.
                    if (lateral == 0 && steerInput > 0)
                        lateral = 1;
                    if (lateral == 0 && steerInput < 0)
                        lateral = -1;

                    if (lateral > 0)
                        skid = 1;
                    else
                        skid = -1;

                } else {
                    skid = 0;
                    lateral = 0;
                    angleSpeed = 0;
                }
                lastAngle = lateral;
            }
        } else {
            skid = 0;
            lateral = 0;
            angleSpeed = 0;
        }

        // Offset is clamped to ±350 before this frame's sideways moves are added.
        if (offset >= 350)
            offset = 350;
        else if (offset <= -350)
            offset = -350;

        if (allowSteer) {
            int curve = springForce((Game.segmentX[segment] << 10) / 56, 10);
            int grip = 2200 * ((speed << 10) / 17777) >> 10;
            offset += deltaTime * (grip * curve >> 10) / 1000;
        }

        // A rival's sideways move is halved while its altitude is not zero.
        if (kind != 0) {
            if (altitude == 0)
                offset += lateral * deltaTime >> 8;
            else
                offset += (lateral >> 1) * deltaTime >> 8;
        }
        int heading = Game.heading;
        byte startPitch;

        if (kind == 0) {
            moved = speed * deltaTime / 2560;

            // sinTable has 2048 steps per turn, and values are scaled by 32768. The sine of the
            // heading moves the player sideways and the cosine (index + 512) moves it along the
            // track. Heading 0 puts everything into forward travel.
            offset += Game.sinTable[(heading < 0 ? heading + 2048 : heading) & 0x7ff] * moved >> 15;
            startPitch = Game.segmentY[segment];
            advance(Game.sinTable[512 + (heading < 0 ? heading + 2048 : heading) & 0x7ff] * moved >> 15);
            pitch = Game.segmentY[segment];
        } else {
            moved = speed * deltaTime / 2560;

            startPitch = Game.segmentY[segment];
            advance(moved);
            pitch = Game.segmentY[segment];
        }

        // The climb comes from the slope of the new segment over the distance moved, plus vertical
        // speed.
        int climb = Game.fixedMul(Game.sinFixed(pitch * Game.fullCircle / 11520), moved) / 10 + (verticalSpeed * scaledTime >> 10);
        altitude += climb;

        int playerVelocity = Game.player.speed * (Game.metric ? 36 : 22) * 2 / 2560;
        // Gravity is weaker on upward pitch and drops by half the player's shown speed.
        if (pitch > 0) {
            verticalSpeed -= (840 - playerVelocity / 2) * scaledTime >> 10;
        } else {
            verticalSpeed -= (1600 - playerVelocity / 2) * scaledTime >> 10;
        }

        // Ground height rises across the segment in proportion to fraction.
        int ground = Game.fixedMul(Game.sinFixed(pitch * Game.fullCircle / 720), 1024) * fraction / 1024;

        if ((flags & 2) == 0) {
            int drop = pitch - startPitch;
            if (deltaTime == 0)
                deltaTime = 1;

            // deltaTime has been made at least 1. The launch rate comes from the slope of the
            // starting segment.
            airLift = (Game.sinTable[(startPitch < 0 ? startPitch + 2048 : (int)startPitch) & 0x7ff] * moved >> 15) / deltaTime;

            if (drop <= -16) {
                // Take off over a crest.
                ground = Game.fixedMul(Game.sinFixed(pitch * Game.fullCircle / 11520), moved) / 10;
                altitude += ground;
                verticalSpeed = 0;
                flags |= 2;
                takeOffTime = System.currentTimeMillis();
                Game.cameraHeight = 235;

                // The take-off lift is stored times 128, and the same value is kept for the
                // bounce.
                airLift *= 256;
                airLift >>= 1;
                airLiftStart = airLift;

                apexY = altitude;
                if (Game.raceClass == 2)
                    airJumps = 0;
                else
                    airJumps = 0;
            } else {
                altitude = ground;
                pitch = Game.segmentY[segment] * 16;
                verticalSpeed = 0;
                flags &= ~2;
            }
        } else {
            // Only the first flight adds to Game.distance, not the bounce.
            if (airJumps < 1)
                Game.distance += moved;
            // The rise is lift per frame minus a quarter of the slope's pull, scaled back by 256.
            int rise = (airLift >> 8) * deltaTime - (Game.sinTable[(pitch < 0 ? pitch + 2048 : pitch) & 0x7ff] * moved >> 15 >> 2) >> 8;
            altitude += rise;

            airTime += deltaTime;
            if (altitude > apexY)
                apexY = altitude;

            // Lift drains four times faster while rising than while falling, and faster again on a
            // bounce.
            if (rise > 0) {
                airLift -= deltaTime * 1200 * (airJumps + 1);
            } else {
                airLift -= deltaTime * 300 * (airJumps + 1);
            }
            // Landing resets pitch to the segment's level and triggers the landing sprite and
            // camera reset.
            if (altitude <= 0) {
                altitude = ground;
                pitch = Game.segmentY[segment] * 16;
                verticalSpeed = 0;
                flags &= ~2;
                justLanded = true;
                Game.cameraHeight = 255;
                if (airJumps == 0) {
                    int loss;
                    // Integer steps make the loss all or nothing: airTime 300 gives 1171 / 1500 =
                    // 0, and 400 gives 1562 / 1500 = 1, so 20%, which is also the cap.
                    if ((loss = (airTime * 1000 >> 8) / 1500 * 20) > 20)
                        loss = 20;
                    speed = speed * (100 - loss) / 100;
                }

                // A wrecked or crashed car landing hard with speed bounces up on a quarter of its
                // downward lift.
                if (mode > 6 && speed > 0 && airLift < -307200) {
                    airLift = -airLift / 4;
                    altitude = 1;
                    airJumps = 0;
                } else
                if (airJumps < 1) {
                    // After the first landing, a smaller hop follows with a quarter of the
                    // take-off lift. The next landing settles the car.
                    airJumps++;
                    airLift = airLiftStart >> (airJumps << 1);
                    altitude = 1;
                } else {
                    airLift = 0;
                    altitude = 0;
                    airJumps = 0;
                }
                airTime = 0;

            } else if (altitude <= ground) {
                altitude = ground;
            }
        }
        // airY is what the drawing code uses as the car's lift above the road.
        airY = altitude - ground;

        // After a second in the air, the camera height follows the car's height.
        if ((flags & 2) != 0 && System.currentTimeMillis() - takeOffTime > 1000L) {
            Game.cameraHeight = 255 + airY / 2;
        }

        // Only the sign of pitch / 320 matters after the mapping below: negative gives 0, zero
        // gives 1, positive gives 2.
        tilt = (byte)(pitch / 320);

        // Between 2500 and 19167 of bonusTimer, a car in gear 1 or more is drawn with tilt 0.
        if (gear >= 1 && Game.bonusTimer <= 19167 && Game.bonusTimer >= 2500)
            tilt = -1;

        if (tilt < 0)
            tilt = 0;
        else
        if (tilt > 0)
            tilt = 2;
        else
            tilt = 1;

        if (reverse)
            speed *= -1;
    }

    /**
     * Shoves the car sideways (or along the track) with a force that fades from actionSpeed at
     * actionTimer 0 to nothing at actionTime.
     */
    public final void shiftLane(boolean alongTrack, int actionTimer, int actionTime, int actionSpeed, int deltaTime) {

        // At timer 200 of 400 with speed 333 and 50 ms: quadForce(512) = 640, so 333 * 640 * 50 /
        // 1000 >> 10 = 10.
        int shift = actionSpeed * quadForce(1024 - (actionTimer << 10) / actionTime, 10) * deltaTime / 1000 >> 10;

        // A shove along the track is limited to one segment per frame.
        if (alongTrack) {
            if (shift > 1024)
                shift = 1024;
            if (shift < -1024)
                shift = -1024;

            advance(shift);
            return;
        }
        offset += shift;
        drift += shift;
    }

    /**
     * Moves the current mode along its timer, applies its shove, ends it when its time is up, then
     * takes health for the frame and updates the off-road flag.
     */
    public final void updateMode(int deltaTime) {

        if (!Game.practice && Game.lap > 3) {
            return;
        }

        // Nothing below runs after the race, outside practice, so bit 4 is left as it was.
        if (mode != 0) {
            if (mode == 1) {
                if (modeTimer > 560) {
                    mode = 0;
                } else {
                    shiftLane(true, modeTimer, 560, modeSpeed, deltaTime);

                    // A reversing car is switched off 35 ms into its shove.
                    if (reverse && modeTimer >= 35) {
                        active = false;
                    }

                    modeTimer += deltaTime;
                }
            } else if (mode == 2) {
                if (modeTimer > 560) {
                    mode = 0;
                } else {
                    modeTimer += deltaTime;
                }
            } else if (mode == 7 || mode == 8) {
                // A wreck lasts 400 ms. At the end, a rival is switched off and put back through
                // respawn.
                if (modeTimer > 400) {
                    mode = 0;
                    if (kind == 1) {
                        active = false;
                        respawn();
                    }

                } else if (modeTimer < 0) {
                    // The first frame only plays the sound and counts the crash for the player.
                    Game.playSound(4);

                    modeTimer = 0;
                    if (this == Game.player)
                        Game.crashCount++;

                } else {
                    if (mode == 8) {
                        shiftLane(false, modeTimer, 400, modeSpeed, deltaTime);
                        // The wreck also drifts by the player's sideways movement for this frame.
                        offset += Game.player.lateral;

                    } else {
                        shiftLane(false, modeTimer, 400, -modeSpeed, deltaTime);
                        offset += Game.player.lateral;
                    }

                    modeTimer += deltaTime;
                }

            } else if (mode == 4 || mode == 3) {
                // Modes 3 and 4 last 400 ms. The pushed car gets a 200 ms cooldown, and the pusher
                // does not.
                if (modeTimer > 400) {
                    if (!recoiling) {
                        cooldown = 200;
                    }
                    recoiling = false;
                    mode = 0;
                } else if (modeTimer == -1) {
                    modeTimer = 0;
                } else {
                    if (mode == 4)
                        shiftLane(false, modeTimer, 400, -modeSpeed, deltaTime);
                    else
                        shiftLane(false, modeTimer, 400, modeSpeed, deltaTime);
                    modeTimer += deltaTime;
                }
            } else if (mode == 6 || mode == 5) {
                // A wall bounce lasts 350 ms and pushes the car away from the wall it hit.
                if (modeTimer > 350) {
                    mode = 0;
                } else if (modeTimer == -1) {
                    modeTimer = 0;
                } else {
                    if (mode == 6)
                        shiftLane(false, modeTimer, 350, -modeSpeed, deltaTime);
                    else
                        shiftLane(false, modeTimer, 350, modeSpeed, deltaTime);
                    modeTimer += deltaTime;
                }
            } else if (mode == 9) {
                // A destroyed car's crash runs about 1.6 s, then a respawn phase, then a full reset
                // with health 100. Any other crash of the player ends in Game's hold.
                if (respawning && modeTimer > 1601) {
                    respawning = false;
                    setPosition(segment, fraction);
                    health = 100;

                } else if (destroyed && modeTimer > 1600) {
                    destroyed = false;
                    respawning = true;

                } else {
                    if (modeTimer == -1) {
                        Game.playSound(4);
                        if (this == Game.player)
                            Game.crashCount++;
                    }
                    modeTimer += deltaTime;
                }
            }

            // Each frame spent in any mode costs the player 5 health. Other racers are not
            // changed.
            damage(health());
            // Running out of health outside a crash starts a quiet crash (no hold) and the
            // destroyed phase.
            if (health() <= 0 && mode != 9) {
                changeModeQuiet(9);
                destroyed = true;
            }
        }

        // Bit 4 mirrors isSliding each frame. The player's off-road time is counted in Game.
        if (isSliding()) {
            if (this == Game.player) {
                Game.offRoadTime += Game.frameDelta;
            }
            flags |= 4;
            return;
        }
        flags &= ~4;
    }
}
