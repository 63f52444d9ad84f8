/**
 * Holds one racing car's state (the player when type is 0, an opponent when type is 1) along with
 * static fields that the player's code drives: steering, heading, pitch, animation state, the
 * effect queue and the shake timers. Each frame update runs updatePhysics or updateAi, and both
 * end in applySpeed, which saves the previous position, moves speed toward desiredSpeed, advances
 * along the track through advance and clamps against the edges in checkWallContact.
 * collideWithPlayer and checkTrackBounds resolve contacts through triggerEvent, and recover counts
 * down the recoverTimer that triggerEvent sets. projectSprite must run before draw, because draw
 * reads the screen position and scale it stores; setupGrid and spawnCar lay out the field through
 * place.
 */
final class Car
{
	
	public int type;
	public boolean active;
	public boolean wantsBrake;
	/**
	 * Entry 9 serves as a car's half extent along trackPos in the collision and wall checks, and
	 * entry 15 as the largest progress gap that still counts as overlap; clearTrackData sets this
	 * to null, so those checks need it loaded again first.
	 */
	public static short[] sectorLengths;

	public int enginePower;
	public int topSpeed;	
	public int targetSpeed;
	public int[] gearSpeeds;
	public int throttle;
	public int speed;
	public int desiredSpeed;
	public int speedDelta;
	public int sideSpeed;
	/**
	 * Static, so every Car shares one heading; it is clamped to ±170 in updatePhysics and advance,
	 * and place on any car resets it.
	 */
	public static int heading;
	public int slideAngle;
	/**
	 * Shared like heading; applyBounce keeps it within ±256, and syncCamera eases Race.cameraShift
	 * toward it.
	 */
	public static int pitch;
	public int lateralPos;	
	public int steerDir;
	public boolean recovering;
	public boolean inCorner;
	public int segment;
	public int prevSegment;
	public int trackPos;
	public int prevTrackPos;
	public int segFrac;
	public int prevSegFrac;
	public int altitude;
	public int revs;
	public int lap;
	public int prevLap;
	public int screenX;
	public int screenY;
	public int screenBaseY;
	public int scale;
	public boolean smoking;	
	public int wallContact;
	public int wallSide;
	public boolean collided;
	public int recoverTimer;
	public boolean spun;
	/**
	 * Shared steering position, held within -10..10 and then within steerMin..steerMax by
	 * updatePhysics; drawPlayer and drawOverlay add it to 10 to pick a frame, giving frames 0..20.
	 */
	public static byte steering;
	public static int animFrame = 0;
	public static int frameCounter;
	public static byte maxSteer = 10;
	public static int steerMin = -10;
	public static int steerMax = 10;
	/**
	 * Holds one of the ANIM_ state ids declared at the end of the class; several methods also test
	 * the literal values 2, 3, 5 and 8, which are ANIM_close_R, ANIM_close_L, ANIM_PIT_ENTER and
	 * ANIM_PIT_STAND.
	 */
	public static byte animState;
	/**
	 * Wall-clock deadline in milliseconds for the respawn after a pit-entry animation; 0 means no
	 * deadline is set.
	 */
	public static long respawnDeadline = 0;
	/**
	 * Wall-clock time in milliseconds until which the player blinks and collideWithPlayer ignores
	 * contact; 0 means no penalty.
	 */
	public static long penaltyUntil = 0;
	public static int blinkPhase = 0;
	public static int drawEnabled = 1;
	public static byte pitStopPending = 0;
	public static boolean boosted = false;
	public static byte prevSteer;
	/**
	 * Entry 5 is read by drawStreaks as a run of byte triples: x offset, y offset and flag bits.
	 */
	public static byte[][] segmentData;
	public static int shakeOffset;
	public static int shakeTimer;
	public static int damageTimer;
	public static int flashTimer;
	public static int flashIndex;
	public static int flashX;
	public static int flashOffset;
	public static int gearIndex;
	public static int maxGear;
	public static int gearShiftFlag;
	/**
	 * Effect queue shared by all cars: effectAnim is the frame group or -1 for none, effectTime
	 * runs from 0 to effectDuration, and a smaller effectPriority number wins in queueEffect.
	 */
	public static int effectAnim;
	public static int effectTime;
	public static int effectDuration;
	public static boolean effectLoops;
	public static int effectPriority;
	public static int totalTime;
	public static boolean firstInit = true;
	public int gridPos;
	public int teamId;	
	public int carId;
	public int normalSprite;
	public int turnSprite;
	public int spriteIndex;
	public int altSprite;	
	/**
	 * Impact meter from 0 to 4096; triggerEvent adds to it and caps it, and a full meter makes
	 * later collisions fire event 4.
	 */
	public int boostAmount;
	public int frontGrip;
	public int rearGrip;
	public int tireWear;
	public int aiSkill;	
	public static Sprite carSprite = null;
	public static Sprite wheelSprite = null;
	public static Sprite effectSprite = null;
	public static Sprite smokeSprite = null;
	public static int halfWidth;
	
	public Car(int type)
	{
		this.type=type;
	}
	
	
	public Car()
	{
		this.type=-1;
	}
	
	public final boolean collideWithPlayer()
		throws Exception
	{
		// All contact is resolved against the player, so this runs for an opponent car and changes
		// both cars' state.
		Car player = Race.playerCar;
		
		
		// No contact while the penalty blink runs or after the race has ended.
		if (penaltyUntil != 0) return false;
		if (Race.raceOver) return false;

		// Cars more than 100 units apart in altitude pass over each other.
		if (Math.abs(altitude-player.altitude) > 100)
			return false;
		
		short backLen = sectorLengths[9];
		short frontLen = sectorLengths[9];
		short overlapA = sectorLengths[15];
		short sideBack = sectorLengths[9];
		short sideFront = sectorLengths[9];
		short overlapLimit = sectorLengths[15];
		// Progress gap in 1/1024 of a segment, positive when this car is ahead; for example this
		// car at segment 10, fraction 100 and the player at segment 9, fraction 900 gives 1024 +
		// 100 - 900 = 224.
		int segDeltaA = wrappedDelta(segment, segFrac, 
			player.segment, player.segFrac);
		// The same gap one frame earlier, later used to tell whether this car was already ahead or
		// has just passed the player.
		int segDeltaB = wrappedDelta(prevSegment, prevSegFrac, 
			player.prevSegment, player.prevSegFrac);

		
		// Only gaps from -overlapA up to overlapLimit can touch.
		if (segDeltaA > overlapLimit || segDeltaA + overlapA < 0)
			return false;

		
		int myStart  = trackPos - backLen;
		int myEnd    = trackPos + frontLen;
		int otherStart = 0;
		int otherEnd = 0;
		// The player's span covers both its previous and current trackPos, so a fast sideways move
		// inside one frame still meets this car's span.
		if (player.trackPos < player.prevTrackPos)
		{
			otherStart = player.trackPos - sideBack;
			otherEnd   = player.prevTrackPos + sideFront;
		}
		else
		{
			otherStart = player.prevTrackPos - sideBack;
			otherEnd   = player. trackPos + sideFront;
		}
		
		// Two spans across the track that do not overlap mean no contact.
		if (otherEnd < myStart || myEnd < otherStart)
			return false;

		
		// Relative motion for the frame: the change in trackPos across the track and sideSpeed
		// along it.
		int dxTrack = trackPos - prevTrackPos;
		int dyLane = sideSpeed;
		int otherDx = player. trackPos - player.prevTrackPos;
		int otherDy = player. sideSpeed;
		int relX = dxTrack - otherDx;
		int relY = dyLane - otherDy;
		int dist2 = relX * relX + relY * relY;
		// With no relative motion the hit is treated as purely along the track, which also keeps
		// the divisions below from dividing by zero.
		if (dist2 == 0) { relY = 1; dist2 = 1; }

		
		// The two weights split the hit between the axes in proportion to relX squared and relY
		// squared.
		int weightX = MathUtil.toUnits(relX * relX) / dist2;
		int weightY = MathUtil.toUnits(relY * relY) / dist2;

		
		int pushA;
		// Sideways push grows with the lateral gap times the sideways weight, is at least 500, and
		// takes the sign of relX.
		pushA = MathUtil.fromFixed(
				MathUtil.fromFixed(Math.abs(lateralPos -
			        (player.lateralPos + halfWidth)) *
				weightX) * 2048);
		if (pushA < 500) pushA = 500;
		if (relX < 0) pushA = -pushA;

		
		int pushB;
		// Speed exchange grows with the speed difference times the along-track weight; a result
		// above 91022 counts as a hard hit.
		pushB = MathUtil.fromFixed(
				MathUtil.fromFixed(
						Math.abs(speed-player. speed) * weightY) *
				4096);
		boolean hardHit = (Math.abs(pushB) > 91022);

		
		// Player animation states 2 and 3 (the close-corner states) suppress this; otherwise a
		// strong push on a nearly straight segment sets wantsBrake, which triggerEvent reads for
		// the player.
		player.wantsBrake = (animState != 2 && animState != 3) && (Math.abs(Race.curvature[player.segment]) < 40) &&
				       (pushB > Race.scaled(15));

		
		// Any along-track component moves at least 11377, then takes the sign of relY and is
		// limited to -79644 on the negative side.
		if (relY != 0 && pushB < 11377) pushB = 11377;
		if (relY < 0) pushB = -pushB;
                if (pushB < -79644) pushB = -79644;

		
		// Equal and opposite: whatever this car loses the player gains, in both lateral position
		// and speed.
		lateralPos        -= pushA;
		player.lateralPos += pushA;
		speed           -= pushB;
		player. speed          += pushB;

		
		// When this car is pushed back but the player is still faster, this car is set scaled(20)
		// above the player's speed.
		if (pushB < 0 && player.  speed > speed)
			speed = player.  speed + Race.scaled(20);

		
		boolean didWarp = false;
		// A gap above half of overlapLimit is handled by moving the cars along the track; a
		// smaller one by moving them across it further down.
		if (Math.abs(segDeltaA - 0) > overlapLimit >> 1)
		{
			
			if (myEnd > otherStart && myStart < otherEnd)
			{
				// This car was already ahead last frame: each car moves half of what is missing to
				// reach overlapLimit. With overlapLimit 600 and a gap of 400, this car advances
				// 100 and the player moves back 100, leaving a gap of 600.
				if (segDeltaB > 0 && segDeltaA < overlapLimit)
				{
					
					if (hardHit)
						player.triggerEvent(7);
					else
						player.triggerEvent(0);

					advance((overlapLimit-segDeltaA) >> 1);
					player.advance((segDeltaA-overlapLimit) >> 1);
				}
				else if (segDeltaB < 0 && segDeltaA > 0)
				{
					// This car passed the player during the frame: each moves half the gap toward
					// the other, so their progress ends up equal.
					player.triggerEvent(3);
					advance((-segDeltaA) >> 1);
					player.advance(segDeltaA >> 1);
				}
			}
		}
		
		else if (segDeltaA >= 0 && segDeltaA <= overlapLimit)
		{
			// For a small gap the cars are set apart across the track, each by half of the two
			// extents; the one whose previous trackPos was lower ends on the lower side.
			int separation = (sideFront + backLen) >> 1;

			if (this.prevTrackPos < player.prevTrackPos)
			{
				this.trackPos = player.trackPos - separation;
				player.trackPos += separation;
			}
			else
			{
				this.trackPos = player.trackPos + separation;
				player.trackPos -= separation;
			}
			didWarp = true;
		}

		
		// The car lower in trackPos gets event 2 and the other event 1 after a sideways split;
		// otherwise only this car gets event 3, and a full boost meter fires event 4 instead.
		if (this.trackPos < player.trackPos)
		{
			if (boostAmount == 4096)
			{
				this.triggerEvent(4);
			}
			else if (didWarp)
			{
				
				if (hardHit)
				{
					
					this.triggerEvent(2);
					player.triggerEvent(1);
				}
				else
				{
					this.triggerEvent(2);
					player.triggerEvent(1);
				}
			}
			else
			{
				this.triggerEvent(3);
			}
		}
		else
		{
			if (boostAmount == 4096)
			{
				this.triggerEvent(4);
			}
			else if (didWarp)
			{
				
				if (hardHit)
				{
					
					this.triggerEvent(1);
					player.triggerEvent(2);
				}
				else
				{
					this.triggerEvent(1);
					player.triggerEvent(2);
				}
			}
			else
			{
				this.triggerEvent(3);
			}
		}

		return true;
	}

