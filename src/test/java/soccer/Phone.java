package soccer;

import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: runs the game in MicroEmulator with no window, the MIDlet started as the phone
 * starts it, presses the phone's buttons, and reads the game's state.
 */
final class Phone {

	/** A phone that reports no platform: the game then never probes the Nokia canvas. */
	public static final class Plain extends J2SEDevice {
		public Map getSystemProperties() {
			Map properties = super.getSystemProperties();
			properties.put("microedition.platform", null);
			return properties;
		}
	}

	static final ButtonName UP = ButtonName.UP, DOWN = ButtonName.DOWN, LEFT = ButtonName.LEFT,
			RIGHT = ButtonName.RIGHT, FIRE = ButtonName.SELECT, SOFT1 = ButtonName.SOFT1,
			STAR = ButtonName.KEY_STAR, POUND = ButtonName.KEY_POUND;

	private Phone() {
	}

	/** Starts the emulator with the game's MIDlet and waits for the game's screen. */
	static void start(String... options) {
		// Three fixed flags, then the options, then the MIDlet class last. With no options that
		// makes 4 arguments.
		String[] args = new String[options.length + 4];
		args[0] = "--usesystemclassloader";
		// Records are kept in memory, so each start begins with an empty store.
		args[1] = "--rms";
		args[2] = "memory";
		System.arraycopy(options, 0, args, 3, options.length);
		args[args.length - 1] = "soccer.ww_Main";
		// Cleared so that the wait below sees the newly started game and not the one from a
		// previous start.
		Game.engine = null;
		Headless.main(args);
		waitFor("the game's screen", () -> Game.engine != null && Game.canvas.isShown());
	}

	/**
	 * Starts the MIDlet again in the same phone, as after an exit. The game's class state goes back
	 * to its start values first, as in a new run, so that what comes back comes from the records.
	 */
	static void restart() {
		set("round", 0);
		set("displayLevel", 0);
		set("skillLevel", 1);
		set("soundOn", 1);
		set("showShadows", 1);
		set("showTiles", 1);
		// As in start, so that the wait sees the restarted game.
		Game.engine = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("the game's screen", () -> Game.engine != null && Game.canvas.isShown());
	}

	static void hold(ButtonName name) {
		input().buttonPressed(J2SEDeviceButtonsHelper.getButton(name), '\0');
		// Gives the game's thread time to take the key before the next step.
		pause(150);
	}

	static void release(ButtonName name) {
		input().buttonReleased(J2SEDeviceButtonsHelper.getButton(name), '\0');
		pause(150);
	}

	static void press(ButtonName name) {
		hold(name);
		release(name);
	}

	/** Presses the button, as a player would, until the condition holds. */
	static void pressUntil(ButtonName name, String what, Condition condition) {
		// A 20-second limit, so that a stuck screen fails the test and does not hang it.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out pressing " + name + " for " + what);
			press(name);
		}
	}

	/** Legal screen, credits, loading and title, pressing fire, until the main menu shows. */
	static void toMainMenu() {
		pressUntil(FIRE, "the main menu", () -> screen() == 3);
	}

	/** Plays on to half time, then through a second half that ends with the given score. */
	static void playToFullTime(int playerScore, int opponentScore) {
		inPlay();
		// From this clock value half time comes within the wait.
		onPhone(() -> set("matchClock", 26990));
		waitFor("half time", () -> screen() == 7);
		pressUntil(FIRE, "the second half", Phone::inMatch);
		inPlay();
		// The score set just before the whistle is the final score.
		onPhone(() -> {
			set("playerScore", playerScore);
			set("opponentScore", opponentScore);
			set("matchClock", 26990);
		});
		// Half time and full time are both screen 7; only matchPhase 2 means full time.
		waitFor("full time", () -> screen() == 7 && getInt("matchPhase") == 2);
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			pause(20);
		}
	}

	static int screen() {
		return getInt("screen");
	}

	static boolean inMatch() {
		// screenState 0 is live play.
		return Game.engine.screenState == 0;
	}

	/** From the main menu: New cup, the team that many presses to the right, then the match. */
	static void toMatch(int team) {
		press(FIRE);
		for (int i = 0; i < team; i++)
			press(RIGHT);
		press(FIRE);
		pressUntil(FIRE, "the match", Phone::inMatch);
		inPlay();
	}

	/** Waits until the banner after a kick-off or restart has gone and play goes on. */
	static void inPlay() {
		// bannerShown is 1 once the banner has gone.
		waitFor("play", () -> getInt("bannerShown") == 1);
	}

	/** A field of the running game screen (GameScreen), read by name. */
	static Object get(String name) {
		try {
			// Reads from the current Game.engine, so it must run after start has set it.
			return field(name).get(Game.engine);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) {
		try {
			field(name).set(Game.engine, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(String name) {
		// Works for any numeric field type.
		return ((Number) get(name)).intValue();
	}

	/** A unit of the match, from the game screen's pool. */
	static PlayerState unit(int index) {
		return ((PlayerState[]) get("units"))[index];
	}

	/** The texts that the game draws on its screen now, one a line. */
	static String shownText() {
		final StringBuffer text = new StringBuffer();
		// Collects every drawn string as a line; colours, fills and images are dropped.
		final Graphics recorder = new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('\n');
			}

			public void setColor(int rgb) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void drawImage(Image image, int x, int y, int anchor) {
			}
		};
		// Painted on the event thread, so that state cannot change in the middle of the paint.
		onPhone(() -> Game.paint(recorder));
		return text.toString();
	}

	/** Runs the action on the phone's event thread, in turn with the game's paints and keys. */
	static void onPhone(final Runnable action) {
		// Null until the action ends, then a marker string or the failure it threw.
		final Object[] done = new Object[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				action.run();
				done[0] = "";
			} catch (Throwable failure) {
				done[0] = failure;
			}
		});
		// A failure is thrown again on the test thread so that JUnit reports it.
		waitFor("the phone's event thread", () -> done[0] != null);
		if (done[0] instanceof Throwable)
			throw new AssertionError((Throwable) done[0]);
	}

	private static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static Field field(String name) {
		try {
			// Looked up on every call; a misspelt name fails the test.
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	interface Condition {
		boolean holds();
	}
}
