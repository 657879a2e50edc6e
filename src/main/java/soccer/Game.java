/*
 * Runs the game loop and routes canvas input and painting to a shared GameScreen. start stores the
 * canvas and font, builds the engine and launches a thread whose run ticks every 100 ms, calling
 * the engine's onResume and repainting. Key events from the canvas classes set static GameScreen
 * flags here and then call handleInput, while paint sets the font and delegates to the engine. All
 * state is static, so start must run before any key, paint or screen-size call.
 */
package soccer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Game implements Runnable {
	public static Font font = null;
	public static int lineHeight = 8;
	public ww_Main gameMain = null;
	public static GameScreen engine = null;

	private boolean stopRequested = false;
	static boolean usingFullCanvas = false;
	static Canvas canvas = null;
	public static String platform = null;
	private static long tickCount = 0;

	Game() {
		// Read here because CanvasFactory, built after this, only probes for FullCanvas when this
		// property is non-null.
		platform = System.getProperty("microedition.platform");
	}

	final void start(ww_Main main, Canvas c) {
		gameMain = main;
		canvas = c;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
		// The engine is created before the thread starts, so the first tick already finds it.
		engine = new GameScreen(this);
		new Thread(this).start();
	}

	public final void stop() {
		stopRequested = true;
	}

	public static int getScreenWidth() {
		return canvas.getWidth();
	}

	public static int getScreenHeight() {
		return canvas.getHeight();
	}

	public final void run() {
		long nowTime;
		long nextTime = System.currentTimeMillis();
		while (!stopRequested) {
			// The loop polls every 10 ms, and a tick fires once the clock reaches nextTime, so
			// ticks come at least 100 ms apart.
			if ((nowTime = System.currentTimeMillis()) >= nextTime) {
				++tickCount;

				if (null != engine)
					engine.onResume();

				// the plain canvas is only repainted every second tick
				boolean repaintCanvas = usingFullCanvas || (tickCount & 1) == 0;
				// With ticks 100 ms apart, the plain canvas is repainted every 200 ms, on even
				// tick counts.
				if (repaintCanvas) {
					canvas.repaint();
					canvas.serviceRepaints();
				}

				// The next tick is scheduled from the time this one actually ran, so a late tick
				// pushes the next one back instead of firing a burst to catch up.
				nextTime = nowTime + 100;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException _ex) {
			}
		}

	}

	/**
	 * Release clears only one flag per digit key, and for key 4 also its paired flag, which
	 * would otherwise keep left ignored; the other paired flags set on press stay true.
	 */
	static void onKeyReleased(int keyCode) {
		int gameAction = canvas.getGameAction(keyCode);
		switch(keyCode) {
		case Canvas.KEY_NUM1: GameScreen.keyUpLeft = false; break;
		case Canvas.KEY_NUM2: GameScreen.keyUpFire = false; break;
		case Canvas.KEY_NUM3: GameScreen.keyUpPass = false; break;
		case Canvas.KEY_NUM4: GameScreen.keyLeftFire = false; GameScreen.keyDownLeftPass = false; break;
		case Canvas.KEY_NUM5: GameScreen.keyLeftPass = false; break;
		case Canvas.KEY_NUM6: GameScreen.keyRightFire = false; break;
		case Canvas.KEY_NUM7: GameScreen.keyRightPass = false; break;
		case Canvas.KEY_NUM8: GameScreen.keyDownFire = false; break;
		case Canvas.KEY_NUM9: GameScreen.keyDownPass = false; break;
		case Canvas.KEY_POUND: GameScreen.keyAction = false; break;
		case Canvas.KEY_STAR: GameScreen.keyCancel = false; break;
		}
		
		switch (gameAction) {
		case Canvas.UP:
			if (!usingFullCanvas)
				GameScreen.keyUp = false;
			break;

		case Canvas.LEFT:
			if (!usingFullCanvas)
				GameScreen.keyLeft = false;
			break;

		case Canvas.RIGHT:
			if (!usingFullCanvas)
				GameScreen.keyRight = false;
			break;

		case Canvas.DOWN:
			if (!usingFullCanvas)
				GameScreen.keyDown = false;
			break;

		case Canvas.FIRE:
			GameScreen.keyMenu = false;
			break;

		}
	}

	static void onKeyPressed(int keyCode) {
		int gameAction = canvas.getGameAction(keyCode);
		
		// Each digit key sets a pair of flags, and this switch runs before the game-action switch
		// so the LEFT check below sees them.
		switch(keyCode) {
		case Canvas.KEY_NUM1: GameScreen.keyUpLeft = true; GameScreen.keyUpRight = true; break;
		case Canvas.KEY_NUM2: GameScreen.keyUpFire = true; GameScreen.keyUpRightFire = true; break;
		case Canvas.KEY_NUM3: GameScreen.keyUpPass = true; GameScreen.keyUpRightPass = true; break;
		case Canvas.KEY_NUM4: GameScreen.keyLeftFire = true; GameScreen.keyDownLeftPass = true; break;
		case Canvas.KEY_NUM5: GameScreen.keyLeftPass = true; GameScreen.keyLeftChip = true; break;
		case Canvas.KEY_NUM6: GameScreen.keyRightFire = true; GameScreen.keyRightChip = true; break;
		case Canvas.KEY_NUM7: GameScreen.keyRightPass = true; GameScreen.keyUpChip = true; break;
		case Canvas.KEY_NUM8: GameScreen.keyDownFire = true; GameScreen.keyDownChip = true; break;
		case Canvas.KEY_NUM9: GameScreen.keyDownPass = true; GameScreen.keyFire = true; break;
		case Canvas.KEY_POUND: GameScreen.keyAction = true; GameScreen.keyShoot = true; break;
		case Canvas.KEY_STAR: GameScreen.keyCancel = true; GameScreen.keyPass = true; break;
		}

		switch (gameAction) {
		case Canvas.UP:
			if (!usingFullCanvas) {
				GameScreen.keyUp = true;
				GameScreen.keyDownRight = true;
			}
			break;

		case Canvas.LEFT:
			// Key 4 sets keyLeftFire and keyDownLeftPass above, so if the device also reports it
			// as LEFT, the direction is not set. Directions are skipped entirely in full-canvas
			// mode, where class a sets them from raw codes.
			if (!usingFullCanvas
					&& !GameScreen.keyLeftFire && !GameScreen.keyDownLeftPass) {
				GameScreen.keyLeft = true;
				GameScreen.keyDownLeftFire = true;
			}
			break;

		case Canvas.RIGHT:
			if (!usingFullCanvas) {
				GameScreen.keyRight = true;
				GameScreen.keyDownRightFire = true;
			}
			break;

		case Canvas.DOWN:
			if (!usingFullCanvas) {
				GameScreen.keyDown = true;
				GameScreen.keyDownLeft = true;
			}
			break;

		case Canvas.FIRE:
			GameScreen.keyMenu = true;
			break;

		}

		// Input is handled right after the flags change, not on the next tick.
		if (null != engine) {
			engine.handleInput();
		}
	}

	static void paint(Graphics g) {
		g.setFont(font);
		if (null != engine) {
			engine.paint(g);

		}
	}

	static void drawOutlinedText(Graphics g, String text, int x, int y,
			int alignment, int borderColor, int shadowColor, int textColor) {

		// The shadow is drawn first, one pixel right and down, so the text covers it, and the same
		// alignment anchors both.
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y + 1, alignment);
		g.setColor(textColor);
		g.drawString(text, x, y, alignment);
	}
}
