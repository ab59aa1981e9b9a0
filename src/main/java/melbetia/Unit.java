package melbetia;

import javax.microedition.lcdui.Graphics;

/**
 * Description of a character or enemy in time of the game.
 */
public class Unit extends MovingEntity 
{

	/** bit mask of the sprite sheets needed at each level. */
	private static final byte[] levelLimits = { 7, 7, 7, 7, 7, 15 };

	// movementsState
	/** the action has been hold */
	static final byte STATE_HOLD = 1;

	/** the action is currently running */
	static final byte STATE_RUN = 2;

	/** doesn't matter the facing (means horizontally centered) */
	static final byte FACE_NONE2 = 0;

	/** idle mode */
	static final byte MODE_IDLE = 0;

	/** walk mode */
	static final byte MODE_WALK = 1;

	/** jump mode */
	static final byte MODE_JUMP = 2;

	/** out of play (index for the frames array) */
	static final byte PHASE_OUT = 0;

	/** the unit stands */
	static final byte PHASE_STAND = 1;

	/** the unit walks */
	static final byte PHASE_WALK = 2;

	/** the unit jumps */
	static final byte PHASE_JUMP = 3;

	/** the unit falls */
	static final byte PHASE_FALL = 4;

	/** phase limit */
	private static final byte PHASE_LIMIT = 4;

	/** the speed when the hero is starting a move */
	private static final short START_SPEED = 1;

	/** maximum number of unit slots in the screen */
	static final byte MAX_SLOTS = 15;

	/** no action */
	static final byte ACT_NONE = 0;

	/** action to go to the left */
	static final byte ACT_LEFT = 1;

	/** action to go to the right */
	static final byte ACT_RIGHT = 2;

	/** action to go up */
	static final byte ACT_UP = 3;

	/** action to go down or crouch */
	static final byte ACT_DOWN = 4;

	/** action to fire */
	static final byte ACT_FIRE = 5;

	/** action to throw a usable item */
	static final byte ACT_USE = 6;

	/** action code for no movement on the horizontal */
	static final byte KEY_NONE = 0;

	/** key code for a movement to the left */
	static final byte KEY_LEFT = 1;

	/** key code for a movement to the right */
	static final byte KEY_RIGHT = 2;

	/** each one of the sprite sheet for movable units or enemies */
	static SpriteSheet[] sprites = new SpriteSheet[4];

	/** full energy for each kind of unit */
	static final byte[] fullEnergy = { 3, 3, 3, 10 };

	// hero animation phases cross reference table
	/** references for the hero cycle of frames and actions */
	static final byte[][] phaseTable = new byte[][] {
			new byte[] { Unit.PHASE_OUT, Unit.PHASE_STAND, Unit.PHASE_WALK,
					Unit.PHASE_JUMP, Unit.PHASE_FALL, 5, 6 },
			new byte[] { Unit.PHASE_OUT, Unit.PHASE_STAND, Unit.PHASE_WALK,
					Unit.PHASE_STAND, Unit.PHASE_STAND, Unit.PHASE_STAND, 6 },
			new byte[] { Unit.PHASE_OUT, Unit.PHASE_STAND, Unit.PHASE_WALK,
					Unit.PHASE_STAND, Unit.PHASE_STAND, Unit.PHASE_STAND, 6 },
			new byte[] { Unit.PHASE_OUT, Unit.PHASE_STAND, Unit.PHASE_WALK,
					Unit.PHASE_STAND, Unit.PHASE_STAND, Unit.PHASE_STAND, 6 } };

	/** vertical offset of a shot for each phase, -128 for none */
	static final byte[][] shotHeights = new byte[][] {
			new byte[] { -128, -128, -128, -128, -128, -128, 0 },
			new byte[] { -128, -128, -128, -128, -128, -128, 0 },
			new byte[] { -128, -128, -128, -128, -128, -128, 0 },
			new byte[] { -128, -128, -128, -128, -128, -128, 0 } };

	/** references for the hero cycle of frames and actions */
	static final byte[][][] frameTable = new byte[][][] {
			new byte[][] { new byte[] { 0 }, new byte[] { 0 },
					new byte[] { 1, 0, 2, 0 }, new byte[] { 3, 3, 3 },
					new byte[] { 3 }, new byte[] { 4 }, new byte[] { 5 } },
			new byte[][] { new byte[] { 2 }, new byte[] { 0 },
					new byte[] { 1, 0 }, new byte[] { 0 }, new byte[] { 0 },
					new byte[] { 0 }, new byte[] { 0 } },
			new byte[][] { new byte[] { 2 }, new byte[] { 0 },
					new byte[] { 1, 0 }, new byte[] { 0 }, new byte[] { 0 },
					new byte[] { 0 }, new byte[] { 0 } },
			new byte[][] { new byte[] { 0 }, new byte[] { 0 },
					new byte[] { 1, 0 }, new byte[] { 0 }, new byte[] { 0 },
					new byte[] { 0 }, new byte[] { 0 } } };

