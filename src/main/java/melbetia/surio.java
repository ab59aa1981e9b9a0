/*
 * MIDlet that creates a World canvas, shows it when started, and lets other code end the app
 * through exit.
 */
package melbetia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class surio extends MIDlet {
	World canvas;
	private static surio instance;

	public surio() {
		this.canvas = new World();
		instance = this;
	}

	protected void pauseApp() {
		/* no-op */
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void destroyApp(boolean unconditionalDestroy) {
		this.notifyDestroyed();
	}

	/**
	 * Needs the constructor to have set instance.
	 */
	static void exit() {
		instance.destroyApp(true);
	}
}
