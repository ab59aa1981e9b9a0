/*
 * Drives World's static game logic tick by tick without a canvas or thread, setting positions,
 * lives and counts directly and passing game actions through press as keyPressed would. Each test
 * starts from a fresh game on level 0, with pixel positions compared against tile columns times
 * 24.
 */
package melbetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * World's game logic, ticked as its thread does, with keys as keyPressed hands them on.
 */
public class WorldTest {

	/** where the hero stands on the ground of every level */
	private static final int GROUND_Y = 8 * 24 - 1;

	/**
	 * units keeps the same Unit objects for the whole run, so this reference still names the hero
	 * after loadLevel re-inits it.
	 */
	private Unit hero;

	@Before
	public void newGame() {
		World.screenWidth = 176;
		World.screenHeight = 176;
		World.newGame();
		hero = World.units[World.playerIndex];
	}

	private static void run(final int ticks) {
		for (int i = 0; i < ticks; i++) {
			World.tick();
		}
	}

	private static void hold(final int gameAction, final int ticks) {
		World.press(gameAction);
		run(ticks);
	}

	/** as keyReleased does */
	private static void release() {
		World.worldState = 2;
	}

	@Test
	public void walkingRightStopsAtTheWall() {
		// Column 9's left edge is pixel 216, so the expected stop is 216 - 24 - 1 = 191.
		hold(Canvas.RIGHT, 20);
		// the wall on level 0 stands in column 9
		assertEquals(9 * 24 - 24 - 1, hero.x);
		assertEquals(GROUND_Y, hero.y);
	}

	@Test
	public void aReleasedKeyStopsTheHero() {
		hold(Canvas.RIGHT, 2);
		release();
		run(2);
		final int x = hero.x;
		run(3);
		assertEquals(x, hero.x);
		assertEquals(1, hero.animTick);
	}

	@Test
	public void jumpClearsTheWallAndLands() {
		// tick updates only the units listed below unitCount, so zero takes the enemies out of
		// play.
		World.unitCount = 0;
		hold(Canvas.RIGHT, 14);
		World.press(Canvas.UP);
		World.tick();
		assertTrue(hero.y < GROUND_Y);
		run(8);
		assertTrue(hero.x > 10 * 24);
		assertEquals(GROUND_Y, hero.y);
		assertEquals(1, hero.animTick);
	}

	@Test
	public void aCoinIsPickedUpOnce() {
		final int markers = World.markerCount;
		hold(Canvas.RIGHT, 8);
		assertEquals(1, hero.coins);
		// Level 0's first marker lies at column 5, within eight ticks of walking, and tick drops a
		// marker from markerIds once hasHit is true.
		assertEquals(50, hero.score);
		assertEquals(markers - 1, World.markerCount);
	}

	@Test
	public void aThrowKillsTheEnemyAndScores() {
		hold(Canvas.RIGHT, 14);
		release();
		run(2);
		hold(Canvas.FIRE, 1);
		assertEquals(1, World.shotCount);
		run(10);
		assertEquals(0, World.shotCount);
		assertEquals(1, World.unitCount);
		// 50 is the coin passed on the way and 100 is the enemy killed.
		assertEquals(50 + 100, hero.score);
	}

	@Test
	public void aShotHitsAsFarAsItsFrameIsWide() {
		// sprite 0 is 16 pixels wide in its first frame and 21 in the second
		World.fireShot(0, hero.x - 28, hero.y, 4, 1);
		run(2);
		assertEquals(0, hero.energy);
	}

	@Test
	public void stompingAnEnemyKillsIt() {
		hold(Canvas.RIGHT, 14);
		hold(Canvas.UP, 16);
		assertEquals(1, World.unitCount);
		assertEquals(50 + 100, hero.score);
	}

	@Test
	public void anEnemyTouchCostsEnergyThenALife() {
		hero.x = 27 * 24;
		run(7);
		assertEquals(2, hero.energy);
		run(3);
		assertEquals(2, hero.lives);
		assertEquals(3, hero.energy);
	}

	@Test
	public void aHazardCostsTwoEnergy() {
		World.loadLevel(3);
		hero.x = 35 * 24 - 12;
		run(2);
		assertEquals(1, hero.energy);
	}

