/*
 * Exits the game through its menu on a fresh phone and counts the records that exit writes. Then
 * it changes options, wins a round, quits, exits, restarts the MIDlet in the same emulator and
 * resumes the cup with Continue. The second test depends on the records left by the first, so the
 * name order is fixed. exit picks menu item 6 and waits until the MIDlet is gone.
 */
package soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

// The first test exits from a fresh phone; the second plays, exits and starts again.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
		Phone.toMainMenu();
	}

	static void exit() {
		MenusTest.choose(6);
		// Once the MIDlet ends, the current one is no longer ww_Main and the game's canvas is no
		// longer on the display.
		Phone.waitFor("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof ww_Main));
		assertNotSame(Game.canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
	}

	@Test
	public void a_exitSavesTheSettingsAndEndsTheGame() {
		ScoreStore store = new ScoreStore();
		store.openStore();
		// The in-memory store starts empty, and exit writes 8 records, with the default value 1 at
		// keys 5 and 7.
		assertEquals(0, store.getRecordCount());
		exit();
		assertEquals(8, store.getRecordCount());
		assertEquals(1, CupTest.saved(5));
		assertEquals(1, CupTest.saved(7));
	}

	@Test
	public void b_continueAfterARestartResumesTheSavedCup() {
		Phone.restart();
		Phone.toMainMenu();
		// In options, fire on item 1 raises the skill to 2 and fire on item 3 turns shadows off,
		// as the checks after the restart confirm.
		MenusTest.choose(5);
		Phone.press(Phone.FIRE);
		Phone.pressUntil(Phone.DOWN, "Effects", () -> Game.engine.menuCursor == 3);
		Phone.press(Phone.FIRE);
		Phone.pressUntil(Phone.DOWN, "Back", () -> Game.engine.menuCursor == 5);
		Phone.press(Phone.FIRE);

		// Team 4's first opponent is 5, and after one win the next is (4 + 1 + 1) % 10 = 6.
		Phone.toMatch(4);
		Phone.playToFullTime(3, 0);
		Phone.pressUntil(Phone.FIRE, "the next round", () -> Phone.screen() == 4);
		Phone.pressUntil(Phone.FIRE, "the match", Phone::inMatch);
		// Pause, two presses down to Quit to menu, then fire, and from there the exit.
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		exit();

		Phone.restart();
		Phone.toMainMenu();
		// One saved round shows as "Continue round 2", the round to be played next.
		assertTrue(Phone.shownText().contains("Continue round 2\n"));
		MenusTest.choose(2);
		assertEquals(4, Phone.screen());
		assertEquals(4, Phone.getInt("playerSide"));
		assertEquals(6, Phone.getInt("opponentSide"));
		assertEquals(1, Phone.getInt("round"));
		assertEquals(2, Phone.getInt("skillLevel"));
		assertEquals(0, Phone.getInt("showShadows"));
		assertEquals(3, Phone.getInt("cupProgress"));
		Phone.pressUntil(Phone.FIRE, "the match", Phone::inMatch);
	}
}