	/** movement offsets for each frame of a phase, as (x, y) pairs */
	static final byte[][][] offsetTable = new byte[][][] {
			new byte[][] {
					new byte[] { 0, 0 },
					new byte[] { 0, 0 },
					new byte[] { 12, 0, 12, 0, 12, 0, 12, 0 },
					new byte[] { 24, -24, 12, -24, 12, -24 },
					new byte[] { 6, 24 },
					new byte[] { 0, 0 }, new byte[] { 0, -12 } },
			new byte[][] { new byte[] { 0, 0 }, new byte[] { 0, 0 },
					new byte[] { 12, 0, 12, 0 },
					new byte[] { 0, 0 }, new byte[] { 0, 0 },
					new byte[] { 0, 0 }, new byte[] { 0, 0 } },
			new byte[][] { new byte[] { 0, 0 }, new byte[] { 0, 0 },
					new byte[] { 12, 0, 12, 0 },
					new byte[] { 0, 0 }, new byte[] { 0, 0 },
					new byte[] { 0, 0 }, new byte[] { 0, 0 } },
			new byte[][] { new byte[] { 0, 0 }, new byte[] { 0, 0 },
					new byte[] { 12, 0, 12, 0 },
					new byte[] { 0, 0 }, new byte[] { 0, 0 },
					new byte[] { 0, 0 }, new byte[] { 0, 0 } } };

	/** base score for each enemy */
	static final short[] scoreTable = new short[] { 0, 100, 100, 500 };

	/** ids given to each sprite sheet */
	private static final byte[] spriteIds = new byte[] { -1, -1, -1, -1 };

	/**
	 * sprite sheet for each one of the possible units [width1, height1,
	 * width2, height2, ...]
	 */
	private static final byte[][] spriteData = new byte[][] {
			new byte[] { 24, 36, 24, 36, 24, 36, 24, 36, 24, 36, 40, 36 },
			new byte[] { 24, 22, 24, 22, 24, 2 },
			new byte[] { 24, 32, 24, 32, 24, 16 },
			new byte[] { 97, 73, 97, 73 } };

	/**
	 * whether the kind of unit roams and throws at random when alerted, rather than walking at
	 * its target
	 */
	private static final boolean[] throwers = new boolean[] { true, false,
			false, true };

	// movementsState
	/** hold step counter */
	byte stepCounter;

	/** number of lives for the hero */
	byte lives;

	/** level of energy for this unit */
	byte energy;

	/** the last action for a move */
	byte pendingAction;

	/** power up level for the shots */
	byte spawnLevel;

	/** index of the current frame in the phase */
	private byte frameCount;

	/** decreasing cool-off value when hit by another unit. */
	private byte cooldown;

	/** timer to specify when an enemy can do something else than walking. */
	private byte dodgeTimer;

	/** index of the site under the unit, -128 for none */
	private byte targetIndex;

	/** last known coordinate of the site */
	private byte targetX;

	/** last known coordinate of the site */
	private byte targetY;

	/** number of points the unit value in term of score */
	short score;

	/** number of coins collected */
	byte coins;

	/**
	 * Constructor.
	 */
	public Unit() 
	{
		// Positions, facing and the move state come from MovingEntity; init() fills them in before
		// a unit is used.
		super();
	}

	/** reset score and coins for the hero */
	void reset() 
	{
		// Only score and coins are cleared; lives, energy and shot level are set by init() and
		// respawn().
		this.score = 0;
		this.coins = 0;
	}

	/** reload sprites depending on the level. */
	static void reloadSprites() 
	{
		try 
		{
			// First pass drops the sheets that this level's bit mask does not name. Bit n of
			// levelLimits[level] stands for sheet n, so 7 keeps sheets 0 to 2 and 15 also keeps
			// sheet 3.
			for (int loop = 0; loop < 4; loop++) 
			{
				if ((Unit.levelLimits[World.level] >> loop & 1) == 0) 
				{
					Unit.sprites[loop] = null;
				}
			}
			// Collect the dropped sheets before the second pass allocates new ones, so both sets
			// are not held in memory at once.
			System.gc();
			for (int loop = 0; loop < 4; loop++) 
			{
				// Sheets already loaded and still needed are kept as they are, not built again.
				if ((Unit.levelLimits[World.level] >> loop & 1) == 1
						&& Unit.sprites[loop] == null) 
				{
					Unit.buildSprite(loop);
				}
			}
			System.gc();
		}
		catch (final Exception err) 
		{
		}
	}