	public final void checkTrackBounds()
		throws Exception
	{
		
		// A spun car or one in the pit-entry state (5) is not checked.
		if (spun) return;

		
		if (animState == 5) return;

		short backLen = sectorLengths[9];
		short frontLen = sectorLengths[9];

		int leftEdge  = trackPos - backLen;
		int rightEdge = trackPos + frontLen;

		
		if (!spun && wallContact != 0)
		{
			// The low two bits of the segment flags say which side has a wall: 1 left, 2 right, 3
			// both.
			int wallFlagsL = Race.segFlags[segment] & 0x0003;
			int leftHit = (wallFlagsL == 0x0003 || wallFlagsL == 0x0001) ? 1 : 0;
			int rightHit = (wallFlagsL == 0x0003 || wallFlagsL == 0x0002) ? 1 : 0;

			// The player in contact with a flagged wall is set 200 inside that side's limit and
			// gets event 5 (left) or 6 (right).
			if (type == 0)
			{
				if (wallSide == 1 && leftHit != 0)
				{
					trackPos = leftLimit() + 200;
					triggerEvent(5);
				}

				if (wallSide == 2 && rightHit != 0)
				{
					trackPos = rightLimit() - 200;
					triggerEvent(6);
				}
			}
			else if (collided)
			{
				// An opponent that has already collided gets event 4 when touching a flagged wall,
				// or when touching both sides at once.
				if ((wallContact == 1 && wallSide == 1 && leftHit != 0) ||
					(wallContact == 1 && wallSide == 2 && rightHit != 0) ||
					wallContact == 2)
				{
					
					triggerEvent(4);
				}
			}
		}

		if (type == 0)
		{
			// Bits 4 and 8 enable barriers along the segment's left and right entries in
			// Race.segBounds.
			int wallFlagsA = Race.segFlags[segment] & 0x0004;
			int wallFlagsB = Race.segFlags[segment] & 0x0008;

			if (wallFlagsA != 0)
			{
				int edgeA = Race.segBounds[segment][0], edgeNextA = edgeA;
				// The last segment has no next entry, so its slope is 0 and only the crossing test
				// below can fire.
				if (segment < Race.segCount - 1)
					edgeNextA = Race.segBounds[segment + 1][0];

				int slopeA = edgeA - edgeNextA;
				// When the left barrier moves inward toward the next segment, the event fires once
				// the car's left extent is within half that step of the edge.
				if (slopeA < 0 && edgeA - leftEdge > (slopeA >> 1))
					triggerEvent(5);

				if (leftEdge < edgeA)
				{
					// The car is set just inside the barrier, and heading and pitch are made
					// non-negative so it moves away from the left side.
					trackPos = edgeA + backLen;
					triggerEvent(5);

					
					if (heading < 0)
						heading *= -1;
					if (pitch < 0)
						pitch *= -1;
				}
			}

			if (wallFlagsB != 0)
			{
				int edgeB = Race.segBounds[segment][1], edgeNextB = edgeB;
				if (segment < Race.segCount - 1)
					edgeNextB = Race.segBounds[segment + 1][1];

				int slopeB = edgeB - edgeNextB;
				// Mirror of the left case; this one also sets heading to the segment's curvature.
				if (slopeB > 0 && edgeB - rightEdge < (slopeB >> 1))
				{
					triggerEvent(6);
					heading = Race.curvature[segment];
				}

				if (rightEdge > edgeB)
				{
					// Set just inside the right barrier, with heading and pitch made non-positive.
					trackPos = edgeB - frontLen;
					triggerEvent(6);

					
					if (heading > 0)
						heading *= -1;
					if (pitch > 0)
						pitch *= -1;
				}
			}
		}
	}

	/**
	 * Event kinds as used here: 5 and 6 are left and right wall hits for the player, 7 is a hard
	 * hit, and 0 to 3 are car contacts. Every kind marks the car collided and fills the boost
	 * meter by 205, 410 or 615 depending on speed.
	 */
	private void triggerEvent(int kind)
	{
		collided = true;
		spun=false;
		// The meter gains more at higher speed: below 50 about a twentieth of 4096, below 200
		// about a tenth, otherwise about three twentieths.
		if (speed<50)
			boostAmount+=205;
		else if (speed<200)
			boostAmount+=410;
		else
			boostAmount+=615;
		if (boostAmount>4096)
			boostAmount=4096;
		if (kind == 5)
		{
			
			if (type == 0)
			{
				// Keeps lateralPos + halfWidth at 50 or more after a left wall hit; the right case
				// mirrors this at -50.
				if ((lateralPos + halfWidth) < 50)
					lateralPos = (50-halfWidth);

				queueEffect(0, 409, false, 9);
				Race.playSound(1638, 1, 0, 2);
				if (heading < 0)
					trackPos += 80-halfWidth;

				// Above scaled(150) the car drops to scaled(20) and starts the pit-entry animation
				// (state 5); otherwise wantsBrake from collideWithPlayer selects state 8.
				if (speed > Race.scaled(150))
				{
					speed = Race.scaled(20);
					animState = 5;
				}
				else if (wantsBrake)
					animState = 8;

				Race.triggerSound(0);

				// Speed is rescaled by (256 - |heading|/4)/170/40 with integer division in that
				// order; with heading 0 a speed of 6800 becomes 6800*256/170/40 = 256.
				if (speed>Race.scaled(50))
					speed=speed*(256-(Math.abs(heading)>>2))/170/40;
			}

			recoverTimer = 819;

		}
		else if (kind == 6)
		{
			
			if (type == 0)
			{
				if ((lateralPos + halfWidth) > -50)
					lateralPos = (-50-halfWidth);

				queueEffect(1, 409, false, 9);
				Race.playSound(1638, 1, 0, 2);
				if (heading>0)
					trackPos += -80-halfWidth;

				if (speed > Race.scaled(150))
				{
					speed = Race.scaled(20);
					animState = 5;
				}
				else if (wantsBrake)
				    animState = 8;

				Race.triggerSound(0);

				if (speed>Race.scaled(50))
					speed=speed*(256-Math.abs(heading)/4)/170/40;
			}

			recoverTimer = 819;

		}
		else if (kind == 7)
		{
			
			speed = Race.scaled(20);
			animState = 5;
			recoverTimer = 819;
			Race.triggerSound(0);
		}
		else if (kind == 0 || kind == 3 || kind == 1 || kind == 2)
		{
			// Opponents stop here for contact kinds, so their recoverTimer keeps its value.
			if (type != 0) return;

			if (wantsBrake)
			    animState = 8;

			Race.triggerSound(0);

			// Flags the pit-stand animation to go on to the thanks animation when it ends.
			pitStopPending = 1;
		}
        recoverTimer = 819;
	}

	public final boolean projectSprite(int view)
	{
		
		// Depth and position come from per-view perspective tables interpolated by segFrac; a
		// depth of 0 or less is at or behind the camera and leaves the screen fields unchanged.
		int depth = MathUtil.fromFixed(Race.perspA[view] * segFrac) + Race.perspB[view];
		if (depth <= 0) return false;

		int px = MathUtil.fromFixed(Race.perspC[view] * segFrac) + trackPos + Race.perspD[view];
		int py = MathUtil.fromFixed(Race.perspE[view] * segFrac) + Race.perspF[view];

		
		// Screen x is centred on column 104 and screen y measured up from Race.horizon, both
		// divided by depth.
		int sx = 104 + (px * Race.cameraDistance / depth);
		int sy = Race.horizon - (py * Race.cameraDistance / depth);

		int syBase;
		// When airborne the sprite rises by altitude while screenBaseY keeps the ground point,
		// which drawOverlay uses.
		if (altitude == 0)
			syBase = sy;
		else
		{
			py += altitude;
			syBase = Race.horizon - (py * Race.cameraDistance / depth);
		}

		// Scale shrinks as depth grows; draw uses it for opponent sprites.
		int drawScale = MathUtil.toUnits(1024 - Race.cameraFov) / depth;

		this.screenX     = sx;
		this.screenY     = syBase;
		this.screenBaseY = sy;
		this.scale       = drawScale;

		return true;
	}

	public final void draw()
		throws Exception
	{
		switch (type)
		{
		case 0:
			drawPlayer(screenX, screenY);
			break;

		case 1:
			// Opponent sprites are drawn with the projected scale multiplied by 5700 in fixed
			// point.
			int animScale = MathUtil.fromFixed(scale*5700);
			drawSpriteAt(screenX, screenY, animScale);
			break;

		case 2:
			MathUtil.log("cEntity.draw: **** WARNING: Drawing starting anim");
			break;

		default:
			MathUtil.log("cEntity.draw: **** WARNING: Drawing unsupported entity type:" + type);
			break;
		}
	}

	// Draws the frame picked by progress w out of h; returns true once the last frame is reached.
	public static boolean drawClipped(Sprite label, int i, int x, int y, int w, int h)
	{
		// The progress w/h picks one of the sprite's frames: with 8 frames, w 3 and h 4 give frame
		// 6, while w equal to h would give 8 and is held at 7, returning true.
		boolean clipped = false;
		int lines = label.measureChar(i);
		if ((w = ((lines * w) / h)) > (lines-1))
		{
			w = lines-1;
			clipped = true;
		}

		label.draw(MathUtil.screen,i,w,x,y,0);
		return clipped;
	}

	public final void drawOverlay()
	{
		// Screen mode 56 draws no overlay.
		if (Race.screenMode == 56) return;

		if (type == 0 && drawEnabled == 1)
		{
			// States 7 and 8 (standing and pit-stand) use the centre frame 10; otherwise the frame
			// follows steering, and a spun car or the pit-entry state draws nothing.
			if (animState == 7 || animState == 8)
				smokeSprite.drawRegion(MathUtil.screen, 10, screenX, screenBaseY, 0);
			else
			{
				if (!spun && animState != 5)
					smokeSprite.drawRegion(MathUtil.screen, 10+steering, screenX, screenBaseY, 0);
			}
		}
	}

	private static void queueEffect(int id, int len, boolean loops, int priority)
	{
		// A new effect replaces the queued one only if none is queued or its priority number is
		// lower, so a smaller number wins.
		if (effectAnim == -1 || effectPriority > priority)
		{
			effectAnim=id;
			effectTime=0;
			effectDuration=len;
			effectLoops=loops;
			effectPriority=priority;
		}
	}

	private static void drawEffect(int x, int y)
	{
		// Draws the queued effect at the point its time has reached; nothing is drawn when the
		// queue is empty.
		if (effectAnim>=0)
			drawClipped(effectSprite, effectAnim, x, y, effectTime, effectDuration);
	}

	public static void tickEffect(int amount)
	{
		if (effectAnim>=0)
		{
			// A looping effect wraps by its length. A one-shot effect stops once its position passes
			// its length.
			effectTime+=amount;
			if (effectTime>effectDuration)
			{
				if (effectLoops)
					effectTime-=effectDuration;
				else
					stopEffect();
			}
		}
	}

	public static void stopEffect()
	{
		effectAnim=-1;
		effectTime=0;
		// Priority 100 is above every priority used in this class, so any call after this can
		// queue an effect.
		effectPriority=100;
	}

