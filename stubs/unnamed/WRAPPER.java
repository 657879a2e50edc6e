/*
 * Stand-in for the outside wrapper unnamed.WRAPPER, which no registry serves. The game calls it
 * as it is destroyed; it ends the MIDlet, so the menu's Exit closes the game.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class WRAPPER {

	private WRAPPER() {
	}

	public static void onDestroy(MIDlet midlet) {
		midlet.notifyDestroyed();
	}
}