	/**
	 * Set up a unit.
	 * 
	 * @param kind kind of unit, also the index of its score
	 * @param behavior behavior index
	 * @param facing chose a side facing
	 * @param lives number of lives
	 * @param shotLevel shot level
	 * @param globalX initial abscissa
	 * @param globalY initial ordinate
	 */
	void init(final byte kind, final byte behavior, final byte facing,
			final byte lives, final byte shotLevel, final int globalX,
			final int globalY) 
	{
		// This runs first because the energy lookup below reads spriteIndex.
		super.setPosition(kind, behavior, facing, globalX, globalY);
		this.lives = lives;
		this.spawnLevel = shotLevel;
		// Every kind starts at its full energy, for example 10 for kind 3.
		this.energy = Unit.fullEnergy[this.spriteIndex];
		this.frameCount = 0;
		this.cooldown = 0;
		this.dodgeTimer = 0;
		// -128 means "none" for pendingAction and targetIndex.
		this.pendingAction = -128;
		this.targetIndex = -128;
		this.animTick = 1;
		// Kind 0 keeps its score across init(), so the hero's score survives a new level; reset()
		// clears it.
		if (kind != 0) 
		{
			this.score = Unit.scoreTable[kind];
		}
	}

	// methods
	/** check the contact between the hero and the enemy */
	boolean tryAttack(final int posX, final int posY, final int width,
			final int height, final int damage) 
	{
		// Contact is ignored while off screen, in phase 0, or while the hit cooldown runs. A
		// damage of 0 only tests for contact.
		if (this.onScreen && this.animTick != 0 && this.cooldown == 0
				&& this.overlaps(posX, posY, width, height)) 
		{
			if (damage != 0) 
			{
				int shift = 0;
				// Compares the centres of the two boxes. With posX=10, width=24, x=20 and
				// getWidth()=24: 10-20+0 = -10 < 0, so the other box lies to the left, shift is 4
				// and the unit turns to facing 0.
				if (posX - this.x + (width - this.getWidth() >> 1) < 0) 
				{
					shift = 4;
				}
				this.takeDamage(shift, damage);
			}
			return true;
		}
		return false;
	}

	/** manage a shot from another unit */
	void takeDamage(final int shiftFacing, final int damage) 
	{
		this.setFacing(4 - shiftFacing);
		// energy is a byte, so the result is clamped at 0 rather than left negative.
		this.energy -= damage;
		if (this.energy < 0) 
		{
			this.energy = 0;
		}
		if (this.behavior == 1) 
		{
			// The effect is placed at the edge the unit now faces: the left edge for facing 0, the
			// right edge otherwise.
			World.spawnEffect(this.getFacing() == 0 ? this.x : this.x
					+ this.getWidth(), this.y);
		}
	}

	/**
	 * Manage a death or a new coming.
	 */
	void respawn() {
		// Seven ticks of blinking, because paint() skips every odd cooldown value.
		this.cooldown = 7;
		if (this.lives > 0) 
		{
			this.lives--;
			this.spawnLevel = 1;
			this.energy = Unit.fullEnergy[this.spriteIndex];
		}
		else 
		{
			// Phase 0 takes the unit out of play: update() stops right after the countdown.
			this.setState(Unit.PHASE_OUT);
			if (this.behavior == 1) 
			{
				// A defeated hostile unit credits its score to the player.
				World.units[World.playerIndex].score += this.score;
			}
		}
	}

	/** apply the pending action to the current phase */
	private void handleInput() 
	{
		// The phase picks which pending actions apply. Actions 2 and 3 are used up at once, while
		// 0, 1 and 4 stay until replaced.
		switch (this.animTick) 
		{
		case 1:
		case 5:
			switch (this.pendingAction) 
			{
			case 0:
				// The first press toward a side only turns the unit; a press while already facing
				// that side starts phase 2.
				if (this.getFacing() == 4) 
				{
					this.setFacing(0);
				}
				else 
				{
					this.setState(2);
				}
				break;
			case 1:
				if (this.getFacing() == 0) 
				{
					this.setFacing(4);
				}
				else 
				{
					this.setState(2);
				}
				break;
			case 2:
				this.pendingAction = -128;
				this.setState(3);
				break;
			case 3:
				this.pendingAction = -128;
				this.setState(5);
				break;
			case 4:
				this.setState(6);
				break;
			}
			break;
		case 2:
			switch (this.pendingAction) 
			{
			// With no action, or action 4, a moving unit goes back to phase 1.
			case -128:
			case 4:
				this.setState(1);
				break;
			case 0:
				this.setFacing(0);
				break;
			case 1:
				this.setFacing(4);
				break;
			case 2:
				this.pendingAction = -128;
				this.setState(3);
				break;
			case 3:
				this.pendingAction = -128;
				this.setState(5);
				break;
			}
			break;
		case 3:
		case 4:
			// During phases 3 and 4 only the facing can be steered.
			if (this.pendingAction == 0) 
			{
				this.setFacing(0);
			}
			else if (this.pendingAction == 1) 
			{
				this.setFacing(4);
			}
			break;
		}
	}