	private void drawCrashed(int x, int y)
	{
		int frame;
		boolean wrapMode = true;
		int wheelAnim = -1;
		// The crash plays in three phases of recoverTimer: above 10752 a still frame with wheel
		// animation 5, from 6144 to 10752 the effect sprite played by progress, and below that
		// another still frame; the frame choice depends on which side of the track the car is on.
		if (recoverTimer > 10752)
		{
			wheelAnim = 5;
			if (trackPos < 0) frame = 5;
			else                frame = 15;
		}
		else if (recoverTimer > 6144)
		{
			frame = 2;
			if (trackPos < 0) frame = 0;
			wrapMode = false;
		}
		else
		{
			wheelAnim = 5;
			if (trackPos < 0) frame = 9;
			else                frame = 11;
		}

		if (wrapMode)
			drawCar(x, y, frame, wheelAnim);
		else
			drawClipped(effectSprite, frame, x, y, 10752-recoverTimer, 10752-6144);
	}

	private void updateAi(int dt)
		throws Exception 
	{
		// Inactive cars are neither moved nor updated.
		if (!active) return;

		
		if (Race.raceOver)
		{
			// After the finish, opponents match the player's speed and hold the centre.
			speed = desiredSpeed = Race.playerCar.speed;
			lateralPos = 0;
			applySpeed(dt, false);
			return;
		}

		
		// Past the last lap an opponent keeps moving until segment 30 and is then made inactive.
		if (this.lap > Race.maxLaps)
		{
			if (this.segment < 30)
				applySpeed(dt, false);
			else
			  active = false;
			return;
		}
		if (spun)
		  {
		    applySpeed(dt, false);
		    return;
		  }

		int steerAdjust = 0;
		// Opponents aim at aiSkill percent of three quarters of the track speed, plus ten points
		// while boosted: a target of 400 gives 300, so skill 80 yields 240, or 270 when boosted.
		int maxFor = computeTargetSpeed() * 3 / 4;

		if (boosted)
			desiredSpeed = ((aiSkill + 10) * maxFor / 100);
		else
			desiredSpeed = ((aiSkill * maxFor) / 100);

		
		if (Race.difficulty == 1)
		{
			// At difficulty 1 the target also drops by maxFor times (100 - tireWear)%.
			int penalty = (maxFor) * (100-tireWear) / 100;
			desiredSpeed -= penalty;
		}
		
		int targetDelta = 0;
		// trackPos is moved by Race.approach toward the next segment's trackX entry, with a rate
		// from frontGrip and segFrac, then toward the player with rearGrip, and kept within ±120.
		targetDelta = Race.trackX[(segment+1) % Race.segCount][0] - this.trackPos;
		this.trackPos += Race.approach(0, targetDelta, (frontGrip + segFrac) >> 1);

		int playerDelta = Race.playerCar.trackPos - this.trackPos;
		this.trackPos += Race.approach(0, playerDelta, rearGrip);

		if (this.trackPos < -120)
			this.trackPos = -120;
		if (this.trackPos > 120)
			this.trackPos = 120;

		applySpeed(dt, false);

		// An opponent one segment behind the player jumps to the opposite side of the track from
		// it.
		if ((this.segment + 1) % Race.segCount == Race.playerCar.segment)
		{
			if (Race.playerCar.trackPos < 0)
				this.trackPos = 120;
			else
				this.trackPos = -120;
		}
	}

	private void drawLaneMarker(int x, int y, int laneIdx, int amount)
	{
		// Only the first three grid positions get a marker, and a zero or negative amount draws
		// none.
		if (gridPos >= 3) return;
		if (amount <= 0) return;

		if (amount > 4096) amount = 4096;

		// amount picks an entry proportionally: with 4 entries, amount 4096 gives (16384-1)>>12 =
		// 3 and amount 1 gives 0.
		int idx = ((Race.laneSprites[laneIdx].length*amount)-1)>>12;
		int sampleIdx = idx<<1;
		int sx = x+Race.laneData[laneIdx][sampleIdx];
		int sy = y+(Race.laneData[laneIdx][sampleIdx+1]-2);
		sx += (Race.laneOffsets[laneIdx][idx]>>1);
		// drawLabel with a null target is used only for its returned width; the label and the
		// position sprite are centred as a pair on the sample point.
		sx -= ((Race.drawLabel(null,0,gridPos+1,0,0,0)+Race.measureSprite(MathUtil.spriteFor(68+gridPos),0))>>1);
		sy -= Race.hudPanels[0].font.height;
		sx += Race.drawLabel(MathUtil.screen,0,gridPos+1,sx,sy,20);
		Race.drawSprite(68+gridPos,0,sx,sy-1,0);

	}

	private void drawSpriteAt(int x, int y, int scaleValue) 
	{
		boolean flip = false;
		int frame = 0;

		if (spun)
		{
		  drawCrashed(x, y);
		}
		else
		{
		    if (Race.playerRace)
			{
			    // In player-race mode, small sprites use spriteIndex; larger ones switch to
			    // altSprite when the car is off the camera's line, by curve or by trackPos offset.
			    if (scaleValue < 1024)
			    {
				frame = this.spriteIndex;
				flip = false;
			    }
			    else
			    {
					int sector;
					// Sector counts segments ahead of Race.sectorIdx[0], wrapping at segCount.
					if ((sector = segment - Race.sectorIdx[0]) < 0)
						sector += Race.segCount;
					int curve = Race.sectorCurve[sector] - Race.cameraX;
					int offsetAlong = trackPos - Race.playerCar.trackPos;

					if (Math.abs(curve) >= 56)
					{
						frame = this.altSprite;
						flip = curve < 0;
					}
					else if (Math.abs(offsetAlong) >= 30+(sector*11))
					{
						frame = this.altSprite;
						flip = offsetAlong < 0;
					}
					else
					{
						frame = this.spriteIndex;
						flip = false;
					}
			    }
			}
		    else
			{
			    frame = this.normalSprite;
			    flip = false;
			    int curveFlag;
			    // Outside player-race mode the turn sprite is used on any curved segment, mirrored
			    // on negative curvature.
			    if ((curveFlag = Race.curvature[segment]) != 0)
				{
				    frame = this.turnSprite;
				    flip = curveFlag < 0;
				}
			}

		    Race.drawCarSprite(frame, scaleValue, x, y, flip?1:0);
		    // The chosen frame is also passed as the lane index for the position marker.
		    drawLaneMarker(x, y, frame, scaleValue);
		}
	}

	public static void spawnCar(int i)
	{
		// Each car owns 8 entries in Config.carStats: 0 and 1 are identifiers, 2 and 3 grip
		// percentages, 6 tire wear and 7 AI skill.
		int teamTag = Config.carStats[i*8 + 1];
		int carIdent = Config.carStats[i*8 + 0];

		if (firstInit)
		    firstInit = false;

		Race.cars[i].type = 1;
		Race.setCarSprite(teamTag, Race.cars[i]);
		Race.cars[i].active = true;
		Race.cars[i].boostAmount = 0;
		Race.cars[i].carId = teamTag;
		Race.cars[i].teamId = carIdent;
		// Grip is stored as a share of 4096, so a value of 75 gives 3072.
		Race.cars[i].frontGrip = 64 * 64 * Config.carStats[i*8 + 2] / 100;
		Race.cars[i].rearGrip = 64 * 64 * Config.carStats[i*8 + 3] / 100;
		Race.cars[i].tireWear = Config.carStats[i*8 + 6];
		Race.cars[i].aiSkill = Config.carStats[i*8 + 7];
		// Each car has a pair of sprites: the even id for straights and the odd id for turns.
		Race.cars[i].normalSprite = Race.spriteIds[i]<<1;
		Race.cars[i].turnSprite = (Race.spriteIds[i]<<1)+1;
	}
	
	public static void setupGrid()
	{
	        int lastSlot = Race.segCount-1;
        	int laneOffset = Race.trackHalf>>2;
		int startOffset = 0;
		MathUtil.setDebugTag("/2");
		int i;

		// The grid is emptied first so no slot keeps a car from the previous race.
		for (i=0; i<Race.grid.length; i++)
		{
			Race.grid[i]=null;
		}

		animState = ANIM_0;
		// Mode 3 puts only the player on the grid, ten segments before the last, already at
		// scaled(200).
		if (Race.raceMode==3)
		{
			Race.resetRace();
			Race.grid[0]=Race.playerCar;
			Race.playerCar.teamId=Race.teamOrder[0];
			Race.playerCar.carId=Race.teamOrder[0];
			Race.playerCar.place(0,(lastSlot)-10,512,0,0);
			Race.playerCar.gridPos=0;
			Race.playerCar.speed=Race.scaled(200);
		}
		else if (Race.raceMode == 0)
		{
		    Race.resetRace();
		    int savedSlot = Race.settings[5];

		    int taken[] = new int[Race.grid.length];
			
			for (i=0; i<Race.grid.length; i++)
			{
			    taken[i] = -1;
			}

		    System.out.println("prima di mescolare");
		    i=0;
		    int slot;
		    // Cars are shuffled into tiers by aiSkill: 80 into slots 0–4, 75 into slots 5–8 and
		    // any other value into slots 9–13. A random start slot is probed forward with
		    // wrap-around inside its tier until a free one is found, so each tier needs a free
		    // slot for every car placed in it.
		    while (i < Race.cars.length)
		    {
				if (Race.cars[i].aiSkill == 80)
				{
				    slot = MathUtil.randomInRange(0, 5);
				    for (;;)
				    {
					if (taken[slot] == -1)
					    break;
					slot=(slot+1)%(5);
				    }
				}
				else if (Race.cars[i].aiSkill == 75)
				{
				    slot = MathUtil.randomInRange(5, 9);
				    for (;;)
				    {
					if (taken[slot] == -1)
					    break;

								if (++slot == 9)
					    slot = 5;
				    }
				}
				else
				{
				    slot = MathUtil.randomInRange(9, 14);
				    for (;;)
				    {
					if (taken[slot] == -1)
					    break;

								if (++slot == 14)
					    slot = 9;
				    }
				}

				taken[slot] = i;
		        System.out.println("metto "+i+" in "+slot);
				i++;
			}

		    System.out.println("dopo aver mescolato");
			for (i=0; i<Race.grid.length; i++)
		    {
				System.out.println(taken[i]);
		    }

			
		    for (i=0; i<Race.grid.length && i<Race.cars.length; i++)
			{
				Race.grid[i] = Race.cars[taken[i]];
				// Grid rows alternate sides across the track (even slots at laneOffset - 64, odd
				// at -laneOffset), and each slot starts 512 further back through the distance
				// passed to place.
				Race.grid[i].place(0, lastSlot, 512, (i%2==0) ? laneOffset - 64 : -laneOffset, startOffset);
				Race.grid[i].gridPos = i;

				Race.grid[i].boostAmount = 0;

				startOffset -= 512;
			}

			Race.playerCar.teamId = Race.teamOrder[0];
			Race.playerCar.carId = Race.teamOrder[0];
			// The player is placed one slot behind the last car and then swapped into savedSlot, a
			// value read from Race.settings.
			Race.playerCar.place(0, lastSlot, 512, (i%2==0) ? laneOffset : -laneOffset, startOffset);
			swapPlayerSlot(savedSlot);
		}
		else if (Race.raceMode == 1)
		{
			Race.resetRace();
			
		    int[] taken = new int[Race.grid.length];

			for (i=0; i<Race.grid.length; i++)
			{
				taken[i] = -1;
			}

		    i=0;
		    int slot;

		    while (i < Race.cars.length)
			{
				if (Race.cars[i].aiSkill==80)
				{
				    slot = MathUtil.randomInRange(0, 5);
				    for (;;)
				    {
						if (taken[slot] == -1)
								    break;
								slot=(slot+1)%(5);
				    }
				}
				else if (Race.cars[i].aiSkill==75)
				{
				    slot = MathUtil.randomInRange(5, 9);
				    for (;;)
				    {
						if (taken[slot]==-1)
								    break;
						if (++slot==9)
								    slot = 5;
				    }
				}
				else
				{
				    slot = MathUtil.randomInRange(9, 14);
				    for (;;)
				    {
						if (taken[slot]==-1)
								    break;
						if (++slot==14)
								    slot=9;
				    }
				}

								taken[slot] = i;
								i++;
			}

		    for (i=0; i<Race.grid.length; i++)
			{
				System.out.println(taken[i]);
			}

            i=0;
			while ((i < Race.grid.length) && (i < Race.cars.length))
			{
				Race.grid[i] = Race.cars[taken[i]];
				Race.grid[i].place(0, lastSlot, 512, (i % 2 == 0) ? laneOffset - 64 : -laneOffset, startOffset);
				Race.grid[i].gridPos = i;

				Race.grid[i].boostAmount = 0;
				startOffset -= 512;
				i++;
			}
			Race.playerCar.teamId = Race.teamOrder[0];
			Race.playerCar.carId = Race.teamOrder[0];
			Race.playerCar.place(0, lastSlot, 512, (i % 2 == 0) ? laneOffset : -laneOffset, startOffset);
			// In mode 1 the player always takes the last slot.
			swapPlayerSlot(Race.grid.length-1);
		   
		}
		else if (Race.raceMode == 2)
		{
			// Mode 2 replaces the grid with a single-entry array holding only the player.
			Race.grid = new Car[1];

			Race.grid[0] = Race.playerCar;
			Race.playerCar.teamId = Race.teamOrder[0];
			Race.playerCar.carId = Race.teamOrder[0];
			Race.playerCar.place(0, lastSlot-3, 512, 0, 0);
			Race.playerCar.gridPos = Race.grid.length-1;
			Race.playerCar.speed = Race.scaled(200);
		}
	}

