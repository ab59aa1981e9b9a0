package melbetia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game state shared by every entity, its levels and the canvas that shows them.
 */
public class World extends Canvas implements Runnable {

	/** marker slots, level markers and effects together */
	private static final byte MAX_MARKERS = 24;

	/** shot slots */
	private static final byte MAX_SHOTS = 6;

	/** milliseconds between two ticks, about 12 a second */
	private static final int TICK_TIME = 83;

	/** map characters, each at the index of its tile type */
	private static final String TILE_CHARS = ".#-=^DHE";

	/** fill colour of each tile type */
	private static final int[] TILE_COLOURS = { 0, 0x8b5a2b, 0x8b5a2b,
			0x3399ff, 0xcc2222, 0x8b5a2b, 0x8b5a2b, 0x33cc33 };

	/** the map of each level, one string per tile row */
	private static final String[][] maps = {
		{
			"........................................",
			"........................................",
			"........................................",
			"........................................",
			"........................................",
			"..............###.......................",
			"........................................",
			".........#...........................E..",
			"########################..##############",
			"########################..##############" },
		{
			"........................................",
			"........................................",
			"........................................",
			"........................................",
			"........................................",
			"..............===......===..............",
			"........................................",
			".....................................E..",
			"#########^^#########..#######^^#########",
			"####################..##################" },
		{
			"........................................",
			"........................................",
			"........................................",
			"........................................",
			"........................................",
			"..........===...........................",
			"........................................",
			".....................................E..",
			"###############....#####..##############",
			"###############....#####..##############" },
		{
			"........................................",
			"........................................",
			"........................................",
			"........................................",
			"........................................",
			"...........................===..........",
			"........................................",
			".....................................E..",
			"##############.....###########^^########",
			"##############........##################" },
		{
			"........................................",
			"........................................",
			"........................................",
			"........................................",
			"........................................",
			"...........===..........===.............",
			"........................................",
			".....................................E..",
			"#######..#######^^######....############",
			"#######..###############....############" },
		{
			"........................................",
			"........................................",
			"........................................",
			"........................................",
			"........................................",
			"................===.....................",
			"........................................",
			"#....................................E.#",
			"##########..############################",
			"##########..############################" } };

	/** the hero's start of each level, {column, row it stands on} */
	private static final byte[][] starts = { { 1, 8 }, { 1, 8 }, { 1, 8 },
			{ 1, 8 }, { 1, 8 }, { 2, 8 } };

	/** units of each level, {kind, behavior, facing, lives, shot level, column, row} */
	private static final byte[][][] unitTable = {
		{ { 1, 1, 0, 0, 0, 12, 8 }, { 2, 1, 0, 0, 0, 30, 8 } },
		{ { 1, 1, 0, 0, 0, 16, 8 }, { 2, 1, 0, 0, 0, 34, 8 },
			{ 1, 1, 4, 0, 0, 25, 8 } },
		{ { 0, 0, 4, 2, 1, 3, 8 }, { 1, 1, 0, 0, 0, 11, 8 },
			{ 2, 1, 0, 0, 0, 30, 8 } },
		{ { 2, 2, 0, 0, 0, 6, 8 }, { 1, 1, 0, 0, 0, 10, 8 },
			{ 2, 1, 0, 0, 0, 26, 8 } },
		{ { 1, 1, 0, 0, 0, 12, 8 }, { 2, 1, 0, 0, 0, 21, 8 },
			{ 2, 2, 0, 0, 0, 24, 5 }, { 1, 1, 0, 0, 0, 33, 8 } },
		{ { 1, 1, 0, 0, 0, 7, 8 }, { 2, 1, 0, 0, 0, 15, 8 },
			{ 3, 1, 0, 0, 3, 28, 8 } } };