	/** manage actions done by the units */
	private void updateAction() 
	{
		if (this.animTick == 6) 
		{
			// shooting a throw
			this.throwShot();
		}
		final byte player = World.playerIndex;
		if (this.behavior == 1) 
		{ // hostile unit
			// The player landing while in phase 4 deals this unit's full energy, so one stomp
			// empties it.
			if (World.units[player].animTick == Unit.PHASE_FALL) 
			{ // the player falls on the unit
				if (this.tryAttack(World.units[player].x,
						World.units[player].y,
						World.units[player].getWidth(),
						World.units[player].getHeight(), this.energy)) 
				{
					// bounce the player up
					World.units[player].y -= MovingEntity.TILE_SIZE[1];
				}
				// After a stomp this unit neither hurts the player nor moves this tick.
				return;
			}
			// player taking damage by the foe
			World.units[player].tryAttack(this.x, this.y, this.getWidth(),
					this.getHeight(), 1);
		}

		// trying to perform a move
		final int offsetX = this.getOffsetX();
		final int offsetY = this.getOffsetY();
		byte axes = 0;
		short move = 0;
		if (offsetX != 0) 
		{
			// Packs both offsets into one short: x in the high byte, y in the low byte, each a
			// signed byte (-128 to 127). For x=-12 and y=24 the result is 0xF418. Bit 2 of axes
			// marks x and bit 1 marks y, and resolveMove tests the same bits.
			move = (short) ((offsetX & 0xff) << 8);
			axes |= 2;
		}
		if (offsetY != 0) 
		{
			move |= offsetY & 0xff;
			axes |= 1;
		}
		if (axes != 0) 
		{
			// Finds the site under the bottom centre and stores its coordinates.
			// getOffsetX/getOffsetY then add how far that site has moved since.
			this.targetIndex = (byte) World.findNearest((this.x
					+ (this.getWidth() >> 1)) / MovingEntity.TILE_SIZE[0],
					(this.y + 1) / MovingEntity.TILE_SIZE[1]);
			if (this.targetIndex != -128) 
			{
				this.targetX = World.sites[this.targetIndex].origin[1];
				this.targetY = World.sites[this.targetIndex].origin[0];
			}
			final int[] result = this.resolveMove(axes, move);
			switch (result[2]) 
			{
			// A horizontal block turns a hostile unit back without moving it; other units fall
			// through and move freely.
			case -127:
				if (this.behavior == 1) 
				{
					this.setFacing(4 - this.getFacing()); // turn back
					return;
				}
				// otherwise handled as a free move
			default:
				switch (this.animTick) 
				{
				case 2:
				case 4:
					this.advanceFrame();
					break;
				case 3:
					// Phase 3 moves to the falling phase once its last frame has played.
					if (this.advanceFrame()) 
					{
						this.setState(Unit.PHASE_FALL);
					}
					break;
				}
				break;
			case -1:
				this.respawn();
				// Lives left: the unit is put back on solid ground. No lives left: the cooldown is
				// cleared so isIdle() reports the slot free at once.
				if (this.animTick != Unit.PHASE_OUT) 
				{
					this.findSafeSpot();
				}
				else 
				{
					this.cooldown = 0;
				}
				return;
			case 1:
				switch (this.animTick) 
				{
				case 2:
					if (this.behavior == 1) 
					{
						this.setFacing(4 - this.getFacing());
						return;
					}
					this.setState(Unit.PHASE_STAND);
					break;
				case 3:
					this.setState(Unit.PHASE_FALL);
					break;
				case 4:
					this.setState(Unit.PHASE_STAND);
					break;
				}
				// Reaching ground or a wall drops any queued action.
				this.pendingAction = -128;
				break;
			case 2:
				this.takeDamage(result[0] < this.x ? 0 : 4, 1);
				break;
			}
			// The position is committed only on paths that did not return early. The high bit of
			// mode is cleared afterwards.
			this.x = result[0];
			this.y = result[1];
			this.mode &= 0x7f;
		}
	}