	private static void swapPlayerSlot(int slot)
	{
		int found=0;

		// Finds the first grid car whose teamId equals the player's; one must exist before slot is
		// used below.
		while ((found < Race.grid.length) && (Race.grid[found].teamId != Race.playerCar.teamId))
			found++;

		// The found car and the slot car swap positions and array entries; the player then takes
		// the slot's position and replaces the found car in the grid, so that car leaves the grid.
		int tmp = Race.grid[slot].segment;
		Race.grid[slot].segment = Race.grid[found].segment;
		Race.grid[found].segment = tmp;
		tmp = Race.grid[slot].trackPos;
		Race.grid[slot].trackPos=Race.grid[found].trackPos;
		Race.grid[found].trackPos=tmp;
		tmp=Race.grid[slot].segFrac;
		Race.grid[slot].segFrac=Race.grid[found].segFrac;
		Race.grid[found].segFrac=tmp;

		Car tmpCar=Race.grid[found];
		Race.grid[found]=Race.grid[slot];
		Race.grid[slot]=tmpCar;

		Race.playerCar.segment=Race.grid[slot].segment;
		Race.playerCar.trackPos=Race.grid[slot].trackPos;
		Race.playerCar.segFrac=Race.grid[slot].segFrac;
		Race.grid[slot]=Race.playerCar;
	}

	public final void place(int lap, int segment, int segFrac, int trackPos, int dist)
	{
		// Resets with heading 0; the start distance is applied through advance.
		this.reset(lap, segment, segFrac, trackPos, dist, 0);
	}
	
        private void reset(int lapIn, int segIn, int segFracIn,
							int trackPosIn, int distIn, int yawRate)
	{
	    // steering, heading and frameCounter are static, so placing any car also resets the
	    // player's steering state.
	    steering=0;
	    slideAngle=0;
	    frameCounter=STEER_FRAME_RESET;
	    heading=yawRate;
	    this.trackPos=trackPosIn;
	    this.prevTrackPos=this.trackPos;
	    this.lap=lapIn;
	    this.segment=segIn;
	    this.segFrac=segFracIn;
	    // Advance runs before the prev fields are copied, so previous and current positions start
	    // equal and the first collision check sees no motion.
	    advance(distIn);
	    this.prevLap=this.lap;
	    this.prevSegFrac=this.segFrac;
	    this.prevSegment=this.segment;
	    this.altitude=0;
	    this.speed=0;
	    this.speedDelta=0;

	    sideSpeed=0;
	    throttle=1;
	    // throttle is set to 1 just before, so the starting target is the full computeTargetSpeed
	    // value.
	    desiredSpeed=computeTargetSpeed();
	    collided=false;
	    recoverTimer=0;
	    spun=false;
	    this.lateralPos=0;
	    if (this.type == 0)
	    {
			shakeOffset=0;
			shakeTimer = 1228;
			damageTimer=0;
	    }
	    wallContact=0;
	}

	
	public static void clearTrackData()
	{
		sectorLengths = null;
	}
	private void drawPlayer(int x, int y)
	{
		// A flash overlay plays over 1638 time units while flashTimer counts down.
		if (flashTimer > 0)
			drawClipped(Race.flashSprites[flashIndex], flashX, x+flashOffset, y, 1638-flashTimer, 1638);
		y = y + shakeOffset;

		if (spun)
		  drawCrashed(x, y);
		else
		  {
		    if (altitude == 0 && damageTimer > 0)		
		      drawStreaks(2,0);

			byte steerNow = steering;
			byte flagsB = MathUtil.inputs[6];
			// At the finish the animation is chosen by grid position: first wins, second and third
			// brag, the rest boo.
			if (Race.raceOver)
			{
			    if (gridPos == 0)
				animState=ANIM_WIN;
			    else if (gridPos > 0 && gridPos < 3)
				animState=ANIM_BRAG1;
			    else
				animState=ANIM_BOO;
			}

		    if (speed == 0 && animState != ANIM_PIT_ENTER && animState!=ANIM_PIT_STAND)
			animState = ANIM_STAND;

			int frameIdx, wheelAnim;
			// With steering centred and no fixed animation running, the state is picked from
			// throttle, brake input and the curvature of this and the next segment.
			if (steerNow == 0 && animState != ANIM_PIT_ENTER &&
				animState != ANIM_STAND && animState != ANIM_PIT_STAND &&
				animState != ANIM_WIN && animState != ANIM_BOO && animState != ANIM_BRAG1)
			  {
			    if (throttle == 0)
				{
					if (speed == 0)
						animState=ANIM_STAND;
					else
						animState = ANIM_SLOWDOWN;
				}

			    // A straight segment followed by a negative curve starts close_R, and by a
			    // positive curve close_L; these hold until both segments are straight.
			    if (flagsB > 0)
				animState=ANIM_BRAKE_HARD;
			    else if (Race.curvature[segment%Race.segCount]==0 && Race.curvature[(segment+1)%Race.segCount]<0)
				animState=ANIM_close_R;
			    else if (Race.curvature[segment%Race.segCount]==0 && Race.curvature[(segment+1)%Race.segCount]>0)
				animState=ANIM_close_L;
			    else if (throttle==1 && animState==ANIM_SLOWDOWN)
				animState=ANIM_0;
			    else if ((animState==ANIM_close_R) || (animState==ANIM_close_L))
				if (Race.curvature[segment%Race.segCount]==0 && Race.curvature[(segment+1)%Race.segCount] == 0)
				    animState=ANIM_0 ;
				else
					;
			    else if (animState==ANIM_BRAKE_HARD && flagsB == 0)
				animState=ANIM_0 ;

			    // Each ANIM state plays its BEGIN..END frames one per call: entering from outside
			    // the range jumps to BEGIN, and the last frame holds or, for some states, returns
			    // to ANIM_0.
			    if (animState == ANIM_SLOWDOWN)
				{
				    if ((animFrame < ANIM_SLOWDOWN_BEGIN) || (animFrame > ANIM_SLOWDOWN_END))
					animFrame = ANIM_SLOWDOWN_BEGIN;
				    else if ((animFrame >= ANIM_SLOWDOWN_BEGIN) && (animFrame < ANIM_SLOWDOWN_END))
				    {
						animFrame++;
						if (animFrame > ANIM_SLOWDOWN_BEGIN)
							Race.playSound(1638, 1, 0, 2);
				    }
				}
			    else if (animState == ANIM_close_R)
				{
				    if ((animFrame < ANIM_close_R_BEGIN) || (animFrame > ANIM_close_R_END))
					animFrame = ANIM_close_R_BEGIN;
				    else if ((animFrame >= ANIM_close_R_BEGIN) && (animFrame < ANIM_close_R_END))
					animFrame++;
				}
			    else if (animState == ANIM_close_L)
				{
				    if ((animFrame < ANIM_close_L_BEGIN) || (animFrame > ANIM_close_L_END))
					animFrame = ANIM_close_L_BEGIN;
				    else if ((animFrame >= ANIM_close_L_BEGIN) && (animFrame < ANIM_close_L_END))
					animFrame++;
				}
			    else if (animState == ANIM_BRAKE_HARD)
				{
				    if ((animFrame < ANIM_BRAKE_HARD_BEGIN) || (animFrame > ANIM_BRAKE_HARD_END))
					animFrame = ANIM_BRAKE_HARD_BEGIN;
				    else if ((animFrame >= ANIM_BRAKE_HARD_BEGIN) && (animFrame < ANIM_BRAKE_HARD_END))
					animFrame++;
				}
			    else if (animState == ANIM_THANKS)
			      {
				if ((animFrame < ANIM_THANKS_BEGIN) || (animFrame > ANIM_THANKS_END))
				  animFrame = ANIM_THANKS_BEGIN;
				else if( (animFrame >=ANIM_THANKS_BEGIN) && (animFrame < ANIM_THANKS_END))
				  animFrame++;
				else
				    animState = ANIM_0;
			    }
			    else if(animState == ANIM_0)
			    {
				// In ANIM_0 a frame inside one of the other ranges steps back one per call to play
				// that animation in reverse, then drops to 0.
				if (((animFrame > ANIM_close_R_BEGIN) && (animFrame <= ANIM_close_R_END)) ||
				    ((animFrame > ANIM_close_L_BEGIN) && (animFrame <= ANIM_close_L_END)) ||
				    ((animFrame > ANIM_SLOWDOWN_BEGIN) && (animFrame <= ANIM_SLOWDOWN_END)) ||
				    ((animFrame > ANIM_BRAKE_HARD_BEGIN) && (animFrame <= ANIM_BRAKE_HARD_END)) ||
				    ((animFrame > ANIM_WIN_BEGIN) && (animFrame <= ANIM_WIN_END)) ||
				    ((animFrame > ANIM_BOO_BEGIN) && (animFrame <= ANIM_BOO_END)) ||
				    ((animFrame > ANIM_STAND_BEGIN) && (animFrame <= ANIM_STAND_END)))
					animFrame--;
				else if (animFrame == ANIM_close_R_BEGIN || animFrame == ANIM_close_L_BEGIN ||
					     animFrame == ANIM_SLOWDOWN_BEGIN || animFrame == ANIM_STAND_BEGIN ||
					     animFrame == ANIM_BRAKE_HARD_BEGIN )
					animFrame = 0;
				else
					animFrame = 0;
			    }

			    // Frame 0 means no animation; the centre steering frame 10 is drawn instead.
			    if (animFrame != 0)
			      {
				frameIdx = animFrame;
				// Close-corner frames (21 to 30) keep the steering-based wheel animation; other
				// animation frames use the fixed value 21.
				if (animFrame >= ANIM_close_R_BEGIN && animFrame <= ANIM_close_L_END)
				  wheelAnim = 10-java.lang.Math.abs(steerNow);
				else
				  wheelAnim = 21;
			      }
			    else
			      {
				frameIdx = 10;
				wheelAnim = 10-java.lang.Math.abs(steerNow);
			      }
			  }
		    else if (animState == ANIM_PIT_ENTER)
		      {
			if ((animFrame < ANIM_PIT_ENTER_BEGIN) || (animFrame > ANIM_PIT_ENTER_END))
			  animFrame = ANIM_PIT_ENTER_BEGIN;
			else if ((animFrame >= ANIM_PIT_ENTER_BEGIN) && (animFrame < ANIM_PIT_ENTER_END)) {
			  if (animFrame >= ANIM_PIT_ENTER_BEGIN)
			    animFrame++;
			} else if (animFrame == ANIM_PIT_ENTER_END) {
			  // On the last pit-entry frame, the penalty keeps being pushed 2 seconds ahead each
			  // call, and after 500 ms the car is reset to the centre, so the blink lasts 2
			  // seconds after the respawn.
			  penaltyUntil = 2000 + System.currentTimeMillis();
			  speed = Race.scaled(0);
			  if (respawnDeadline == 0)
			    respawnDeadline = 500 + System.currentTimeMillis();
			  else if ((respawnDeadline - System.currentTimeMillis()) < 0) {
				  respawnDeadline = 0;
				  trackPos = 0;
				  animFrame = ANIM_0;
				  steering = 0;
				  animState = ANIM_0;
				  speed = 0;
				  pitch = 0;
				  heading = 0;
				  slideAngle = 0;
			  }
			}
			speed = 0;
			frameIdx = animFrame;
			wheelAnim = 21;
		      }
		    else if (animState == ANIM_STAND)
		      {
			if (speed == 0) {
			  if (animFrame < ANIM_STAND_BEGIN || animFrame > ANIM_STAND_END)
			    animFrame = ANIM_STAND_BEGIN;
			  else if (animFrame >= ANIM_STAND_BEGIN && animFrame < ANIM_STAND_END)
			    animFrame++;
			}
			else
			  animState = ANIM_0 ;

			frameIdx = animFrame;
			wheelAnim = 21;
		      }
		    else if (animState == ANIM_PIT_STAND)
		      {
			if (animFrame < ANIM_PIT_STAND_BEGIN || animFrame > ANIM_PIT_STAND_END)
			  animFrame = ANIM_PIT_STAND_BEGIN;
			else if (animFrame >= ANIM_PIT_STAND_BEGIN && animFrame < ANIM_PIT_STAND_END)
			  animFrame++;
			else if (pitStopPending == 1)
			  {
			    pitStopPending = 0;
			    animState = ANIM_THANKS;
			  }
			else
			    animState = ANIM_0;

			frameIdx = animFrame;
			wheelAnim = 21;
		      }
		    else if (animState == ANIM_WIN)
		      {
			if (animFrame < ANIM_WIN_BEGIN || animFrame > ANIM_WIN_END)
			  animFrame = ANIM_WIN_BEGIN;
			else if (animFrame >= ANIM_WIN_BEGIN && animFrame < ANIM_WIN_END)
			  animFrame++;
			else
			  animState = ANIM_0 ;

			frameIdx = animFrame;
			wheelAnim = 10;
		      }
		    else if (animState == ANIM_BRAG1)
		      {
			if (animFrame < ANIM_BRAG1_BEGIN || animFrame > ANIM_BRAG1_END)
			  animFrame = ANIM_BRAG1_BEGIN;
			else if (animFrame >= ANIM_BRAG1_BEGIN && animFrame < ANIM_BRAG1_END)
				    animFrame++;
			else
			  animState = ANIM_0 ;

			frameIdx = animFrame;
			wheelAnim = 10;
		      }
		    else if (animState == ANIM_BOO)
		      {
			if (animFrame < ANIM_BOO_BEGIN || animFrame > ANIM_BOO_END)
			  animFrame = ANIM_BOO_BEGIN;
			else if (animFrame >= ANIM_BOO_BEGIN && animFrame < ANIM_BOO_END)
			  animFrame++;
			else
					    animState = ANIM_0;

			frameIdx = animFrame;
			wheelAnim = 10;
		      }
		    else
		      {
			// Any other state shows the plain steering frame and resets the animation.
			frameIdx = 10+steerNow;
			wheelAnim = 10-java.lang.Math.abs(steerNow);
			animState = ANIM_0;
			animFrame = 0;
		      }

					// A steering reversal between -1 and 1 in one frame snaps to centre.
					if ((steering == 1 && prevSteer == -1) ||
						(steering == -1 && prevSteer == 1))
		      {
			steering = 0;
			frameIdx = 10;
		      }

		    // On flagged segments with |trackPos| between 800 and 1000, the car shakes by
		    // alternating ±1 and the device vibrates if enabled.
		    if ((Race.flipFlags[segment] != 0) && (speed != 0) && Math.abs(trackPos) < 1000 && Math.abs(trackPos)>800)
		      {
			if (Race.vibrateOn)
			  MathUtil.vibrate(40);
			if (shakeOffset < 0)
			  shakeOffset = 1;
			else
			  shakeOffset = -1;
		      }
		    else
		      shakeOffset = 0;

		    // The penalty ends once its time has passed.
		    if ((penaltyUntil - System.currentTimeMillis()) < 0)
		      penaltyUntil = 0;

		    // While the penalty runs the car is drawn only on alternate calls, which makes it
		    // blink.
		    if ((penaltyUntil != 0) && (blinkPhase == 1))
		      blinkPhase = 0;
		    else
		      {
			if (drawEnabled == 1)
			  {
			    drawCar(x, y, frameIdx, wheelAnim);
			  }
			blinkPhase = 1;
		      }

			if (animState != ANIM_PIT_ENTER && speed > 0)
			  drawStreaks(0, shakeOffset);
		  }
		if ((altitude != 0 || throttle <= 1) && animState != ANIM_PIT_ENTER)
		    drawEffect(x,y);

	}

