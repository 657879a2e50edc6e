/*
 * Starts the game when the MIDlet is built: init makes the Game, then the canvas factory, then
 * starts the loop with the chosen canvas. startApp shows that canvas, and the pause command only
 * works on the plain one.
 */
package soccer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.WRAPPER;

public class ww_Main extends MIDlet implements CommandListener {
	private static Display display;
	private static Game game;
	private static CanvasFactory canvasFactory;
	public static int matchState = 0;
	public static int menuState = 1;
	public static int matchScreen = 99;
	public static Command pauseCommand = new Command("Pause", Command.BACK, 2);

	public ww_Main() {
		init();
	}

	public final void init() {
		display = Display.getDisplay(this);
		game = new Game();
		// This must follow new Game(), whose constructor reads the platform property the factory
		// checks.
		canvasFactory = new CanvasFactory();
		game.start(this, canvasFactory.createCanvas());
	}

	public void startApp() {
		if (!Game.usingFullCanvas)
			Game.canvas.setCommandListener(this);
		display.setCurrent(Game.canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		// This only sets the stop flag; the loop thread ends after its current pass.
		game.stop();
		WRAPPER.onDestroy(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Pause moves to screen 1 with menu cursor 1, unless the screen state already equals
		// menuState.
		if (!Game.usingFullCanvas && command == pauseCommand) {
			if (Game.engine.screenState != menuState) {
				Game.engine.setScreen(1);
				Game.engine.menuCursor = 1;
			}

		}
	}
}
