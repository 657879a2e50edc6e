/*
 * Chooses the canvas class at startup: when a platform property was read and the FullCanvas class
 * loads, it creates class a and marks full-canvas mode; otherwise, or if that fails, it creates
 * class c.
 */
package soccer;

import javax.microedition.lcdui.Canvas;

final class CanvasFactory {
	private boolean m_NokiaCanvas;

	CanvasFactory() {
		m_NokiaCanvas = false;

		if (Game.platform != null)
			try {
				Class.forName("com.nokia.mid.ui.FullCanvas");
				m_NokiaCanvas = true;
			} catch (Throwable _ex) {
				return;
			}
	}

	final Canvas createCanvas() {
		Canvas c = null;
		if (m_NokiaCanvas)
			try {
				Class clazz = Class.forName("soccer.a");
				c = (Canvas) clazz.newInstance();
				Game.usingFullCanvas = true;
				return c;
			} catch (Throwable _ex) {
			}
		try {
			Class clazz = Class.forName("soccer.c");
			c = (Canvas) clazz.newInstance();
		} catch (Throwable _ex) {
			return null;
		}
		return c;
	}
}