	private void drawCar(int x, int y, int frame, int wheelAnim)
	{
	    boolean flip = false;

		// In player-race mode the car body is drawn only when spun or in screen mode 56.
		if (Race.playerRace && !spun && Race.screenMode != 56)
		{
			return;
		}
		// Bit 0 of Race.hudFlags switches the wheel variant, but only while the car is moving.
		int blinkOn = Race.hudFlags & 1;
		if (speed == 0)	blinkOn = 0;
		carSprite.drawRegion(MathUtil.screen,frame,x,y,0);
		if (wheelAnim >= 0)
		{
			if (frame<56)
			{
				// Below frame 56, a wheel animation below 21 is moved away from 10 by twice the
				// measured value, so the centre animation 10 never moves.
				int lum = carSprite.measureRange(frame,0);
				if (wheelAnim < 21)
				{
					
					wheelAnim+=((10-wheelAnim)*2*(lum));
				}
				wheelSprite.draw(MathUtil.screen,wheelAnim,blinkOn,x,y,0);
			}
			else if (frame<=89)
			{
				wheelSprite.draw(MathUtil.screen,wheelAnim,blinkOn,x,y,0);
			}
		}
	}

	private void drawStreaks(int mask, int yOffset)
	{
	    byte[] marks;

	    if((marks = Car.segmentData[5]) == null)
			return;

		int len = marks.length;
	    int idx = 0;
	    // Entries are read three bytes at a time; only those whose flags share bit 2 with mask are
	    // drawn, so a mask of 0 draws nothing while the counters below still tick and the frame is
	    // still flushed.
	    while (idx < len)
		{
		    byte bx = marks[idx++];
			int dy = marks[idx++]+yOffset;
			byte flags = marks[idx++];

			int hit = flags & mask;
		    if ((hit & 2) != 0)
			{
			    int vx = (Race.cameraAngle - (Car.heading/3));
			    // Bar slant comes from the camera angle less a third of heading, plus half the
			    // entry's x offset.
			    int barW = (50 * MathUtil.cosFixed(vx) / MathUtil.sinFixed(vx) +
					(bx>>1));
			    // trackPos scaled to roughly ±10 across the track; beyond the segment's limit the
			    // off-track palette is used.
			    int lean = this.trackPos*10/(Race.trackHalf+Race.carHalf);
			    byte palIdx = Race.segPalette[this.segment];
			    if (lean < -Race.segLimit[this.segment] || lean > Race.segLimit[this.segment])
				palIdx = Race.segPaletteAlt[this.segment];
			    MathUtil.screen.setColor( Race.palette[palIdx][0]);
			    int sx = this.screenX + bx;
			    int sy = this.screenY + dy;
			    // idx already points past the entry, so idx < 7 means the first two entries,
			    // skipped at full left lock, and idx > 7 means the rest, skipped at full right
			    // lock.
			    if (!((Car.steering==-10 && idx<7) || (Car.steering==10 && idx>7)))
			      {
				for (int k=-3; k<3; k++)
				    Race.drawLine( sx + k, sy, sx + k+barW, sy+70);
				MathUtil.screen.setColor(Race.palette[palIdx][1]);
				Race.drawLine( sx-3, sy, sx-3+barW, sy+70);
				Race.drawLine( sx+3, sy, sx+3+barW, sy+70);
			      }
			}
		}

	    if (Race.hitFlash>0)
	    	Race.hitFlash--;
	    if (Race.hitFlashTimer>0)
	    	Race.hitFlashTimer--;

	    Race.flushFrame();
	}

	private static void syncCamera()
	{
		// cameraShift closes a quarter of its gap to pitch per call without overshooting: pitch
		// 100 and shift 0 give 25.
		int diff = pitch-Race.cameraShift;
	    Race.cameraShift += (diff>>2);
	    if ((diff > 0 && Race.cameraShift > pitch) ||
			(diff < 0 && Race.cameraShift < pitch))
			Race.cameraShift = pitch;

	    // cameraAngle closes a third of its gap to heading, snapping once the gap is under 3:
	    // heading 30 and angle 0 give 10.
	    diff=heading-Race.cameraAngle;
	    if (diff != 0)
	      {
			if (MathUtil.absValue(diff)<3)
			  {
				Race.cameraAngle=heading;
				return;
			  }
			else
			{
				Race.cameraAngle+=diff/3;
			}
	      }
	}

	public final void update(int dt, int unused)
		throws Exception
	{
		if (this.type == 0)
		{
			updatePhysics(dt);
		}
		else
			updateAi(dt);
	}

