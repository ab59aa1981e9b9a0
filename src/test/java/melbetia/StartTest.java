/*
 * Starts the surio MIDlet in MicroEmulator's headless mode and waits for its World canvas to be
 * shown. It then empties the hero's lives and energy so that the running game thread ends the
 * game, and presses a key to leave.
 */
package melbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet in MicroEmulator's headless mode, as the phone starts it.
 */
public class StartTest {

	@Test
	public void showsTheWorldAndExitsOnAKeyOnceTheGameIsOver() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "melbetia.surio" });
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		final World world = ((surio) midlet).canvas;
		// Polls 50 times at 100 ms, because the test cannot tell when the canvas becomes current.
		for (int wait = 0; wait < 50 && Display.getDisplay(midlet).getCurrent() != world; wait++) {
			Thread.sleep(100);
		}
		assertSame(world, Display.getDisplay(midlet).getCurrent());
		assertTrue(World.screenWidth > 0);
		assertEquals(0, World.level);
		final Unit hero = World.units[World.playerIndex];
		assertEquals(3, hero.lives);

		hero.lives = 0;
		hero.energy = 0;
		for (int wait = 0; wait < 50 && World.ending == null; wait++) {
			Thread.sleep(100);
		}
		assertEquals("GAME OVER", World.ending);
		// With ending set, keyPressed calls surio.exit() instead of queuing an action, and the
		// bridge should then report a different MIDlet.
		world.keyPressed(world.getKeyCode(World.FIRE));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