	/** place the unit on the nearest free spot above solid ground */
	void findSafeSpot() 
	{
		// Searches in half tiles. It first tries the rows from the unit's row up through half its
		// row count (baseTileY 12 tries offsets 0 to 5), then the remaining rows (6 to 11). With
		// no spot in either, the unit stays where it is.
		final int baseTileX = (this.x + (this.getWidth() >> 1))
				/ MovingEntity.HALF_TILE[0];
		final int baseTileY = this.y / MovingEntity.HALF_TILE[1];
		int rangeInitial = 0;
		int rangeFinal = baseTileY >> 1;
		final byte searchRange = World.searchRadius;
		final int direction = this.getFacing() == 0 ? 1 : -1;
		while (true) 
		{
			for (int progress = 0; progress < searchRange; progress++) 
			{
				// Columns step right for facing 0 and left otherwise, up to World.searchRadius
				// columns.
				final int offsetX = progress * direction;
				for (int range = rangeInitial; range < rangeFinal; range++) 
				{
					final int tileX = baseTileX + offsetX;
					final int tileY = baseTileY - range;
					// A spot needs two tiles other than class 1, with a class-1 tile directly
					// below them.
					if (World.tileAt(tileX, tileY - 1) != 1
							&& World.tileAt(tileX, tileY) != 1
							&& World.tileAt(tileX, tileY + 1) == 1) 
					{
						// Centres the unit on the column, with its bottom on the row found.
						this.x = tileX * MovingEntity.HALF_TILE[0]
								- (this.getWidth() >> 1);
						this.y = tileY * MovingEntity.HALF_TILE[1];
						return;
					}
				}
			}
			// widen the search to the remaining rows
			if (rangeFinal != baseTileY) 
			{
				rangeInitial = rangeFinal;
				rangeFinal = baseTileY;
			}
			else 
			{
				return;
			}
		}
	}

	/** update according to the current context of the tile */
	void update() 
	{
		// blinking countdown after a hit
		if (this.cooldown > 0) 
		{
			// The hit cooldown runs down even in phase 0, which keeps a fresh respawn blinking.
			this.cooldown--;
		}
		if (this.energy <= 0 && this.animTick != PHASE_OUT) 
		{
			// out of energy
			this.respawn();
			this.pendingAction = -128;
		}
		// Units in phase 0 do nothing beyond the cooldown.
		if (this.animTick == Unit.PHASE_OUT) 
		{
			return;
		}
		if (this.animTick == 6) 
		{
			// The throw phase (6) lasts one tick: updateAction fires during it, and the next
			// update switches to the end phase.
			this.setState(Unit.PHASE_FALL);
		}
		try
		{
			this.updateVisibility();
		}
		catch (final Exception err) 
		{
			System.out.println("check inside err: " + err + "  id: "
					+ this.spriteIndex + "  status: " + this.animTick
					+ "  framecount: " + this.frameCount);
		}
		// Units in phases 0, 3 and 4 do not react to their surroundings.
		if (this.isActive()) 
		{
			this.reactToNearby();
		}
		try
		{
			this.handleInput();
		}
		catch (final Exception err) 
		{
			System.out.println("check input err: " + err);
		}
		try
		{
			this.updateAction();
		}
		catch (final Exception err) 
		{
			System.out.println("check act err: " + err);
		}
		try
		{
			this.checkLanding();
		}
		catch (final Exception err) 
		{
			System.out.println("check decline err: " + err);
		}
		// clear the player's pending action in this world state
		if (World.worldState == 2) 
		{
			World.units[World.playerIndex].pendingAction = -128;
		}
		// Every unit update sets worldState back to 1, so state 2 clears the player's action only
		// once.
		World.worldState = 1;
	}

	/** look at the landing of the hero on the ground */
	private void checkLanding() 
	{
		int direction;
		switch (this.animTick) 
		{
		case PHASE_OUT:
			// A unit in phase 0 that is still blinking after a respawn also gets the ground check,
			// so it falls if placed over a gap.
			if (this.cooldown == 0) 
			{
				return;
			}
		case PHASE_STAND:
		case PHASE_WALK:
		case 5:
			// Tile classes 1 and 3 count as ground.
			switch (this.tileAtFeet()) 
			{
			case 1:
			case 3:
				break;
			default:
				// A hostile unit first turns and tries half a tile back, and stays there if that
				// spot has ground.
				if (this.behavior == 1) 
				{
					direction = this.getFacing() == 0 ? MovingEntity.HALF_TILE[0]
							: -MovingEntity.HALF_TILE[1];
					this.setFacing(4 - this.getFacing());
					this.x += direction;
					switch (this.tileAtFeet()) 
					{
					case 1:
					case 3:
						return;
					default:
						this.x -= direction;
					}
				}
				this.setState(Unit.PHASE_FALL);
				// Snaps x to the half-tile grid. If ground is still under the snapped spot, it
				// moves one half tile on so the fall clears the edge.
				this.x -= this.x % MovingEntity.HALF_TILE[0];
				switch (this.tileAtFeet()) 
				{
				case 1:
				case 3:
					this.x += MovingEntity.HALF_TILE[0];
					break;
				}
				break;
			}
			break;
		}
	}

	/** get the tile class id under the hero feet */
	private byte tileAtFeet() 
	{
		// y is the bottom edge, so y+1 is the first row below the feet.
		return World.tileAt((this.x + (this.getWidth() >> 1))
				/ MovingEntity.HALF_TILE[0], (this.y + 1)
				/ MovingEntity.HALF_TILE[1]);
	}