	private void updatePhysics(int dt)
		throws Exception
	{
		tickEffect(dt);
		if (flashTimer > 0)
			flashTimer -= dt;

		// After the finish the player brakes to a stop in gear 1 and the HUD is flagged for
		// redraw.
		if (Race.raceOver)
		{
			lateralPos=0;
			speed-=MathUtil.fromFixed(113777*dt);
			if(speed<0)
				speed=0;
			
			desiredSpeed=speed;
			gearIndex=1;
			maxGear=1;
			applySpeed(dt, false);
			Car.totalTime+=dt;
			if (!spun)
				throttle=1;
			Race.dirtyFlags |= 0x20;
			return;
		}
		
		// Input slots read here: 1 gear up, 2 brake, 3 left, 4 right and 6 view.
		boolean isGrounded = (altitude == 0);
                byte gearUpKey = MathUtil.inputs[1];
                byte brakeKey = MathUtil.inputs[2];
                byte leftKey = MathUtil.inputs[3];
                byte rightKey = MathUtil.inputs[4];
                byte viewKey = MathUtil.inputs[6];
		if (!spun && this.animState != ANIM_PIT_ENTER)
		{
			int bump=0;
			// computeThrottleForce draws a random amount scaled by dt, so steering force varies
			// from frame to frame.
			int turnForce = computeThrottleForce(dt);
			
			if (leftKey > 0)
			{
				if (this.steering>0)
					this.steering--;
				// Steering against the current heading quadruples the turning force.
				if (this.heading>0)
					turnForce<<=2;
				// The segment's curvature also pulls heading, scaled by how far the wheel is
				// turned.
				this.heading-=(Race.curvature[this.segment]*110*MathUtil.absValue(this.steering)/10)>>8;
				this.heading-=turnForce;
				if (Race.difficulty==1)
					this.slideAngle-=turnForce/4;
				if (this.heading<-170)
					this.heading=-170;
				 if (Race.cameraAngle<-170)
					Race.cameraAngle =-170;
				steerDir=-1;
				if (this.slideAngle<-170)
					this.slideAngle=-170;
			}
			else if (rightKey > 0)
			{
				if (this.steering<0)
					this.steering++;
				if (this.heading<0)
					turnForce<<=2;
				this.heading-=(Race.curvature[this.segment]*110*MathUtil.absValue(this.steering)/10)>>8;
				this.heading+=turnForce;
				if (Race.difficulty==1)
					this.slideAngle+=turnForce/4;
				
				if (this.heading>170)
					this.heading=170;

				if (Race.cameraAngle>170)
					Race.cameraAngle=170;
				steerDir=1;
				if (this.slideAngle>170)
					this.slideAngle=170;
			}
			// Beyond two steps of lock, turning grows with steering magnitude.
			if (this.steering<-2)
				this.heading-=turnForce*MathUtil.absValue(this.steering)/10;
			else if(this.steering>2)
				this.heading+=turnForce*MathUtil.absValue(this.steering)/10;

			// The recovering flag clears once the car is within the inner 80% of the track width:
			// with trackHalf 500, between -400 and 400.
			if (this.recovering &&
				(this.trackPos>-(Race.trackHalf-((Race.trackHalf<<1)/10))) &&
				(this.trackPos<(Race.trackHalf-((Race.trackHalf<<1)/10))))
				this.recovering=false;

			applyBounce(dt);
			
			// Throttle drops to 0 only when the brake is pressed with assist off and no penalty;
			// the first such frame sets damageTimer and plays a sound.
			if (brakeKey <= 0 || Race.assistOn || penaltyUntil != 0)
				throttle=1;
			else
			{
				if (throttle != 0)
				{
					Car.damageTimer = 1638*2;
					throttle = 0;
					Race.triggerSound(2);
				}
			}

			// With assist on, a negative value on the brake or gear-up input shifts the gear cap
			// down or up within 1 to the last gear index.
			if (Race.assistOn)
			{
				if (brakeKey<0)
				{
					
					if (Car.maxGear>1)
					{
						Car.maxGear--;
					}
				}
				else if (gearUpKey < 0)
				{
					
					if (Car.maxGear<gearSpeeds.length-1)
					{
						Car.maxGear++;
						Car.gearShiftFlag=1;
					}
				}
			}
		}
		desiredSpeed=computeTargetSpeed();
		// Off the racing line the target drops to 90%, so 400 becomes 360.
		if (!inCorner)
			desiredSpeed=desiredSpeed*90/100;

		if (wallContact != 0)
		{
			if (throttle != 0 && isGrounded)
			{
				// Wall contact lowers the target by the wall's table percentage, halved for one
				// side: a value of 20 gives 90% on one side and 80% on both.
				int wallEdge = Race.wallEdgeTable[Race.wallIndex[segment]*4+2];
				if (wallContact == 1)
				{
					desiredSpeed = desiredSpeed*(100-wallEdge/2)/100;
				}
				else
				{
					desiredSpeed = desiredSpeed*(100-wallEdge)/100;
				}
			}
		}

		if (throttle>0 && speed==0)
			damageTimer = 1638*2;

		if (Car.damageTimer > 0)
		{
			Car.damageTimer -= dt;
			// The damage timer ends early when braking below scaled(50).
			if (throttle < 1 && speed < Race.scaled(50))
				Car.damageTimer = 0;
		}
		applySpeed(dt, isGrounded && !spun);

		// Leading sets boosted; it clears only when the position falls past the level's allowance
		// (any non-leading place at level 0, third or worse at level 1, fourth or worse at level
		// 2), so places in between keep the previous value.
		if ((gridPos == 0) && (!boosted))
			boosted = true;
		else if ((((Race.level == 0 && gridPos > 0) || (Race.level == 1 && gridPos > 1)
			|| (Race.level == 2 && gridPos > 2))) && boosted)
			boosted = false;

		if (prevLap != lap)
		{
			Race.dirtyFlags |= 1;
			// A new lap clears the per-segment slot tables, two entries per segment.
			for (int n = (Race.segCount<<1)-1; n >= 0; n--)
			{
				Race.slotA[n] = 0;
				Race.slotB[n] = 0;
				Race.slotFlags[n] = false;
			}
		}

		boolean onGround = (altitude==0);
		if ((speed > 0) && onGround)
		{
			if (wallContact == 2)
			{
				int effect = 29;
				queueEffect(effect, 2048, false, 10);
			}
			else if (wallContact == 1)
			{
				int effect;
				if (wallSide == 1)
					effect = 27;
				else
					effect = 28;
				queueEffect(effect, 2048, false, 10);
			}
		}

		if (smoking)
		{
			if (!spun)
			{
				int smokeAmt;

				// Smoke strength is capped at 4096 and scales both the sound and the vibration.
				if ((smokeAmt = MathUtil.toUnits(revs)/300) > 4096)
					smokeAmt = 4096;

				Race.playSound(819+MathUtil.fromFixed(1638*smokeAmt),0,1,MathUtil.fromFixed(6*smokeAmt));
				if (Race.vibrateOn)
					MathUtil.vibrate(819+MathUtil.fromFixed(1638*smokeAmt));

				int lean = trackPos*10/Race.trackHalf;
				int surfaceKind = Race.segPalette[segment];
				if (lean < -Race.segLimit[segment] || lean > Race.segLimit[segment])
					surfaceKind = Race.segPaletteAlt[segment];

				if (wallContact != 0)
					surfaceKind = Race.wallEdgeTable[Race.wallIndex[segment]*4+3];

				if (surfaceKind != 3 && Race.hitFlash == 0)
					Race.hitFlash = 6;
			}
		}
		// The HUD is flagged whenever the displayed speed value changes between frames.
		if (MathUtil.fromFixed((speed<<1)) != MathUtil.fromFixed(((speed-speedDelta)<<1)))
			Race.dirtyFlags |= 0x20;
		// trackPos is kept within trackHalf + carHalf on both sides.
		if (trackPos >= (Race.trackHalf+Race.carHalf))
		{	trackPos = (Race.trackHalf+Race.carHalf);
			if (heading > 0)
			{
			}
		}
		else if (trackPos <= -(Race.trackHalf+Race.carHalf))
		{
			trackPos = -(Race.trackHalf+Race.carHalf);
		}
		int oldGear = gearIndex;
		// Gears shift automatically: up while speed exceeds the current gear's top, down while it
		// is below the previous gear's top; each downshift queues an effect picked by steering.
		while (gearIndex < gearSpeeds.length-1 &&
				speed > gearSpeeds[gearIndex])
		{
			gearIndex++;
		}
		while (gearIndex > 1 && speed < gearSpeeds[gearIndex-1])
		{
			gearIndex--;
			queueEffect(16+steering, 409, false, 10);
		}
		if (oldGear != gearIndex)
		{
			Race.dirtyFlags |= 0x100;
			Race.hitFlashTimer = 4;
		}

		// With assist on, a gear cap two or more above the current gear drops to the current gear.
		if (Race.assistOn && gearIndex < maxGear-1)
			maxGear=gearIndex;

		int inputTilt=Race.tiltFor(speed);
		byte steerStep=1;
		prevSteer=steering;
		// Steering moves faster when pitch runs ahead of the camera shift: steps of 2 above a gap
		// of 10 and 3 above 20.
		if ((pitch-Race.cameraShift) > 20)
			steerStep=3;
		else if ((pitch-Race.cameraShift) > 10)
			steerStep=2;
		if (leftKey > 0)
			steering-=steerStep;
		else if (rightKey > 0)
			steering+=steerStep;
		else
		{
			// With no steering input the wheel recentres one step every other tick.
			if ((MathUtil.tick%2)==0)
			{
				if (steering>0)
					steering--;
				else if (steering<0)
					steering++;
			}
		}
		if (steering > 10)
			steering = 10;
		if (steering < -10)
			steering = -10;

		// steerMin and steerMax move one step per frame toward limits chosen by curvature and
		// inputTilt. On straights the range narrows symmetrically from ±7 to ±2 as tilt grows; on
		// negative curves it shifts toward the right and on positive curves toward the left. A
		// tilt exactly on a band edge such as 60 matches no band and leaves the limits unchanged.
		if (Race.curvature[segment] == 0)
		{
			if (inputTilt < 60)
			{
				if (steerMin < -7)
					steerMin++;
				else if (steerMin > -7)
					steerMin--;

				if (steerMax > 7)
					steerMax--;
				else if (steerMax < 7)
					steerMax++;
			}
			else if (inputTilt > 60 && inputTilt <= 120)
			{
				if (steerMin < -6)
					steerMin++;
				else if (steerMin > -6)
					steerMin--;

				if (steerMax > 6)
					steerMax--;
				else if (steerMax < 6)
					steerMax++;
			}
			else if (inputTilt > 120 && inputTilt <= 180)
			{
				if (steerMin < -5)
					steerMin++;
				else if (steerMin > -5)
					steerMin--;

				if (steerMax > 5)
					steerMax--;
				else if (steerMax < 5)
					steerMax++;
			}
			else if (inputTilt > 180 && inputTilt <= 230)
			{
				if (steerMin < -4)
					steerMin++;
				else if (steerMin > -4)
					steerMin--;

				if (steerMax > 4)
					steerMax--;
				else if (steerMax < 4)
					steerMax++;
			}
			else if (inputTilt > 230 && inputTilt <= 280)
			{
				if (steerMin < -3)
					steerMin++;
				else if (steerMin > -3)
					steerMin--;

				if (steerMax > 3)
					steerMax--;
				else if (steerMax < 3)
					steerMax++;
			}
			else if (inputTilt > 280)
			{
				if (steerMin < -2)
					steerMin++;
				else if (steerMin > -2)
					steerMin--;

				if (steerMax > 2)
					steerMax--;
				else if (steerMax < 2)
					steerMax++;
			}
		}
		else if (Race.curvature[segment] < 0)
		{
			if (inputTilt < 60)
			{
				if (steerMin < -6)
					steerMin++;
				else if (steerMin>-6)
					steerMin--;

				if (steerMax > 6)
					steerMax--;
				else if (steerMax < 6)
					steerMax++;
			}
			else if (inputTilt > 60 && inputTilt <= 120)
			{
				if (steerMin < -4)
					steerMin++;
				else if (steerMin > -4)
					steerMin--;

				if (steerMax > 7)
					steerMax--;
				else if (steerMax < 7)
					steerMax++;
			}
			else if (inputTilt > 120 && inputTilt <= 180)
			{
				if (steerMin < -2)
					steerMin++;
				else if (steerMin > -2)
					steerMin--;

				if (steerMax > 7)
					steerMax--;
				else if (steerMax < 7)
					steerMax++;
			}
			else if (inputTilt > 180 && inputTilt <= 220)
			{
				if (steerMin < 0)
					steerMin++;
				else if (steerMin > 0)
					steerMin--;

				if (steerMax > 8)
					steerMax--;
				else if (steerMax < 8)
					steerMax++;
			}
			else if (inputTilt > 220 && inputTilt <= 250)
			{
				if (steerMin < 1)
					steerMin++;
				else if (steerMin > 1)
					steerMin--;

				if (steerMax > 9)
					steerMax--;
				else if (steerMax < 9)
					steerMax++;
			}
			else if (inputTilt > 250)
			{
				if (steerMin < 2)
					steerMin++;
				else if (steerMin > 2)
					steerMin--;

				if (steerMax > 10)
					steerMax--;
				else if (steerMax < 10)
					steerMax++;
			}
		}
		else if (Race.curvature[segment]>0)
		{
			if (inputTilt < 60)
			{
				if (steerMin < -6)
					steerMin++;
				else if (steerMin > -6)
					steerMin--;

				if (steerMax > 6)
					steerMax--;
				else if (steerMax < 6)
					steerMax++;
			}
			else if (inputTilt > 60 && inputTilt <= 120)
			{
				if (steerMin < -7)
					steerMin++;
				else if (steerMin > -7)
					steerMin--;

				if (steerMax > 4)
					steerMax--;
				else if (steerMax < 4)
					steerMax++;
			}
			else if (inputTilt > 120 && inputTilt <= 180)
			{
				if (steerMin < -7)
					steerMin++;
				else if (steerMin>-7)
					steerMin--;

				if (steerMax > 2)
					steerMax--;
				else if (steerMax < 2)
					steerMax++;
			}
			else if (inputTilt > 180 && inputTilt <= 220)
			{
				if (steerMin < -8)
					steerMin++;
				else if (steerMin > -8)
					steerMin--;

				if (steerMax > 0)
					steerMax--;
				else if (steerMax < 0)
					steerMax++;
			}
			else if (inputTilt > 220 && inputTilt <= 250)
			{
				if (steerMin < -9)
					steerMin++;
				else if (steerMin > -9)
					steerMin--;

				if (steerMax > -1)
					steerMax--;
				else if (steerMax < -1)
					steerMax++;
			}
			else if (inputTilt > 250)
			{
				if (steerMin < -10)
					steerMin++;
				else if (steerMin > -10)
					steerMin--;

				if (steerMax > -2)
					steerMax--;
				else if (steerMax < -2)
					steerMax++;
			}
		}

		// Once the limits have moved past zero, steering is pushed into the turn: a steerMax of -2
		// holds steering at -2 or lower.
		if (steering < steerMin)
			steering = (byte)(steerMin);
		else if (steering > steerMax)
			steering = (byte)(steerMax);
		// Full lock in either direction queues a tire effect.
		if (steering >= maxSteer-1)
			queueEffect(4, 819, false, 9);
		else if (steering <= -maxSteer+1)
			queueEffect(5, 819, false, 9);
		if (viewKey < 0 && Race.screenMode != 56)
		{
			// A negative value on the view input switches camera presets: the chase values when
			// spun or outside player-race mode, otherwise the alternative set.
			if (spun || !Race.playerRace)
			{
				
				Race.cameraHeight	= 98;
				Race.cameraDistance = 100;
				Race.cameraSlope	= 512;
				Race.cameraFov		= 650;
				Race.cameraOffset	= 188;
				Race.cameraShift 	= 0;
			}
			else
			{
				
				Race.cameraHeight	= 118;
				Race.cameraDistance = 200;
				Race.cameraSlope	= 102;
				Race.cameraFov 		= 512;
			}
		}
		// The camera follows heading and pitch only while the car moves.
		if (speed != 0)
			syncCamera();
	}

