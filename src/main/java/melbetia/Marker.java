package melbetia;

import javax.microedition.lcdui.Graphics;

/**
 * The Marker object.
 * Marker can both be hazards, power ups or rewards, depending on its kind.
 */
public class Marker {

	private static final byte STATE_NONE = 0;

	/** hazard that hurts the player on contact */
	private static final byte KIND_HAZARD = 0;

	/** marker counted as hit after each animation cycle */
	static final byte KIND_EFFECT = 1;

	/** extra life */
	private static final byte KIND_LIFE = 2;

	/** energy refill */
	private static final byte KIND_ENERGY = KIND_LIFE + 1;

	// common & bonuses
	/** collectable coin */
	private static final byte KIND_COIN = KIND_ENERGY + 1;

	/** shot level upgrade */
	private static final byte KIND_BURST = KIND_COIN + 1;

	/** sprite sheet shared by all markers. */
	public static final SpriteSheet shapes = new SpriteSheet(-1,
			new byte[] 
			{ 13, 10, 10, 14, 16, 16, 15, 16, 25, 31, 32, 38, 28, 19, 13, 12 },
			new byte[] 
			{ 10, 10, 10, 16, 21, 21, 21, 14, 8, 32, 32, 32, 32, 12, 11, 16 },
			"bo");

	/** frames to represent a marker */
	private static final byte[][] frameSeq = 
	{ 
		new byte[] { 4, 5, 6 }, 
		new byte[] { 8, 9, 10, 11, 12 }, 
		new byte[] { 7 },
		new byte[] { 2 }, 
		new byte[] { 3 }, 
		new byte[] { 13 }, 
		new byte[] { 14 },
		new byte[] { 15 } 
	};

	/**
	 * Zero or above indexes frameSeq. Negative kinds (-1 to -3) are shot-level pickups that show a
	 * single fixed frame.
	 */
	private byte kind;

	/**
	 * Any non-zero value means hit or collected.
	 */
	private byte hits;

	private boolean visible;

	int x;

	int y;

	private byte frame;

	/**
	 * Constructor.
	 */
	public Marker() {
		super();
	}

	/** set the kind and position of the marker and reset its counters */
	void setup(final byte kind, final int x, final int y) {
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.hits = 0;
		this.frame = 0;
		if (this.kind < 0) {
			// For negative kinds, frame holds the frameSeq row instead: -1 gives row 5, -2 row 6,
			// -3 row 7. A kind below -3 would run past the 8 rows.
			this.frame = (byte) (4 - this.kind);
		}
	}

	// usual methods
	byte getWidth() {
		if (this.kind < 0) {
			return Marker.shapes.getWidth(Marker.frameSeq[this.frame][0]);
		}
		return Marker.shapes.getWidth(Marker.frameSeq[this.kind][this.frame]);
	}

	/** find out the height of the object according to a frame set. */
	byte getHeight() {
		if (this.kind < 0) {
			return Marker.shapes.getHeight(Marker.frameSeq[this.frame][0]);
		}
		return Marker.shapes.getHeight(Marker.frameSeq[this.kind][this.frame]);
	}

	/**
	 * Verify if the marker is an untouched one of the first kind.
	 * 
	 * @return true if the marker is of the first kind and was never hit.
	 */
	boolean isFresh() {
		return this.kind == Marker.KIND_HAZARD && this.hits == 0;
	}

	/**
	 * Verify if the marker has been hit or collected.
	 * 
	 * @return true if the activation is a success
	 */
	boolean hasHit() {
		return this.hits != 0;
	}

	void countHit() {
		this.hits++;
	}

	/**
	 * check collision between the marker and a given area.
	 * 
	 * @param destinationX left of the area
	 * @param destinationY bottom of the area
	 * @param w1 width of the area
	 * @param h1 height of the area
	 * @return true if there's an overlap between the marker and the area
	 */
	boolean overlaps(final int destinationX, final int destinationY,
			final int w1, final int h1) {
		final byte width = this.getWidth();
		// center for the marker box
		final int left = this.x - (width >> 1);
		// x is the horizontal centre. An odd width puts the spare pixel on the right: width 13
		// spans x-6 to x+7.
		final int right = this.x + width - (width >> 1);
		final int top = this.y - this.getHeight();
		// y is the bottom edge of the marker.
		final int bottom = this.y;
		// verification of contact between the marker and the area
		return w1 + destinationX > left && destinationY - h1 < bottom
				&& right > destinationX && top < destinationY;
	}

	/** @see MovingEntity */
	void update() {
		final byte width = this.getWidth();
		// Off-screen markers neither animate nor react to the player.
		this.visible = this.x + width - (width >> 1) > World.cameraX
				&& this.y - this.getHeight() < World.viewHeight
				&& this.x - (width >> 1) < World.viewWidth
				&& this.y > World.cameraY;
		if (this.visible) {
			switch (this.kind) {
			case KIND_HAZARD:
				this.advanceFrame();
				// Hazards deal 2 damage. tryAttack expects the left edge, hence the half width
				// taken off x.
				World.units[World.playerIndex].tryAttack(this.x
						- (width >> 1), this.y, width, this.getHeight(), 2);
				return;
			case KIND_EFFECT:
				if (this.advanceFrame()) {
					// For this kind, hits counts completed animation cycles.
					this.hits++;
				}
				return;
			default:
				if (World.units[World.playerIndex].overlaps(
						this.x - (width >> 1), this.y, width, this.getHeight())) {
					// Kinds map to power-up types: 2 gives a life, 3 one energy, 4 one coin,
					// anything else a shot level.
					int param = 0;
					int type = 0;
					switch (this.kind) {
					case KIND_LIFE:
						type = 0;
						param = 1;
						break;
					case KIND_ENERGY:
						type = 1;
						param = 1;
						break;
					case KIND_COIN:
						type = 2;
						param = 1;
						break;
					default:
						type = 3;
						// The level is -1 - kind: kind -1 gives 0, -2 gives 1, -3 gives 2.
						param = -1 - this.kind;
						break;
					}
					World.units[World.playerIndex]
							.applyPowerUp((byte) type, (byte) param);
					this.hits++;
				}
				break;
			}
		}
	}

	/** animate the collectable (common, power up, booster, etc) sprite */
	private boolean advanceFrame() {
		// Negative kinds never animate.
		if (this.kind >= 0) {
			this.frame++;
			if (this.frame >= Marker.frameSeq[this.kind].length) {
				this.frame = 0;
				return true;
			}
		}
		return false;
	}

	/** @see MovingEntity */
	void paint(final Graphics g) {
		if (this.visible) {
			byte frameId;
			if (this.kind < 0) {
				frameId = Marker.frameSeq[this.frame][0];
			} else {
				frameId = Marker.frameSeq[this.kind][this.frame];
			}

			final int destinationX = this.x - (this.getWidth() >> 1)
					- World.cameraX;
			final int destinationY = this.y - World.cameraY
					- this.getHeight();
			Marker.shapes.drawFrame(g, destinationX, destinationY, frameId);
		}
	}
}