	/** get a phase explicitly */
	void setState(final int phase) 
	{
		// The phase goes through phaseTable. Kinds 1 to 3 map phases 3, 4 and 5 to phase 1, so
		// setState(PHASE_FALL) leaves them standing. frameCount is reset to stay inside the
		// new phase's frame list.
		this.animTick = Unit.phaseTable[this.spriteIndex][phase];
		this.frameCount = 0;
	}

	/** horizontal move for the current frame */
	int getOffsetX() 
	{
		// offsetTable rows hold (x, y) pairs, twice the length of the matching frameTable row. The
		// x value keeps its sign for facing 4 and is negated otherwise: 12 becomes -12 for facing
		// 0.
		int offset = Unit.offsetTable[this.spriteIndex][this.animTick][this.frameCount << 1];
		if (this.getFacing() != 4) 
		{
			offset = -offset;
		}
		if (this.targetIndex != -128
				&& (this.animTick == 1 || this.animTick == 5
						|| this.animTick == 2 || this.animTick == 0)) 
		{
			offset += (World.sites[this.targetIndex].origin[1] - this.targetX)
					* MovingEntity.TILE_SIZE[0];
		}
		return offset;
	}

	/** vertical move for the current frame */
	int getOffsetY() 
	{
		int offset = Unit.offsetTable[this.spriteIndex][this.animTick][(this.frameCount << 1) + 1];
		// getFacing() is mode without bit 7, so y offsets are negated only while that bit is set.
		if (this.getFacing() != this.mode) 
		{
			offset = -offset;
		}
		if (this.targetIndex != -128
				&& (this.animTick == 1 || this.animTick == 5
						|| this.animTick == 2 || this.animTick == 0)) 
		{
			offset += (World.sites[this.targetIndex].origin[0] - this.targetY)
					* MovingEntity.TILE_SIZE[1];
		}
		return offset;
	}

	/** facing, kept in the low bits of the mode */
	int getFacing() 
	{
		return this.mode & 0x7f;
	}

	/** verify if it's a specified phase */
	boolean isAtStage(final int phase) 
	{
		// True when this kind keeps the phase as its own. For kind 1, phase 3 maps to 1, so the
		// result is false.
		return Unit.phaseTable[this.spriteIndex][phase] == phase;
	}

	/** return the frameTable's value at a specified stage */
	byte getFrameValue(final int phase, final int index) 
	{
		return Unit.frameTable[this.spriteIndex][phase][index];
	}

	/** sprite width for the current frame */
	byte getWidth() 
	{
		return Unit.sprites[this.spriteIndex].getWidth(Unit.frameTable[this.spriteIndex][this.animTick][this.frameCount]);
	}

	/** sprite height for the current frame */
	byte getHeight() 
	{
		return Unit.sprites[this.spriteIndex].getHeight(Unit.frameTable[this.spriteIndex][this.animTick][this.frameCount]);
	}

	/** collision response for a kind of tile */
	byte classifyTile(final boolean moveAlongX, final int flagType) 
	{
		if (moveAlongX) 
		{
			switch (flagType) 
			{
			case 1:
			case 3:
				return 1;
			default:
				return 0;
			}
		}
		switch (flagType) 
		{
		case 1:
			return 1;
		case 2:
			return 0;
		case 3:
			if (this.animTick == Unit.PHASE_FALL) 
			{
				return 1;
			}
			return 0;
		case 4:
			return -1;
		default:
			return 0;
		}
	}

	/** @see MovingEntity */
	void paint(final Graphics screen) 
	{
		// Odd cooldown values skip drawing, which makes a hit unit blink.
		if (this.cooldown % 2 == 0) 
		{
			final int destinationX = this.x - World.cameraX;
			// y is the bottom edge, so the sprite is drawn one height above it.
			final int destinationY = this.y - World.cameraY
					- this.getHeight();
			if (destinationX < World.screenWidth) 
			{
				if (this.getFacing() == 4) 
				{
					Unit.sprites[this.spriteIndex].drawFrame(screen,
							destinationX, destinationY,
							Unit.frameTable[this.spriteIndex][this.animTick][this.frameCount]);
				}
				else 
				{
					Unit.sprites[this.spriteIndex].drawRepeated(screen,
							destinationX, destinationY,
							Unit.frameTable[this.spriteIndex][this.animTick][this.frameCount]);
				}
			}
		}
	}

	/** set the facing, keeping the high bit of the mode */
	void setFacing(final int facing) 
	{
		// Bit 7 of mode is kept, so a facing must stay within 0 to 127. The code uses only 0 and
		// 4.
		this.mode &= 0x80;
		this.mode |= facing;
	}

	/** check if the unit reacts to its surroundings in this phase */
	boolean isActive() 
	{
		return this.animTick != PHASE_JUMP && this.animTick != PHASE_FALL
				&& this.animTick != PHASE_OUT;
	}