	/** markers of each level, {kind, column, row it stands on} */
	private static final byte[][][] markerTable = {
		{ { 4, 5, 8 }, { 4, 15, 5 }, { 4, 20, 8 }, { 3, 28, 8 },
			{ 0, 33, 8 } },
		{ { -1, 4, 8 }, { 4, 15, 5 }, { 2, 24, 5 }, { 4, 22, 8 },
			{ 3, 32, 8 } },
		{ { -2, 5, 8 }, { 4, 11, 5 }, { 4, 17, 8 }, { 0, 28, 8 },
			{ 2, 34, 8 } },
		{ { -3, 4, 8 }, { 4, 16, 8 }, { 4, 28, 5 }, { 0, 35, 8 } },
		{ { 3, 4, 8 }, { 4, 12, 5 }, { 4, 26, 5 }, { 0, 30, 8 },
			{ -1, 35, 8 } },
		{ { 3, 5, 8 }, { 4, 17, 5 }, { 2, 22, 8 } } };

	/**
	 * blocks of each level, {flags, width, height, row, column, what lies in its buffer, moves...}
	 */
	private static final byte[][][] siteTable = {
		{},
		{},
		{ { 8, 4, 1, 8, 15, 1, 1 } },
		{ { 27, 3, 1, 8, 19, 0, 5 } },
		{ { 8, 4, 1, 8, 24, 1, 1 } },
		{} };

	/** the canvas size, in pixels */
	static int screenWidth;
	static int screenHeight;

	/** the view's top left corner in the map and its far edges, in pixels */
	static int cameraX;
	static int cameraY;
	static int viewWidth;
	static int viewHeight;

	/** one tile type per cell, row after row */
	static byte[] cells;

	/** tiles per row */
	static int width;

	/** the map size, in pixels */
	static int mapWidth;
	static int mapHeight;

	static final Unit[] units = new Unit[Unit.MAX_SLOTS];

	/** the hero's slot */
	static byte playerIndex;

	/** slots of the other units in play, in placing order */
	static final byte[] unitIds = new byte[Unit.MAX_SLOTS];
	static byte unitCount;

	static final Marker[] markers = new Marker[MAX_MARKERS];
	static final byte[] markerIds = new byte[MAX_MARKERS];
	static byte markerCount;

	static final Walker[] shots = new Walker[MAX_SHOTS];
	static final byte[] shotIds = new byte[MAX_SHOTS];
	static byte shotCount;

	/** the level's blocks */
	static BlockShuffler[] sites;

	static byte level;

	/** half-tile columns that a respawn searches for ground */
	static byte searchRadius;

	/** 1 in play, 2 once a key is released */
	static byte worldState;

	/** null in play, else the message that ends the game */
	static String ending;

	static {
		for (int i = 0; i < MAX_MARKERS; i++) {
			markers[i] = new Marker();
		}
		for (int i = 0; i < Unit.MAX_SLOTS; i++) {
			units[i] = new Unit();
		}
		for (int i = 0; i < MAX_SHOTS; i++) {
			shots[i] = new Walker();
		}
	}

	/**
	 * Takes the screen size, starts a new game and the thread that plays it.
	 */
	public World() {
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		newGame();
		new Thread(this).start();
	}

	/** a hero with 3 lives and shot level 1 on level 0 */
	static void newGame() {
		final Unit hero = units[playerIndex];
		hero.reset();
		hero.lives = 3;
		hero.spawnLevel = 1;
		ending = null;
		loadLevel(0);
	}

