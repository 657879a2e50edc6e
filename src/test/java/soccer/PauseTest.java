/*
 * Pauses team 5's match on the default emulated device, where the full-screen canvas is in use. It
 * pauses in two ways: with the left soft key, and by showing another screen over the game. The
 * second test quits the match, so the name order is fixed. assertPauseMenu checks the pause
 * screen's state and text, and PlainPauseTest reuses it.
 */
package soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

// The second test ends the match.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	@BeforeClass
	public static void startMatch() {
		Phone.start();
		// The default device reports a platform, so the full canvas is made; PlainPauseTest checks
		// the opposite on a device that reports none.
		assertTrue(Game.usingFullCanvas);
		Phone.toMainMenu();
		Phone.toMatch(5);
	}

	static void assertPauseMenu() {
		assertEquals(1, Phone.screen());
		assertTrue(!Phone.inMatch());
		String shown = Phone.shownText();
		assertTrue(shown, shown.contains("Paused\n") && shown.contains("Resume\n") && shown.contains("Options\n")
				&& shown.contains("Quit to menu\n"));
	}

	@Test
	public void a_leftSoftKeyPausesAndResumeGoesOn() {
		Phone.inPlay();
		Phone.press(Phone.SOFT1);
		assertPauseMenu();
		int clock = Phone.getInt("matchClock");
		// The clock holding still for 300 ms shows that time stops while paused.
		Phone.pause(300);
		assertEquals(clock, Phone.getInt("matchClock"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the match", Phone::inMatch);
		Phone.waitFor("the clock", () -> Phone.getInt("matchClock") > clock);
	}

	@Test
	public void b_hiddenScreenMidMatchDropsToThePauseMenuWhichQuitsToTheMainMenu() {
		Phone.inPlay();
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Making a Form current hides the game's canvas, as an incoming call would, and the game
		// answers by going to the pause menu.
		display.setCurrent(new Form("Incoming call"));
		Phone.waitFor("the pause menu", () -> Phone.screen() == 1);
		// The canvas is put back and must be shown again before its text is read.
		display.setCurrent(Game.canvas);
		Phone.waitFor("the game's screen", () -> Game.canvas.isShown());
		assertPauseMenu();
		// Two presses down move from Resume past Options to Quit to menu.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.screen());
	}
}