	// static methods
	// from data
	/** generate a sprite sheet. */
	static void buildSprite(final int id) 
	{
		try 
		{
			// Splits the interleaved sizes. Kind 1, {24,22,24,22,24,2}, gives widths {24,24,24}
			// and heights {22,22,2}. The image name is "f" followed by the id, for example "f3".
			final int size = Unit.spriteData[id].length;
			final byte[] widths = new byte[size >> 1];
			final byte[] heights = new byte[size >> 1];
			for (int loop = 0; loop < size; loop++) 
			{
				if (loop % 2 == 0) 
				{
					widths[loop >> 1] = Unit.spriteData[id][loop];
				}
				else 
				{
					heights[loop >> 1] = Unit.spriteData[id][loop];
				}
			}
			Unit.sprites[id] = new SpriteSheet(Unit.spriteIds[id], widths,
					heights, new StringBuffer().append("f").append(id)
							.toString());
		}
		catch (final Exception err) 
		{
		}
	}

	// remaining of automatics
	/** check if the movement was fulfilled */
	private int[] resolveMove(final int axis, final int move) 
	{
		int[] motion = new int[] { this.x, this.y, -128 };
		final byte sizeX = this.getWidth();
		final byte sizeY = this.getHeight();
		// Vertical first, probed from the horizontal centre. Moving up (delta < 0) probes from the
		// top edge, and the offset is undone afterwards.
		if ((axis & 1) == 1) 
		{
			final byte delta = (byte) (move & 0xff);
			motion[0] += sizeX >> 1;
			if (delta < 0) 
			{
				motion[1] -= sizeY;
			}
			motion = this.moveY(motion, delta);
			if (delta < 0) 
			{
				motion[1] += sizeY;
			}
			motion[0] -= sizeX >> 1;
			if ((axis & 2) == 0) 
			{
				return motion;
			}
		}
		// A vertical result of -1 or 1 to 4 cancels the horizontal part of the move.
		switch (motion[2]) 
		{
		case -1:
		case 1:
		case 2:
		case 3:
		case 4:
			return motion;
		default:
			if ((axis & 2) != 0) 
			{
				byte deltaX = (byte) (move >> 8 & 0xff);
				if (deltaX > 0) 
				{
					// Moving right probes from the right edge, not the left.
					motion[0] += sizeX;
				}
				motion = this.moveX(motion, deltaX, sizeY);
				if (motion[2] == 1) 
				{
					// A horizontal block is reported as -127, so callers can tell it from a
					// vertical landing (1).
					motion[2] = -127;
				}
				if (deltaX > 0) 
				{
					motion[0] -= sizeX;
				}
			}
			return motion;
		}
	}

	/** fire a shot at the offset given for the current phase */
	private void throwShot() {
		// -128 in shotHeights means this phase fires no shot. Otherwise it is the height above the
		// bottom edge.
		final byte shotHeight = Unit.shotHeights[this.spriteIndex][this.animTick];
		if (shotHeight != -128) 
		{
			final int measure = this.y - shotHeight;
			int horizontal = this.x;
			if (this.getFacing() == 4) 
			{
				horizontal += this.getWidth() / 2;
			}
			if (horizontal <= 0 || horizontal >= World.viewWidth
					|| measure >= World.viewHeight
					|| measure <= World.cameraY) 
			{
				return;
			}
			World.fireShot(this.spawnLevel, horizontal, measure,
					this.getFacing(), this.behavior);
			// The action is used up only when a shot was actually fired.
			this.pendingAction = -128;
		}
	}

	/** turn towards a target in range and react to it */
	private void aimAtEnemy() 
	{
		int facing = -128;
		// A new target is looked at only after the previous dodge has run out. dodgeTimer then
		// lasts 15 updates, counted down in reactToNearby.
		if (this.dodgeTimer == 0) 
		{
			switch (this.behavior) 
			{
			case 0:
				// only the first unit in the order is looked at
				if (World.unitCount > 0) 
				{
					final byte order = World.unitIds[0];
					final int destinationY = World.units[order].y;
					// Only a unit whose behavior is 1, within one tile height above or below,
					// starts a dodge.
					if (World.units[order].isInPlay()
							&& World.units[order].behavior == 1
							&& destinationY <= this.y
									+ MovingEntity.TILE_SIZE[1]
							&& destinationY >= this.y
									- MovingEntity.TILE_SIZE[1]) 
					{
						this.dodgeTimer = 15;
					}
					facing = World.units[order].x < this.x ? 0 : 4;
				}
				break;
			case 1:
				final byte order = World.playerIndex;
				final int destinationY = World.units[order].y;
				if (World.units[order].isInPlay()
						&& destinationY <= this.y
								+ MovingEntity.TILE_SIZE[1]
						&& destinationY >= this.y
								- MovingEntity.TILE_SIZE[1]) 
				{
					this.dodgeTimer = 15;
				}
				facing = World.units[order].x < this.x ? 0 : 4;
				break;
			}
		}
		if (this.dodgeTimer > 0) 
		{
			// facing is set only on the tick the target was looked at, so the unit turns
			// once per dodge.
			if (facing != -128) 
			{
				this.setFacing(facing);
			}
			if (Unit.throwers[this.spriteIndex]) 
			{
				// Uses the clock as a cheap chance: a millisecond count divisible by 20 throws
				// (phase 6); else, for hostile units, one divisible by 5 queues action 3, which
				// handleInput turns into phase 5.
				if (System.currentTimeMillis() % 20 == 0) 
				{
					this.setState(6);
				}
				else if (this.behavior == 1
						&& System.currentTimeMillis() % 5 == 0) 
				{
					this.pendingAction = 3;
				}
			}
			else 
			{
				if (this.animTick != 2) 
				{
					this.setState(2);
				}
				if (facing != -128) 
				{
					// Action 0 walks toward facing 0 and action 1 toward facing 4.
					this.pendingAction = facing == 0 ? (byte) 0
							: (byte) 1;
				}
			}
		}
	}