	/** set up the map, units, markers and blocks of a level */
	static void loadLevel(final int number) {
		level = (byte) number;
		final String[] rows = maps[number];
		width = rows[0].length();
		cells = new byte[width * rows.length];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = (byte) TILE_CHARS.indexOf(rows[i / width].charAt(i
					% width));
		}
		mapWidth = width * MovingEntity.TILE_SIZE[0];
		mapHeight = rows.length * MovingEntity.TILE_SIZE[1];
		searchRadius = (byte) (width * 2);
		Unit.reloadSprites();
		final Unit hero = units[playerIndex];
		hero.init((byte) 0, (byte) 0, (byte) 4, hero.lives, hero.spawnLevel,
				starts[number][0] * MovingEntity.TILE_SIZE[0],
				starts[number][1] * MovingEntity.TILE_SIZE[1] - 1);
		final byte[][] placed = unitTable[number];
		unitCount = (byte) placed.length;
		for (int i = 0; i < unitCount; i++) {
			final byte[] u = placed[i];
			unitIds[i] = (byte) (i + 1);
			units[i + 1].init(u[0], u[1], u[2], u[3], u[4],
					u[5] * MovingEntity.TILE_SIZE[0],
					u[6] * MovingEntity.TILE_SIZE[1] - 1);
		}
		markerCount = (byte) markerTable[number].length;
		for (int i = 0; i < markerCount; i++) {
			final byte[] m = markerTable[number][i];
			markerIds[i] = (byte) i;
			markers[i].setup(m[0], m[1] * MovingEntity.TILE_SIZE[0]
					+ MovingEntity.HALF_TILE[0], m[2]
					* MovingEntity.TILE_SIZE[1] - 1);
		}
		shotCount = 0;
		sites = new BlockShuffler[siteTable[number].length];
		for (int i = 0; i < sites.length; i++) {
			final byte[] s = siteTable[number][i];
			final byte[] buffer = new byte[s[1] * s[2]];
			for (int k = 0; k < buffer.length; k++) {
				buffer[k] = s[5];
			}
			final byte[] moves = new byte[s.length - 6];
			System.arraycopy(s, 6, moves, 0, moves.length);
			sites[i] = new BlockShuffler();
			sites[i].configure(s[0], new byte[] { s[1], s[2] }, new byte[] {
					s[3], s[4] }, buffer, moves);
		}
		worldState = 1;
		follow();
	}

	/** one step of the game */
	static void tick() {
		for (int i = 0; i < sites.length; i++) {
			sites[i].advance();
		}
		final Unit hero = units[playerIndex];
		hero.update();
		int kept = 0;
		for (int i = 0; i < unitCount; i++) {
			units[unitIds[i]].update();
			if (!units[unitIds[i]].isIdle()) {
				unitIds[kept++] = unitIds[i];
			}
		}
		unitCount = (byte) kept;
		kept = 0;
		for (int i = 0; i < markerCount; i++) {
			markers[markerIds[i]].update();
			if (!markers[markerIds[i]].hasHit()) {
				markerIds[kept++] = markerIds[i];
			}
		}
		markerCount = (byte) kept;
		kept = 0;
		for (int i = 0; i < shotCount; i++) {
			shots[shotIds[i]].update();
			if (!shots[shotIds[i]].isTriggered()) {
				shotIds[kept++] = shotIds[i];
			}
		}
		shotCount = (byte) kept;
		follow();
		if (tileAt((hero.x + (hero.getWidth() >> 1)) / MovingEntity.HALF_TILE[0],
				hero.y / MovingEntity.HALF_TILE[1]) == MovingEntity.TILE_EXIT) {
			if (level == maps.length - 1) {
				ending = "YOU WIN!";
			} else {
				loadLevel(level + 1);
			}
		} else if (hero.isIdle()) {
			ending = "GAME OVER";
		}
	}

	/** centre the view on the hero, inside the map */
	private static void follow() {
		final Unit hero = units[playerIndex];
		cameraX = Math.max(0, Math.min(hero.x + (hero.getWidth() >> 1)
				- (screenWidth >> 1), mapWidth - screenWidth));
		cameraY = Math.max(0, Math.min(hero.y - (hero.getHeight() >> 1)
				- (screenHeight >> 1), mapHeight - screenHeight));
		viewWidth = cameraX + screenWidth;
		viewHeight = cameraY + screenHeight;
	}

	/**
	 * The tile type of the cell holding a half-tile position.
	 * 
	 * @param hx half-tile column
	 * @param hy half-tile row
	 * @return the type, TILE_EMPTY outside the map
	 */
	static byte tileAt(final int hx, final int hy) {
		if (hx < 0 || hy < 0 || hx >> 1 >= width
				|| (hy >> 1) * width >= cells.length) {
			return MovingEntity.TILE_EMPTY;
		}
		return cells[(hy >> 1) * width + (hx >> 1)];
	}

	/**
	 * The tile types at a half-tile column, one for each half-tile row that a box covers.
	 * 
	 * @param position x and y of the box's bottom, in pixels
	 * @param tileOnMove the box's height at index 1
	 * @return the types, bottom row first
	 */
	static byte[] collectTiles(final int[] position, final byte[] tileOnMove) {
		final int bottom = position[1] / MovingEntity.HALF_TILE[1];
		final int top = (position[1] - tileOnMove[1] + 1)
				/ MovingEntity.HALF_TILE[1];
		final byte[] tiles = new byte[bottom - top + 1];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = tileAt(position[0] / MovingEntity.HALF_TILE[0], bottom
					- i);
		}
		return tiles;
	}

	/** the first block that covers a cell, else -128 */
	static int findNearest(final int col, final int row) {
		for (int i = 0; i < sites.length; i++) {
			if (sites[i].coversCell(col, row)) {
				return i;
			}
		}
		return -128;
	}

	/** a one-shot effect in a free marker slot */
	static void spawnEffect(final int x, final int y) {
		final int slot = freeSlot(markerIds, markerCount);
		if (slot >= 0) {
			markers[slot].setup(Marker.KIND_EFFECT, x, y);
			markerIds[markerCount++] = (byte) slot;
		}
	}

	/** a shot in a free slot; with none free, no shot */
	static void fireShot(final int shotLevel, final int x, final int y,
			final int facing, final int behavior) {
		final int slot = freeSlot(shotIds, shotCount);
		if (slot >= 0) {
			shots[slot].setPosition((byte) shotLevel, (byte) facing,
					(byte) behavior, x, y);
			shotIds[shotCount++] = (byte) slot;
		}
	}

	/** the first slot that none of the ids in use names, else -1 */
	private static int freeSlot(final byte[] ids, final int count) {
		for (int slot = 0; slot < ids.length; slot++) {
			int i = 0;
			while (i < count && ids[i] != slot) {
				i++;
			}
			if (i == count) {
				return slot;
			}
		}
		return -1;
	}

	/** tick and repaint until the game ends */
	public void run() {
		while (ending == null) {
			tick();
			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(TICK_TIME);
			} catch (final InterruptedException e) {
			}
		}
		this.repaint();
	}

	protected void keyPressed(final int keyCode) {
		if (ending != null) {
			surio.exit();
		} else {
			press(this.getGameAction(keyCode));
		}
	}

	/** queue the hero's action for a game action */
	static void press(final int gameAction) {
		final Unit hero = units[playerIndex];
		switch (gameAction) {
		case LEFT:
			hero.pendingAction = 0;
			break;
		case RIGHT:
			hero.pendingAction = 1;
			break;
		case UP:
			hero.pendingAction = 2;
			break;
		case DOWN:
			hero.pendingAction = 3;
			break;
		case FIRE:
			hero.pendingAction = 4;
			break;
		}
	}

	protected void keyReleased(final int keyCode) {
		worldState = 2;
	}

	protected void paint(final Graphics g) {
		g.setColor(0x88bbee);
		g.fillRect(0, 0, screenWidth, screenHeight);
		final int size = MovingEntity.TILE_SIZE[0];
		for (int row = cameraY / size; row <= viewHeight / size; row++) {
			for (int col = cameraX / size; col <= viewWidth / size; col++) {
				final byte tile = tileAt(col << 1, row << 1);
				if (tile != MovingEntity.TILE_EMPTY) {
					g.setColor(TILE_COLOURS[tile]);
					g.fillRect(col * size - cameraX, row * size - cameraY, size,
							size);
				}
			}
		}
		for (int i = 0; i < markerCount; i++) {
			markers[markerIds[i]].paint(g);
		}
		final Unit hero = units[playerIndex];
		hero.paint(g);
		for (int i = 0; i < unitCount; i++) {
			units[unitIds[i]].paint(g);
		}
		for (int i = 0; i < shotCount; i++) {
			shots[shotIds[i]].draw(g);
		}
		g.setColor(0xffffff);
		g.drawString("S" + hero.score + " L" + hero.lives + " C" + hero.coins
				+ " E" + hero.energy, 2, 2, Graphics.TOP | Graphics.LEFT);
		if (ending != null) {
			g.drawString(ending, screenWidth >> 1, screenHeight >> 1,
					Graphics.TOP | Graphics.HCENTER);
		}
	}
}