	public final void updateShake(int dt)
	{
		// The timer runs down twice as fast while touching a wall.
		shakeTimer -= dt;
		if (wallContact != 0)
			shakeTimer -= dt;
		if (shakeTimer <= 0)
		{
			// Shake level follows the share of targetSpeed, which must not be 0: up to 10% none,
			// up to 40% level 0, up to 70% level 1, otherwise 2; for example 300 of 400 is 75%,
			// level 2.
			int speedPct = speed*100/targetSpeed;
			if (speedPct > 10)
			{
				int level;
				if (speedPct <= 40)
					level = 0;
				else if (speedPct <= 70)
					level = 1;
				else
					level = 2;
				shakeTimer += Race.shakeIntervals[0][level];
				shakeOffset = MathUtil.randomInRange(-Race.shakeAmplitudes[level], Race.shakeAmplitudes[level]+1);
				if (Race.playerRace)
				{
					MathUtil.randomInRange(-Race.shakeAmplitudes[level], Race.shakeAmplitudes[level]+1);
					return;
				}
			}
			else
				shakeOffset = 0;
		}
	}

	private void applyBounce(int dt)
	{
		int force = computeThrottleForce(dt);
		// Only while steering and moving: a zero bounce sets damageTimer, and pitch changes by the
		// bounce within ±256.
		if (steerDir * force != 0 && speed != 0)
		{
			int ratio;
			if ((ratio = MathUtil.fromFixed(MathUtil.toUnits(325 * MathUtil.mulFixed(speed, Race.gripFactor)) / force)) != 0)
				MathUtil.divFixed(MathUtil.mulFixed(speed, speed), ratio);
			int bounce;
			if ((bounce = steerDir * Race.approach(force, 0, 0)) == 0)
				damageTimer = 3276;
			pitch += bounce;
			if (pitch > 256)
				pitch = 256;
			if (pitch < -256)
				pitch = -256;
			return;
		}
	}

	private int computeGearSpeed()
	{
			// The engine's pull falls as speed grows: with a top gear speed of 300 and speed 150,
			// it is enginePower times 250/300.
			int top = gearSpeeds[gearSpeeds.length-1];
			return enginePower*(top-speed/3)/top;
	}

	private int computeTorque()
	{
		// The surface comes from the segment palette, or the off-track palette when the scaled
		// lateral position passes the segment's limit.
		int lean = trackPos*10/Race.trackHalf;
		byte surface = Race.segPalette[segment];
		if (lean<-Race.segLimit[segment] || lean>Race.segLimit[segment])
			surface = Race.segPaletteAlt[segment];

		int gripLoss=0;
		switch (surface)
		{	
		case 0:
			gripLoss=10;
			break;
		case 1:
			gripLoss=20;
			break;
		case 2:
			gripLoss=30;
			break;
		case 3:
			gripLoss=0;
			break;
		default:
			break;
		}

	        if (Race.difficulty==1)
	        	gripLoss+=20;

		int tilt = MathUtil.lookup(Race.tireWearTable[segment]);
		// Braking force drops with surface grip loss and rises with the tire-wear table value:
		// topSpeed 400 on surface 1 with table value 0 gives 320, halved to 160.
		int torque = this.topSpeed*(100-gripLoss)/100*(100+(tilt*4))/100;
		// Inputs 7 or 9 cut braking to a quarter.
		if (MathUtil.inputs[7] > 0 || MathUtil.inputs[9] > 0)
			torque >>= 2;
		return torque>>1;
	}

	private int computeTargetSpeed()
	{
		int lean = trackPos*10/Race.trackHalf;
		byte surface = Race.segPalette[this.segment];
		if (lean<-Race.segLimit[this.segment] ||
			lean>Race.segLimit[this.segment])
			surface = Race.segPaletteAlt[this.segment];

		int lossPct=0;
		switch (surface)
		{
		case 0:
		default:
			lossPct=0;
			break;
		case 1:
			lossPct=10;
			break;
		case 2:
			lossPct=10;
			break;
		case 3:
			lossPct=0;
			break;
		}
		
		int baseSpeed;
		// No throttle means a target of 0, which applySpeed treats as pure braking.
		baseSpeed=this.throttle>0?this.targetSpeed:0;
		// Surfaces 1 and 2 cost 10%, and curvature costs its looked-up percentage: targetSpeed 400
		// on surface 1 with a lookup of 20 gives 360 * 80 / 100 = 288.
		return baseSpeed*(100-lossPct)/100*
			(100-(MathUtil.absValue(MathUtil.lookup(Race.curvature[this.segment]*2))))/100;
	}

	private int computeThrottleForce(int dt)
	{
		int lean = trackPos*10/Race.trackHalf;
		byte surface=Race.segPalette[segment];
		if (lean<-Race.segLimit[segment] || lean>Race.segLimit[segment])
			surface=Race.segPaletteAlt[segment];

		int extra=0;
		switch (surface)
		{
		case 0:
		default:
			extra=0;
			break;
		case 1:
			extra=0;
			break;
		case 2:
			extra=0;
			break;
		case 3:
			extra=0;
			break;
		}

		// Only difficulty 1 changes the force, lowering it by 10%.
		if (Race.difficulty==1)
			extra+=10;

		return MathUtil.mulFixed(MathUtil.randomUpTo(11)*(100-extra)/100<<1, dt)>>1;
	}
	public final int distanceTo(Car other)
	{
		// Positive when this car is ahead; laps count fully, so one lap ahead adds segCount *
		// 1024.
		return encodeProgress(this.lap, this.segment, this.segFrac,
			other.lap, other.segment, other.segFrac);
	}


	// Difference in race progress, in 1/1024 of a segment.
		private static int encodeProgress(int lapA, int segA, int fracA,
			int lapB, int segB, int fracB)
	{
		// Same lap with this car at segment 5, fraction 0 and the other at segment 4, fraction 512
		// gives 1024 - 512 = 512.
		return ((((lapA-lapB)*Race.segCount)+(segA-segB))<<10)+fracA-fracB;
	}

	// Signed distance between two track positions, taking the shorter way round the lap.
	private static int wrappedDelta(int segA, int fracA,
				   int segB, int fracB)
	{
		int diff;
		// With 100 segments, segments 2 and 98 differ by -96, which wraps to +4, so the result
		// starts from 4096.
		if (Math.abs (diff=segA-segB) > (Race.segCount>>1))
		{
			if (diff > 0)
				diff-=Race.segCount;
			else 
				diff+=Race.segCount;
		}
		return (diff<<10)+fracA-fracB;
	}

