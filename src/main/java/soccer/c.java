/*
 * Plain canvas that forwards key and paint events to Game, treating a repeated key as another
 * press.
 */
package soccer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class c extends Canvas {

	protected void keyReleased(int keyCode) {
		Game.onKeyReleased(keyCode);
	}

	protected void keyPressed(int keyCode) {
		Game.onKeyPressed(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		Game.onKeyPressed(keyCode);
	}

	protected void paint(Graphics g) {
		Game.paint(g);
	}

}