	@Test
	public void aFallIntoThePitCostsALifeAndPutsTheHeroBackOnGround() {
		// Columns 24 and 25 of level 0's two ground rows form a pit.
		hero.x = 22 * 24;
		hold(Canvas.RIGHT, 6);
		assertEquals(2, hero.lives);
		run(3);
		assertEquals(GROUND_Y, hero.y);
		assertEquals(MovingEntity.TILE_SOLID, World.tileAt((hero.x + 12) / 12,
				(hero.y + 1) / 12));
	}

	@Test(timeout = 5000)
	public void withNoGroundLeftTheFallsUseUpTheLives() {
		Arrays.fill(World.cells, MovingEntity.TILE_EMPTY);
		run(20);
		assertEquals("GAME OVER", World.ending);
	}

	@Test
	public void theExitLoadsTheNextLevelKeepingTheHero() {
		// Column 37 holds the exit, and tick reads the tile at the hero's centre column and at
		// half-tile row 191 / 12 = 15, which is tile row 7.
		hero.x = 36 * 24;
		hero.score = 120;
		hold(Canvas.RIGHT, 3);
		assertEquals(1, World.level);
		assertEquals(3, hero.lives);
		assertEquals(120, hero.score);
		assertEquals(24, hero.x);
		assertNull(World.ending);
	}

	@Test
	public void theLastExitWinsTheGame() {
		World.loadLevel(5);
		hero.x = 36 * 24;
		hold(Canvas.RIGHT, 3);
		assertEquals("YOU WIN!", World.ending);
	}

	@Test
	public void theLastLifeLostEndsTheGame() {
		hero.lives = 0;
		hero.x = 22 * 24;
		hold(Canvas.RIGHT, 6);
		assertEquals("GAME OVER", World.ending);
	}

	@Test
	public void theHeroRidesAMovingBlockColumnByColumn() {
		World.loadLevel(3);
		World.unitCount = 0;
		final BlockShuffler block = World.sites[0];
		// Level 3's table puts a block 3 tiles wide at row 8, column 19, next to the gap in
		// columns 14 to 18, and origin[1] holds its column.
		run(17);
		assertEquals(14, block.origin[1]);
		hero.x = 13 * 24;
		hold(Canvas.RIGHT, 3);
		release();
		run(1);
		// The hero's offset from the block's left pixel must stay fixed through every tick until
		// the block is back at column 19.
		final int offset = hero.x - block.origin[1] * 24;
		for (int i = 0; i < 24; i++) {
			World.tick();
			assertEquals(offset, hero.x - block.origin[1] * 24);
			assertEquals(GROUND_Y, hero.y);
		}
		assertEquals(19, block.origin[1]);
	}

	@Test
	public void tilesOutsideTheMapAreEmpty() {
		// Level 0 is 40 tiles by 10, so half-tile columns run 0 to 79 and half-tile rows 0 to 19.
		assertEquals(MovingEntity.TILE_SOLID, World.tileAt(0, 19));
		assertEquals(MovingEntity.TILE_SOLID, World.tileAt(79, 19));
		assertEquals(MovingEntity.TILE_EMPTY, World.tileAt(-1, 19));
		assertEquals(MovingEntity.TILE_EMPTY, World.tileAt(80, 19));
		assertEquals(MovingEntity.TILE_EMPTY, World.tileAt(0, 20));
		assertEquals(MovingEntity.TILE_EMPTY, World.tileAt(0, -1));
	}

	@Test
	public void collectTilesReadsABoxBottomRowFirst() {
		// y 203 gives bottom half-row 16 and top (203 - 36 + 1) / 12 = 14, so rows 16, 15 and 14
		// give solid row 8 and then empty row 7.
		assertArrayEquals(new byte[] { 1, 0, 0 }, World.collectTiles(
				new int[] { 0, 8 * 24 + 11 }, new byte[] { 0, 36 }));
		assertArrayEquals(new byte[] { 0, 0, 0 }, World.collectTiles(
				new int[] { 0, 23 }, new byte[] { 0, 36 }));
	}

	@Test
	public void shotSlotsAreReusedOnceFree() {
		for (int i = 0; i < 7; i++) {
			World.fireShot(1, 100, 100, 4, 0);
		}
		assertEquals(6, World.shotCount);
		World.shots[3].animTick = 2;
		run(1);
		assertEquals(5, World.shotCount);
		World.fireShot(1, 100, 100, 4, 0);
		// freeSlot returns the lowest slot not in shotIds, here 3, and the new shot is appended at
		// index 5.
		assertEquals(3, World.shotIds[5]);
	}
}