	public final void advance(int dt)
	{
		if (this.type == 0)
		{
			// For the player on a curve, the distance step is rescaled by trackPos: the further
			// trackPos lies toward the curvature's sign, the larger the divisor and the shorter
			// the step. The same curve also turns heading and cameraAngle, both clamped to ±170.
			if (Race.curvature[this.segment] == 0) ;
			else
			{
				int gripScale = MathUtil.absValue(Race.curvature[this.segment]);
				int fracFix;

				if ((fracFix = MathUtil.fromFixed(
												  MathUtil.toUnits((1024-dt)*gripScale)/1024)) != gripScale)
				  {
					gripScale-=fracFix;
				  }
				int stepA;
				int stepB = stepA = 325*dt/gripScale;
				int sideSign = Race.curvature[this.segment]>0?this.trackPos:-this.trackPos;
				int stepC = MathUtil.toUnits(325*dt)/(stepB+sideSign);
				dt = MathUtil.fromFixed(stepA*stepC/325);
				this.heading+=MathUtil.fromFixed(stepC)*(Race.curvature[this.segment]<0?-1:1);

				Race.cameraAngle+=MathUtil.fromFixed(stepC)*(Race.curvature[this.segment]<0?-1:1);

				if (this.heading < -170)
					this.heading = -170;
				if (this.heading > 170)
					this.heading = 170;

				if (Race.cameraAngle < -170)
					Race.cameraAngle = -170;
				if (Race.cameraAngle > 170)
					Race.cameraAngle = 170;
			}
		}
		
		this.segFrac+=dt;
		// Each segment crossed forward adds its curvature and tire-wear values to the running
		// sums; crossing backward below subtracts them again.
		while (this.segFrac>=1024)
		{
			if (this.type == 0)
			{
				Race.curvatureSum+=Race.curvature[this.segment];
				Race.tireWearSum+=Race.tireWearTable[this.segment];
			}
			this.segFrac-=1024;
			this.segment++;
			if (this.segment==Race.segCount)
			{
				if (this.type == 0)
				{
					// Passing the finish line on any lap but the start plays a lap sound, with a
					// different one for the final lap.
					if (this.lap != 0)
					{
						if (this.lap == Race.maxLaps-1)
							Race.triggerSound(8);
						else
							Race.triggerSound(1);
					}
				}
				// The lap counter stops increasing once lap passes 8.
				if (this.lap <= 8)
				{
					this.lap++;

					if (this.type == 0)
					{
						int bestTime;
						// Best times are kept per team in Race.settings from index 22; the first
						// completed lap combines lapTimes[0] and lapTimes[1].
						int newBest = bestTime = Race.settings[22+Race.teamOrder[1]];
						if (this.lap==2)
							newBest=MathUtil.minOf(bestTime,(Race.lapTimes[1]+Race.lapTimes[0]));
						else if (this.lap>2)
							newBest=MathUtil.minOf(bestTime,Race.lapTimes[this.lap-1]);
						if ((newBest<bestTime) && (Race.raceMode!=2) && (Race.raceMode!=3))
						{
							Race.messageId=50;
							Race.messageTimer=30;
							Race.settings[22+Race.teamOrder[1]]=newBest;
							if (Race.raceMode==3)
							{
								Race.settings[5]=0;
								Race.saveSettings();
							}
						}
						else if (this.lap==3)
						{
							Race.messageId=61;
							Race.messageTimer=30;
						}
						else
						{
							Race.messageId=0;
						}
					}
				}
				
				this.segment = 0;
			}
		}
		
		while (this.segFrac<0)
		{
			if (this.type == 0)
			{
				Race.curvatureSum-=Race.curvature[(this.segment+Race.segCount-1)%Race.segCount];
				Race.tireWearSum-=Race.tireWearTable[(this.segment+Race.segCount-1)%Race.segCount];
			}
			this.segFrac+=1024;
			this.segment--;
			// Moving back past segment 0 wraps to the last segment and lowers the lap.
			if (this.segment<0)
			{
				this.segment=Race.segCount-1;
				this.lap-- ;
			}
		}

	}
	private void applySpeed(int dt, boolean applyDrift)
		throws Exception
	{
		// The previous-frame fields saved here are what collideWithPlayer compares against.
		this.prevTrackPos=this.trackPos;
		this.prevSegFrac=this.segFrac;
		this.prevSegment=this.segment;
		this.prevLap=this.lap;
		// While collided, speed is left as it is until recover clears the flag.
		if (!this.collided)
		{
			int torque=computeTorque();
			int maxSpeed=computeGearSpeed();
			if (this.type == 0 && this.inCorner)
				maxSpeed=maxSpeed*200/100;
			
			if (this.desiredSpeed == 0)
			{
				this.speedDelta=-MathUtil.fromFixed(torque*dt);
				this. speed += this.speedDelta;
				if (this. speed < 0)
					this. speed = 0;
				// With inputs 7 or 9 held, braking that would cross below scaled(60) this frame
				// stops at scaled(60).
				if ((MathUtil.inputs[7] > 0 || MathUtil.inputs[9] > 0) &&
						(this. speed - this.speedDelta) >= Race.scaled(60) && (this. speed < Race.scaled(60)))
					 this. speed = Race.scaled(60);
			}
			else
			{
				if (this.desiredSpeed<this. speed)
				{
					this. speed -= MathUtil.fromFixed(torque*dt);
					if (this. speed<this.desiredSpeed)
						 this. speed=this.desiredSpeed;
				}
				else
				{
					int rate = maxSpeed;
					if (Race.assistOn)
					{
						
						// With assist on, speed is capped at 69632000/65536000 = 1.0625 times the
						// capped gear's speed, so a gear speed of 320 gives 340.
						int capSpeed = (int)((long)this.gearSpeeds[Car.maxGear]*(77824000-8192000)/(73728000-8192000));
						
						if (this. speed >= capSpeed)
						{
							this.desiredSpeed = capSpeed;
							rate = torque>>2;
						}
						
						else if (Car.maxGear != Car.gearIndex)
							rate /= (1<<Math.abs(Car.gearIndex-Car.maxGear));
					}
					this.speedDelta = this. speed;
					if (this.desiredSpeed<this. speed)
												{
						this. speed -= MathUtil.fromFixed(rate*dt);
						if (this. speed<this.desiredSpeed)
							 this. speed=this.desiredSpeed;
					}
					else
					{
						 this. speed = Race.approach(this. speed, this.desiredSpeed, MathUtil.mulFixed(dt, rate));
					}
				}
				this.speedDelta = this. speed-this.speedDelta;
				// A constant amount scaled by dt is added after the speed control each frame.
				this. speed += MathUtil.fromFixed(2000*dt);
				
			}
		}
		int spd = this. speed;

		if (applyDrift)
		{
			// Drift pushes trackPos by curvature times speed times the level's scale, and the same
			// amount is stored in halfWidth, which collisions and wall pushes read.
			int driftAngle = MathUtil.toUnits(Race.curvature[this.segment])/386;
			int driftMul = MathUtil.fromFixed(MathUtil.mulFixed(MathUtil.mulFixed(3300, MathUtil.toUnits(spd)/136533),driftAngle)*dt*Config.tierScale[Race.level]/50);
			this.trackPos += driftMul;
			Car.halfWidth = driftMul;
		}
		int sideAngle = this.heading+this.slideAngle;
		if (this.type == 0)
		{
			// laneDelta is the gap to the racing line, interpolated between this and the next
			// segment's trackX by segFrac.
			int laneDelta = (Race.trackX[this.segment][0]+(Race.trackX[(this.segment+1)%Race.segCount][0]-Race.trackX[this.segment][0])*this.segFrac/1024)-this.trackPos;
			// Entering the line needs a gap under 150 and leaving needs one over 150, so a gap of
			// exactly 150 keeps the current state.
			if (!this.inCorner)
			{
				if (Math.abs(laneDelta) < 150)
				{
					this.inCorner = true;
					shakeOffset = -2;
				}
			}
			else if (Math.abs (laneDelta) > 150)
				this.inCorner=false;

			int pullX = MathUtil.toUnits (((Race.trackHalf<<1)-Math.abs(laneDelta))*100/Config.tierMul[Race.level])/((Race.trackHalf<<1)*10);
			if (this.inCorner)
				sideAngle+=Race.approach(0, laneDelta, pullX);

			// sideSpeed is the distance covered this frame; it is split by sideAngle into a
			// sideways part, scaled by the track width, and a forward part passed to advance.
			this.sideSpeed=MathUtil.mulFixed(spd, dt)/40;

			int sideSpeedInner;
			int sideMul=(sideSpeedInner=MathUtil.mulFixed(MathUtil.cosFixed(sideAngle), this.sideSpeed)*((Race.trackHalf<<1)/1024))>>1;
			// The sideways part doubles when touching both sides, grows by half near the edge the
			// curve pushes toward, drops to half on straights, and is quartered when steering into
			// the curve.
			if (this.wallContact==2)
				sideSpeedInner+=sideSpeedInner;
			else if ((Race.curvature[this.segment]<0 && this.trackPos<-(Race.trackHalf-Race.margin*2)) || (Race.curvature[this.segment]>0 && this.trackPos>Race.trackHalf-Race.margin*2))
				sideSpeedInner+=sideMul;
			else if (Race.curvature[this.segment]==0)
				sideSpeedInner=sideMul;
			if ((MathUtil.inputs[3]>0 && Race.curvature[this.segment]<0) || (MathUtil.inputs[4]>0 && Race.curvature[this.segment]>0))
				sideSpeedInner>>=2;
			this.trackPos+=sideSpeedInner;

			this.advance(MathUtil.fromFixed(MathUtil.sinFixed((sideAngle<0?sideAngle+2048:sideAngle))*this.sideSpeed));

		}
		else
		{
			this.sideSpeed=MathUtil.mulFixed(spd, dt)/40;
			this.advance(this.sideSpeed);
		}

		this.smoking=false;

		this.checkWallContact();

	}

	private static int leftLimit() { return -Race.trackHalf; }
	private static int rightLimit() { return Race.trackHalf; }

	private void checkWallContact()
	{
		int leftDist, rightDist;
		int lim;

		this.wallContact = 0;

		// Each end of the car is checked against a limit 200 inside the track edge; a side 1 or 2
		// hit snaps trackPos to that limit, and contact 2 means the whole car is past it.
		leftDist = (this.trackPos-this.sectorLengths[9]);
		rightDist = (this.trackPos+this.sectorLengths[9]);

		if (leftDist < (lim=(leftLimit()+200)))
		{
			this.wallSide = 1;

			if (rightDist < lim)
				this.wallContact = 2;
			else
				this.wallContact = 1;

			this.trackPos = lim;

		}
		// When both tests hit on a narrow track, the right side is checked last and wins.
		if (rightDist > (lim=(rightLimit()-200)))
		{
			this.wallSide = 2;
			if (leftDist > lim)
				this.wallContact = 2;
			else
				this.wallContact = 1;

			this.trackPos = lim;

		}

		if (this.wallContact == 2 && !this.spun)
			Race.gearIndex += MathUtil.gearBonus;
	}
	public final void recover(int dt)
		throws Exception
	{
		if (this.spun)
		{
			// The timer counts down to 0 and never below.
			if (this.recoverTimer > dt)
				this.recoverTimer -= dt;
			else
				this.recoverTimer = 0;
			if (this.type == 0)
			{
				// The spun player slows and recentres; once slow, centred, grounded and out of
				// time, the respawn timer and message start.
				this.speed=Race.approach(this.speed, 0, dt*3>>1);
				this.lateralPos=Race.approach(this.lateralPos, 0, dt*3>>1);
				if (this.speed < Race.scaled(10) &&
					 Math.abs(this.lateralPos) < 50 &&
					 this.altitude==0 &&
					 this.recoverTimer==0 &&
					 !Race.raceOver)
				{
					Race.spawnTimer=819;
					Race.showMessage(57, 54);
					return;
				}
			}
			else if (!Race.raceOver)
			{
				int capped;
				// A spun opponent may go no faster than 28/32 of the player's speed less
				// scaled(5), and it recovers once a full segment behind the player.
				if ((capped = (((Race.playerCar.speed*28)>>5)-Race.scaled(5)))<this.speed)
					this.speed=capped;
				if (this.speed <= 0)
				{
					this.speed = 0;
					this.lateralPos=0;
				}
				if (distanceTo(Race.playerCar) < -1024)
				{
					this.collided=false;
					this.spun=false;
					return;
				}
			}
		}
		else
		{
			// Without a spin, collided stays set until recoverTimer runs out.
			if (this.recoverTimer > 0)
			{
				this.recoverTimer -= dt;
				return;
			}
			else if (this.recoverTimer <= 0)
			{
				this.collided=false;
			}
		}
	}
	public static final int ANIM_0 = 0;
	public static final int ANIM_THANKS = 11;
	public static final int ANIM_close_R = 2;
	public static final int ANIM_close_L = 3;
	public static final int ANIM_BRAKE_HARD = 4 ;

	public static final int ANIM_PIT_ENTER = 5;
	public static final int ANIM_STAND = 7;
	public static final int ANIM_PIT_STAND = 8;

	public static final int ANIM_WIN = 12;
	public static final int ANIM_BOO = 13;
	public static final int ANIM_BRAG1 = 14;

	public static final int ANIM_PIT_ENTER_BEGIN = 31;
	public static final int ANIM_PIT_ENTER_END = 40;

	public static final int ANIM_SLOWDOWN = 1;
	public static final int ANIM_SLOWDOWN_BEGIN = 56;
	public static final int ANIM_SLOWDOWN_END = 60;

	public static final int ANIM_THANKS_BEGIN = 74;
	public static final int ANIM_THANKS_END = 83;

	public static final int ANIM_close_R_BEGIN = 21;
	public static final int ANIM_close_R_END = 25;

	public static final int ANIM_close_L_BEGIN = 26;
	public static final int ANIM_close_L_END = 30;

	public static final int ANIM_BRAKE_HARD_BEGIN = 61;
	public static final int ANIM_BRAKE_HARD_END = 66;

	public static final int ANIM_STAND_BEGIN = 51;
	public static final int ANIM_STAND_END = 55;

	public static final int ANIM_PIT_STAND_BEGIN = 67;
	public static final int ANIM_PIT_STAND_END = 73;

	public static final int ANIM_WIN_BEGIN = 90;
	public static final int ANIM_WIN_END = 95;

	public static final int ANIM_BOO_BEGIN = 96;
	public static final int ANIM_BOO_END = 99;

	public static final int ANIM_BRAG1_BEGIN = 84;
	public static final int ANIM_BRAG1_END = 86;

	/**
	 * Value reset gives to frameCounter.
	 */
	private static final int STEER_FRAME_RESET = 17;
}
