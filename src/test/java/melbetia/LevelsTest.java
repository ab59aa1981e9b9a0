/*
 * Loads each of the six levels after a fresh game and checks what loadLevel builds from World's
 * tables, calling World's static methods directly so that no canvas or game thread exists.
 */
package melbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The six levels as World loads them.
 */
public class LevelsTest {

	/**
	 * follow() places the camera from the screen size, so the size is set before newGame loads
	 * level 0.
	 */
	@Before
	public void newGame() {
		World.screenWidth = 176;
		World.screenHeight = 176;
		World.newGame();
	}

	@Test
	public void everyLevelStartsOnGroundWithGroundAtBothEndsAndAnExit() {
		for (int level = 0; level < 6; level++) {
			World.loadLevel(level);
			final Unit hero = World.units[World.playerIndex];
			// With start row 8 the hero's y is 8 * 24 - 1 = 191, so (y + 1) / 12 is half-tile row
			// 16, the top half of tile row 8 under its feet.
			assertEquals(MovingEntity.TILE_SOLID, World.tileAt((hero.x + 12) / 12,
					(hero.y + 1) / 12));
			final int bottom = World.mapHeight / 12 - 1;
			assertEquals(MovingEntity.TILE_SOLID, World.tileAt(0, bottom));
			assertEquals(MovingEntity.TILE_SOLID, World.tileAt(World.width * 2 - 1,
					bottom));
			int exits = 0;
			for (int i = 0; i < World.cells.length; i++) {
				if (World.cells[i] == MovingEntity.TILE_EXIT) {
					exits++;
				}
			}
			assertEquals(1, exits);
		}
	}

	@Test
	public void theBigUnitIsOnTheLastLevelAlone() {
		for (int level = 0; level < 6; level++) {
			World.loadLevel(level);
			int big = 0;
			for (int i = 0; i < World.unitCount; i++) {
				if (World.units[World.unitIds[i]].spriteIndex == 3) {
					big++;
				}
			}
			assertEquals(level == 5 ? 1 : 0, big);
		}
		assertTrue(Unit.sprites[3] != null);
	}
}