	/**
	 * Upgrade the hero with a specific treasure.
	 * 
	 * @param type effect to apply the the hero
	 * @param param same param at the power up
	 */
	void applyPowerUp(final byte type, final byte param) {
		switch (type) 
		{
		case 0:
			this.lives++;
			break;
		case 1: // energy
			this.energy += param;
			// Energy is capped at this kind's full value from fullEnergy.
			if (this.energy > Unit.fullEnergy[this.spriteIndex]) 
			{
				this.energy = Unit.fullEnergy[this.spriteIndex];
			}
			break;
		case 2:
			this.coins += param;
			this.score += 50;
			// Every 100 coins trade for a life: 99 plus 1 leaves 0 coins and adds one life.
			if (this.coins >= 100) 
			{
				this.coins -= 100;
				this.lives++;
			}
			break;
		case 3: // shot level
			this.spawnLevel = param;
			break;
		}
	}

	/** check if the hero is present or not */
	boolean isIdle() 
	{
		try
		{
			// Phase 0 with the cooldown over marks a slot as free for reuse.
			return this.animTick == PHASE_OUT && this.cooldown == 0;
		}
		catch (final Exception err) 
		{
			return this.animTick == PHASE_OUT && this.cooldown == 0;
		}
	}

	/** check if the entity is currently on screen during the stage */
	boolean isInPlay() 
	{
		return this.onScreen && this.animTick != PHASE_OUT;
	}

	/** awareness of the layout. */
	private void reactToNearby() 
	{
		if (this.dodgeTimer > 0) 
		{
			this.dodgeTimer--;
		}
		final byte player = World.playerIndex;
		switch (this.behavior) 
		{
		case 0:
			// Non-player units with behavior 0 mirror the player. They face the player, copy its
			// phase if their kind has it, and copy its action once both share a phase.
			if (!this.equals(World.units[player])) 
			{
				if (this.onScreen) 
				{
					if (World.units[player].x < this.x) 
					{
						this.setFacing(0);
					}
					else 
					{
						this.setFacing(4);
					}
					final byte phase = World.units[player].animTick;
					if (this.animTick != phase) 
					{
						if (phase != Unit.PHASE_OUT && this.isAtStage(phase)) 
						{
							this.setState(phase);
						}
						else 
						{
							this.pendingAction = -128;
						}
					}
					else 
					{
						this.pendingAction = World.units[player].pendingAction;
					}
					this.aimAtEnemy();
				}
				else 
				{
					this.pendingAction = -128;
				}
			}
			break;
		case 1:
			if (this.onScreen) 
			{
				this.aimAtEnemy();
			}
			if (this.dodgeTimer == 0) 
			{
				if (Unit.throwers[this.spriteIndex]) 
				{
					if (this.animTick != Unit.PHASE_WALK) 
					{
						this.setState(Unit.PHASE_WALK);
					}
					this.pendingAction = this.getFacing() == 0 ? (byte) 0
							: (byte) 1;
				}
				else 
				{
					this.setState(Unit.PHASE_STAND);
				}
			}
			break;
		case 2:
			// Contact test only (damage 0). A touch sends this unit to phase 0 with seven ticks of
			// blinking.
			if (this.tryAttack(World.units[player].x,
					World.units[player].y,
					World.units[player].getWidth(),
					World.units[player].getHeight(), 0)) 
			{
				this.cooldown = 7;
				this.setState(Unit.PHASE_OUT);
			}
			break;
		}
	}

	/** animate the hero sprite */
	private boolean advanceFrame() 
	{
		// Wraps to frame 0 and returns true at the end of each cycle.
		this.frameCount++;
		if (this.frameCount >= Unit.frameTable[this.spriteIndex][this.animTick].length) 
		{
			this.frameCount = 0;
			return true;
		}
		return false;
	}
}
