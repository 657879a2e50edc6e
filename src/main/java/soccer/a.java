/*
 * Full-screen canvas that reads the direction and soft keys from raw negative key codes, because
 * Game ignores direction game actions in full-canvas mode; it then passes every event on to Game.
 */
package soccer;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

class a extends FullCanvas {
	protected void keyReleased(int keyCode) {
		Game.onKeyReleased(keyCode);
		switch (keyCode) {
		case -6:
			GameScreen.keySelect = false;
			return;
		case -5:
		default:
			return;
		case -4:
			GameScreen.keyRight = false;
			return;
		case -3:
			GameScreen.keyLeft = false;
			return;
		case -2:
			GameScreen.keyDown = false;
			return;
		case -1:
			GameScreen.keyUp = false;
			return;
		}
	}

	/**
	 * Flags are set before Game.onKeyPressed so its handleInput call already sees this direction;
	 * -5 and unlisted codes change nothing here.
	 */
	protected void keyPressed(int keyCode) {
		switch (keyCode) {
		case -6:
			GameScreen.keySelect = true;
			break;
		case -5:
		default:
			break;
		case -4:
			GameScreen.keyRight = true;
			GameScreen.keyDownRightFire = true;
			break;
		case -3:
			GameScreen.keyLeft = true;
			GameScreen.keyDownLeftFire = true;
			break;
		case -2:
			GameScreen.keyDown = true;
			GameScreen.keyDownLeft = true;
			break;
		case -1:
			GameScreen.keyUp = true;
			GameScreen.keyDownRight = true;
			break;
		}
		Game.onKeyPressed(keyCode);
	}

	/**
	 * A held key repeats the whole press, calling handleInput again.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void paint(Graphics g) {
		Game.paint(g);
	}
}
